/*
 * Persists one boxed primitive value, choosing the encoding from typeCode. Booleans, bytes, chars,
 * shorts, floats and doubles use fixed-width buffer calls, while Integer and Long use packed
 * encodings. writeValue and readValue must use the same encoding for each code. readFrom skips a
 * value through ClassMetaBase.skipPrimitive, and visitContent dispatches it through
 * ClassMetaBase.dispatchPrimitive, both with the same typeCode. Any code not listed in the
 * switches raises an internal exception.
 */
package com.fenvedex;

import java.util.List;

/**
 * Persists a boxed primitive value. Every switch below keys on its typeCode.
 */
public class PrimitiveTypeField extends ClassMetaBase
{

	public PrimitiveTypeField(ClassInfoRegistry fileArea, int typeCode, int fieldId)
	{
		// The metadata class comes from TypeUtil.typeClass for this code, and the code is kept for
		// every later switch.
		super(fileArea, TypeUtil.typeClass(typeCode), fieldId);
		this.typeCode = typeCode;
	}

	/*****************************************************************************/
	// getTypeCode
	/*****************************************************************************/

	@Override
	public int getTypeCode()
	{
		return typeCode;
	}

	/*****************************************************************************/
	// isNullable
	/*****************************************************************************/

	@Override
	public boolean isNullable()
	{
		// Values are boxed objects, so a null can be stored.
		return true;
	}

	/*****************************************************************************/
	// writeValue
	/*****************************************************************************/

	@Override
	public void writeValue(Object object, ObjectState state, WriteBuffer buf)
	{
		// Code 12 is the Boolean case and 1 to 7 cover the other boxed types. The cast in each
		// case fails if the object has a different boxed type.
		switch (typeCode)
		{	case 12:
				buf.writeBoolean(((Boolean)object).booleanValue());
				break;

			case 1:
				buf.writeByte(((Byte)object).byteValue());
				break;

			case 2:
				buf.writeChar(((Character)object).charValue());
				break;

			case 3:
				buf.writeShort(((Short)object).shortValue());
				break;

			case 4:
				// Integer and Long use packed encodings, so readValue must read them back with
				// readPackedInt and readPackedLong.
				buf.writePackedInt(((Integer)object).intValue());
				break;

			case 5:
				buf.writePackedLong(((Long)object).longValue());
				break;

			case 6:
				buf.writeFloat(((Float)object).floatValue());
				break;

			case 7:
				buf.writeDouble(((Double)object).doubleValue());
				break;

			default:
				throw Logger.newInternalException();
		}
	}

	/*****************************************************************************/
	// readValue
	/*****************************************************************************/

	@Override
	public Object readValue(
		ObjectState objectState, DataBuffer buf,
		PersistenceContext conn, FetchGroup group, int level)
	{
		switch (typeCode)
		{	case 12:
				return new Boolean(buf.readBoolean());

			case 1:
				return new Byte(buf.readByte());

			case 2:
				return new Character(buf.readChar());

			case 3:
				// readShort's result is cast back to short before boxing.
				return new Short((short)buf.readShort());

			case 4:
				return new Integer(buf.readPackedInt());

			case 5:
				return new Long(buf.readPackedLong());

			case 6:
				return new Float(buf.readFloat());

			case 7:
				return new Double(buf.readDouble());

			default:
				throw Logger.newInternalException();
		}
	}

	/*****************************************************************************/
	// readFrom
	/*****************************************************************************/

	@Override
	public void readFrom(DataBuffer buf)
	{
		ClassMetaBase.skipPrimitive(typeCode, buf);
	}

	/*****************************************************************************/
	// isAssignable
	/*****************************************************************************/

	@Override
	public boolean isAssignableFrom(ClassMetaBase other)
	{
		if (super.isAssignableFrom(other))	return true;

		// Besides the inherited rule, another field is accepted when this field's getTypeId2 is
		// exactly 8 greater than the other's. For example, 13 and 5 match, but 13 and 6 do not.
		return (this.getTypeId2() - other.getTypeId2()) == 8;
	}

	/*****************************************************************************/
	// visitContent
	/*****************************************************************************/

	@Override
	public void visitContent(DataBuffer buf, FieldVisitor visitor)
	{
		ClassMetaBase.dispatchPrimitive(buf, typeCode, visitor);
	}

	/*****************************************************************************/
	// instantiate
	/*****************************************************************************/

	@Override
	public Object instantiate(String text)
	{
		// No text yields TypeUtil's default value for this type code.
		if (text == null)
			return TypeUtil.defaultValue(typeCode);

		// For typeId 3 the first character becomes the value and the rest is ignored. Empty text
		// would throw StringIndexOutOfBoundsException.
		if (typeId == 3)
			return new Character(text.charAt(0));

		return super.instantiate(text);
	}

	/*****************************************************************************/
	// addMemberCompletions
	/*****************************************************************************/

	@Override
	public void addMemberCompletions(String prefix, List items, String attrName)
	{
		super.addMemberCompletions(prefix, items, attrName);

		// Operators are only offered when no prefix is being completed.
		if (prefix != null)										return;

		// For typeId 1, logical operators are offered, except for the ordering attribute. Other
		// types get comparison and arithmetic operators.
		if (typeId == 1)
		{	if (!"ordering".equals(attrName))
				addLogicalOps(items);
		}
		else
		{	addComparisonOps(items, attrName);
			addArithmeticOps(items);
		}
	}

}
