/*
 * Checks the user model through its factories: people made by UserFactory, their profile contacts
 * and account settings, domains and groups, Java serialization of users, and turning users into
 * ACL principals. Identity runs through getID(). Each created person gets a new ID, a serialized
 * copy keeps it and compares equal, and a domain finds members by ID rather than by object or
 * name.
 */
package com.caltavel.user;

import static org.junit.Assert.*;

import com.caltavel.security.acl.AclPrincipalFactory;
import com.caltavel.security.acl.AclUser;
import com.caltavel.security.acl.AclUserFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class PeopleTest {

	@Test
	public void createPersonKeepsNameAndEmail() {
		Person p = UserFactory.createPerson("Jane", "Tester", "jane@mail.example");

		// The formatted name joins the first and last name with a space.
		assertEquals("Jane Tester", p.getFormattedName());
		assertEquals("PERSON", p.getType());
		// The e-mail address serves as the public ID, and the person counts as a buddy.
		assertEquals("jane@mail.example", p.getPublicID());
		assertTrue(p.isBuddy());
		assertNotNull(p.getID());
		// A second person with the same names and address still gets a different ID, so IDs are
		// not derived from these values.
		assertFalse(p.getID().equals(UserFactory.createPerson("Jane", "Tester", "jane@mail.example").getID()));
		// The e-mail is the profile's ID and an e-mail contact in it.
		assertEquals("jane@mail.example", p.getProfile().getID());
		Contact mail = p.getProfile().getContact("jane@mail.example");
		assertTrue(mail instanceof Email);
		assertEquals("EMAIL", ((Email) mail).getContactType());
	}

	@Test
	public void formattedNamesOfEachKindOfUser() {
		// The two-argument form takes the full name as one string.
		assertEquals("Ada Lee", UserFactory.createPerson("Ada Lee", "ada@mail.example").getFormattedName());
		assertEquals("Team", new Group(Name.createGroupName("Team"), "g1").getFormattedName());
		// A blank name gives the placeholder.
		assertEquals("<no name>", new Person(Name.createPersonName(" "), "p1").getFormattedName());

		// A person known only by an address formats as that address, has its own type and is not a
		// buddy; a temporary person is not a buddy either.
		Person outsider = UserFactory.createNonCaltavelPerson("bob@mail.example");
		assertEquals("bob@mail.example", outsider.getFormattedName());
		assertEquals("NON_CALTAVEL_PERSON", outsider.getType());
		assertFalse(outsider.isBuddy());
		assertFalse(UserFactory.createTemporaryPerson("Bob", "", "bob@mail.example").isBuddy());
	}

	@Test
	public void emailAccountSettingsAreKeptInTheContact() {
		Person p = UserFactory.createPerson("Jane", "Tester", "jane@mail.example");
		Email account = new Email("jane@mail.example", Email.WORK);
		account.getContactData().put(Email.SMTP_NAME, "127.0.0.1");
		account.getContactData().put(Email.SMTP_PORT, "2525");

		// Same address: the account replaces the contact made by the factory.
		Contact old = p.getProfile().putContact(account);
		assertNotNull(old);
		assertEquals(1, p.getProfile().getContacts().size());
		Email mail = (Email) p.getProfile().getContact("jane@mail.example");
		assertEquals("2525", mail.getContactData().get(Email.SMTP_PORT));
		// The account was made with WORK only, so INTERNET is added by the contact itself.
		assertTrue(mail.getProperties().contains(Email.INTERNET));
		assertTrue(mail.getProperties().contains(Email.WORK));

		// Account properties are stored per key and returned unchanged.
		p.getAccount().putProperty("signature", "Jane");
		assertEquals("Jane", p.getAccount().getProperty("signature"));
	}

	@Test
	public void contactsAreKeptOncePerID() {
		Profile profile = UserFactory.createPerson("Jane", "Tester", "jane@mail.example").getProfile();
		// addContact refuses an ID already held by returning false, while new IDs are accepted.
		assertFalse(profile.addContact(new Email("jane@mail.example")));
		assertTrue(profile.addContact(new Phone("5550100")));
		// An account contact is keyed by its own ID, here "card", not by the address of the e-mail
		// it wraps.
		AccountContact card = new AccountContact("card", null, null, new Email("jane@home.example"));
		assertTrue(profile.addContact(card));

		assertEquals(3, profile.getContacts().size());
		assertSame(card, profile.getContact("card"));
		assertEquals("jane@home.example", ((Email) card.getEmails().get(0)).getID());
		assertNull(profile.getContact("nobody"));
		// A lookup key that is not a held ID, including a non-string, gives null.
		assertNull(profile.getContact(7));
	}

	@Test
	public void domainsKnowTheirUsersByID() throws Exception {
		Domain domain = DomainFactory.createDomain("d1", "Team");
		Person p = UserFactory.createPerson("Jane", "Tester", "jane@mail.example");
		domain.getUsers().add(p);

		// The same person as another instance, as it arrives in a message.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Writing and then reading back through object streams gives a separate instance with the
		// same data.
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(p);
		out.close();
		Person copy = (Person) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertNotSame(p, copy);
		assertEquals("Jane Tester", copy.getFormattedName());
		assertEquals("jane@mail.example", copy.getPublicID());
		// Equality and hash code follow the ID, so the copy matches the original.
		assertEquals(p, copy);
		assertEquals(p.hashCode(), copy.hashCode());
		assertTrue(domain.hasUser(copy));
		// A fresh person with the same names and address has a new ID and is therefore not a
		// member.
		assertFalse(domain.hasUser(UserFactory.createPerson("Jane", "Tester", "jane@mail.example")));
		assertEquals("Team", domain.getName());
	}

	@Test
	public void aGroupWithoutDescriptionIsSerialized() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// A group built with only a name and an ID, and no description, must still serialize and
		// read back.
		out.writeObject(new Group(Name.createGroupName("Team"), "g1"));
		out.close();
		Group copy = (Group) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("g1", copy.getID());
		assertEquals("Team", copy.getFormattedName());
	}

	@Test
	public void onlyPeopleBecomeAclUsers() {
		Person p = UserFactory.createPerson("Jane", "Tester", "jane@mail.example");
		AclUser principal = AclUserFactory.createAclUser(p);
		assertEquals(p.getID(), principal.getID());
		assertEquals("Jane Tester", principal.getName());
		assertEquals("jane@mail.example", principal.getPublicID());
		// The principal compares equal to the person's ID string itself.
		assertTrue(principal.equals(p.getID()));

		Person outsider = UserFactory.createNonCaltavelPerson("bob@mail.example");
		assertNotNull(AclUserFactory.createAclUser(outsider));
		// For an outsider, AclUserFactory still returns a user while AclPrincipalFactory returns
		// null; for a group, AclUserFactory gives null.
		assertNull(AclPrincipalFactory.createAclUser(outsider));
		assertNull(AclUserFactory.createAclUser(new Group(Name.createGroupName("Team"), "g1")));
	}
}
