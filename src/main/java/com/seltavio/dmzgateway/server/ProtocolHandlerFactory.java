package com.seltavio.dmzgateway.server;

/**
 * Implemented by factories that create <code>ProtocolHandler</code> instances.
 */
public interface ProtocolHandlerFactory < T > {
   /**
    * Retrieves the minimum length of the data in bytes which is required for
    * <code>ProtocolHandler</code> instances returned by this factory to work.
    * <p>
    * A value of <code>-1</code> can be used to indicate the minimum value is
    * unknown or infinitely unbounded.
    * 
    * @return The minimum length.
    * @see ProtocolHandler#minimumDataLength()
    */
   int minimumDataLength();
   
   /**
    * Retrieves an instance of a <code>ProtocolHandler&lt;T&gt;</code>.
    * 
    * @return The instance. Will never be <code>null</code>.
    */
   ProtocolHandler<T> getHandler();
}
