package com.seltavio.common.mx;

/**
 * Unique identifier for an MX field. The field has basic validation built into it.
 * The field ID can be specified either in a human-readable 4-character string form
 * which is then automatically converted to its numerical value or by the equivalent 
 * numerical value. In either case, IDs are case-sensitive.
 * 
 */
public class FieldId {
	private static final String NULL_VALUE_ERROR
			= "Id string cannot be null.";
	private static final String STRING_LEN_ERROR
			= "Id string must be exactly 4 characters in length.";
	private static final String UNICODE_STRING_ERROR
			= "Id string must not contain any unicode characters.";
	private static final String RESERVED_ID_ERROR
			= "Id specified is used to denote compressed messages and cannot be used.";

	private static final String FIELD_NAME_PREFIX = "SRVCI_";
	private long identifier;
	
	public FieldId(long identifier) {
		setId(identifier);
	}

	/**
	 * Convenience constructor for field identifiers specified as 4-character strings. The MX
	 * protocol uses identifiers that are 32-bit unsigned integers. However, most identifiers
	 * are in fact 4-characters long so provide a convenience constructor to allow the use of
	 * these rather than 32-bit unsigned integers.
	 * 
	 * @param id the identifier string, no unicode characters.
	 */
	public FieldId(String id) {
		if (id == null) {
			throw new IllegalArgumentException(NULL_VALUE_ERROR);
		}
		if (id.length() != MxConstants.FIELD_ID_STRING_SIZE) {
			throw new IllegalArgumentException(STRING_LEN_ERROR);
		}
		char nextChar;
		for (int count = 0; count < MxConstants.FIELD_ID_STRING_SIZE; count++) {
			nextChar = id.charAt(count);
			// Each character must fit in one byte of the 32-bit identifier.
			if (nextChar < 0x0000 || nextChar > MxConstants.MAX_ASCII_ORDINAL_VALUE) {
				throw new IllegalArgumentException(UNICODE_STRING_ERROR);
			}
		}
		
		// The first character goes in the lowest byte. For example, "ABCD" encodes as 0x44434241.
		long encodedMessageId = 
				((long) id.charAt(3)) << MxConstants.THREE_BYTE_SHIFT_BIT_COUNT | ((long) id.charAt(2)) << MxConstants.WORD_SIZED_SHIFT_BIT_COUNT 
				| ((long) id.charAt(1)) << MxConstants.BYTE_SIZED_SHIFT_BIT_COUNT | ((long) id.charAt(0));
		setId(encodedMessageId);
	}
	
	private void setId(long identifier) {
		// This value marks compressed messages.
		if (identifier == MxConstants.MX_MSG_COMPRESSED) {
			throw new IllegalArgumentException(RESERVED_ID_ERROR);
		}
		this.identifier = identifier;
	}

	/**
	 * Returns the contents of the identifier as a long. Since the Java long primative is
	 * a signed type, callers that are trying to reconstruct an MX identifier need to use
	 * the {@link Long#intValue() } method on the result to get a signed integer that has
	 * the same bitwise value as the unsigned MX field identifier (since MX field identifiers
	 * are unsigned 32-bit values).
	 * @return a long representation of the identifer.
	 */
	public long asLong() {
		return identifier;
	}

	/**
	 * Reverses the string constructor, reading the lowest byte first. For example, 0x44434241
	 * gives "ABCD".
	 */
	public String asString() {
		StringBuilder result = new StringBuilder();
		result.append((char) (identifier & MxConstants.LOW_ORDER_BYTE_MASK));
		result.append((char) ((identifier >> MxConstants.BYTE_SIZED_SHIFT_BIT_COUNT) & MxConstants.LOW_ORDER_BYTE_MASK));
		result.append((char) ((identifier >> MxConstants.WORD_SIZED_SHIFT_BIT_COUNT) & MxConstants.LOW_ORDER_BYTE_MASK));
		result.append((char) (identifier >> MxConstants.THREE_BYTE_SHIFT_BIT_COUNT));
		return result.toString();
	}
	
	public String toString() {
		return FIELD_NAME_PREFIX + asString();
	}
	
	public int hashCode() {
		// Built from the same value equals() compares, so FieldId works as a HashMap key.
		return (int)(identifier ^ (identifier >>> MxConstants.DOUBLEWORD_SHIFT_BIT_COUNT));
	}
	
	public boolean equals(Object other) {
		return this == other 
				|| (other instanceof FieldId && ((FieldId)other).identifier == identifier);
	}
}
