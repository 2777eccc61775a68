package com.seltavio.common.mx;

/**
 * Exception for use should an attempt is made to retrieve (or set) a field
 * that is of a different type  than that passed in as a parameter to the retrieval
 * method (or previously set). 
 * 
 */
public class FieldTypeMismatchException extends RuntimeException {

	private static final long serialVersionUID = 7052847185519048499L;

	/**
	 * Create an exception indicating that there was an attempt made to obtain
	 * a field of the specified type but that the field that was in fact retrieved
	 * was of the specified actual type.
	 * @param requested the type that was requested.
	 * @param actual the type that was found.
	 */
	FieldTypeMismatchException(TypeIdentifier requested, TypeIdentifier actual) {
		// Both arguments must be non-null because toString() is called on them. Thrown by getField
		// with an expected type and by BinaryFieldConverter.
		super("Encountered field of type " + actual.toString()
				+ " while attempting to retrieve field of type "
				+ requested.toString());
	}
}
