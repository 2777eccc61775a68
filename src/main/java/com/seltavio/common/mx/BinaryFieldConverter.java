/*
 * Moves Streamable objects in and out of a message's BIN fields. insertAsBinary serializes an
 * object into a byte array and adds it as a BinaryField. instantiateFromBinary creates a fresh
 * instance and lets it read that field's bytes.
 */
package com.seltavio.common.mx;

import com.seltavio.common.io.Streamable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class BinaryFieldConverter<T extends Streamable> {
	private static final String NULL_MESSAGE_ERROR
			= "Null message specified.";
	private final Message message;

	public BinaryFieldConverter(Message message) {
		if (message == null) {
			throw new IllegalArgumentException(NULL_MESSAGE_ERROR);
		}
		this.message = message;
	}
	
	public T instantiateFromBinary(FieldId fieldId, Class<? extends T> streamable) throws IOException {
		// Use the message classes getField() to grab the right field.
		final Field field = message.getField(fieldId);
		// Checked before the cast, so a non-binary field raises FieldTypeMismatchException instead
		// of a cast failure.
		if (field.typeId() != TypeIdentifier.BIN) {
			throw new FieldTypeMismatchException(TypeIdentifier.BIN, field.typeId());
		}
		final ByteArrayInputStream in;
		in = new ByteArrayInputStream(((BinaryField)field).value());
		T object = null;
		try {
			// Needs an accessible no-argument constructor; any reflection failure is rethrown as
			// an IOException.
			object = streamable.newInstance();
		} catch (Exception e) {
			throw new IOException(e);
		}
		object.readFrom(in);
		return object;
	}
	
	public void insertAsBinary(FieldId fieldId, T serializableObject) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		serializableObject.writeTo(out);
		message.addField(new BinaryField(fieldId, out.toByteArray()));
	}
}
