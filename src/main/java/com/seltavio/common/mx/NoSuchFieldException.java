package com.seltavio.common.mx;

/**
 * Exception thrown in the event that a Field with the specified identifier does not exist when an operation
 * is attempted requiring the specified field's existence.
 */
public class NoSuchFieldException extends RuntimeException
{
	private static final long serialVersionUID = -8083270899273352794L;

	/**
	 * Constructs a <code>NoSuchFieldException</code> instance with the specified field identifier.
	 *
	 * @param fieldId Identifier of the non-existent field.
	 */
	NoSuchFieldException(FieldId fieldId)
	{
		// Inside this package the simple name refers to this unchecked class, not to the checked
		// reflection exception in java.lang.
		super("Field \"" + fieldId.toString() + "\" does not exist.");
	}
}
