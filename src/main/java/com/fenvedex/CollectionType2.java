package com.fenvedex;

/**
 * Meta data for types grouped under "Other Types".
 * Its value operations are not supported.
 */
public class CollectionType2 extends ClassMetaBase
{
	public CollectionType2(ClassInfoRegistry registry, String implClass, int metaClassId)
	{
		super(registry, implClass, metaClassId);
	}

	public CollectionType2(ClassInfoRegistry registry, Class type, int metaClassId)
	{
		super(registry, type, metaClassId);
	}

	public void writeValue(Object classValue, ObjectState owner, WriteBuffer sink)
	{
		// All value operations always throw; these types are only grouped by name.
		throw Logger.newInternalException();
	}

	public Object readValue(ObjectState owner, DataBuffer source, PersistenceContext guard, FetchGroup fg, int fieldNo)
	{
		throw Logger.newInternalException();
	}

	public void readFrom(DataBuffer source)
	{
		throw Logger.newInternalException();
	}

	public void visitContent(DataBuffer tgt, FieldVisitor fvis)
	{
		throw Logger.newInternalException();
	}

	/**
	 * Returns the name of the group this meta data belongs to.
	 */
	public String getPackagePattern()
	{
		// Every instance reports this group name regardless of its class.
		return "Other Types";
	}
}
