package com.seltavio.common.mx;

/**
 * Utility class to verify that a field exists with the type specified.
 * 
 *
 */
public final class FieldValidator {
	private static final String REQUIRED_FIELD_MISSING_ERROR
			= "Required field %s not present in message.";
	private static final String WRONG_FIELD_TYPE_ERROR
			= "Field %s is not of expected type %s.";
	private FieldValidator() {
		// This private constructor prevents the caller from instantiating one of these
		// objects.
	}
	
	/**
	 * Make sure that the {@link Message} provided contains a field with the
	 * specified identifier and of the specified type. Throws an exception
	 * if these conditions are not met.
	 * 
	 * @param message the message to check.
	 * @param identifier the field identifier.
	 * @param typeId the expected type.
	 * @throws NullPointerException if the message is null.
	 * @throws InvalidMessageFormatException if the field does not exist in the message
	 * or if there is an attempt to retrieve a field that is of a type different than expected.
	 */
	public static void verifyFieldExists(Message message, FieldId identifier, 
			TypeIdentifier typeId)  throws InvalidMessageFormatException {
		// Turned into an explicit NullPointerException so this failure matches the documented
		// contract.
		nullMesssageCheck(message);
		// With AbstractMessage, a missing field throws NoSuchFieldException here, before the null
		// check is reached.
		Field field = message.getField(identifier);
		if (field == null) {
			throw new InvalidMessageFormatException(
					String.format(REQUIRED_FIELD_MISSING_ERROR, identifier));
		}
		if (field.typeId() != typeId) {
			throw new InvalidMessageFormatException(
					String.format(WRONG_FIELD_TYPE_ERROR,
							identifier, typeId));
		}
	}
	
	/**
	 * Make sure that the {@link Message} provided contains a field with the
	 * specified identifier is of the specified type. Throws an exception
	 * if this condition is not met. If the field is not found, no action
	 * is taken.
	 * 
	 * @param message the message to check.
	 * @param identifier the field identifier.
	 * @param typeId the expected type.
	 * @throws NullPointerException if the message is null.
	 * @throws InvalidMessageFormatException if a field exists but is not of the type
	 * expected by the caller.
	 */
	public static void verifyFieldType(Message message, FieldId identifier, 
			TypeIdentifier typeId)
					throws InvalidMessageFormatException {
		nullMesssageCheck(message);
		// Checks existence first, so an absent field passes silently and getField never throws.
		if (message.fieldExists(identifier) 
				&& message.getField(identifier).typeId() != typeId) {
			throw new InvalidMessageFormatException(
					String.format(WRONG_FIELD_TYPE_ERROR,
							identifier, typeId));
		}
	}
	
	private static void nullMesssageCheck(Message message) {
		if (message == null) {
			// Thrown without a message to match the documented NullPointerException.
			throw new NullPointerException();
		}
	}
}
