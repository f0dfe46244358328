package com.caltavel.concept;

import com.fenvedex.jdo.OID;
import com.fenvedex.jdo.PMImpl;

import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import org.apache.log4j.Logger;

/**
 * The <code>Layout</code> class represents the row and column arrangement or
 * position of elements on a map.
 * 
 * Layouts must conform to the JavaBeans specification and implement the
 * Serializable interface so that the serialization of vectors of layouts is
 * handled properly.
 * 
 */
public class Layout implements Externalizable, PersistenceCapable {
	/**
	 * Denotes normal row and column arrangement of <code>Cell</code>s.
	 */
	public static transient final String DEFAULT_ARRANGE_AS = "default";

	protected transient AffineTransform transform;

	protected transient Point point;

	protected String arrangeAs;

	protected double[] matrix;

	/**
	 * Create a new empty layout.
	 */
	public Layout() {
		jdoSetarrangeAs(this, DEFAULT_ARRANGE_AS);
		jdoSetmatrix(this, new double[] { 1, 0, 0, 1, 0, 0 });
	}

	/**
	 * Create a new layout which is identical to the parametric layout.
	 * 
	 * @param l
	 *            the layout to be copied.
	 */
	public Layout(Layout l) {
		this();
		// The cached transform and point objects are copied from the source layout, so mutating
		// one layout does not affect the other. The matrix array is cloned as well.
		transform = l.transform == null ? null : (AffineTransform) l.transform.clone();
		point = l.point == null ? null : new Point(l.point);
		jdoSetarrangeAs(this, jdoGetarrangeAs(l));
		jdoSetmatrix(this, jdoGetmatrix(l).clone());
	}

	/**
	 * Create a new layout with the given matrix.
	 * 
	 * @param m
	 *            an array that specifies a transform (see
	 *            AffineTransform(double[])), or two values giving an (x, y)
	 *            translation.
	 */
	public Layout(double[] m) {
		this();
		if (m != null) {
			// Like setMatrix(double[]), a length of two means an (x, y) translation. Any other
			// array is stored by reference, not copied.
			if (m.length == 2) {
				// convert to x, y translation
				objectdbjdoMakeReady(m);
				setTranslate(m[0], m[1]);
			} else {
				jdoSetmatrix(this, m);
			}
		}
	}

	/**
	 * Create a new layout that defines an (x, y) offset.
	 * 
	 * @param p
	 *            the (x, y) offset.
	 */
	public Layout(Point p) {
		this(p.getX(), p.getY());
	}

	/**
	 * Create a new layout that defines an (x, y) offset.
	 * 
	 * @param x
	 *            the x offset.
	 * @param y
	 *            the y offset.
	 */
	public Layout(double x, double y) {
		// The default constructor installs an identity matrix, so only the translation entries at
		// indices 4 and 5 need to be set here.
		this();
		objectdbjdoMakeDirty(jdoGetmatrix(this));
		jdoGetmatrix(this)[4] = x;
		objectdbjdoMakeDirty(jdoGetmatrix(this));
		jdoGetmatrix(this)[5] = y;
	}

	/**
	 * Create a new layout with the given AffineTransform.
	 * 
	 * @param t
	 *            an AffineTransform
	 */
	public Layout(AffineTransform t) {
		jdoSetarrangeAs(this, DEFAULT_ARRANGE_AS);
		jdoSetmatrix(this, new double[] { 1, 0, 0, 1, 0, 0 });
		setMatrix(t);
	}

	public Layout(String t) {
		jdoSetarrangeAs(this, DEFAULT_ARRANGE_AS);
		jdoSetmatrix(this, new double[] { 1, 0, 0, 1, 0, 0 });
		// Accepts the form produced by toString, for example "[1.0, 0.0, 0.0, 1.0, 5.0, 7.0]",
		// which becomes {1, 0, 0, 1, 5, 7} once brackets and spaces are stripped and the rest is
		// split on commas.
		t = t.replaceAll("\\[", "");
		t = t.replaceAll("\\]", "");
		t = t.replaceAll(" ", "");
		String[] ms = t.split(",");
		double[] m = new double[ms.length];

		for (int i = 0; i < ms.length; i++) {
			objectdbjdoMakeDirty(m);
			objectdbjdoMakeReady(ms);
			m[i] = Double.valueOf(ms[i]);
		}
		jdoSetmatrix(this, m);
	}

