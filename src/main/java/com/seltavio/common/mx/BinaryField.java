package com.seltavio.common.mx;

import java.io.IOException;
import java.util.Arrays;

public class BinaryField extends AbstractBinaryField {
	private byte[] data;

	/**
	 * data stays null until readState runs, so value() and getData() throw NullPointerException
	 * before that.
	 */
	protected BinaryField(long identifier) {
		super(identifier);
	}
	
	public BinaryField(FieldId identifier, byte[] value) {
		super(identifier);
		value(value);
	}

	/**
	 * Creates an object for a field having the specified identifer.
	 * @param identifier the identifier.
	 * @throws IllegalArgumentException if the identifier specified is not exactly 4 characters
	 * in the range 0x00 to 0xFF.
	 */
	public BinaryField(String identifier, byte[] value) {
		this(new FieldId(identifier), value);
	}
	
	public BinaryField(long identifier, byte[] value) {
		this(new FieldId(identifier), value);
	}
	
	protected BinaryField(FieldId id) {
		super(id);
	}

	/**
	 * AbstractBinaryField.writeTo writes the block itself, so this is never used for output.
	 */
	@Override
	protected void writeState(MxOutputStream out) throws IOException {
		// Do nothing, our base class takes care of everything.
	}

	@Override
	protected void readState(MxInputStream in) throws IOException {
		// Reads the length-prefixed block that AbstractBinaryField.writeTo writes.
		data = in.readBinaryBlock();
	}

	@Override
	protected byte[] getData() {
		return data.clone();
	}

	/**
	 * Returns a copy of the field data.
	 * @return a copy of the data.
	 */
	public byte[] value() {
		return data.clone();
	}

	public final void value(byte[] newValue) {
		// Copies the array, so later changes by the caller do not reach the field. A null array
		// throws NullPointerException.
		data = Arrays.copyOf(newValue, newValue.length);
	}
	
	public boolean equals(Object other) {
		return this == other || 
				(other instanceof BinaryField
						&& ((BinaryField) other).fieldId().equals(fieldId())
						&& Arrays.equals(((BinaryField)other).data, data));
	}
	
	public int hashCode() {
		// Built only from the identifier and the contents, so fields equal under equals() hash
		// alike.
		int result = fieldId().hashCode();
		for (int count = 0; count < data.length; count ++) {
			result *= 13 + data[count];
		}
		return result;
	}

}
