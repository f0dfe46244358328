package com.fenvedex;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

/**
 * Stores date values as packed milliseconds, with a Timestamp's nanoseconds after them; typeId 12
 * to 15 selects Date, java.sql.Date, Time or Timestamp.
 */
public final class EnumMeta extends ColumnType
{

	public EnumMeta(ClassInfoRegistry schema, String name, int ordinal)
	{
		super(schema, name, ordinal);
	}

	public int getTypeCode()
	{
		return 11;
	}
	
	public void writeValue(Object object, ObjectState state, WriteBuffer buffer)
	{
		// This layout must match readValue, refresh and visitContent: millis first, then nanos for
		// a Timestamp only.
		if (object instanceof Timestamp)
		{
			Timestamp t = (Timestamp) object;
			buffer.writePackedLong(t.getTime());
			buffer.writeSize(t.getNanos());
		}	
		else 
		{				
			buffer.writePackedLong(((Date) object).getTime());
		}	
	}
	
	public Object readValue(ObjectState state,
		DataBuffer buffer, PersistenceContext context, FetchGroup fetchGroup, int options)
	{
		long value = buffer.readPackedLong();		
		Date object = (state != null ? (Date) state.getObject() : null);		
		
		if (object != null)
		{
			setTime(object, value);						
			
			// An existing instance is updated in place so references to it stay valid; nanos are
			// read only when typeId is 15.
			if (typeId == 15 && object instanceof Timestamp) // reuse instance
				setNanos((Timestamp) object, buffer.readSize());
						
			return object;
		}	
		else
		{	
			switch (typeId) {
			case 12:
				return new _Date(value);

			case 13:
				return new _SqlDate(value);

			case 14:
				return new _SqlTime(value);

			case 15:
				_Timestamp t = new _Timestamp(value);
				t.setNanos(buffer.readSize());
				return t;				
				
			default:
				throw Logger.newInternalException();
			}	
		} // else
	}
	
	public void readFrom(DataBuffer buffer)
	{
		// Moves past one stored value without building it: the millis, plus the nanos when typeId
		// is 15.
		buffer.skipPackedLong();
		
		if (typeId == 15)
			buffer.skipTerminatedBytes();
	}		
	
	public Object refresh(ObjectState state, DataBuffer buffer)
	{
		Date object = (Date) state.getObject();
		
		if (object == null) // not in memory
		{					
			// With nothing in memory, a new managed instance is built from the buffer.
			return readValue(state, buffer, state.getStoreManager(), null, 1);
		} // if
		else // still in memory
		{
			setTime(object, buffer.readPackedLong());
			
			if (object instanceof Timestamp)
				setNanos((Timestamp) object, buffer.readSize());
		} // else
		
		return (object);
	}
	
	public void clearTime(Object object)
	{		
		setTime((Date) object, 0);
		
		if (object instanceof Timestamp)
			setTime((Timestamp) object, 0);
	}
	
	public IManaged toManaged(Object object)
	{	
		// Clone and convert to managed
		
		long time = ((Date) object).getTime();
		
		switch (typeId) {
		case 12:
			return new _Date(time);

		case 13:
			return new _SqlDate(time);

		case 14:
			return new _SqlTime(time);

		case 15:
			_Timestamp t = new _Timestamp(time);
			// When typeId is 15 the input must be a Timestamp; any other class throws
			// ClassCastException.
			t.setNanos(((Timestamp) object).getNanos());
			return t;
			
		default:
			throw Logger.newInternalException();
		} // switch			
	}
	
	// Clone a field value.
	
	public Object cloneValue(Object value)
	{
		// clone keeps the runtime class, so a Timestamp stays a Timestamp with its nanos.
		return ((Date) value).clone();
	}
	
	/**
	 * Writes into the same field object instead of replacing it, so every holder of that reference
	 * sees the restored value.
	 */
	public void rollback(Object field, Object clone)
	{		
		// Just copy the original value back to the original object.
		
		setTime((Date) field, ((Date) clone).getTime());
		if (field instanceof Timestamp) {
			setNanos((Timestamp) field, ((Timestamp) clone).getNanos());
		}	
	}
	
	private void setTime(Date date, long time)
	{		
		if (date instanceof IManaged)
		{	
			// Detach the owner while setting the value:
			
			IManaged b = (IManaged) date;
			// The saved owner is put back
			// after setTime.
			ObjectState owner = b.getOwner();
			b.setOwner(null);
			date.setTime(time);
			b.setOwner(owner);
		} // if	
		else
		{
			date.setTime(time);
		}	
	}
	
	private void setNanos(Timestamp date, int nanos)
	{		
		if (date instanceof IManaged)
		{	
			// Detach the owner while setting the value:
			
			IManaged b = (IManaged) date;
			ObjectState owner = b.getOwner();
			b.setOwner(null);
			date.setNanos(nanos);
			b.setOwner(owner);
		} // if	
		else
		{
			date.setNanos(nanos);
		}	
	}
	
	public void visitContent(DataBuffer buffer, FieldVisitor visitor)
	{	
		Date object;
		// Builds plain, unmanaged objects for the visitor, unlike readValue.
		long value = buffer.readPackedLong();
		
		switch (typeId) {
		case 12:
			object = new Date(value);
			break;

		case 13:
			object = new java.sql.Date(value);
			break;

		case 14:
			object = new Time(value);
			break;

		case 15:
			Timestamp timestamp = new Timestamp(value);
			timestamp.setNanos(buffer.readSize());
			object = timestamp;
			break;
			
		default:
			throw Logger.newInternalException();
		} // switch
		
		visitor.visitDate(object, this);
	}
	
	public void addMemberCompletions(
		String prefix, List records, String sourceString)
	{
		super.addMemberCompletions(prefix, records, sourceString);
		
		// Operator completions are offered only when no member prefix has been typed.
		if (prefix == null)
		{	
			addComparisonOps(records, sourceString);
			addArithmeticOps(records);
		}	
	}	
	
}
