package com.seltavio.common.mx;

import com.seltavio.common.io.Streamable;

/**
 * Interface for a field in an MX message. Each field has an identifer
 * and data type, {@link TypeIdentifier}, associated with it. The field 
 * extends the {@link Streamable} interface to enable serialization of
 * its contents.
 * @see TypeIdentifier
 */
public interface Field extends Streamable {

	/**
	 * Returns the value of this fields type identifer.
	 * @return the type identifier.
	 */
	TypeIdentifier typeId();
	
	/**
	 * Returns the length of the field as it is represented on the wire.
	 * This length includes the length of the 
	 * identifer and type header, as well as the length of the actual value.
	 * 
	 * @return the length in bytes.
	 */
	int length();

	/**
	 * The message uses this as the key for storing the field, so it must not change after the
	 * field is added.
	 */
	FieldId fieldId();

}
