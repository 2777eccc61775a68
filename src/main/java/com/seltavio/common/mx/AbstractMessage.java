/*
 * Holds an MX message as a map of fields keyed by FieldId and converts it to and from the wire
 * form: a size and identifier header, then each field's identifier, type and value. readFrom
 * decodes the header, builds each field through createFieldObject, and then calls validateMessage.
 * createFieldObject prefers classes registered with addFieldTypeMapping over the TypeIdentifier
 * default. writeTo emits the same layout, and when isCompressed is true it deflates the whole
 * message behind a separate marker header.
 */
package com.seltavio.common.mx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

public abstract class AbstractMessage implements Message {
	private static final String BAD_FIELD_TYPE_ERROR 
			= "Encountered unknown field type \"%d\".";
	private static final String TO_STRING_FORMAT_STRING 
			= "type = %s; id = %d; len = %d%s";
	/**
	 * Created lazily by getFieldMap. Because it is a HashMap, iteration order, and therefore wire
	 * order, does not follow insertion order.
	 */
	private Map<FieldId, Field> fieldMap;
	private long messageIdentifier;
	private boolean compressionEnabled;
	/**
	 * Stays null until a subclass registers a mapping, so createFieldObject checks it for null
	 * before any lookup.
	 */
	private Map<FieldId, Class<? extends Field>> fieldTypeOverrideMap;

	
	/**
	 * Takes the identifier from a MessageId annotation on the concrete class; without one it stays
	 * zero until readFrom sets it.
	 */
	protected AbstractMessage() {
		MessageId identifier = getClass().getAnnotation(MessageId.class);
		if (identifier != null) {
			messageIdentifier = identifier.value();
		}
	}
	protected AbstractMessage(long messageIdentifier) {
		 this.messageIdentifier = messageIdentifier;
	}
	
	/**
	 * Throws rather than returning null, so callers test for an optional field with fieldExists
	 * first.
	 */
	public Field getField(FieldId identifier) {
		Field result = getFieldMap().get(identifier);
		if (result == null) {
			throw new NoSuchFieldException(identifier);
		}
		return result;
	}
	
	/**
	 * Retrieve the field specified by the indetifier, verifying that it is of the
	 * specified type.
	 * 
	 * @param id the identifer
	 * @param expectedType the type
	 * @return the field
	 * @throws NoSuchFieldException if there is no field matching the specified identifier.
	 * @throws FieldTypeMismatchException if the field is of a type other than expected.
	 */
	public Field getField(FieldId id, TypeIdentifier expectedType) {
		Field result = getField(id);
		if (result.typeId() != expectedType) {
			throw new FieldTypeMismatchException(expectedType, result.typeId());
		}
		return result;
	}
	
	public boolean fieldExists(FieldId identifier) {
		return getFieldMap().containsKey(identifier);
	}
	
	public long messageId() {
		return messageIdentifier;
	}
	
	/**
	 * A field whose identifier is already present replaces the earlier one.
	 */
	public void addField(Field f) {
		getFieldMap().put(f.fieldId(), f);
	}
	
	public Iterator<Field> iterator() {
		return getFieldMap().values().iterator();
	}
	
	public int size() {
		// Message header: size and identifier.
		int result = MxConstants.BASE_MESSAGE_LENGTH_IN_BYTES;
		for (Field f : this) {
			result += f.length();
		}
		return result;
	}
	
	protected void addFieldTypeMapping(FieldId fieldIdentifier, Class<? extends Field> fieldClass) {
		if (fieldTypeOverrideMap == null) {
			fieldTypeOverrideMap = new HashMap<FieldId, Class<? extends Field>>();
		}
		// Checks for the long constructor now, so a bad class fails at registration rather than
		// later during readFrom.
		try {
			fieldClass.getDeclaredConstructor(new Class<?>[] { long.class });
		} catch (Exception e) {
			throw new IllegalArgumentException("field class specified should have a constructor that takes a single parameter of type long.", e);
		}
		fieldTypeOverrideMap.put(fieldIdentifier, fieldClass);
	}
	
	protected Field createFieldObject(TypeIdentifier identifier, long fieldIdentifier) {
		Field field = null;
		if (fieldTypeOverrideMap != null) {
			Class<? extends Field> fieldClass = fieldTypeOverrideMap.get(new FieldId(fieldIdentifier));
			if (fieldClass != null) {
				try {
					Constructor<? extends Field> constructor = fieldClass.getDeclaredConstructor(
							new Class<?>[] { long.class });
					// Needed because field classes may declare this constructor protected, as
					// BinaryField does.
					constructor.setAccessible(true);
					field = constructor.newInstance(fieldIdentifier);
				} catch (RuntimeException e) {
					throw new FieldInstantiationException(fieldClass, e);
				} catch (Exception e) {
					throw new FieldInstantiationException(fieldClass, e);
				}
				
			}
		}

		if (field == null) {
			field = identifier.createFieldInstance(fieldIdentifier);
		}
		
		return field;
	}

