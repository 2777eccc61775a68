/*
 * Unchecked exception thrown by ResourceLoader for missing required keys, unparsable entries and
 * failed icon or image loads.
 */
package com.seltavio.common.gui;

/**
 * Exception class for <code>ResourceLoader</code> usage errors
 */
public class ResourceLoaderException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public ResourceLoaderException(String message) {
      super(message);
   }

   ResourceLoaderException(final String message, final Throwable cause) {
      super(message, cause);
   }

}