	/**
	 * Get the transform as an array of six floating point values.
	 * 
	 * @return an array of six floating point values representing the transform.
	 * @see AffineTransform#getMatrix(double[])
	 */
	public double[] getMatrix() {
		return jdoGetmatrix(this);
	}

	/**
	 * Get the transform as an AffineTransform.
	 * 
	 * @return AffineTransform representing the transform.
	 */
	public AffineTransform getTransform() {
		// The transform is transient, so after loading or deserialising it is rebuilt lazily from
		// the persisted matrix. The matrix order {m00, m10, m01, m11, m02, m12} matches
		// AffineTransform.getMatrix.
		if (transform == null) {
			transform = new AffineTransform();
			double[] m = jdoGetmatrix(this);
			objectdbjdoMakeReady(m);
			double m00 = m[0];
			m = jdoGetmatrix(this);
			objectdbjdoMakeReady(m);
			double m10 = m[1];
			m = jdoGetmatrix(this);
			objectdbjdoMakeReady(m);
			double m01 = m[2];
			m = jdoGetmatrix(this);
			objectdbjdoMakeReady(m);
			double m11 = m[3];
			m = jdoGetmatrix(this);
			objectdbjdoMakeReady(m);
			double m02 = m[4];
			m = jdoGetmatrix(this);
			objectdbjdoMakeReady(m);
			transform.setTransform(m00, m10, m01, m11, m02, m[5]);
		}
		return transform;
	}

	/**
	 * Get the row and column arrangement of child elements.
	 * 
	 * @return the row and column arrangement of child elements (Default or a
	 *         size list definition).
	 */
	public String getArrangeAs() {
		return jdoGetarrangeAs(this);
	}

	/**
	 * Get the amount that the origin has been translated by the transform.
	 * 
	 * @return a <code>Point</code> containing translation.
	 */
	public Point getOffset() {
		// The same Point instance is reused on each call, so callers that keep the result will see
		// it change with later calls.
		if (point == null)
			point = new Point();
		double[] m = jdoGetmatrix(this);
		objectdbjdoMakeReady(m);
		double m02 = m[4];
		m = jdoGetmatrix(this);
		objectdbjdoMakeReady(m);
		point.setLocation(m02, m[5]);
		return point;
	}

	/**
	 * Set the transform according to the given array.
	 * 
	 * @param m
	 *            a double array containing the values of the matrix, or two
	 *            values giving an (x, y) translation.
	 * @see AffineTransform#AffineTransform(double[])
	 */
	public void setMatrix(double[] m) {
		// A two-element array is treated as a pure translation and replaces any scale, shear or
		// rotation. Any other length is stored as is, but the transform update below reads six
		// entries.
		if (m.length == 2) {
			// convert to x, y translation
			objectdbjdoMakeReady(m);
			setTranslate(m[0], m[1]);
		} else {
			// The new array is stored before getTransform is called, so a transform built at this
			// point is created from the new values; the explicit setTransform also updates a
			// transform that was already cached.
			jdoSetmatrix(this, m);
			AffineTransform t = getTransform();
			objectdbjdoMakeReady(m);
			t.setTransform(m[0], m[1], m[2], m[3], m[4], m[5]);
		}
	}

	/**
	 * Set the transform according to the given AffineTransform.
	 * 
	 * @param t
	 *            the AffineTransform containing the transformation.
	 */
	public void setMatrix(AffineTransform t) {
		// The array is filled in place rather than replaced, so the persistence layer is notified
		// through makeDirty on the array before it is written.
		objectdbjdoMakeDirty(jdoGetmatrix(this));
		// Writes the transform's six values into the existing matrix array in place, so the array
		// must already hold at least six elements. The instance then shares the caller's
		// AffineTransform object, so later changes made through it alter this layout.
		t.getMatrix(jdoGetmatrix(this));
		transform = t;
	}

