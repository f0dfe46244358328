/*
 * Checks the Acl rules on a fresh Acl named "Plans", created by Jane before each test. Bob, Carl
 * or Team groups are then added as entries. The changing calls take the acting principal's id
 * first. A refused call leaves the Acl as it was, and the tests check this either through a false
 * return or by reading the state back. Permissions are bit masks that print one letter per bit. A
 * principal gets rights from its own entry or from a group entry that lists it as a member.
 */
package com.caltavel.security.acl;

import static org.junit.Assert.*;

import com.caltavel.security.Principal;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class AccessControlTest {

	private Person jane;
	private Person bob;
	private Acl acl;

	/**
	 * Runs before each test, so every test starts with only Jane's entry.
	 */
	@Before
	public void createAcl() {
		jane = UserFactory.createPerson("Jane", "Tester", "jane@mail.example");
		bob = UserFactory.createPerson("Bob", "Barker", "bob@mail.example");
		// The creator becomes owner and gets the single entry; its rights include WRITE, CONTROL
		// and PURGE but not REPLICATE.
		acl = AclFactory.createAcl("Plans", jane);
	}

	private boolean addBob(Permissions permissions) {
		// Jane acts as owner, and Bob is wrapped as an AclUser principal for his entry.
		return acl.addEntry(jane.getID(), AclEntryFactory.createAclEntry(AclUserFactory.createAclUser(bob), permissions));
	}

	@Test
	public void theCreatorOwnsTheAcl() {
		assertTrue(acl.isOwner(jane.getID()));
		assertEquals("Jane Tester", acl.getOwner().getName());
		assertEquals("Plans", acl.getName());
		assertEquals(1, acl.getEntries().length);
		assertTrue(acl.checkPermission(jane.getID(), Permissions.WRITE));
		// A mask of two bits passes here because the owner's entry holds both of them.
		assertTrue(acl.checkPermission(jane.getID(), Permissions.CONTROL | Permissions.PURGE));
		assertFalse(acl.checkPermission(jane.getID(), Permissions.REPLICATE));
		// The public ids are the e-mail addresses, not the internal ids.
		assertEquals(Arrays.asList("jane@mail.example"), Arrays.asList(acl.getUserPublicIDs()));
	}

	@Test
	public void theOwnerAddsChangesAndRemovesPersons() {
		assertTrue(addBob(Permissions.Write()));
		assertTrue(acl.isPerson(bob.getID()));
		assertTrue(acl.checkPermission(bob.getID(), Permissions.WRITE));
		assertFalse(acl.checkPermission(bob.getID(), Permissions.DELETE));
		// Principal ids come in the order the entries were added.
		assertEquals(Arrays.asList(jane.getID(), bob.getID()), Arrays.asList(acl.getPrincipalIDs()));

		// The rights are replaced, not added to, so after Read, Bob loses WRITE.
		assertTrue(acl.setPermissions(jane.getID(), bob.getID(), Permissions.Read()));
		assertFalse(acl.checkPermission(bob.getID(), Permissions.WRITE));
		assertTrue(acl.checkPermission(bob.getID(), Permissions.READ));

		assertTrue(acl.removeEntry(jane.getID(), bob.getID()));
		assertFalse(acl.hasEntry(bob.getID()));
		assertFalse(acl.checkPermission(bob.getID(), Permissions.READ));
		assertEquals(1, acl.getEntries().length);
	}

	@Test
	public void theOwnershipPassesToAnotherEntry() {
		addBob(Permissions.Write());
		// The first id must be the current owner's, and the second must already have an entry.
		assertTrue(acl.setOwner(jane.getID(), bob.getID()));
		assertTrue(acl.isOwner(bob.getID()));
		assertFalse(acl.isOwner(jane.getID()));
		// Jane keeps her entry and may now be removed by the new owner.
		assertTrue(acl.removeEntry(bob.getID(), jane.getID()));
	}

	@Test
	public void membersGetTheRightsOfTheirGroup() {
		// Each group has Bob as its only member, and Bob has no entry of his own.
		Team readers = new Team("readers", bob.getID());
		Team writers = new Team("writers", bob.getID());
		assertTrue(acl.addEntry(jane.getID(), new AclEntry(readers, Permissions.Read())));
		assertTrue(acl.addEntry(jane.getID(), new AclEntry(writers, Permissions.Write())));

		assertTrue(acl.isGroup("writers"));
		// Bob's WRITE comes through the writers group entry.
		assertTrue(acl.checkPermission(bob.getID(), Permissions.WRITE));
		assertFalse(acl.checkPermission("someone-else", Permissions.LIST));
		// Each group entry adds its members' ids, so Bob appears once per group.
		assertEquals(Arrays.asList(jane.getID(), bob.getID(), bob.getID()), Arrays.asList(acl.getPrincipalIDs()));
	}

	@Test
	public void permissionsAreReadAndWrittenAsLetters() throws Exception {
		Permissions p = new Permissions("lrw");
		// There are thirteen positions, each a letter or '-'; "lrw" fills the first, second and
		// fourth.
		assertEquals("lr-w---------", p.toString());
		assertTrue(p.hasPermission(Permissions.LIST | Permissions.READ));
		// Asking for NONE gives false even for a set that holds bits.
		assertFalse(p.hasPermission(Permissions.NONE));
		p.addPermission(Permissions.DELETE);
		p.removePermission(Permissions.WRITE);
		// "lrw" plus d minus w equals "lrd".
		assertEquals(new Permissions("lrd").getPermissions(), p.getPermissions());
		assertEquals("Write", Permissions.Write().getName());
		// The no-argument constructor holds no rights.
		assertFalse(new Permissions().hasPermission(Permissions.LIST));
	}

	@Test
	public void ownerRulesRefuseOthers() {
		String bobID = bob.getID();
		// Only the owner adds entries, changes rights, renames, and names a new owner.
		assertFalse(acl.addEntry(bobID, new AclEntry(AclUserFactory.createAclUser(bob), Permissions.Owner())));
		assertFalse(acl.hasEntry(bobID));
		addBob(Permissions.Read());
		assertFalse(acl.setPermissions(bobID, bobID, Permissions.Owner()));
		assertFalse(acl.checkPermission(bobID, Permissions.WRITE));
		// A rename by a non-owner is ignored, and the name stays "Plans".
		acl.setName(bobID, "Mine");
		assertEquals("Plans", acl.getName());
		assertFalse(acl.setOwner(bobID, bobID));
		assertTrue(acl.isOwner(jane.getID()));
		// An entry is not added twice, and a new owner must already have an entry.
		assertFalse(addBob(Permissions.Owner()));
		assertFalse(acl.setOwner(jane.getID(), "nobody"));
		// The owner can't remove itself; anyone else may remove only itself.
		assertFalse(acl.removeEntry(jane.getID(), jane.getID()));
		Person carl = UserFactory.createPerson("Carl", "Doe", "carl@mail.example");
		acl.addEntry(jane.getID(), new AclEntry(AclUserFactory.createAclUser(carl), Permissions.Read()));
		assertFalse(acl.removeEntry(bobID, carl.getID()));
		assertTrue(acl.removeEntry(bobID, bobID));
		assertTrue(acl.hasEntry(carl.getID()));
	}

	@Test
	public void unknownEntriesAndPermissionsAreRefused() {
		assertFalse(acl.hasEntry("nobody"));
		// An unknown id yields a principal whose id is "NULL" rather than null.
		assertEquals("NULL", acl.getPrincipal("nobody").getID());
		assertFalse(acl.checkPermission("nobody", Permissions.LIST));
		assertFalse(acl.setPermissions(jane.getID(), "nobody", Permissions.Read()));
		assertFalse(acl.removeEntry(jane.getID(), "nobody"));
		try {
			// Permissions accepts only a single defined bit; a combined mask or an unknown bit
			// throws PermissionNotDefinedException.
			Permissions.Read().addPermission(Permissions.READ | Permissions.WRITE);
			fail("a combined mask is not one permission");
		} catch (PermissionNotDefinedException expected) {
		}
		try {
			Permissions.Read().removePermission(0x8000);
			fail("0x8000 is no permission");
		} catch (PermissionNotDefinedException expected) {
		}
		AclEntry entry = acl.getEntries()[0];
		// On an entry, an unknown bit returns false, and Jane's existing rights, PURGE included,
		// stay.
		assertFalse(entry.addPermission(0x8000));
		assertTrue(entry.checkPermission(Permissions.PURGE));
	}

	@Test
	public void theFirstOwnerAndEntriesAreSetOnlyOnce() {
		try {
			// On an Acl from the factory, the one-argument setOwner and setEntries throw.
			acl.setOwner(AclUserFactory.createAclUser(bob));
			fail("the owner is changed through setOwner(oid, pid)");
		} catch (UnsupportedOperationException expected) {
		}
		try {
			acl.setEntries(new AclEntry[0]);
			fail("entries change through addEntry and removeEntry");
		} catch (UnsupportedOperationException expected) {
		}
		// An Acl made from a name alone has no entries to add to until they are set once.
		Acl empty = new Acl("Empty");
		empty.setOwner(AclUserFactory.createAclUser(jane));
		// Adding is refused while the Acl has no entry array.
		assertFalse(empty.addEntry(jane.getID(), new AclEntry(AclUserFactory.createAclUser(bob), Permissions.Read())));
		empty.setEntries(new AclEntry[] { new AclEntry(AclUserFactory.createAclUser(jane), Permissions.Owner()) });
		assertTrue(empty.addEntry(jane.getID(), new AclEntry(AclUserFactory.createAclUser(bob), Permissions.Read())));
	}

	/** A group principal for the test: Acl takes every principal of type GROUP as an AclGroup. */
	private static class Team implements AclGroup {
		/**
		 * The id serves as both the principal id and the name.
		 */
		private final String id;
		private final List<String> members = new ArrayList<String>();

		Team(String id, String member) {
			this.id = id;
			members.add(member);
		}

		public boolean isMember(String ID) { return members.contains(ID); }
		public String[] getMembers() { return members.toArray(new String[0]); }
		public boolean addMember(Principal member) { return members.add(member.getID()); }
		public boolean removeMember(Principal member) { return members.remove(member.getID()); }
		public String getID() { return id; }
		public String getName() { return id; }
		public String getType() { return "GROUP"; }
		/**
		 * Equal to a Team with the same id and also to the id string itself; hashCode is the id's,
		 * so both cases agree.
		 */
		public boolean equals(Object o) { return id.equals(o) || (o instanceof Team && id.equals(((Team) o).id)); }
		public int hashCode() { return id.hashCode(); }
	}
}
