/*
 * Unchecked exception for a field class that could not be constructed; its message names the class
 * and the cause's text.
 */
package com.seltavio.common.mx;

public class FieldInstantiationException extends RuntimeException {

	private static final String ERROR_MESSAGE_FORMAT_STRING 
			= "Unable to create instance of Field class %s : %s";
	private static final long serialVersionUID = 5387973485349029868L;
	
	public FieldInstantiationException(Class<?> fieldClass, Throwable cause) {
		super(String.format(ERROR_MESSAGE_FORMAT_STRING, fieldClass.getName(), 
						cause.toString()), cause);
	}

}
