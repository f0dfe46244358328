package com.fenvedex;

import java.lang.reflect.Field;

public class FieldReference extends WrapperNode {

	private ObjectRef2   objectValue;     // the object that includes the field

	private ExtentCounter lengthAccessor; // used instead of a field for an array's length

	private transient Field reflectField; // the field is accessed via reflection
	private transient int fieldIndex;     // the field is accessed via its raw index

	private boolean bound;

	public FieldReference(NamedValue namedValue) {
		super(namedValue);
	}

	public FieldReference(String name, int length) {
		super(26, name, length);
	}

	public FieldReferenceCopy copy() {
		return new FieldReferenceCopy(name, location);
	}

	public void init(Context context) {
		super.init(context);

		String name = this.name;
		ClassMetaBase classMeta = child.getType();

		// An array's length has no reflective field, so it is served by the accessor and no field
		// lookup is done.
		if ((classMeta instanceof ArrayMeta) && "length".equals(name)) {
			// use a length accessor instead of a field reference
			setTypeByCode(4);
			lengthAccessor = (ExtentCounter)this.result;
			bindObject();
			// The return skips field resolution, which would fail because arrays declare no
			// "length" field.
			return;
		}

		// The field is resolved by reflection first; resolveField returns null when the child has
		// no metadata or no Java class.
		this.reflectField = resolveField();

		// Stored class metadata takes precedence over reflection for the field index and type.
		if (classMeta instanceof ClassMeta) {
			ClassMeta classMetaInfo = (ClassMeta)classMeta;
			fieldIndex = classMetaInfo.getFieldIndex(name);
			if (fieldIndex < 0) {
				fail("'" + name + "' cannot be found.");
			}
			setTypeByName(classMetaInfo.getFields()[fieldIndex].getType());
		}
		else if (reflectField != null) {
			fieldIndex = -1;
			setTypeByName(reflectField.getType().getName());
		}
		else {
			fail("'" + name + "' cannot be found.");
		}

		resolveAccess();

		bindObject();
	}

	private void resolveAccess() {

		// Index information is used only when the child has an indexed hint that includes this
		// field's name; otherwise status 8 is used.
		if (child.constraintOwner instanceof NodeKind.NestedIndex) {
			this.constraintOwner = ((NodeKind.NestedIndex)child.constraintOwner).findIndex(name);
			if (this.constraintOwner != null) {
				this.status = constraintOwner.getType();
				this.constraints = child.constraints;
				// An index-backed field shares its child's flag so both are handled the same way.
				this.sharedFlag = child.sharedFlag;
			}
			else {
				this.status = 8;
			}
		}
		else {
			this.status = 8;
		}
	}

	private Field resolveField() {

		ClassMetaBase classMeta = child.getType();
		if (classMeta == null) {
			return null;
		}

		Class c = classMeta.getJavaClass();
		if (c == null) {
			return null;
		}

		// search the class and its superclasses for the field
		String name = this.name;
		Field field = findField(c, name);
		if (field == null) {
			// field cannot be found and accessed
			fail("'" + name + "' is not a field in class '" + c.getName() + "'");
		}
		field.setAccessible(true);
		return field;
	}

	// search the class and its superclasses for the field
	public static Field findField(Class c, String name) {
		try {
			// look up the field declared in this class
			return c.getDeclaredField(name);
		}
		catch (NoSuchFieldException e) {
			Class superclass = c.getSuperclass();
			if (superclass == null) {
				return null;
			}
			return findField(superclass, name);
		}
	}

	public void bindObject() {
		this.objectValue = (ObjectRef2)child.result;
	}

	public void prepare(Field2 value) {
		super.prepare(value);

		// In status 1 the value is marked as bound, and later write-backs do nothing.
		if (status == 1) {
			this.bound = true;
		}
	}

	public boolean writeBack() {
		if (bound) {
			return true;
		}

		// The containing object has to be written first; if that fails or the object is null,
		// nothing is written.
		if (!child.writeBack()) {
			return false;
		}

		Object o = objectValue.get();
		if (o == null) {
			return false;
		}

		if (lengthAccessor != null) {
			lengthAccessor.increment();
		}
		else {
			try {
				PersistenceContext.verifyField(o, fieldIndex);
				reflectField.set(o, result.get());
			}
			catch (IllegalAccessException e) {
				throw Logger.newInternalException();
			}
			catch (IllegalArgumentException e) {
				throw Logger.newInternalException();
			}
		}

		return true;
	}

	/**
	 * Reads the field of the object that child 0 yields; a null object gives false. A bound value
	 * is already in place (an index scan reads it).
	 */
	public boolean isSatisfiable() {
		if (bound) {
			return true;
		}
		if (!child.isSatisfiable()) {
			return false;
		}
		Object o = objectValue.get();
		if (o == null) {
			return false;
		}
		if (lengthAccessor != null) {
			lengthAccessor.loadArrayLength(o);
			return true;
		}
		try {
			if (fieldIndex >= 0) {
				PersistenceContext.verifyField(o, fieldIndex);
			}
			result.readField(o, reflectField);
		}
		catch (IllegalAccessException e) {
			throw Logger.newInternalException();
		}
		return true;
	}

	public void fail(String message) {
		Context.throwUnresolvedError(location, getPathPrefix(), message, name, child.getType());
	}
}
