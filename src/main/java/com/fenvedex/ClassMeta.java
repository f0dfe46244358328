/*
 * Builds and holds the schema of one persistence-capable class: the field list (inherited fields
 * copied first, own fields after), the order in which persistent fields appear in a stored record,
 * a bit mask and the fetch groups. An instance is built either from the live class, through
 * JDOImplHelper and the class metadata, or from a stored record through readMetadata. In the
 * second case matchesMetadata sets the loaded flag, which says whether the stored layout still
 * fits the class. readValue and writeValue walk pcFieldNos in order and drive loadField and
 * jdoProvideField through the state manager; when loaded is false, reads are passed on through a
 * RedirectHolder to its target meta. Fetch groups live in two maps, each with its last lookup
 * cached.
 */
package com.fenvedex;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.jdo.InstanceCallbacks;
import javax.jdo.JDOFatalUserException;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * Stores information about a user defined persistence capable class.
 */

public final class ClassMeta extends ClassMetaBase {
	/**
	 * Meta of the nearest persistence-capable superclass; its fields array is the prefix of this
	 * one, so getInheritedFieldCount reads its length.
	 */
	private ClassMeta parentMeta;
	/**
	 * Raw parent id kept as stored. getParentByRef shifts it left by 4 to look the parent up in
	 * the database.
	 */
	private int superId;

	/**
	 * Prototype from which new instances are made through jdoNewInstance and which copyFieldsFrom
	 * copies from; it stays null for abstract classes.
	 */
	private PersistenceCapable persistentInstance;
	private RedirectHolder redirect;
	private Class redirectClass;

	/**
	 * When false, the stored layout does not fit the current class: readValue passes reads on to
	 * the redirect target and writeValue refuses to write.
	 */
	private boolean loaded;
	private boolean ready;

	private boolean abstractFlag;
	private boolean objectIdFlag;

	private String[] indexNames;

	/**
	 * Inherited fields occupy [0, inherited count) and own fields follow; a field's array index is
	 * the field number used by pcFieldNos and fieldPositions.
	 */
	private FieldInfo[] fields;
	/**
	 * Field numbers of the persistent fields in the order of their stored bytes; the first pcCount
	 * entries are loaded one by one, and the rest form the tail that can be skipped or copied as
	 * raw bytes.
	 */
	private int[] pcFieldNos;
	/**
	 * Counts persistent fields that are transactional or have a field number of 64 or more,
	 * inherited ones included; this is the length of the pcFieldNos prefix that is always loaded
	 * field by field.
	 */
	private int pcCount;
	/**
	 * Size code for each pcFieldNos entry, at the same position, passed to skipField to step over
	 * a stored field.
	 */
	private byte[] fieldFlagBytes;

	/**
	 * Maps a field number to its position in pcFieldNos; entries for non-persistent fields stay 0.
	 */
	private int[] fieldPositions;

	private boolean hasNonPersistent;

	/**
	 * Bit n is set for field n below 64 when that field is transactional or not persistent; for
	 * example a transactional field 3 gives the value 8.
	 */
	private long fieldMask;

	public ClassInfo valueStore;

	// fetch groups by name, with the last lookup cached
	private HashMap groupsByName = new HashMap();
	/**
	 * Compared by reference, not equals, so only the identical key string hits the cache.
	 */
	private String lastGroupName;
	private FetchGroup lastGroup;

	// fetch groups keyed by themselves, with the last lookup cached
	private HashMap groupsSelf = new HashMap();
	/**
	 * Compared by identity in getDerivedGroup; an equal but distinct group goes through the map.
	 */
	private FetchGroup lastDerivedKey;
	private FetchGroup lastDerivedGroup;

	/**
	 * Built lazily by getIdentityMap.
	 */
	private int[] identityOrder;

