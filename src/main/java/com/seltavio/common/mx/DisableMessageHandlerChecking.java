package com.seltavio.common.mx;

/**
 * Tag annotation to suppress message handler checks on a specified object.
 */
public @interface DisableMessageHandlerChecking {

}
