package com.seltavio.common.mx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Methods annotated with this annotation will be called if there is no normal message 
 * handler (as determined by the value of the {@link Message#messageId()} method)
 * registered with the multiplexer.
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultMessageHandler {
	
}
