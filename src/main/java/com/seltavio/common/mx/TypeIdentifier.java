/*
 * Maps each numeric field type code to its enum constant and to the Field class that holds that
 * type; a static table, built once from values(), answers code lookups, and createFieldInstance
 * builds an empty field of the constant's class by calling its constructor that takes a long
 * identifier.
 */
package com.seltavio.common.mx;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Enumeration of MX field type identifiers.
 */
public enum TypeIdentifier
{
	UINT(1, UnsignedIntegerField.class),
	UINT64(2, LargeUnsignedIntegerField.class),
	STR(3, StringField.class),
	STR2(4, WideStringField.class),
	BIN(5, BinaryField.class),
	USHORT(6, UnsignedShortField.class);

	private static final Map<Long, TypeIdentifier> TYPE_IDS = new HashMap<Long, TypeIdentifier>();

	static
	{
		TypeIdentifier ids[] = TypeIdentifier.values();

		for (TypeIdentifier id : ids)
		{
			// Enum constants are built before this static block runs, so every constant is present
			// in the table.
			TYPE_IDS.put(id.value, id);
		}
	}

	private long value;

	private Class<? extends Field> fieldClass;

	TypeIdentifier(long val, Class<? extends Field> fieldClass)
	{
		this.value = val;
		this.fieldClass = fieldClass;
	}

	public long value()
	{
		return (value);
	}

	Class<? extends Field> fieldClass()
	{
		return (fieldClass);
	}

	public static TypeIdentifier fromValue(long l)
	{
		// Returns null for a code with no constant, such as 7.
		return (TYPE_IDS.get(l));
	}

	Field createFieldInstance(long fieldId)
	{
		Field f = null;

		try
		{
			// getDeclaredConstructor also finds package-private constructors such as
			// StringField(long).
			Constructor<? extends Field> c = fieldClass.getDeclaredConstructor(long.class);
			f = c.newInstance(fieldId);
		}
		catch (RuntimeException e)
		{
			// Any failure, whether a runtime error or a checked reflection error, is wrapped in
			// FieldInstantiationException along with the field class.
			throw (new FieldInstantiationException(fieldClass, e));
		}
		catch (Exception e)
		{
			throw (new FieldInstantiationException(fieldClass, e));
		}
		return (f);
	}
}