	/**
	 * Builds the layout from the live class. superMeta only supplies superId; parentMeta always
	 * comes from loadSuperMeta, which must run before the inherited fields are copied from it.
	 */
	ClassMeta(ClassInfoRegistry store, Class clazz, String name,
			ClassMeta superMeta) {
		super(store, clazz, name, 0);

		ClassMetadata metaInfo = MetadataLoader.getMetadata(clazz);

		// Missing metadata is reported differently for classes that do not implement
		// PersistenceCapable and for those that do.
		if (metaInfo == null) {
			if (!PersistenceCapable.class.isAssignableFrom(clazz)) {
				throw Logger
						.newUserException("Class '" + getClassName()
								+ "' is not persistence capable.");
			} else {
				throw Logger
						.newUserException("Metadata for class '"
								+ getClassName() + "' cannot be found.");
			}
		}

		if (superMeta != null) {
			this.superId = superMeta.getTypeId2();
		}
		// loadSuperMeta obtains the parent meta from the database before anything is read from it
		// below.
		this.parentMeta = loadSuperMeta();
		this.indexNames = metaInfo.getIndexFieldNames();

		this.ready = true;
		this.loaded = true;

		this.abstractFlag = Modifier.isAbstract(clazz.getModifiers());
		if (!this.abstractFlag) {
			createInstance();
		}
		this.objectIdFlag = metaInfo.isRequiresExtent();

		JDOImplHelper helper = JDOImplHelper.getInstance();
		String[] fieldNames = helper.getFieldNames(clazz);
		Class[] fieldTypes = helper.getFieldTypes(clazz);
		byte[] fFlags = helper.getFieldFlags(clazz);

		// The three helper arrays are parallel; index i describes the same own field in each.
		int count = fieldNames.length;
		if (count != fieldTypes.length || count != fFlags.length) {
			throw Logger.newInternalException();
		}

		int baseCount = getInheritedFieldCount();
		int totalCount = baseCount + count;
		this.fields = new FieldInfo[totalCount];

		int pcFieldCount = 0;
		// Counters and mask continue from the parent, so inherited fields keep their bits and
		// counts and pcFieldCount starts at the parent's persistent field count.
		if (baseCount > 0) {
			this.pcCount = parentMeta.pcCount;
			this.fieldMask = parentMeta.fieldMask;
			this.hasNonPersistent = parentMeta.hasNonPersistent;

			pcFieldCount = parentMeta.pcFieldNos.length;
			System.arraycopy(parentMeta.fields, 0, fields, 0, baseCount);
		}

		ArrayList metaFieldDefs = null;

		// A list copy is handed to each FieldInfo; any definition still in it after the loop is
		// reported below, unless its persistence modifier is none.
		if (metaInfo.getFields() != null) {
			metaFieldDefs = new ArrayList(Arrays.asList(metaInfo.getFields()));
		}
		int fieldIndex = baseCount;
		for (int i = 0; i < count; i++) {
			byte flags = fFlags[i];
			FieldInfo field = new FieldInfo(fieldIndex, fieldTypes[i],
					fieldNames[i], flags, this, metaFieldDefs);

			// The long mask holds only 64 bits, so a field at index 64 or more gets no bit; if it
			// is persistent it is counted into pcCount instead. Example: a non-persistent field 5
			// adds 32 to the mask.
			if ((fieldIndex < 64)
					&& (field.isTransactional() || !field.isPersistent())) {
				this.fieldMask |= (1L << fieldIndex);
			}

			if (field.isPersistent()) {
				pcFieldCount++;
				if (field.isTransactional()
						|| (fieldIndex >= 64)) {
					this.pcCount++;
				}
			} else {
				this.hasNonPersistent = true;
			}

			fields[fieldIndex++] = field;
		}

		if (metaFieldDefs != null) {
			for (int i = metaFieldDefs.size(); i-- > 0;) {
				FieldMetadata fieldDef = (FieldMetadata) metaFieldDefs.get(i);
				if (!"none".equalsIgnoreCase(fieldDef.getPersistenceModifier())) {
					String fieldName = fieldDef.getName();
					System.err.println("Warning: Invalid field '" + fieldName
							+ "' in XML metadata of class '" + getClassName()
							+ "'");
				}
			}
		}

		// The clone is sorted so fields keeps index order. Only the first pcFieldCount sorted
		// entries are taken as persistent, which relies on FieldInfo's ordering putting persistent
		// fields first; inherited and own fields are sorted together.
		FieldInfo[] fieldsClone = fields.clone();
		Arrays.sort(fieldsClone, 0, totalCount);

		this.pcFieldNos = new int[pcFieldCount];
		this.fieldFlagBytes = new byte[pcFieldCount];
		this.fieldPositions = new int[fields.length];

		// Example: persistent fields 0, 1, 2 sorted as 2, 0, 1 give pcFieldNos {2, 0, 1} and
		// fieldPositions[2]=0, [0]=1, [1]=2.
		for (int i = 0; i < pcFieldCount; i++) {
			FieldInfo field = fieldsClone[i];
			final int fIx = field.getIndex();

			pcFieldNos[i] = fIx;
			fieldPositions[fIx] = i;
			fieldFlagBytes[i] = field.getSizeCode();
		}

		// Built last because resolving groups against this class needs the finished fields.
		buildFieldGroups(metaInfo);
	}

	/**
	 * First asks JDOImplHelper for an instance with no state manager; if that throws a
	 * RuntimeException, falls back to the public no-argument constructor.
	 */
	private void createInstance() {
		Class clazz = getJavaClass();

		try {
			JDOImplHelper helper = JDOImplHelper.getInstance();
			this.persistentInstance = helper.newInstance(
					clazz, null);
		} catch (RuntimeException exc) {
			try {
				this.persistentInstance = (PersistenceCapable) clazz
						.newInstance();
			} catch (ClassCastException exc2) {
				throw Logger.newUserException("Class '" + getClassName()
						+ "' is not persistence capable.", exc2);
			} catch (RuntimeException exc2) {
				throw exc2;
			} catch (Error exc2) {
				throw exc2;
			} catch (Exception exc2) {
				Logger.getRoot().logFatal(exc);
				Logger.getRoot().logFatal(exc2);
				throw exc;
			}
		}
	}

	/**
	 * Restores a meta from a stored record; readMetadata sets the name and field layout before
	 * anything else uses them.
	 */
	ClassMeta(DataBuffer buffer, ClassInfoRegistry store, boolean newVersion) {
		super(store, (String) null, 0); // the name is read below
		readMetadata(buffer);

		// A new-version record is marked loaded at once, with no class lookup, prototype or fetch
		// groups.
		if (newVersion) {
			loaded = true;
			return;
		}

		Class clazz = getJavaClass();

		if (clazz == null
				|| PersistenceCapable.class.isAssignableFrom(clazz) == false) {
			throw Logger.newUserException("Class '" + getClassName()
					+ "' is not persistence capable.");
		}

		try {
			// loaded records whether the stored layout still fits the class; the prototype is
			// created either way unless the class is abstract.
			this.loaded = matchesMetadata();
			if (!abstractFlag) {
				JDOImplHelper helper = JDOImplHelper.getInstance();
				this.persistentInstance = helper
						.newInstance(clazz, null);
			}
		} catch (RuntimeException e) {
			Logger.getRoot().logFatal(e);
			throw e;
		}

		// buildFieldGroups returns early on null metadata.
		ClassMetadata metaInfo = MetadataLoader.getMetadata(clazz);
		buildFieldGroups(metaInfo);
	}