	/**
	 * Set the row and column arrangement.
	 * 
	 * @param arrangeAs
	 *            the row and column arrangement of child elements (Default or a
	 *            size list definitions).
	 */
	public void setArrangeAs(String arrangeAs) {
		jdoSetarrangeAs(this, arrangeAs);
	}

	/**
	 * Set the scale.
	 * 
	 * @param sx
	 *            the x scale factor.
	 * @param sy
	 *            the y scale factor.
	 */
	public void setScale(double sx, double sy) {
		getTransform().setToScale(sx, sy);
		updateMatrix();
	}

	/**
	 * Scale the layout.
	 * 
	 * @param sx
	 *            the x scale factor.
	 * @param sy
	 *            the y scale factor.
	 */
	public void scale(double sx, double sy) {
		getTransform().scale(sx, sy);
		updateMatrix();
	}

	/**
	 * Set the shear.
	 * 
	 * @param shx
	 *            the x shear factor.
	 * @param shy
	 *            the y shear factor.
	 */
	public void setShear(double shx, double shy) {
		getTransform().setToShear(shx, shy);
		updateMatrix();
	}

	/**
	 * Shear the layout.
	 * 
	 * @param shx
	 *            the x shear factor.
	 * @param shy
	 *            the y shear factor.
	 */
	public void shear(double shx, double shy) {
		getTransform().shear(shx, shy);
		updateMatrix();
	}

	/**
	 * Set the rotation.
	 * 
	 * @param theta
	 *            rotation in radians.
	 */
	public void setRotation(double theta) {
		getTransform().setToRotation(theta);
		updateMatrix();
	}

	/**
	 * Set the rotation, keeping the specified point constant.
	 * 
	 * @param theta
	 *            rotation in radians.
	 * @param x
	 *            the x position to be held constant.
	 * @param y
	 *            the y position to be held constant.
	 */
	public void setRotation(double theta, double x, double y) {
		getTransform().setToRotation(theta, x, y);
		updateMatrix();
	}

	/**
	 * Rotate the layout.
	 * 
	 * @param theta
	 *            rotation in radians.
	 */
	public void rotate(double theta) {
		getTransform().rotate(theta);
		updateMatrix();
	}

	/**
	 * Rotate the layout, keeping the specified point constant.
	 * 
	 * @param theta
	 *            rotation in radians.
	 * @param x
	 *            the x position to be held constant.
	 * @param y
	 *            the y position to be held constant.
	 */
	public void rotate(double theta, double x, double y) {
		getTransform().rotate(theta, x, y);
		updateMatrix();
	}

	/**
	 * Set the translation.
	 * 
	 * @param tx
	 *            the x translation.
	 * @param ty
	 *            the y translation.
	 */
	public void setTranslate(double tx, double ty) {
		getTransform().setToTranslation(tx, ty);
		updateMatrix();
	}

	/**
	 * Translate the layout.
	 * 
	 * @param tx
	 *            the x translation.
	 * @param ty
	 *            the y translation.
	 */
	public void translate(double tx, double ty) {
		// Adds the offset to the existing translation terms directly, in device space, unlike
		// AffineTransform.translate, which would scale and rotate the offset. For example, a
		// translation of (5, 7) followed by translate(2, 3) gives (7, 10).
		AffineTransform t = getTransform();
		double[] m = jdoGetmatrix(this);
		objectdbjdoMakeReady(m);
		double m00 = m[0];
		m = jdoGetmatrix(this);
		objectdbjdoMakeReady(m);
		double m10 = m[1];
		m = jdoGetmatrix(this);
		objectdbjdoMakeReady(m);
		double m01 = m[2];
		m = jdoGetmatrix(this);
		objectdbjdoMakeReady(m);
		double m11 = m[3];
		m = jdoGetmatrix(this);
		objectdbjdoMakeReady(m);
		double m02 = m[4] + tx;
		m = jdoGetmatrix(this);
		objectdbjdoMakeReady(m);
		t.setTransform(m00, m10, m01, m11, m02, m[5] + ty);
		updateMatrix();
	}

