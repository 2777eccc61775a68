package com.seltavio.common.mx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for fields that consist of more than the standard identifier-type-length-value
 * structure. Their state is serialized into a binary block.
 * 
 */
public abstract class AbstractCompositeField extends AbstractBinaryField {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCompositeField.class);
	
	protected AbstractCompositeField(long identifier) {
		super(identifier);
	}
	
	/**
	 * Constructor for subclasses that already have a field identifier object.
	 * 
	 * @param id field identifier.
	 */
	protected AbstractCompositeField(FieldId id) {
		super(id);
	}
	
	@Override
	public void readFrom(InputStream in) throws IOException {
		// The block length is read and then dropped. readState must consume exactly the bytes that
		// writeState produced.
		MxInputStream mxIn = new MxInputStream(in);
		// Skip the length of the binary block.
		mxIn.readUnsignedInt();
		readState(mxIn);
	}

	/**
	 * Returns the state of this field as a data array.
	 * 
	 * @return a byte array of the state.
	 */
	@Override
	protected byte[] getData() {
		// Serialises the current state on every call, so length() and writeTo each rebuild it. On
		// an IOException the bytes written so far are returned.
		ByteArrayOutputStream baos;
		baos = new ByteArrayOutputStream();
		MxOutputStream mxOut = new MxOutputStream(baos);
		try {
			writeState(mxOut);
		} catch (IOException ex) {
			//This should never happen.
			LOGGER.error("Recieved IOException while writing state.", ex);
		}
		return baos.toByteArray();
	}
}