	/**
	 * Returns false on the first difference found: a missing class, the abstract flag, the extent
	 * flag, a different or unloaded parent, the own field count, any own field declaration, or the
	 * index names. Without metadata, only the stored class id is compared.
	 */
	private boolean matchesMetadata() {
		Class clazz = getJavaClass();
		if (clazz == null) {
			return false;
		}

		ClassMetadata metaInfo = MetadataLoader.getMetadata(clazz);
		if (metaInfo == null) {
			return database.getStore().getClassId(getClassName()) == getTypeId2();
		}

		if (this.abstractFlag != Modifier.isAbstract(clazz.getModifiers())) {
			return false;
		}

		if (this.objectIdFlag != metaInfo.isRequiresExtent()) {
			return false;
		}

		if (this.parentMeta != loadSuperMeta()) {
			return false;
		}
		if (this.parentMeta != null && !this.parentMeta.loaded) {
			return false;
		}

		JDOImplHelper helper = JDOImplHelper.getInstance();
		String[] fieldNames = helper.getFieldNames(clazz);
		Class[] fieldTypes = helper.getFieldTypes(clazz);
		byte[] fieldFlags = helper.getFieldFlags(clazz);

		if (fieldNames.length != fieldTypes.length
				|| fieldNames.length != fieldFlags.length) {
			throw Logger.newInternalException();
		} else if (getOwnFieldCount() != fieldNames.length) {
			return false;
		}

		int fCount = fieldNames.length;
		FieldInfo[] array = fields;
		// i runs over the helper arrays, which hold own fields only, and j over fields from the
		// end, so each own field meets its own declaration. Example: 2 inherited and 3 own give
		// pairs j=4,3,2 with i=2,1,0.
		for (int i = fCount, j = array.length - 1; i-- > 0; j--) {
			FieldMetadata fieldDef = metaInfo.getField(array[j].getName());
			if (!array[j].matchesDeclaration(fieldDef, fieldTypes[i],
					fieldNames[i], fieldFlags[i])) {
				return false;
			}
		}

		//compare indexes metadata
		String[] oldIndexNames = this.indexNames;
		String[] newIndexNames = metaInfo.getIndexFieldNames();

		// Names are compared by position, so the same indexes in a different order count as a
		// change.
		if (oldIndexNames.length != newIndexNames.length) {
			return false;
		}
		for (int i = newIndexNames.length; i-- > 0;) {
			if (!oldIndexNames[i].equals(newIndexNames[i])) {
				return false;
			}
		}
		return true;
	}

	private ClassMeta loadSuperMeta() {
		Class clazz = getJavaClass();

		try {
			// creating an instance initializes the class; failures are ignored
			try {
				clazz.newInstance();
			} catch (Exception exc) {
				;
			}

			JDOImplHelper helper = JDOImplHelper.getInstance();
			// A null superclass means no persistence-capable parent, so the class has no inherited
			// fields.
			Class superClazz = helper.getPersistenceCapableSuperclass(clazz);

			if (superClazz == null) {
				return null;
			}

			return (ClassMeta) database
					.getClassInfo(superClazz, true);
		} catch (JDOFatalUserException exc) {
			throw Logger.newUserException("Class '" + getClassName()
					+ "' is not persistence capable.", exc);
		}
	}

	/**
	 * Runs in three passes: create each named group and add the parent's group of the same name;
	 * then add named subgroups, which works only once all groups exist so that a group may name
	 * one defined after it; then resolve every group against this class. The parent's groups must
	 * already be built.
	 */
	private void buildFieldGroups(ClassMetadata metaInfo) {
		if (metaInfo == null) {
			return;
		}

		FetchGroupMetadata[] groupDefs = metaInfo.getFetchGroups();

		for (int k = 0; k < groupDefs.length; k++) {
			FetchGroupMetadata groupDef = groupDefs[k];
			String groupName = groupDef.getName();
			String[] fieldNames = groupDef.getFieldNames();

			FetchGroup group = new FetchGroup();

			for (int j = 0; j < fieldNames.length; j++) {
				group.addField(fieldNames[j]);
			}

			groupsByName.put(groupName, group);
			groupsSelf.put(group, group);

			if (parentMeta != null) {
				FetchGroup parentGroup = (FetchGroup) parentMeta.groupsByName.get(groupName);
				if (parentGroup != null) {
					group.addGroup(parentGroup);
				}
			}
		}

		for (int i = 0; i < groupDefs.length; i++) {
			FetchGroupMetadata groupDef = groupDefs[i];
			String[] groups = groupDef.getSubGroupNames();

			if (groups != null && groups.length > 0) {
				FetchGroup group = (FetchGroup) groupsByName.get(groupDef.getName());

				for (int j = 0; j < groups.length; j++) {
					// Subgroup names not defined in this class are ignored.
					FetchGroup subGroup = (FetchGroup) groupsByName.get(groups[j]);
					if (subGroup != null) {
						group.addGroup(subGroup);
					}
				}
			}
		}

		for (Iterator it = groupsByName.values().iterator(); it.hasNext();) {
			FetchGroup group = (FetchGroup) it.next();
			group.resolve(this);
		}
	}

	//--------------------------------------
	//--------------------------------------
	//--------------------------------------

	public FieldInfo[] getFields() {
		return fields;
	}

	public int getOwnFieldCount() {
		// Depends on the parent's current fields array, so it is valid only once parentMeta is
		// set.
		return fields.length - getInheritedFieldCount();
	}

	public int getInheritedFieldCount() {
		return (parentMeta == null) ? 0 : parentMeta.fields.length;
	}

