package com.seltavio.common.mx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A field on the wire is its identifier, then its type, then a value written by the subclass.
 */
abstract class AbstractField implements Field {
	private final TypeIdentifier typeIdentifier;
	private final FieldId fieldIdentifier;
	/**
	 * The identifier and the type identifier, each written as a 32-bit unsigned integer.
	 */
	private static final int BASE_FIELD_LENGTH_IN_BYTES = 8;

	protected AbstractField(FieldId fieldIdentifier, TypeIdentifier typeIdentifier) {
		this.fieldIdentifier = fieldIdentifier;
		this.typeIdentifier = typeIdentifier;
	}
	
	public TypeIdentifier typeId() {
		return typeIdentifier;
	}

	/**
	 * Any change here must stay in step with readFrom, which reads only the part written by
	 * writeState.
	 */
	public void writeTo(OutputStream out) throws IOException {
		MxOutputStream mxOut = new MxOutputStream(out);
		mxOut.writeUnsignedInteger(fieldIdentifier.asLong());
		mxOut.writeUnsignedInteger(typeIdentifier.value());
		writeState(mxOut);
	}
	
	/**
	 * Reads no identifier or type. AbstractMessage.readFrom has already consumed both to choose
	 * the field class.
	 */
	public void readFrom(InputStream in) throws IOException {
		readState(new MxInputStream(in));
	}
	
	/**
	 * For example, a value with getLength() of 6 gives a field length of 14.
	 */
	public int length() {
		return BASE_FIELD_LENGTH_IN_BYTES + getLength();
	}
	
	/**
	 * The implementing subclass should serialize itself to the specified
	 * data output stream.
	 * 
	 * @param out the output stream to write to.
	 * @throws IOException if there's an exception writing the data.
	 */
	protected abstract void writeState(MxOutputStream out) throws IOException;
	
	/**
	 * The implementing subclass should initialize itself with the data from the specified
	 * input stream. The stream should only be used during this call. No references to it 
	 * should be kept.
	 * 
	 * @param in the input stream to read from.
	 * @throws IOException if there's an exception reading the data.
	 */
	protected abstract void readState(MxInputStream in) throws IOException;
	
	/**
	 * Gets the length of this field in bytes, not including the length of
	 * the basic identifier, length, type-identifier structure.
	 * 
	 * @return the length of this field.
	 */
	protected abstract int getLength();
	
	/**
	 * Returns a value or the concatentation of the values of this
	 * field as a nicely formatted string. Used when generating output
	 * for the {@link #toString()} method.
	 * 
	 * @return the value of the field as a string.
	 */
	abstract protected String valueAsString();
	
	@Override
	public FieldId fieldId() {
		return fieldIdentifier;
	}
	
	@Override
	public String toString() {
		return fieldIdentifier.toString() + "(" + typeIdentifier.name() + ") : " + valueAsString();
	}

}
