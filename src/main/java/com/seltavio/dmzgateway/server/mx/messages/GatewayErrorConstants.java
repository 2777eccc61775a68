package com.seltavio.dmzgateway.server.mx.messages;

/**
 * Result codes used as ERRR values. Every constant lies within the signed 32-bit int range.
 */
public final class GatewayErrorConstants
{
    /**
     * Holds constants only, so it cannot be instantiated.
     */
    private GatewayErrorConstants() {}

   /**
    * The operation is successful.
    */
    public static final long SUCCESS = 0L;
   /**
    * Unexpected failure.
    */
    public static final long CATASTROPHIC = -2147418113L;
   /**
    * An unexpected method call.
    */
    public static final long NOTIMPLEMENTED = -2147467263L;
   /**
    * Not initialized.
    */
    public static final long NOTINITIALIZED = -2147221497L;
   /**
    * Already initialized.
    */
    public static final long ALREADYINITIALIED = -2147023649L;
   /**
    * An unsupported method call.
    */
    public static final long NOTSUPPORTED = -2147467231L;
   /**
    * One or more arguments are invalid.
    */
    public static final long INVALIDARGUMENT = -2147024809L;
   /**
    * Insufficient memory.
    */
    public static final long OUTOFMEMORY = -2147483646L;
   /**
    * An invalid pointer.
    */
    public static final long INVALIDPOINTER = -2147483642L;
   /**
    * An invalid handle.
    */
    public static final long INVALIDHANDLE = -2147483642L;
   /**
    * General access denied error.
    */
    public static final long ACCESSDENIED = -2147483639L;
   /**
    * Unspecified failure.
    */
    public static final long UNSPECIFIED = -2147467259L;
}