	public ClassMeta getParentMeta() {
		return parentMeta;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isAbstract() {
		return abstractFlag;
	}

	public boolean hasObjectId() {
		return objectIdFlag;
	}

	protected int getBaseOffset() {
		return 0;
	}

	public boolean supportsQueries() {
		return true;
	}

	public String[] getIndexNames() {
		return indexNames;
	}

	public Class getJavaClass() {
		// Loads the class by name on first use; a null result is not cached, so the next call
		// tries again.
		if (this.javaClass == null) {
			this.javaClass = database.loadClassByName(getClassName());

			// invoke a static jdo method to force class initialization
			if (this.javaClass != null) {
				try {
					Method m = javaClass.getDeclaredMethod("jdoGetManagedFieldCount");
					m.setAccessible(true);
					// A failure here, including a missing method, is only logged; the loaded class
					// is still returned.
					m.invoke(null);
				} catch (Throwable e) {
					Logger.getRoot().logError(e);
				}
			}
		}
		return javaClass;
	}

	//--------------------------------------

	public void writeMetadata(DataBuffer buffer, ChangeSet changeSet) {
		// Record layout: a zero long and 4 skipped bytes, the parent type id, superId, the name,
		// two empty strings, the two flags, the own field count and own field definitions, the
		// layout arrays, the mask and flag, the index names and 8 reserved compact zeros.
		// Inherited fields are not written; a reader copies them from the parent.
		buffer.writeLong(0);
		buffer.advance(4);

		if (parentMeta != null) {
			int id = parentMeta.getTypeId2();
			// A parent id of 0 means the parent is not stored yet: it is recorded in the change set
			// before this class, which writes its id here when the ids are assigned.
			if (id == 0) {
				changeSet.emit(ChangeSet.ACTION_OBJECT_ID, parentMeta.getTypeId());
			}
			buffer.writeInt(id);
		} else {
			buffer.writeInt(0);
		}
		// superId is written separately from the parent's current id.
		buffer.writeCompactInt(superId);

		buffer.writeString(getClassName());
		buffer.writeString("");
		buffer.writeString("");
		buffer.writeBoolean(abstractFlag);
		buffer.writeBoolean(objectIdFlag);

		int total = fields.length;
		int base = getInheritedFieldCount();
		int own = total - base;
		buffer.writeCompactInt(own);

		for (int i = base; i < total; i++) {
			fields[i].writeMetadata(buffer);
		}

		buffer.writeIntArray(pcFieldNos);
		buffer.writeCompactInt(pcCount);
		buffer.writeIntArray(fieldPositions);
		buffer.writeBytes(fieldFlagBytes);
		buffer.writeLong(fieldMask);
		buffer.writeBoolean(hasNonPersistent);

		buffer.writeObjects(indexNames);

		// reserved
		for (int i = 0; i < 8; i++) {
			buffer.writeCompactInt(0);
		}
	}

	/**
	 * The read order mirrors writeMetadata, after the page id that the page store puts before a
	 * record. The record starts as an entry without object id (a compact 0) followed by the class
	 * id that ChangeSet writes 2 bytes into the image; otherwise the buffer is rejected.
	 */
	private void readMetadata(DataBuffer buffer) {
		// The layout arrays are taken from the record as stored, not recomputed; inherited fields
		// are copied from the parent, so that parent must already hold its fields.
		buffer.advance(4);

		long v = buffer.readCompactLong();
		if (v != 0) {throw Logger
				.newDataStoreException("Bad version buffer format");}

		setTypeId2(buffer.readInt());
		buffer.advance(6);

		int superId = buffer.readInt();
		// A parent id of 0 leaves parentMeta null, so the class gets no inherited fields.
		if (superId != 0) {
			// The database lookup may read other data, so the position is restored before this
			// record continues.
			int savedPos = buffer.getPosition();
			parentMeta = (ClassMeta) database
					.getClassInfoById((superId << 4));
			buffer.setPosition(savedPos);
		}
		// Replaces the parent id just read with the separately stored superId used by
		// getParentByRef.
		this.superId = buffer.readCompactInt();

		setClassName(buffer.readString());
		buffer.skipString();
		buffer.skipString();
		abstractFlag = buffer.readBoolean();
		objectIdFlag = buffer.readBoolean();

		int own = buffer.readCompactInt();
		int base = getInheritedFieldCount();
		int total = base + own;

		fields = new FieldInfo[total];
		if (base > 0) {
			System.arraycopy(parentMeta.fields, 0, fields, 0, base);
		}
		for (int i = base; i < total; i++) {
			fields[i] = new FieldInfo(i, buffer, this);
		}

		pcFieldNos = buffer.readIntArray();
		pcCount = buffer.readCompactInt();
		fieldPositions = buffer.readIntArray();

		fieldFlagBytes = buffer.readBytes();
		fieldMask = buffer.readLong();
		hasNonPersistent = buffer.readBoolean();

		indexNames = buffer.readStrings();

		// reserved
		buffer.advance(8);
	}

	public int getFieldIndex(String fieldName) {
		// Accepts a plain field name or one qualified by a class name. A qualifier equal to this
		// class's name is stripped; any other qualifier is passed to the parent, giving -1 at the
		// top. Example: in class "a.B", "a.B.x" becomes "x" and "a.C.x" goes to the parent.
		int dotPos = fieldName.lastIndexOf('.');

		if (dotPos < 0) {
			// skip
		} else if (dotPos != getClassName().length()
				|| !getClassName().regionMatches(0, fieldName, 0, dotPos)) {
			return (parentMeta == null) ? -1 : parentMeta
					.getFieldIndex(fieldName);
		} else {
			// remove the class name part
			fieldName = fieldName.substring(dotPos + 1);
		}

		FieldInfo[] array = fields;
		int i = array.length;
		// Searches from the last field, so an own field hides an inherited one with the same name;
		// when nothing matches, the loop ends with i at -1.
		while (i-- > 0 && !array[i].getName().equals(fieldName)) {
			; // skip
		}
		return i;
	}

	public FieldInfo getField(String fieldName) {
		int index = getFieldIndex(fieldName);
		return (index < 0) ? null : fields[index];
	}

	public long getFieldMask() {
		return fieldMask;
	}

	//--------------------------------------
	//--------------------------------------
	//--------------------------------------

	public Object readValue(ObjectState state, DataBuffer buffer,
			PersistenceContext guard, FetchGroup group, int mode) {
		// When the stored layout does not fit, the buffer is rewritten into the target's layout
		// and the read repeats on the target. The holder is rebuilt when the loaded class object
		// has changed. guard.offset keeps the position in the original buffer, and a target equal
		// to this would loop forever, so it is rejected.
		if (loaded == false) {

			Class clazz = getJavaClass();
		 if (redirect == null
					|| redirectClass != clazz) {
				redirect = new RedirectHolder(this);
				redirectClass = clazz;
			}

			DataBuffer shiftedBuffer = redirect.rewrite(buffer, (state != null));

			guard.offset = buffer.getPosition();
			shiftedBuffer.setPosition(0);

			if (state != null) {
				state.loadFields(redirect.target);
			}
			if (redirect.target == this) {
				throw com.fenvedex.Logger.newInternalException();
			}

			return redirect.target.readValue(state, shiftedBuffer, guard,
					group, mode);
		}

		FetchGroup fetchGroup;

		// A given group is translated into this class's equivalent; otherwise the group comes from
		// the guard's fetch plan.
		if (group != null) {
			fetchGroup = getDerivedGroup(group);
		} else {
			fetchGroup = findGroupByName(guard);
		}

		// read the fields from "buffer" to a new or existing object
		Object object;

		if (state != null) {
			// existing state: fill its object from the buffer
			object = readFieldsInto(state, buffer, guard, fetchGroup, mode);
		} else {
			// no state: fill a new object from the buffer
			object = createAndRead(state, buffer, guard, fetchGroup, mode);
		}

		return object;
	}

	/**
	 * An unknown plan key gets a new group that combines the plan's named groups defined here,
	 * resolved and stored in both maps so the next lookup finds it; names not defined here are
	 * skipped.
	 */
	private FetchGroup findGroupByName(PersistenceContext guard) {
		String groupName = guard.getFetchPlanKey();
		FetchGroup group;

		if (lastGroupName == groupName) {
			group = lastGroup;
		} else {
			group = (FetchGroup) groupsByName.get(groupName);
			if (group == null) {
				group = new FetchGroup();
				String[] ins = guard.getFetchGroupNames();
				for (int i = 0; i < ins.length; i++) {
					FetchGroup g2 = (FetchGroup) groupsByName.get(ins[i]);
					if (g2 != null) {
						group.addGroup(g2);
					}
				}
				group.resolve(this);
				groupsByName.put(groupName, group);
				groupsSelf.put(group, group);
			}
			lastGroupName = groupName;
			lastGroup = group;
		}
		return group;
	}

	/**
	 * Looks in groupsSelf for an equal group already resolved for this class; otherwise copies the
	 * given group, resolves the copy and stores it.
	 */
	private FetchGroup getDerivedGroup(FetchGroup fetchGroup) {
		if (lastDerivedKey == fetchGroup) {
			return lastDerivedGroup;
		}
		FetchGroup derivedGroup = (FetchGroup) groupsSelf.get(fetchGroup);
		if (derivedGroup == null) {
			derivedGroup = new FetchGroup(fetchGroup);
			derivedGroup.resolve(this);
			groupsSelf.put(derivedGroup, derivedGroup);
		}
		lastDerivedKey = fetchGroup;
		lastDerivedGroup = derivedGroup;
		return derivedGroup;
	}

	/**
	 * Works in three steps: the first pcCount fields are loaded one by one; the bytes from the
	 * current position up to the guard's end position are kept as raw field states; then, only
	 * with a fetch group, the tail is walked again to load or schedule fields named by child
	 * groups.
	 */
	private PersistenceCapable readFieldsInto(ObjectState state,
			DataBuffer buffer, PersistenceContext guard, FetchGroup fetchGroup, int mode) {
		int endPos = guard.getEndPosition();
		StateManagerImpl stateImpl = ((StateManagerImpl) state);
		PersistenceCapable object = (PersistenceCapable) stateImpl.getObject();
		if (object == null) {
			object = createPersistentInstance(stateImpl);
		}

		try {
			for (int i = 0; i < pcCount; i++) {
				guard.currentBuffer = buffer;

				int fieldPos = pcFieldNos[i];
				FieldInfo field = fields[fieldPos];
				boolean required = field.isRequired();

				try {
					// For required fields the object is pushed as owner while the field loads; the
					// finally block pops it even when loading fails.
					if (required) {
						guard.pushOwner(object);
					}

					FetchGroup cc;
					if (fetchGroup != null
							&& (cc = fetchGroup.getChild(fieldPos)) != null) {
						try {
							guard.setFetchGroup(cc, mode);
							stateImpl.loadField(object, fieldPos);
						} finally {
							guard.setFetchGroup(null, 0);
						}
					} else {
						stateImpl.loadField(object, fieldPos);
					}
				} finally {
					if (required) {
						guard.popOwner();
					}
				}
			}

			object.jdoReplaceFlags();
		} finally {
			guard.currentBuffer = null;
		}

		// Example: end position 120 and current position 80 copy 40 bytes; a position past the end
		// gives an empty array. The copy leaves the position unchanged, so the walk below reads
		// the same bytes again.
		int rawStatesLength = endPos - buffer.getPosition();
		if (rawStatesLength < 0) {
			rawStatesLength = 0;
		}

		byte[] rawFieldStates = new byte[rawStatesLength];
		System.arraycopy(buffer.getBuffer(), buffer.getPosition(), rawFieldStates, 0,
				rawFieldStates.length);

		stateImpl.setRawFieldStates(rawFieldStates);
		stateImpl.markLoaded();

		if (fetchGroup != null) {
			int finalSize = fieldFlagBytes.length;
			for (int i = pcCount; i < finalSize; i++) {
				int fieldNo = pcFieldNos[i];

				FetchGroup inner = fetchGroup.getChild(fieldNo);

				// The position is restored after reading the skip length so that loadField and
				// skipField see the field from its start, length prefix included.
				int startPos = buffer.getPosition();
				int size = buffer.readSkipLength();

				if (size > 0) {
					buffer.setPosition(startPos);

					if (inner != null) {
						try {
							guard.pushOwner(object);
							if (inner != null) {
								try {
									guard.setFetchGroup(inner, mode);
									stateImpl.loadField(object,
											fieldNo);
								} finally {
									guard.setFetchGroup(null, 0);
								}
							} else {
								stateImpl.loadField(object,
										fieldNo);
							}
						} finally {
							guard.popOwner();
						}
					}

					buffer.skipField(fieldFlagBytes[i]);
				} else if (size < 0) {
					if (inner != null) {
						long objId = buffer.readCompactLong();
						guard.scheduleFetch(objId, state.getObjectId(), inner, mode);
					} else {
						buffer.advance(-size);
					}
				}
			}
		}

		return object;
	}

	private PersistenceCapable createAndRead(ObjectState state,
			DataBuffer buffer, PersistenceContext guard, FetchGroup fetchGroup, int mode) {
		// Borrows the guard's state manager, switches its field layout to this class for the read,
		// and in the finally block restores the old layout and hands the object to the class state
		// manager, even when a field fails.
		StateManagerImpl stateImpl = guard.getStateManager();
		ClassMetaBase classMeta = stateImpl.getClassMetadata();
		stateImpl.loadFields(this);

		PersistenceCapable object = createPersistentInstance(stateImpl);

		try {
			guard.pushOwner(object);

			for (int i = 0; i < pcFieldNos.length; i++) {
				guard.currentBuffer = buffer;

				int fieldNo = pcFieldNos[i];
				FetchGroup cc;
				if (fetchGroup != null
						&& (cc = fetchGroup.getChild(fieldNo)) != null) {
					try {
						guard.setFetchGroup(cc, mode);
						stateImpl.loadField(object, fieldNo);
					} finally {
						guard.setFetchGroup(null, 0);
					}
				} else {
					stateImpl.loadField(object, fieldNo);
				}
			}
		} finally {
			guard.currentBuffer = null;
			guard.popOwner();
			object.jdoReplaceStateManager(guard
					.getClassStateManager(this));
			stateImpl.loadFields(classMeta);
		}

		return object;
	}

	//--------------------------------------

	public void writeFieldBytes(DataBuffer buffer) {
		// Walks every stored field to move the buffer past the record: fixed fields are stepped
		// over by size code and object fields (-4) are read through the database, whose results
		// are discarded.
		byte[] array = fieldFlagBytes;
		ClassInfoRegistry store = database;

		for (int i = 0; i < array.length; i++) {
			byte b = array[i];
			if (b != -4) {
				buffer.skipField(b);
			} else {
				store.readValue(buffer);
			}
		}
	}

	public PersistenceCapable createPersistentInstance(
			StateManagerImpl stateImpl) {
		// jdoNewInstance creates a new instance of the prototype's class attached to the given
		// state manager.
		return persistentInstance.jdoNewInstance(stateImpl);
	}

	public DataBuffer skipFieldsBefore(DataBuffer data, int fieldNo) {
		// Assumes the buffer sits at the start of the tail, just past the pcCount prefix. Example:
		// pcCount 2 and fieldPositions[fieldNo] 5 skip entries 2, 3 and 4; a field inside the
		// prefix skips nothing.
		byte[] array = fieldFlagBytes;
		int last = fieldPositions[fieldNo];
		for (int i = pcCount; i < last; i++) {
			data.skipField(array[i]);
		}
		return data;
	}

	/**
	 * Three paths. A state without stored data provides every persistent field. A state with
	 * stored data provides the prefix, then for the tail copies unchanged runs of the old bytes
	 * and provides only dirty fields. Without a state, the guard's state manager is borrowed with
	 * this layout, all fields are provided and the object is given its own state manager.
	 */
	public void writeValue(Object object, ObjectState state,
			WriteBuffer writerBuffer) {
		if (!loaded || object == null) {throw Logger.newInternalException();}

		if (object instanceof InstanceCallbacks) {
			((InstanceCallbacks) object).jdoPreStore();
		}

		PersistenceCapable persistenceCapable = (PersistenceCapable) object;

		if (state != null) {
			StateManagerImpl stateImpl = (StateManagerImpl) state;
			if (stateImpl.getStoredData() == null) {
				// no stored data: provide all fields in a single call
				persistenceCapable.jdoProvideFields(pcFieldNos);
				return;
			}

			int i = 0;
			for (; i < pcCount; i++) {
				persistenceCapable.jdoProvideField(pcFieldNos[i]);
			}

			DataBuffer originalBuffer = state.getStoreManager().newReader(
					stateImpl.getStoredData());
			final int[] pcFieldNos = this.pcFieldNos;
			final int finalSize = pcFieldNos.length;
			final byte[] fieldFlags = this.fieldFlagBytes;

			// Example with tail fields A clean, B dirty, C clean: A is skipped; at B the bytes
			// from 0 to the end of A are copied, B is skipped, unmodifiedPos moves to the end of B
			// and B is provided; C is skipped and the final flush copies C's old bytes.
			int unmodifiedPos = 0;
			i = pcCount;
			for (; i < finalSize; i++) {
				int fieldNo = pcFieldNos[i];

				if (stateImpl.isDirty(fieldNo)) {
					flushUnmodified(originalBuffer, unmodifiedPos,
							writerBuffer);
					originalBuffer.skipField(fieldFlags[i]);
					unmodifiedPos = originalBuffer.getPosition();
					persistenceCapable.jdoProvideField(fieldNo);
				} else {
					originalBuffer.skipField(fieldFlags[i]);
				}
			}
			flushUnmodified(originalBuffer, unmodifiedPos, writerBuffer);
		} else {
			PersistenceContext guard = writerBuffer.getGuard();
			StateManagerImpl stateImpl = guard.getStateManager();
			ClassMetaBase classMeta = stateImpl.getClassMetadata();
			stateImpl.loadFields(this);

			persistenceCapable.jdoReplaceStateManager(stateImpl);
			persistenceCapable.jdoProvideFields(pcFieldNos);

			persistenceCapable.jdoReplaceStateManager(guard
					.getObjectStateManager(persistenceCapable));
			stateImpl.loadFields(classMeta);
		}
	}

	private void flushUnmodified(DataBuffer originalBuffer, int unmodifiedPos,
			WriteBuffer writerBuffer) {
		try {
			if (unmodifiedPos < originalBuffer.getPosition()) {
				writerBuffer.writeBytes(originalBuffer.getBuffer(),
						unmodifiedPos, originalBuffer.getPosition() - unmodifiedPos);
			}
		} catch (java.lang.ArrayIndexOutOfBoundsException ex) {
			System.out.println("*** writeUC, getClassName() = "
					+ getClassName());
			System.out.println("*** writeUC, unmodifiedPos = " + unmodifiedPos);
			System.out.println("*** writeUC, originalBuffer.m_reqIx = "
					+ originalBuffer.getPosition());
			System.out.println("*** writeUC, originalBuffer.m_buffer.length = "
					+ originalBuffer.getLength());
			System.out.println("*** writeUC, writerBuffer.m_reqIx = "
					+ writerBuffer.getPosition());
			System.out.println("*** writeUC, writerBuffer.m_buffer.length = "
					+ writerBuffer.getLength());
			throw ex;
		}
	}

	//--------------------------------------
	//--------------------------------------
	//--------------------------------------

	public void copyFieldsFrom(StateManagerImpl stateImpl,
			PersistenceCapable dataObject) {
		// jdoCopyFields copies from its argument into dataObject, so dataObject takes the
		// prototype's values for every field; the prototype first gets the state manager because
		// JDO copies only between instances that share one.
		persistentInstance.jdoReplaceStateManager(stateImpl);
		dataObject.jdoCopyFields(persistentInstance, getIdentityMap());
	}

	/**
	 * Returns a copy of the object that shares its state manager; outside detaching this is done
	 * only when the class has non-persistent fields, and null is returned otherwise.
	 */
	public Object readNullable(ObjectState state, boolean forDetach) {
		if (forDetach == false && hasNonPersistent == false) {
			return null; // no non-persistent fields in this class
		}

		Object original = state.getObject();

		PersistenceCapable dataObject = ((PersistenceCapable) original)
				.jdoNewInstance((StateManagerImpl) state);
		dataObject.jdoCopyFields(original, getIdentityMap());

		return dataObject;
	}

	/**
	 * Copies every field of original back into target.
	 */
	public void rollback(Object target, Object original) {
		((PersistenceCapable) target).jdoCopyFields(original, getIdentityMap());
	}

	private int[] getIdentityMap() {
		// Field numbers 0 to n-1, e.g. {0, 1, 2, 3} for four fields; built once, so it follows the
		// fields array as it was at first use.
		if (identityOrder == null) {
			identityOrder = new int[fields.length];
			int i = identityOrder.length;
			while (i-- > 0) {
				identityOrder[i] = i;
			}
		}
		return identityOrder;
	}

	//--------------------------------------
	//--------------------------------------
	//--------------------------------------

	public boolean isAssignableFrom(ClassMetaBase meta) {
		// Same object or same class name counts as assignable. With both classes loaded the base
		// class check decides; otherwise the parent chain of meta is walked by name. Example: C
		// with parent B tested against B fails on the name, then recurses with B and matches.
		if (meta == null) {
			return false;
		} else if (meta == this || meta.getClassName().equals(getClassName())) {
			return true;
		} else if (javaClass != null && meta.javaClass != null) {
			return super.isAssignableFrom(meta);
		} else if (!(meta instanceof ClassMeta)) {
			return false;
		} else {
			return isAssignableFrom(((ClassMeta) meta).getParentMeta());
		}
	}

	//--------------------------------------

	public ClassMeta getConcreteMeta() {
		// For an unloaded meta this creates the redirect without recording redirectClass, so the
		// next readValue rebuilds it.
		if (loaded) {
			return this;
		} else {
			if (redirect == null) {
				redirect = new RedirectHolder(this);
			}
			return redirect.target;
		}
	}

	public int[] getPcFieldNos() {
		return pcFieldNos;
	}

	public int[] getFieldPositions() {
		return fieldPositions;
	}

	public byte[] getFieldFlagBytes() {
		return fieldFlagBytes;
	}

	/**
	 * With flag set, object fields start with a skip length: 0 adds nothing, a negative length
	 * adds a reference from objId to the stored id, and a positive one reads the value through the
	 * database. Without flag every object field is read through the database.
	 */
	public void readValues(long objId, DataBuffer buffer, boolean flag,
			ReferenceSet referenceSet) throws IOException {
		byte[] array = fieldFlagBytes;
		for (int i = 0; i < array.length; i++) {
			byte b = array[i];
			// -4 marks an object field, stored inline or as a reference
			if (b == -4) {
				int size;
				if (flag && (size = buffer.readSkipLength()) <= 0) {
					if (size < 0) {
						referenceSet.addReference(objId, buffer.readCompactLong());
					}
				} else {
					database.readSingle(objId, buffer,
							referenceSet);
				}
			} else {
				buffer.skipField(b);
			}
		}
	}

	/**
	 * Wraps visitFields in embedded mode between two visitor calls that carry fieldsId.
	 */
	public void accept(long fieldsId, DataBuffer buffer,
			FieldVisitor visitor) {
		visitor.visitLongRef(fieldsId, this);
		visitFields(buffer, true, visitor);
		visitor.visitLongRange(fieldsId, this);
	}

	public void visitContent(DataBuffer buffer, FieldVisitor visitor) {
		visitFields(buffer, false, visitor);
	}

	/**
	 * Calls visitMethod, then for each stored field visitField, its value and visitFieldEnd, then
	 * visitMethodEnd. In embedded mode object fields carry a skip length: 0 becomes visitNull and
	 * a negative one a reference key; other values go through the database using the field type's
	 * class info.
	 */
	public void visitFields(DataBuffer buffer, boolean embedded,
			FieldVisitor visitor) {
		byte[] array = fieldFlagBytes;
		int finalSize = array.length;

		visitor.visitMethod(this);

		for (int i = 0; i < finalSize; i++) {
			int pos = pcFieldNos[i];
			FieldInfo info = fields[pos];
			visitor.visitField(info);

			byte b = array[i];
			// -4 marks an object field, -3 a string field
			if (b == -4) {
				int size;
				if (embedded && (size = buffer.readSkipLength()) <= 0) {
					if (size == 0) {
						visitor.visitNull();
					} else {
						visitor.visitLongKey(buffer.readCompactLong());
					}
				} else {
					database.readTyped(buffer, visitor,
							database.getClassInfo(info.getFieldType(), false));
				}
			} else if (b == -3) {
				visitor.visitString(buffer.readString());
			} else {
				int code = info.getTypeCode();
				dispatchPrimitive(buffer, code, visitor);
			}

			visitor.visitFieldEnd(info);
		}
		visitor.visitMethodEnd(this);
	}

	//--------------------------------------

	public void writeSchema(XmlWriter writer, boolean all) {
		// Writes only own fields, each as an empty element named after the field, followed by the
		// index names.
		String className = getClassName();
		writer.startElement(className);

		writer.startElement("fields");
		for (int i = getInheritedFieldCount(); i < fields.length; i++) {
			writer.startElement(fields[i].getName());
			writer.endElement(fields[i].getName());
		}
		writer.endElement("fields");

		writer.startElement("indexes");
		for (int i = 0; i < indexNames.length; i++) {
			writer.startElement(indexNames[i]);
			writer.endElement(indexNames[i]);
		}
		writer.endElement("indexes");

		writer.endElement(className);
	}

	//--------------------------------------

	public String getKindName() {
		return "User Defined";
	}

	//--------------------------------------

	public FieldInfo getOwnField(int index) {
		// index counts from the first own field; with 2 inherited fields, index 0 gives fields[2].
		return fields[index + getInheritedFieldCount()];
	}

	//--------------------------------------

	public Object createInstanceForId(String id) {
		// The id is not used; the instance is created without a state manager.
		return createPersistentInstance(null);
	}

	//--------------------------------------

	public void renameClass(String name) {
		// After the database rename, the new name is set on this meta and on each meta reached
		// through getParentByRef, then the cached class is reset.
		database.renameClass(this, name);

		ClassMeta temp = this;
		while (temp != null) {
			temp.setClassName(name);
			temp = temp.getParentByRef();
		}

		resetClass();
	}

	/**
	 * Walks this meta and each meta reached through getParentByRef. Inherited FieldInfo objects
	 * are the same objects as in the parent's array, so a rename made through a child is already
	 * visible in the parent.
	 */
	public void renameField(String oldName, String newName) {
		ClassMeta temp = this;

		while (temp != null) {
			FieldInfo field;
			if ((field = temp.getField(oldName)) != null) {
				database.renameField(temp, oldName, newName);
				field.setName(newName);
			}
			temp = temp.getParentByRef();
		}
	}

	/**
	 * Looks the parent up by its stored id. The parent id is shifted left by 4 to form the
	 * database key, which is the same key form readMetadata uses.
	 */
	ClassMeta getParentByRef() {
		// A stored parent id of 0 means no parent.
		return (superId == 0) ? null : (ClassMeta) database
				.getClassInfoById((superId << 4));
	}

	void resetRedirect() {
		// Makes the next readValue or getConcreteMeta build a fresh redirect.
		redirect = null;
	}

	/**
	 * Lists fields with a non-zero type code or an array or enum type by name, collection fields
	 * as "name.size()", and leaves out other fields; inherited fields are included and the result
	 * is sorted.
	 */
	public String[] getQueryFieldNames() {
		ArrayList allFieldNames = new ArrayList();

		FieldInfo[] fields = this.fields;
		for (int i = 0; i < fields.length; i++) {
			FieldInfo field = fields[i];
			int code = field.getTypeCode();

			ClassMetaBase meta;
			if (code != 0
					|| (meta = getDatabase().getClassInfo(
							field.getFieldType(), true)) instanceof ArrayMeta
					|| (meta instanceof EnumMeta)) {
				allFieldNames.add(field.getName());
			} else if (meta instanceof CollectionType) {
				allFieldNames.add(field.getName() + ".size()");
			}
		}

		Collections.sort(allFieldNames);

		return (String[]) allFieldNames
				.toArray(new String[allFieldNames.size()]);
	}

	/**
	 * With a prefix, lists declared methods that return a value, start with the prefix and do not
	 * start with "jdo", then fields, inherited ones included, whose names start with it; filter is
	 * not used here. A null prefix goes to the base class.
	 */
	public void addMemberCompletions(String prefix, List list, String filter) {
		if (prefix != null) {
			Method[] methods = getJavaClass().getDeclaredMethods();
			for (int i = methods.length; i-- > 0;) {
				Method method = methods[i];

				String methodName = method.getName();
				if (method.getReturnType() != void.class
						&& methodName.startsWith(prefix)
						&& !methodName.startsWith("jdo")) {
					list.add(new MemberDescriptor(methods[i]));
				}
			}

			FieldInfo[] refFields = fields;
			for (int i = refFields.length; i-- > 0;) {
				if ((prefix != null) && !refFields[i].getName().startsWith(prefix)) {
					continue;
				}

				list.add(new MemberDescriptor(refFields[i]));
			}

			return;
		}

		super.addMemberCompletions(prefix, list, filter);
	}

}
