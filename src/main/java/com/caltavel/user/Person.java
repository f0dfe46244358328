package com.caltavel.user;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

public class Person extends User implements PersistenceCapable
{
	private static final long serialVersionUID = 1L;
	private static final long localSerialVersionUID = 1L;

	public Person()
	{
		super();
		// isBuddy is set to true before init() so that every new Person starts as a buddy. The
		// same happens in the other constructor.
		this.jdoSetisBuddy(this, true);
		this.init();
	}

	public Person(String fName, String lName, String id)
	{
		this(Name.createPersonName(fName, lName), id);
	}

	public Person(Name name, String id)
	{
		super();
		this.jdoSetisBuddy(this, true);
		this.init();
		// Name and id are set after init(). Anything init() reads from them at that point is
		// therefore still unset.
		this.jdoSetname(this, name);
		this.jdoSetid(this, id);
	}

	protected void init()
	{
		// The Profile is built from whatever publicID holds at this moment. In the constructors
		// that is before any setter has run.
		this.jdoSetprofile(this, new Profile(this.jdoGetpublicID(this)));
		this.jdoSetaccount(this, new Account());
		this.jdoSettype(this, "PERSON");
	}

	public boolean isBuddy()
	{
		return this.jdoGetisBuddy(this);
	}

	public void setIsBuddy(boolean isBuddy)
	{
		this.jdoSetisBuddy(this, isBuddy);
	}

	public void setID(String id)
	{
		this.jdoSetid(this, id);
	}

	public String getID()
	{
		return this.jdoGetid(this);
	}

	@Override
	public String getType()
	{
		return this.jdoGettype(this);
	}

	public void setType(String type)
	{
		this.jdoSettype(this, type);
	}

	public void setPublicID(String publicID)
	{
		this.jdoSetpublicID(this, publicID);
	}

	@Override
	public String getPublicID()
	{
		return this.jdoGetpublicID(this);
	}

	public void setHomeID(String homeID)
	{
		this.jdoSethomeID(this, homeID);
	}

	public String getHomeID()
	{
		return this.jdoGethomeID(this);
	}

	public void setPassword(byte[] password)
	{
		this.jdoSetpassword(this, password);
	}

	public byte[] getPassword()
	{
		return this.jdoGetpassword(this);
	}

	// presence is not persistent
	//
	private transient String presence;

	/**
	 * This value is never passed to the state manager, so changes to it are neither tracked nor
	 * stored.
	 */
	public void setPresence(String presence)
	{
		this.presence = presence;
	}

	public String getPresence()
	{
		return this.presence;
	}

	public Profile getProfile()
	{
		return this.jdoGetprofile(this);
	}

	public void setProfile(Profile profile)
	{
		this.jdoSetprofile(this, profile);
	}

	public Account getAccount()
	{
		return this.jdoGetaccount(this);
	}

	public void setAccount(Account account)
	{
		this.jdoSetaccount(this, account);
	}

	// mainContact is excluded from default Java serialization
	//
	private transient Contact mainContact;

	public Contact getMainContact()
	{
		// Reads go through the state manager even though the field is transient for Java
		// serialization.
		return this.jdoGetmainContact(this);
	}

	public void setMainContact(Contact contact)
	{
		this.jdoSetmainContact(this, contact);
	}

	/*
	 * getFormattedName returns the trimmed formatted name of this person, or "<no name>" if that
	 * is empty.
	 */
	@Override
	public String getFormattedName()
	{
		// A null Name here throws, so a Person must have a name before this is called. A name that
		// is only whitespace trims to empty and gives the placeholder below.
		String name = this.jdoGetname(this).getFormattedName().trim();
		if (name.length() > 0) {
			return name;
		}

		return "<no name>";
	}

	public Name getName()
	{
		return this.jdoGetname(this);
	}

	public void setName(Name name)
	{
		this.jdoSetname(this, name);
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		// The public ID is added after the User text, with no separator of its own.
		buf.append(super.toString()).append("publicID=").append(this.jdoGetpublicID(this));
		return buf.toString();
	}