	/**
	 * Scale the layout about the specified point.
	 * 
	 * @param s
	 *            the x,y scale factor.
	 * @param x
	 *            the x position of the point.
	 * @param y
	 *            the y position of the point.
	 */
	public void scaleAboutPoint(double s, double x, double y) {
		// The steps are applied to the transform in user space, like rotate(theta, x, y), and the
		// matrix array is resynchronised once the composed result is complete.
		AffineTransform t = getTransform();
		t.translate(x, y);
		t.scale(s, s);
		t.translate(-x, -y);
		updateMatrix();
	}

	/**
	 * Update the matrix field.
	 * 
	 * Call this method whenever the transform is changed.
	 */
	protected void updateMatrix() {
		// Every mutator changes the cached AffineTransform first and then copies it back into the
		// persistent matrix array; skipping this call leaves the stored matrix stale.
		this.setMatrix(getTransform());
	}

	/**
	 * Only the arrangeAs hash is returned; the transform hash is overwritten. This remains
	 * consistent with equals, since equal layouts have equal arrangeAs values.
	 */
	public int hashCode() {
		int h = 0;
		h = getTransform().hashCode();
		h = jdoGetarrangeAs(this).hashCode();

		return h;
	}

	public String toString() {
		double[] m = jdoGetmatrix(this);
		objectdbjdoMakeReady(m);
		double m00 = m[0];
		m = jdoGetmatrix(this);
		objectdbjdoMakeReady(m);
		double m10 = m[1];
		m = jdoGetmatrix(this);
		objectdbjdoMakeReady(m);
		double m01 = m[2];
		m = jdoGetmatrix(this);
		objectdbjdoMakeReady(m);
		double m11 = m[3];
		m = jdoGetmatrix(this);
		objectdbjdoMakeReady(m);
		double m02 = m[4];
		m = jdoGetmatrix(this);
		objectdbjdoMakeReady(m);
		double m12 = m[5];
		return "[" + m00 + ", " + m10 + ", " + m01 + ", " + m11 + ", " + m02
				+ ", " + m12 + "]";
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Layout))
			return false;
		Layout l = (Layout) obj;

		// Compares the two transforms, which are derived from the matrices. Throws
		// NullPointerException if arrangeAs is null.
		if (!getTransform().equals(l.getTransform()))
			return false;
		if (!jdoGetarrangeAs(this).equals(jdoGetarrangeAs(l)))
			return false;

		return true;
	}

	/** The logger. */
	private static transient Logger logger = Logger.getLogger(Layout.class);

	static final long localSerialVersionUID = 1;
	static final long serialVersionUID = localSerialVersionUID;

	/**
	 * Write all persistent fields to object output stream.
	 * 
	 * @param oos
	 *            object output stream
	 */
	public void writeExternal(ObjectOutput oos) throws IOException {
		// Write local persistent fields version
		oos.writeLong(localSerialVersionUID);

		// Write persistent fields
		oos.writeUTF(jdoGetarrangeAs(this));
		// writeUTF throws NullPointerException if arrangeAs has been set to null.
		oos.writeObject(jdoGetmatrix(this));
	}

	/**
	 * Read all persistent fields from object input stream.
	 * 
	 * @param ois
	 *            object input stream
	 */
	public void readExternal(ObjectInput ois) throws IOException,
			ClassNotFoundException {
		// Skip persistent fields version
		ois.readLong();

		// Read persistent fields
		jdoSetarrangeAs(this, ois.readUTF());
		jdoSetmatrix(this, (double[]) ois.readObject());
	}

	private static boolean objectdbjdoSkipSafeCall = false;

	/**
	 * If the persistence runtime classes are absent, the first NoClassDefFoundError disables all
	 * further enhancement callbacks, so the class still works outside the database.
	 */
	private static void objectdbjdoMakeReady(Object object) {
		try {
			if (!objectdbjdoSkipSafeCall) {
				PMImpl.makeReady(object);
			}
		} catch (NoClassDefFoundError e) {
			objectdbjdoSkipSafeCall = true;
		}
	}

	private static void objectdbjdoMakeDirty(Object object) {
		try {
			if (!objectdbjdoSkipSafeCall) {
				PMImpl.makeDirty(object);
			}
		} catch (NoClassDefFoundError e) {
			objectdbjdoSkipSafeCall = true;
		}
	}

	private static final int jdoInheritedFieldCount;
	private static final String[] jdoFieldNames;
	private static final Class[] jdoFieldTypes;
	private static final byte[] jdoFieldFlags;
	private static final Class jdoPersistenceCapableSuperclass;
	static {
		try {
			jdoInheritedFieldCount = 0;
			jdoPersistenceCapableSuperclass = null;
			jdoFieldNames = new String[] { "arrangeAs", "matrix" };
			jdoFieldTypes = new Class[] { Class.forName("java.lang.String"),
					Class.forName("[D") };
			jdoFieldFlags = new byte[] { 5, 10 };
			JDOImplHelper.registerClass(
					Class.forName("com.caltavel.concept.Layout"), jdoFieldNames,
					jdoFieldTypes, jdoFieldFlags,
					jdoPersistenceCapableSuperclass, new Layout());
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	transient protected StateManager jdoStateManager;
	transient protected byte jdoFlags;

	protected static int jdoGetManagedFieldCount() {
		return 2;
	}
	public PersistenceCapable jdoNewInstance(StateManager sm) {
		Layout result = new Layout();
		result.jdoStateManager = sm;
		result.jdoFlags = 1;
		return result;
	}
	public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
		Layout result = new Layout();
		result.jdoStateManager = sm;
		result.jdoFlags = 1;
		return result;
	}
	public void jdoCopyFields(Object obj, int[] fieldNumbers) {
		if (jdoStateManager == null)
			throw new IllegalArgumentException();
		Layout other = (Layout) obj;
		if (jdoStateManager != other.jdoStateManager)
			throw new IllegalArgumentException();
		for (int fieldNumber : fieldNumbers)
			jdoCopyField(other, fieldNumber);
	}
	/**
	 * Field numbers are offset by the inherited count, which is zero here, so 0 is arrangeAs and 1
	 * is matrix, matching the order in jdoFieldNames.
	 */
	protected final void jdoCopyField(Layout other, int i) {
		switch (i - jdoInheritedFieldCount) {
		case 0:
			this.arrangeAs = other.arrangeAs;
			return;
		case 1:
			// The array is shared between the two instances, not copied.
			this.matrix = other.matrix;
			return;
		default:
			throw new IllegalArgumentException();
		}
	}
	private void writeObject(ObjectOutputStream stream)
			throws IOException {
		jdoPreSerialize();
		stream.defaultWriteObject();
	}
	protected static final String jdoGetarrangeAs(Layout receiver) {
		// When the flags are zero or negative, the field value is taken as already loaded and the
		// state manager is not consulted.
		if (receiver.jdoFlags <= 0)
			return receiver.arrangeAs;
		StateManager sm = receiver.jdoStateManager;
		if (sm == null)
			return receiver.arrangeAs;
		int field = jdoInheritedFieldCount + 0;
		if (sm.isLoaded(receiver, field))
			return receiver.arrangeAs;
		return sm.getStringField(receiver, field, receiver.arrangeAs);
	}
	protected static final void jdoSetarrangeAs(Layout receiver, String value) {
		// With no state manager, or with flags equal to zero, the field is written directly;
		// otherwise the change goes through the state manager so that it can track the
		// modification.
		if (receiver.jdoFlags == 0 || receiver.jdoStateManager == null) {
			receiver.arrangeAs = value;
			return;
		}
		receiver.jdoStateManager.setStringField(receiver, jdoInheritedFieldCount
				+ 0, jdoGetarrangeAs(receiver), value);
	}
	protected static final double[] jdoGetmatrix(Layout receiver) {
		StateManager sm = receiver.jdoStateManager;
		if (sm == null)
			return receiver.matrix;
		int field = jdoInheritedFieldCount + 1;
		if (sm.isLoaded(receiver, field))
			return receiver.matrix;
		return (double[]) sm.getObjectField(receiver, field, receiver.matrix);
	}
	protected static final void jdoSetmatrix(Layout receiver, double[] value) {
		if (receiver.jdoStateManager == null) {
			receiver.matrix = value;
			return;
		}
		receiver.jdoStateManager.setObjectField(receiver, jdoInheritedFieldCount
				+ 1, jdoGetmatrix(receiver), value);
	}
	public void jdoReplaceField(int i) {
		switch (i - jdoInheritedFieldCount) {
		case 0:
			this.arrangeAs = jdoStateManager.replacingStringField(this, i);
			return;
		case 1:
			this.matrix = (double[]) jdoStateManager.replacingObjectField(this, i);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}
	public void jdoProvideField(int i) {
		switch (i - jdoInheritedFieldCount) {
		case 0:
			jdoStateManager.providedStringField(this, i, arrangeAs);
			return;
		case 1:
			jdoStateManager.providedObjectField(this, i, matrix);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}
	/**
	 * The copy is detached from any state manager, so it starts out as a transient, unmanaged
	 * object.
	 */
	protected Object clone() throws CloneNotSupportedException {
		Object o = super.clone();
		if (o instanceof Layout) {
			((Layout) o).jdoStateManager = null;
			((Layout) o).jdoFlags = 0;
		}
		return o;
	}
	protected final void jdoPreSerialize() {
		StateManager sm = this.jdoStateManager;
		if (sm != null) {
			sm.preSerialize(this);
		}
	}
	public final boolean jdoIsPersistent() {
		StateManager sm = this.jdoStateManager;
		return sm == null ? false : sm.isPersistent(this);
	}
	public final boolean jdoIsTransactional() {
		StateManager sm = this.jdoStateManager;
		return sm == null ? false : sm.isTransactional(this);
	}
	public final boolean jdoIsNew() {
		StateManager sm = this.jdoStateManager;
		return sm == null ? false : sm.isNew(this);
	}
	public final boolean jdoIsDirty() {
		StateManager sm = this.jdoStateManager;
		return sm == null ? false : sm.isDirty(this);
	}
	public final boolean jdoIsDeleted() {
		StateManager sm = this.jdoStateManager;
		return sm == null ? false : sm.isDeleted(this);
	}
	public final Object jdoGetObjectId() {
		StateManager sm = this.jdoStateManager;
		return sm != null ? sm.getObjectId(this) : null;
	}
	public final Object jdoGetTransactionalObjectId() {
		StateManager sm = this.jdoStateManager;
		return sm != null ? sm.getTransactionalObjectId(this) : null;
	}
	public final PersistenceManager jdoGetPersistenceManager() {
		StateManager sm = this.jdoStateManager;
		return sm == null ? null : sm.getPersistenceManager(this);
	}
	/**
	 * If a state manager is already attached, it decides whether to allow the replacement, which
	 * prevents an instance from being taken over silently.
	 */
	public final synchronized void jdoReplaceStateManager(StateManager sm) {
		if (this.jdoStateManager != null) {
			this.jdoStateManager = this.jdoStateManager.replacingStateManager(
					this, sm);
			return;
		}
		this.jdoStateManager = sm;
	}
	public final void jdoReplaceFlags() {
		StateManager sm = this.jdoStateManager;
		if (sm != null)
			jdoFlags = sm.replacingFlags(this);
	}
	public final void jdoMakeDirty(String fieldName) {
		StateManager sm = this.jdoStateManager;
		if (sm != null)
			sm.makeDirty(this, fieldName);
	}
	public final void jdoProvideFields(int[] indices) {
		for (int index : indices)
			jdoProvideField(index);
	}
	public final void jdoReplaceFields(int[] indices) {
		for (int index : indices)
			jdoReplaceField(index);
	}
	public Object jdoNewObjectIdInstance() {
		return null;
	}
	// JDO 2 and later ask for these two as well: the version comes from the state manager,
	// and an instance is never detached.
	public Object jdoGetVersion() { return jdoStateManager == null ? null : jdoStateManager.getVersion(this); }
	public boolean jdoIsDetached() { return false; }
	public Object jdoNewObjectIdInstance(Object keyString) {
		return OID.valueOf((String) keyString);
	}
	public void jdoCopyKeyFieldsToObjectId(Object oid) {
	}
	public void jdoCopyKeyFieldsToObjectId(
			javax.jdo.spi.PersistenceCapable.ObjectIdFieldSupplier fm,
			Object oid) {
	}
	public void jdoCopyKeyFieldsFromObjectId(
			javax.jdo.spi.PersistenceCapable.ObjectIdFieldConsumer fm,
			Object oid) {
	}
}
