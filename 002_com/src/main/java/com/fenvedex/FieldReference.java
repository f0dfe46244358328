package com.fenvedex;

import com.fenvedex.IndexPlan.IndexedNode;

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
		return new FieldReferenceCopy(name, length);
	}

	public void init(Context context) {
		super.init(context);

		String name = this.name;
		ClassMetaBase classMeta = child.getClassMeta();

		// An array's length has no reflective field, so it is served by the accessor and no field
		// lookup is done.
		if ((classMeta instanceof ArrayMeta) && "length".equals(name)) {
			// use a length accessor instead of a field reference
			setKind(4);
			lengthAccessor = (ExtentCounter)this.accessor;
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
			setFieldType(classMetaInfo.getFields()[fieldIndex].getType());
		}
		else if (reflectField != null) {
			setFieldType(reflectField.getType().getName());
		}
		else {
			fail("'" + name + "' cannot be found.");
		}

		resolveAccess();

		bindObject();
	}

	private void resolveAccess() {

		// Index information is used only when the child has an indexed hint that includes this
		// field's name; otherwise mode 8 is used.
		if (child.indexHint instanceof IndexedNode) {
			this.indexHint = ((IndexedNode)child.indexHint).findIndex(name);
			if (this.indexHint != null) {
				this.mode = indexHint.getKind();
				// An index-backed field shares its child's flag so both are handled the same way.
				this.sharedFlag = child.sharedFlag;
			}
			else {
				this.mode = 8;
			}
		}
		else {
			this.mode = 8;
		}
	}

	private Field resolveField() {

		ClassMetaBase classMeta = child.getClassMeta();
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
		this.objectValue = (ObjectRef2)child.accessor;
	}

	public void prepare(Value value) {
		super.prepare(value);

		// In mode 1 the value is marked as bound, and later write-backs do nothing.
		if (mode == 1) {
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
			lengthAccessor.increment(o);
		}
		else {
			try {
				Guard.verifyField(o, fieldIndex);
				accessor.setField(o, reflectField);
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

	public void fail(String message) {
		Context.reportError(this.length, queryType(), message, name, child.getClassMeta());
	}
}
