package com.caltavel.user;

import com.caltavel.util.GUIDFactory;

/**
 * Static factory for users. Every person gets a fresh GUID as its private ID; the e-mail address
 * is its public ID, the ID of its profile and an Email contact in that profile.
 */
public final class UserFactory
{
	/** Creates a person of type PERSON from a given and a family name. */
	public static Person createPerson(String first, String last, String email)
	{
		return create(Name.createPersonName(first, last), email, "PERSON", true);
	}

	/** Creates a person of type PERSON whose whole name is given in one string. */
	public static Person createPerson(String name, String email)
	{
		return create(Name.createPersonName(name), email, "PERSON", true);
	}

	/** Creates a person known only by e-mail: the address is also the name. Not a buddy. */
	public static Person createNonCaltavelPerson(String email)
	{
		return create(Name.createPersonName(email), email, "NON_CALTAVEL_PERSON", false);
	}

	/** Creates a person that is only passed along (an invitee), not kept as a buddy. */
	public static Person createTemporaryPerson(String first, String last, String email)
	{
		return create(Name.createPersonName(first, last), email, "PERSON", false);
	}

	private static Person create(Name name, String email, String type, boolean isBuddy)
	{
		// A new GUID on every call, so two persons made with the same e-mail are different users
		// by equals.
		Person p = new Person(name, GUIDFactory.createGUID());
		p.setType(type);
		p.setIsBuddy(isBuddy);
		p.setPublicID(email);
		// Person.init built the profile before the public ID was known; it is rebuilt here.
		p.setProfile(ProfileFactory.createProfile(email));
		// The profile is new, so this contact is always its first one.
		p.getProfile().addContact(new Email(email));
		return p;
	}
}