	private String id;
	private String type;
	private String homeID;
	private byte[] password;
	private String publicID;
	private transient Account account;
	private Name name;
	private boolean isBuddy;
	private Profile profile;

	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The stream layout is: version long, id, type, Name object, publicID. readExternal must
		// read the same items in the same order. writeUTF throws on a null string, so id, type and
		// publicID must be non-null here.
		out.writeLong(localSerialVersionUID);
		out.writeUTF(this.jdoGetid(this));
		out.writeUTF(this.jdoGettype(this));
		out.writeObject(this.jdoGetname(this));
		out.writeUTF(this.jdoGetpublicID(this));
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// version, currently unused
		in.readLong();
		// The order here mirrors writeExternal exactly. The fields written are the only ones
		// restored; password, homeID, profile, account and isBuddy are not.
		this.jdoSetid(this, in.readUTF());
		this.jdoSettype(this, in.readUTF());
		this.jdoSetname(this, (Name) in.readObject());
		this.jdoSetpublicID(this, in.readUTF());
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// jdoPreSerialize runs first so that managed fields are current before default
		// serialization copies them. Transient account, mainContact and presence are left out of
		// the stream.
		jdoPreSerialize();
		out.defaultWriteObject();
	}

	protected final void jdoCopyField(Person from, int no)
	{
		// Numbers outside 0 to 9 after the offset fall through to User. That covers both inherited
		// fields and unknown numbers.
		switch (no - jdoInherited)
		{
		case 0:
			this.account = from.account;
			return;
		case 1:
			this.homeID = from.homeID;
			return;
		case 2:
			this.id = from.id;
			return;
		case 3:
			this.isBuddy = from.isBuddy;
			return;
		case 4:
			this.mainContact = from.mainContact;
			return;
		case 5:
			this.name = from.name;
			return;
		case 6:
			this.password = from.password;
			return;
		case 7:
			this.profile = from.profile;
			return;
		case 8:
			this.publicID = from.publicID;
			return;
		case 9:
			this.type = from.type;
			return;
		}
		super.jdoCopyField(from, no);
	}

	public void jdoCopyFields(Object obj, int[] fieldNumbers)
	{
		// Copying is only allowed between instances that are managed, and managed by the same
		// state manager.
		if (this.jdoStateManager == null) {
			throw new IllegalArgumentException();
		}
		Person temp = (Person) obj;
		if (this.jdoStateManager != temp.jdoStateManager) {
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < fieldNumbers.length; ++i)
			jdoCopyField(temp, fieldNumbers[i]);
	}

	@Override
	public void jdoReplaceField(int no)
	{
		switch (no - jdoInherited)
		{
		case 0:
			this.account = (Account) this.jdoStateManager.replacingObjectField(this, no);
			return;
		case 1:
			this.homeID = this.jdoStateManager.replacingStringField(this, no);
			return;
		case 2:
			this.id = this.jdoStateManager.replacingStringField(this, no);
			return;
		case 3:
			this.isBuddy = this.jdoStateManager.replacingBooleanField(this, no);
			return;
		case 4:
			this.mainContact = (Contact) this.jdoStateManager.replacingObjectField(this, no);
			return;
		case 5:
			this.name = (Name) this.jdoStateManager.replacingObjectField(this, no);
			return;
		case 6:
			this.password = (byte[]) this.jdoStateManager.replacingObjectField(this, no);
			return;
		case 7:
			this.profile = (Profile) this.jdoStateManager.replacingObjectField(this, no);
			return;
		case 8:
			this.publicID = this.jdoStateManager.replacingStringField(this, no);
			return;
		case 9:
			this.type = this.jdoStateManager.replacingStringField(this, no);
			return;
		}
		// Numbers below this class's range belong to User. Numbers above it match no field and are
		// rejected.
		if (no < jdoInherited) {
			super.jdoReplaceField(no);
			return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void jdoProvideField(int no)
	{
		switch (no - jdoInherited)
		{
		case 0:
			this.jdoStateManager.providedObjectField(this, no, this.account);
			return;
		case 1:
			this.jdoStateManager.providedStringField(this, no, this.homeID);
			return;
		case 2:
			this.jdoStateManager.providedStringField(this, no, this.id);
			return;
		case 3:
			this.jdoStateManager.providedBooleanField(this, no, this.isBuddy);
			return;
		case 4:
			this.jdoStateManager.providedObjectField(this, no, this.mainContact);
			return;
		case 5:
			this.jdoStateManager.providedObjectField(this, no, this.name);
			return;
		case 6:
			this.jdoStateManager.providedObjectField(this, no, this.password);
			return;
		case 7:
			this.jdoStateManager.providedObjectField(this, no, this.profile);
			return;
		case 8:
			this.jdoStateManager.providedStringField(this, no, this.publicID);
			return;
		case 9:
			this.jdoStateManager.providedStringField(this, no, this.type);
			return;
		}
		if (no < jdoInherited) {
			super.jdoProvideField(no);
			return;
		}
		throw new IllegalArgumentException();
	}

	private static final Account jdoGetaccount(Person paramPerson)
	{
		StateManager sm;
		if ((sm = paramPerson.jdoStateManager) == null) {
			return paramPerson.account;
		}
		if (sm.isLoaded(paramPerson, jdoInherited)) {
			return paramPerson.account;
		}
		// When the field is not loaded, the state manager supplies the value. The in-memory value
		// is passed along as a fallback.
		return (Account) sm.getObjectField(paramPerson, jdoInherited, paramPerson.account);
	}

	private static final void jdoSetaccount(Person paramPerson, Account paramAccount)
	{
		if (paramPerson.jdoStateManager != null) {
			// The state manager is given the current value, read through the getter, as well as
			// the new one. It can then compare them or record the change.
			paramPerson.jdoStateManager.setObjectField(paramPerson, jdoInherited, jdoGetaccount(paramPerson),
					paramAccount);
			return;
		}
		paramPerson.account = paramAccount;
	}

	private static final String jdoGethomeID(Person paramPerson)
	{
		// If jdoFlags is 0 or negative, the field is read directly without asking the state
		// manager.
		if (paramPerson.jdoFlags <= 0) {
			return paramPerson.homeID;
		}
		StateManager sm;
		if ((sm = paramPerson.jdoStateManager) == null) {
			return paramPerson.homeID;
		}
		if (sm.isLoaded(paramPerson, jdoInherited + 1)) {
			return paramPerson.homeID;
		}
		return sm.getStringField(paramPerson, jdoInherited + 1, paramPerson.homeID);
	}

	private static final void jdoSethomeID(Person paramPerson, String paramString)
	{
		// With jdoFlags at 0, writes go straight to the field even if a state manager is attached.
		if ((paramPerson.jdoFlags != 0) && (paramPerson.jdoStateManager != null)) {
			paramPerson.jdoStateManager.setStringField(paramPerson, jdoInherited + 1,
					jdoGethomeID(paramPerson), paramString);

			return;
		}
		paramPerson.homeID = paramString;
	}

	private static final String jdoGetid(Person paramPerson)
	{
		if (paramPerson.jdoFlags <= 0) {
			return paramPerson.id;
		}
		StateManager sm;
		if ((sm = paramPerson.jdoStateManager) == null) {
			return paramPerson.id;
		}
		if (sm.isLoaded(paramPerson, jdoInherited + 2)) {
			return paramPerson.id;
		}
		return sm.getStringField(paramPerson, jdoInherited + 2, paramPerson.id);
	}

	private static final void jdoSetid(Person paramPerson, String paramString)
	{
		if ((paramPerson.jdoFlags != 0) && (paramPerson.jdoStateManager != null)) {
			paramPerson.jdoStateManager.setStringField(paramPerson, jdoInherited + 2, jdoGetid(paramPerson),
					paramString);

			return;
		}
		paramPerson.id = paramString;
	}

	private static final boolean jdoGetisBuddy(Person paramPerson)
	{
		if (paramPerson.jdoFlags <= 0) {
			return paramPerson.isBuddy;
		}
		StateManager sm;
		if ((sm = paramPerson.jdoStateManager) == null) {
			return paramPerson.isBuddy;
		}
		if (sm.isLoaded(paramPerson, jdoInherited + 3)) {
			return paramPerson.isBuddy;
		}
		return sm.getBooleanField(paramPerson, jdoInherited + 3, paramPerson.isBuddy);
	}

	private static final void jdoSetisBuddy(Person paramPerson, boolean paramBoolean)
	{
		if ((paramPerson.jdoFlags != 0) && (paramPerson.jdoStateManager != null)) {
			paramPerson.jdoStateManager.setBooleanField(paramPerson, jdoInherited + 3,
					jdoGetisBuddy(paramPerson), paramBoolean);

			return;
		}
		paramPerson.isBuddy = paramBoolean;
	}

	private static final Contact jdoGetmainContact(Person paramPerson)
	{
		StateManager sm;
		if ((sm = paramPerson.jdoStateManager) == null) {
			return paramPerson.mainContact;
		}
		if (sm.isLoaded(paramPerson, jdoInherited + 4)) {
			return paramPerson.mainContact;
		}
		return (Contact) sm.getObjectField(paramPerson, jdoInherited + 4, paramPerson.mainContact);
	}

	private static final void jdoSetmainContact(Person paramPerson, Contact paramContact)
	{
		if (paramPerson.jdoStateManager != null) {
			paramPerson.jdoStateManager.setObjectField(paramPerson, jdoInherited + 4,
					jdoGetmainContact(paramPerson), paramContact);

			return;
		}
		paramPerson.mainContact = paramContact;
	}

	private static final Name jdoGetname(Person paramPerson)
	{
		StateManager sm;
		if ((sm = paramPerson.jdoStateManager) == null) {
			return paramPerson.name;
		}
		if (sm.isLoaded(paramPerson, jdoInherited + 5)) {
			return paramPerson.name;
		}
		return (Name) sm.getObjectField(paramPerson, jdoInherited + 5, paramPerson.name);
	}

	private static final void jdoSetname(Person paramPerson, Name paramName)
	{
		if (paramPerson.jdoStateManager != null) {
			paramPerson.jdoStateManager.setObjectField(paramPerson, jdoInherited + 5, jdoGetname(paramPerson),
					paramName);

			return;
		}
		paramPerson.name = paramName;
	}

	private static final byte[] jdoGetpassword(Person paramPerson)
	{
		StateManager sm;
		if ((sm = paramPerson.jdoStateManager) == null) {
			return paramPerson.password;
		}
		if (sm.isLoaded(paramPerson, jdoInherited + 6)) {
			return paramPerson.password;
		}
		return (byte[]) sm.getObjectField(paramPerson, jdoInherited + 6, paramPerson.password);
	}

	private static final void jdoSetpassword(Person paramPerson, byte[] paramArrayOfByte)
	{
		if (paramPerson.jdoStateManager != null) {
			paramPerson.jdoStateManager.setObjectField(paramPerson, jdoInherited + 6,
					jdoGetpassword(paramPerson), paramArrayOfByte);

			return;
		}
		paramPerson.password = paramArrayOfByte;
	}

	private static final Profile jdoGetprofile(Person paramPerson)
	{
		StateManager sm;
		if ((sm = paramPerson.jdoStateManager) == null) {
			return paramPerson.profile;
		}
		if (sm.isLoaded(paramPerson, jdoInherited + 7)) {
			return paramPerson.profile;
		}
		return (Profile) sm.getObjectField(paramPerson, jdoInherited + 7, paramPerson.profile);
	}

	private static final void jdoSetprofile(Person paramPerson, Profile paramProfile)
	{
		if (paramPerson.jdoStateManager != null) {
			paramPerson.jdoStateManager.setObjectField(paramPerson, jdoInherited + 7,
					jdoGetprofile(paramPerson), paramProfile);

			return;
		}
		paramPerson.profile = paramProfile;
	}

	private static final String jdoGetpublicID(Person paramPerson)
	{
		if (paramPerson.jdoFlags <= 0) {
			return paramPerson.publicID;
		}
		StateManager sm;
		if ((sm = paramPerson.jdoStateManager) == null) {
			return paramPerson.publicID;
		}
		if (sm.isLoaded(paramPerson, jdoInherited + 8)) {
			return paramPerson.publicID;
		}
		return sm.getStringField(paramPerson, jdoInherited + 8, paramPerson.publicID);
	}

	private static final void jdoSetpublicID(Person paramPerson, String paramString)
	{
		if ((paramPerson.jdoFlags != 0) && (paramPerson.jdoStateManager != null)) {
			paramPerson.jdoStateManager.setStringField(paramPerson, jdoInherited + 8,
					jdoGetpublicID(paramPerson), paramString);

			return;
		}
		paramPerson.publicID = paramString;
	}

	private static final String jdoGettype(Person paramPerson)
	{
		if (paramPerson.jdoFlags <= 0) {
			return paramPerson.type;
		}
		StateManager sm;
		if ((sm = paramPerson.jdoStateManager) == null) {
			return paramPerson.type;
		}
		if (sm.isLoaded(paramPerson, jdoInherited + 9)) {
			return paramPerson.type;
		}
		return sm.getStringField(paramPerson, jdoInherited + 9, paramPerson.type);
	}

	private static final void jdoSettype(Person paramPerson, String paramString)
	{
		if ((paramPerson.jdoFlags != 0) && (paramPerson.jdoStateManager != null)) {
			paramPerson.jdoStateManager.setStringField(paramPerson, jdoInherited + 9,
					jdoGettype(paramPerson), paramString);

			return;
		}
		paramPerson.type = paramString;
	}

	protected static int jdoGetManagedFieldCount()
	{
		// This must equal the length of fieldNames. Subclasses number their own fields from this
		// count.
		return 10 + User.jdoGetManagedFieldCount();
	}

	public PersistenceCapable jdoNewInstance(StateManager paramStateManager)
	{
		// This goes through the public constructor, so the new instance already holds a fresh
		// Profile and Account before the state manager takes over.
		Person localPerson = new Person();
		localPerson.jdoStateManager = paramStateManager;
		// A nonzero jdoFlags is what sends the flag-checked String and boolean accessors to the
		// state manager. While jdoFlags is 0 they read and write the raw fields.
		localPerson.jdoFlags = 1;
		return localPerson;
	}

	public PersistenceCapable jdoNewInstance(StateManager paramStateManager, Object paramObject)
	{
		Person localPerson = new Person();
		localPerson.jdoStateManager = paramStateManager;
		localPerson.jdoFlags = 1;
		return localPerson;
	}

	static {
		try {
			// Numbering for this class starts right after the fields User manages. Person's own
			// fields are jdoInherited + 0 to jdoInherited + 9. If User gains or loses a managed
			// field, every number here shifts with it.
			jdoInherited = User.jdoGetManagedFieldCount();
			persistenceCapableSuperclass = Class.forName("com.caltavel.user.User");
			// The order of these names fixes each field's number: account is 0, homeID is 1, and
			// so on to type at 9. Every switch and every jdoInherited + n offset below relies on
			// this order, so a field added or renamed must be placed the same way in all of them.
			fieldNames = new String[] { "account", "homeID", "id", "isBuddy", "mainContact", "name", "password",
					"profile", "publicID", "type" };

			fieldTypes = new Class[] { Class.forName("com.caltavel.user.Account"), Class.forName("java.lang.String"),
					Class.forName("java.lang.String"), Boolean.TYPE, Class.forName("com.caltavel.user.Contact"),
					Class.forName("com.caltavel.user.Name"), Class.forName("[B"),
					Class.forName("com.caltavel.user.Profile"), Class.forName("java.lang.String"),
					Class.forName("java.lang.String") };
			// Each entry lines up with fieldNames. Fields flagged 5 have accessors that check
			// jdoFlags first and then the state manager. Fields flagged 10 have accessors that go
			// to the state manager whenever one is attached.
			fieldFlags = new byte[] { 10, 5, 5, 5, 10, 10, 10, 10, 5, 5 };

			// A new Person() is built here, while the class is still initialising. The static
			// arrays must therefore be assigned before this call.
			JDOImplHelper.registerClass(Class.forName("com.caltavel.user.Person"), Person.fieldNames,
					Person.fieldTypes, Person.fieldFlags, Person.persistenceCapableSuperclass, new Person());
		} catch (ClassNotFoundException localClassNotFoundException) {
			// A missing class is turned into a linkage error, so the class cannot be used at all
			// rather than being half registered.
			throw new NoClassDefFoundError(localClassNotFoundException.getMessage());
		}
	}

	private static final int jdoInherited;

	private static final String[] fieldNames;

	private static final Class[] fieldTypes;

	private static final byte[] fieldFlags;

	private static final Class persistenceCapableSuperclass;
}
