package com.seltavio.common.mx;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base class for all field classes that have binary data. All binary fields are backed by a single
 * byte array that can be accessed by calling {@link #getData()}.
 * 
 */
public abstract class AbstractBinaryField extends AbstractField {

	/**
	 * Bytes at or below this value print as one hex digit, so they get a leading zero.
	 */
	private static final byte MAX_HEX_SINGLE_DIGIT_VALUE = 0x0F;
	private static final int HEX_RADIX = 16;

	protected AbstractBinaryField(long identifier) {
		super(new FieldId(identifier), TypeIdentifier.BIN);
	}
	
	/**
	 * Constructor for subclasses that already have a field identifier object.
	 * 
	 * @param id field identifier.
	 */
	protected AbstractBinaryField(FieldId id) {
		super(id, TypeIdentifier.BIN);
	}

	/**
	 * Returns a copy of the underlying data.
	 * 
	 * @return the field data.
	 */
	protected abstract byte[] getData();

	/**
	 * Writes the data as one binary block in place of writeState. A subclass's writeState is never
	 * called here.
	 */
	public void writeTo(OutputStream out) throws IOException {
		MxOutputStream mxOut = new MxOutputStream(out);
		mxOut.writeUnsignedInteger(fieldId().asLong());
		mxOut.writeUnsignedInteger(typeId().value());
		mxOut.writeBinaryBlock(getData());
	}
	
	/**
	 * The extra 4 bytes are the length prefix in front of the data block. For example, 10 data
	 * bytes give 14.
	 */
	protected int getLength() {
		return getData().length + MxConstants.LENGTH_OF_INTEGER_IN_BYTES;
	}

	protected String valueAsString() {
		byte[] data = getData();
		StringBuilder resultText = new StringBuilder();
		resultText.append("length = ");
		resultText.append(Integer.toString(data.length));
		if (data.length > 0) {
			resultText.append("; contents =");
			for (int count = 0; count < data.length; count ++) {
				resultText.append(" ");
				// Pads values 0 to 15, so 0x0A prints "0a". Negative bytes are masked to 0 to 255
				// and already give two digits; -1 prints "ff".
				if (data[count] >= 0 && data[count] <= MAX_HEX_SINGLE_DIGIT_VALUE) {
					resultText.append('0');
				}
				resultText.append(Integer.toString(data[count] & MxConstants.LOW_ORDER_BYTE_MASK, HEX_RADIX));
			}
		}
		return resultText.toString();
	}
	

}
