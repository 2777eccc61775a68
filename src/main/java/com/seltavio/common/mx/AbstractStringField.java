package com.seltavio.common.mx;

/**
 * Base class for classes that represent MX fields that have string values.
 * 
 * 
 */
abstract class AbstractStringField extends AbstractField {

	private static final String NULL_STRING_VALUE_ERROR
			= "String value cannot be null.";
	private static final String BAD_TYPE_ERROR
			= "Type identifer invalid for String field.";
	private String fieldValue;

	/**
	 * Leaves the value null until it is set, so valueAsString shows "null" in quotes.
	 */
	public AbstractStringField(long fieldIdentifier, TypeIdentifier typeIdentifier) {
		// typeIdCheck is static because it must run before the superclass constructor. Only STR
		// and STR2 are accepted.
		super(new FieldId(fieldIdentifier), typeIdCheck(typeIdentifier));
	}
	
	public AbstractStringField(String fourCharId, 
			TypeIdentifier typeIdentifier, String initialValue) {
		super(new FieldId(fourCharId), typeIdCheck(typeIdentifier));
		// checkString runs before the subclass's own fields are initialised. Overrides must not
		// depend on them.
		value(initialValue);
	}
	
	public AbstractStringField(FieldId fieldId, 
			TypeIdentifier typeIdentifier, String initialValue) {
		super(fieldId, typeIdCheck(typeIdentifier));
		value(initialValue);
	}
	
	private static TypeIdentifier typeIdCheck(TypeIdentifier t) {
		if (t == null) {
			throw new NullPointerException();
		}
		if (t != TypeIdentifier.STR && t != TypeIdentifier.STR2) {
			throw new IllegalArgumentException(BAD_TYPE_ERROR);
		}
		return t;
	}
	
	/**
	 * Returns the contents of the string field.
	 * @return the string value.
	 */
	public String value() {
		return fieldValue;
	}
	
	protected String valueAsString() {
		return "\"" + fieldValue + "\"";
	}

	/**
	 * Sets the value to that of the specified string. Before actually updating the field's
	 * contents, the method {@link AbstractStringField#checkString(String)} will be called
	 * to allow subclasses to perform verification.
	 * @param newStringValue the new value, must not be null.
	 */
	public final void value(String newStringValue) {
		// Null is rejected here, so checkString never sees it. If checkString throws, the old
		// value is kept.
		if (newStringValue == null) {
			throw new IllegalArgumentException(NULL_STRING_VALUE_ERROR);
		}
		checkString(newStringValue);
		fieldValue = newStringValue;
	}
	
	/**
	 * This method is called when updating any string field to allow subclasses to perform
	 * some data verification. This method must throw an exception if the value specified is 
	 * not valid and must not modify the state of the object.
	 * 
	 * @param newStringValue the new value for the field.
	 */
	protected abstract void checkString(String newStringValue);

}
