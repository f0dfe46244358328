/*
 * Person is a user record whose fields are tracked for persistence. Every access to a managed
 * field goes through a static accessor pair. When a state manager is attached, the pair hands the
 * read or write to it, and otherwise it uses the plain field. The static initializer gives each
 * managed field a number offset by the fields User manages, and the replace, provide and copy
 * methods use those numbers. Externalization writes only id, type, name and publicID, in a fixed
 * order that readExternal must mirror.
 */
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

	/**
	 * The no-arg constructor is also the path jdoNewInstance and the static registration use, so
	 * every instance they create gets a fresh Profile and Account from init.
	 */
	public Person()
	{
		super();
		// isBuddy is set before init, so a newly built Person starts out as a buddy.
		this.jdoSetisBuddy(this, true);
		this.init();
	}

	public Person(String fName, String lName, String id)
	{
		this(Name.createPersonName(fName, lName), id);
	}

	/**
	 * Name and id are assigned after init, so they are not yet set while init builds the Profile.
	 */
	public Person(Name name, String id)
	{
		super();
		this.jdoSetisBuddy(this, true);
		this.init();
		this.jdoSetname(this, name);
		this.jdoSetid(this, id);
	}

	/**
	 * Creates the Profile from whatever publicID holds at call time, then a new Account, and fixes
	 * type to "PERSON". Both constructors call this before assigning name or id.
	 */
	protected void init()
	{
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
	 * presence is absent from fieldNames, so reads and writes here bypass the state manager.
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
		// A name that trims to empty, such as "   ", falls through to the placeholder.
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
		// No separator is added, so if the superclass printed "X" and publicID is "p1", the result
		// is "XpublicID=p1".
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

	/**
	 * writeUTF rejects null, so id, type and publicID must be non-null here. homeID, password,
	 * profile, account, isBuddy and mainContact are not written.
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeLong(localSerialVersionUID);
		out.writeUTF(this.jdoGetid(this));
		out.writeUTF(this.jdoGettype(this));
		out.writeObject(this.jdoGetname(this));
		out.writeUTF(this.jdoGetpublicID(this));
	}

	/**
	 * Reads in exactly the order writeExternal writes: a long, then id, type, name and publicID.
	 * Any change to one method must be made to the other.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// version, currently unused
		in.readLong();
		this.jdoSetid(this, in.readUTF());
		this.jdoSettype(this, in.readUTF());
		this.jdoSetname(this, (Name) in.readObject());
		this.jdoSetpublicID(this, in.readUTF());
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// The inherited pre-serialize hook runs before defaultWriteObject. The transient account,
		// mainContact and presence are skipped by the default write.
		jdoPreSerialize();
		out.defaultWriteObject();
	}

	/**
	 * Cases are field numbers relative to jdoInherited and follow the alphabetical order of
	 * fieldNames. For example, if jdoInherited were 4, absolute number 9 maps to case 5 and copies
	 * name. Any number outside 0..9 goes to the superclass.
	 */
	protected final void jdoCopyField(Person from, int no)
	{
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
		// Copying needs this instance to be managed and the source to share the same state
		// manager. A source that is not a Person fails at the cast.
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
		// Fetches the new value for the numbered field from the state manager. Numbers below
		// jdoInherited belong to User, and numbers past this class's ten fields are rejected.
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
		if (no < jdoInherited) {
			super.jdoReplaceField(no);
			return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void jdoProvideField(int no)
	{
		// The reverse of jdoReplaceField: it passes the current value of the numbered field to the
		// state manager, using the same numbering and range checks.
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

	/**
	 * Object-valued accessors skip the jdoFlags test and consult only the state manager. A loaded
	 * field is read directly, otherwise the manager supplies the value, with the local one passed
	 * in as the default.
	 */
	private static final Account jdoGetaccount(Person person)
	{
		StateManager sm;
		if ((sm = person.jdoStateManager) == null) {
			return person.account;
		}
		if (sm.isLoaded(person, jdoInherited)) {
			return person.account;
		}
		return (Account) sm.getObjectField(person, jdoInherited, person.account);
	}

	private static final void jdoSetaccount(Person person, Account account)
	{
		// The manager receives both the current value, read through the getter, and the new one,
		// and it decides what ends up in the field.
		if (person.jdoStateManager != null) {
			person.jdoStateManager.setObjectField(person, jdoInherited, jdoGetaccount(person),
					account);
			return;
		}
		person.account = account;
	}

	private static final String jdoGethomeID(Person person)
	{
		// Fields with flag 5 first test jdoFlags. When it is zero or negative, the field is read
		// directly without consulting the state manager.
		if (person.jdoFlags <= 0) {
			return person.homeID;
		}
		StateManager sm;
		if ((sm = person.jdoStateManager) == null) {
			return person.homeID;
		}
		if (sm.isLoaded(person, jdoInherited + 1)) {
			return person.homeID;
		}
		return sm.getStringField(person, jdoInherited + 1, person.homeID);
	}

	private static final void jdoSethomeID(Person person, String homeID)
	{
		// The write is mediated only when jdoFlags is nonzero and a state manager is present.
		// Otherwise the field is assigned directly.
		if ((person.jdoFlags != 0) && (person.jdoStateManager != null)) {
			person.jdoStateManager.setStringField(person, jdoInherited + 1,
					jdoGethomeID(person), homeID);

			return;
		}
		person.homeID = homeID;
	}

	private static final String jdoGetid(Person person)
	{
		if (person.jdoFlags <= 0) {
			return person.id;
		}
		StateManager sm;
		if ((sm = person.jdoStateManager) == null) {
			return person.id;
		}
		if (sm.isLoaded(person, jdoInherited + 2)) {
			return person.id;
		}
		return sm.getStringField(person, jdoInherited + 2, person.id);
	}

	private static final void jdoSetid(Person person, String id)
	{
		if ((person.jdoFlags != 0) && (person.jdoStateManager != null)) {
			person.jdoStateManager.setStringField(person, jdoInherited + 2, jdoGetid(person),
					id);

			return;
		}
		person.id = id;
	}

	private static final boolean jdoGetisBuddy(Person person)
	{
		if (person.jdoFlags <= 0) {
			return person.isBuddy;
		}
		StateManager sm;
		if ((sm = person.jdoStateManager) == null) {
			return person.isBuddy;
		}
		if (sm.isLoaded(person, jdoInherited + 3)) {
			return person.isBuddy;
		}
		return sm.getBooleanField(person, jdoInherited + 3, person.isBuddy);
	}

	private static final void jdoSetisBuddy(Person person, boolean isBuddy)
	{
		if ((person.jdoFlags != 0) && (person.jdoStateManager != null)) {
			person.jdoStateManager.setBooleanField(person, jdoInherited + 3,
					jdoGetisBuddy(person), isBuddy);

			return;
		}
		person.isBuddy = isBuddy;
	}

	private static final Contact jdoGetmainContact(Person person)
	{
		StateManager sm;
		if ((sm = person.jdoStateManager) == null) {
			return person.mainContact;
		}
		if (sm.isLoaded(person, jdoInherited + 4)) {
			return person.mainContact;
		}
		return (Contact) sm.getObjectField(person, jdoInherited + 4, person.mainContact);
	}

	private static final void jdoSetmainContact(Person person, Contact mainContact)
	{
		if (person.jdoStateManager != null) {
			person.jdoStateManager.setObjectField(person, jdoInherited + 4,
					jdoGetmainContact(person), mainContact);

			return;
		}
		person.mainContact = mainContact;
	}

	private static final Name jdoGetname(Person person)
	{
		StateManager sm;
		if ((sm = person.jdoStateManager) == null) {
			return person.name;
		}
		if (sm.isLoaded(person, jdoInherited + 5)) {
			return person.name;
		}
		return (Name) sm.getObjectField(person, jdoInherited + 5, person.name);
	}

	private static final void jdoSetname(Person person, Name name)
	{
		if (person.jdoStateManager != null) {
			person.jdoStateManager.setObjectField(person, jdoInherited + 5, jdoGetname(person),
					name);

			return;
		}
		person.name = name;
	}

	private static final byte[] jdoGetpassword(Person person)
	{
		StateManager sm;
		if ((sm = person.jdoStateManager) == null) {
			return person.password;
		}
		if (sm.isLoaded(person, jdoInherited + 6)) {
			return person.password;
		}
		return (byte[]) sm.getObjectField(person, jdoInherited + 6, person.password);
	}

	private static final void jdoSetpassword(Person person, byte[] password)
	{
		if (person.jdoStateManager != null) {
			person.jdoStateManager.setObjectField(person, jdoInherited + 6,
					jdoGetpassword(person), password);

			return;
		}
		person.password = password;
	}

	private static final Profile jdoGetprofile(Person person)
	{
		StateManager sm;
		if ((sm = person.jdoStateManager) == null) {
			return person.profile;
		}
		if (sm.isLoaded(person, jdoInherited + 7)) {
			return person.profile;
		}
		return (Profile) sm.getObjectField(person, jdoInherited + 7, person.profile);
	}

	private static final void jdoSetprofile(Person person, Profile profile)
	{
		if (person.jdoStateManager != null) {
			person.jdoStateManager.setObjectField(person, jdoInherited + 7,
					jdoGetprofile(person), profile);

			return;
		}
		person.profile = profile;
	}

	private static final String jdoGetpublicID(Person person)
	{
		if (person.jdoFlags <= 0) {
			return person.publicID;
		}
		StateManager sm;
		if ((sm = person.jdoStateManager) == null) {
			return person.publicID;
		}
		if (sm.isLoaded(person, jdoInherited + 8)) {
			return person.publicID;
		}
		return sm.getStringField(person, jdoInherited + 8, person.publicID);
	}

	private static final void jdoSetpublicID(Person person, String publicID)
	{
		if ((person.jdoFlags != 0) && (person.jdoStateManager != null)) {
			person.jdoStateManager.setStringField(person, jdoInherited + 8,
					jdoGetpublicID(person), publicID);

			return;
		}
		person.publicID = publicID;
	}

	private static final String jdoGettype(Person person)
	{
		if (person.jdoFlags <= 0) {
			return person.type;
		}
		StateManager sm;
		if ((sm = person.jdoStateManager) == null) {
			return person.type;
		}
		if (sm.isLoaded(person, jdoInherited + 9)) {
			return person.type;
		}
		return sm.getStringField(person, jdoInherited + 9, person.type);
	}

	private static final void jdoSettype(Person person, String type)
	{
		if ((person.jdoFlags != 0) && (person.jdoStateManager != null)) {
			person.jdoStateManager.setStringField(person, jdoInherited + 9,
					jdoGettype(person), type);

			return;
		}
		person.type = type;
	}

	/**
	 * Ten own fields are added to User's count, so a subclass would number its fields starting at
	 * this total.
	 */
	protected static int jdoGetManagedFieldCount()
	{
		return 10 + User.jdoGetManagedFieldCount();
	}

	/**
	 * The constructor runs before the state manager is attached, so its setters take the direct
	 * path only if no manager is inherited. Afterwards jdoFlags is 1, which makes the flag-checked
	 * accessors consult the manager.
	 */
	public PersistenceCapable jdoNewInstance(StateManager sm)
	{
		Person person = new Person();
		person.jdoStateManager = sm;
		person.jdoFlags = 1;
		return person;
	}

	/**
	 * The object id argument is ignored, and the result matches the one-argument form.
	 */
	public PersistenceCapable jdoNewInstance(StateManager sm, Object oid)
	{
		Person person = new Person();
		person.jdoStateManager = sm;
		person.jdoFlags = 1;
		return person;
	}

	static {
		try {
			// All relative field numbers are offset by this count, so it must be read before any
			// accessor is used.
			jdoInherited = User.jdoGetManagedFieldCount();
			persistenceCapableSuperclass = Class.forName("com.caltavel.user.User");
			// The index in each parallel array equals the relative field number used by the switch
			// statements and accessors.
			fieldNames = new String[] { "account", "homeID", "id", "isBuddy", "mainContact", "name", "password",
					"profile", "publicID", "type" };

			fieldTypes = new Class[] { Class.forName("com.caltavel.user.Account"), Class.forName("java.lang.String"),
					Class.forName("java.lang.String"), Boolean.TYPE, Class.forName("com.caltavel.user.Contact"),
					Class.forName("com.caltavel.user.Name"), Class.forName("[B"),
					Class.forName("com.caltavel.user.Profile"), Class.forName("java.lang.String"),
					Class.forName("java.lang.String") };
			// Entries of 5 match the fields whose accessors check jdoFlags (homeID, id, isBuddy,
			// publicID, type). Entries of 10 match the fields always routed through the state
			// manager.
			fieldFlags = new byte[] { 10, 5, 5, 5, 10, 10, 10, 10, 5, 5 };

			// Registration builds a prototype Person, so the constructor and init run during class
			// initialization.
			JDOImplHelper.registerClass(Class.forName("com.caltavel.user.Person"), Person.fieldNames,
					Person.fieldTypes, Person.fieldFlags, Person.persistenceCapableSuperclass, new Person());
		} catch (ClassNotFoundException e) {
			// A missing class becomes an error at class load time, so no Person can be used
			// afterward.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Set once in the static block to User's managed-field count. It is the base for every field
	 * number in this class.
	 */
	private static final int jdoInherited;

	private static final String[] fieldNames;

	private static final Class[] fieldTypes;

	private static final byte[] fieldFlags;

	private static final Class persistenceCapableSuperclass;
}