	public final void readFrom(InputStream in) throws IOException {
		MxInputStream mxIn = new MxInputStream(in);
		long messageSize = mxIn.readUnsignedInt();
		messageIdentifier = mxIn.readUnsignedInt();
		// Only field bytes remain to be read, and each decoded field's length() (its header plus
		// value) is subtracted. For example, a BinaryField with 3 data bytes takes 8 + 3 +
		// LENGTH_OF_INTEGER_IN_BYTES.
		long bytesRemaining = messageSize - MxConstants.BASE_MESSAGE_LENGTH_IN_BYTES;
		// A field that reads past the declared size drives the count negative, which also ends the
		// loop.
		while (bytesRemaining > 0) {
			long fieldIdentifier = mxIn.readUnsignedInt();
			long typeIdentifier = mxIn.readUnsignedInt();
			TypeIdentifier type = TypeIdentifier.fromValue(typeIdentifier);
			if (type == null) {
				throw new InvalidMessageFormatException(
						String.format(BAD_FIELD_TYPE_ERROR, typeIdentifier));
			}
			Field f = createFieldObject(type, fieldIdentifier);
			f.readFrom(mxIn);
			addField(f);
			bytesRemaining -= f.length();
		}
		// Runs only after all fields are added, so subclasses can check required fields and their
		// types.
		validateMessage();
	}

	public final void writeTo(OutputStream out) throws IOException {
		ByteArrayOutputStream compressed = null;
		DeflaterOutputStream dos = null;
		OutputStream writeTarget;
		// Computed before writing because the plain header carries the uncompressed size.
		int messageSize = size();
		
		// When compressing, the size and identifier header and all fields go through the deflater
		// into a buffer instead of straight to out.
		if (isCompressed()) {
			compressed = new ByteArrayOutputStream();
			dos = new DeflaterOutputStream(compressed);
			writeTarget =  dos;
		} else {
			writeTarget = out;
		}
	
		MxOutputStream target = new MxOutputStream(writeTarget);
		target.writeUnsignedInteger(messageSize);
		target.writeUnsignedInteger(messageIdentifier);
		for (Field f : this) {
			f.writeTo(target);
		}
		
		if (isCompressed()) {
			// Closing finishes the deflate stream, so the buffer holds the complete compressed
			// data before its length is taken.
			dos.close();
			byte[] compressedData = compressed.toByteArray();
			// This outer header is written uncompressed ahead of the deflated bytes, which still
			// contain the original size and identifier header.
			MxOutputStream headerSink = new MxOutputStream(out);
			//Add the size of the header to the length...remember, we don't 
			//get the compressed form of the size/ID header bytes.
			headerSink.writeUnsignedInteger(
					compressedData.length + MxConstants.BASE_MESSAGE_LENGTH_IN_BYTES);
			// Identifier that marks a compressed message.
			headerSink.writeUnsignedInteger(
					MxConstants.MX_MSG_COMPRESSED);
			out.write(compressedData);
		}
	}
	
	/**
	 * Subclasses should implement this to verify that the message with which
	 * this object is associated is in fact a valid message of its type.
	 * 
	 * @throws IOException if the message is not valid.
	 */
	protected abstract void validateMessage() throws IOException;

	protected Map<FieldId, Field> getFieldMap() {
		if (fieldMap == null) {
			fieldMap = new HashMap<FieldId, Field>();
		}
		return fieldMap;
	}
	
	public boolean isCompressed() {
		// Compression is forced once size() passes MAX_PLAIN_MSG_SIZE, even after
		// enableCompression(false); size() is recalculated on every call.
		return compressionEnabled || size() > MxConstants.MAX_PLAIN_MSG_SIZE;
	}
	
	public void enableCompression(boolean compressed) {
		this.compressionEnabled = compressed;
	}
	
	public String toString() {
		boolean first = true;
		StringBuilder b = new StringBuilder();
		for (Field f : this) {
			// The first field gets the label and later ones a comma, so a message with no fields
			// adds nothing after len.
			b.append(first ? "; field(s) = " : ", ");
			b.append(f);
			first = false;
		}
		return String.format(TO_STRING_FORMAT_STRING,
				 getClass().getSimpleName(), messageId(), size(), b.toString());
	}
	
}
