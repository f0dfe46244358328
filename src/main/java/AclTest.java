/*
 * An interactive console harness for an access-control list. init builds an Acl owned by one
 * person and adds four more people with write permission. showMenu prints the options and reads a
 * number, go dispatches it to a handler, and most handlers end by calling hold, which reads the
 * next command and calls go or showMenu again; control stays in this chain of nested calls until
 * option 0 exits the JVM. The handlers share the acl, people and groups fields, so init must run
 * before the menu, and groups stays null until the first addGroup. Static helpers turn an object
 * into a Java-serialized string or into XML, optionally writing the XML to a file.
 */
import com.caltavel.security.acl.Acl;
import com.caltavel.security.acl.AclEntry;
import com.caltavel.security.acl.AclFactory;
import com.caltavel.security.acl.AclGroup;
import com.caltavel.security.acl.AclPerson;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.Name;
import com.caltavel.user.Person;
import com.caltavel.user.User;
import com.caltavel.user.UserFactory;
import com.caltavel.util.XMLEncoderFactory;

import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Date;

import org.apache.log4j.Logger;

public class AclTest
{
	/**
	 * Used by fromStream and by the file-writing serializeObjectToXML to report failures.
	 */
	private static Logger logger = Logger.getLogger(AclTest.class);

	public static void main(String[] args)
	{
		// Echoes the java.class.path system property before any library class is used.
		System.out.println("CLASSPATH:" + System.getProperty("java.class.path"));
		AclTest aclTest = new AclTest();
		aclTest.execute();
	}

	public void execute()
	{
		// execute does not call init, so it neither reads nor sets the acl and people fields.
		User u = UserFactory.createPerson("Jane", "Tester", "jane.tester@example.com");

		// A separate Acl named "Test", built by the factory from the user; no entries are added to
		// it here.
		Acl acl = AclFactory.createAcl("Test", u);

		// Prints the result of checking the WRITE permission for the user who created the Acl.
		System.out.println(acl.checkPermission(u.getID(), Permissions.WRITE));
	}

	/**
	 * Serializes an Object into a String.
	 *
	 * @param	Object o
	 * @return	String
	 */
	private static  String toStream(Object o)
	{
		try
		{
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			// writeObject throws NotSerializableException, an IOException, when o is not
			// serializable, so that case ends in the catch below.
			ObjectOutputStream out = new ObjectOutputStream(outStream);
			out.writeObject(o);
			// Closing flushes the object stream's buffered block data into outStream; reading the
			// bytes before this could give an incomplete stream.
			out.close();
			// toString decodes the bytes with the platform's default charset; fromStream turns the
			// string back into bytes with getBytes, which uses that same charset.
			return outStream.toString();
		}
		catch(IOException io)
		{
			io.printStackTrace();
		}
		// Reached only when writing failed, so an empty string signals failure to callers.
		return "";
	}

	/**
	 * gets a Object from a String that was made from toStream.
	 *
	 * @param	String s
	 * @return	Object
	 */
	private static  Object fromStream(String s)
	{
		try
		{
			byte[]                buf = s.getBytes();
			ByteArrayInputStream  bIn = new ByteArrayInputStream(buf);
 			// The ObjectInputStream constructor reads and checks the stream header at once, so a
 			// string not produced by toStream fails here with an IOException.
 			ObjectInputStream 		in = new ObjectInputStream(bIn);
			Object 							obj = in.readObject();
			in.close();
			bIn.close();
			return obj;
		}
		catch(ClassNotFoundException cee)
	  {
	    logger.error(cee.fillInStackTrace());
	  }
		catch(IOException io)
		{
			logger.error(io.fillInStackTrace());
		}
		// null is returned for both a missing class and an I/O failure; callers cannot tell the
		// two apart.
		return null;
	}

  /**
   * Converts an object to an XML String
   *
   * @param obj an object to write to an xml file
   * @return String Value representing the provided object
   */
  public static String serializeObjectToXML(Object obj)
  {
     ByteArrayOutputStream os = new ByteArrayOutputStream();
     // The encoder writes through a BufferedOutputStream, so nothing is guaranteed to reach os
     // until the encoder is closed.
     XMLEncoder e = XMLEncoderFactory.createXMLEncoder(new BufferedOutputStream(os));

     e.writeObject(obj);

     // close writes the closing XML and flushes the buffered stream; calling os.toString before
     // this could give a partial document.
     e.close();

    return os.toString();
  }
  
  /**
    * Writes an xml file representing the provided Object to the provided filename
    *
    * @param obj Object to be written to file
    * @param filename full System path and filename
    * @return String Value representing the provided object
    */   
  public static String serializeObjectToXML(Object obj, String filename)
  {
    FileOutputStream out;
    // The XML is built before the file is opened, so the string is returned even when writing the
    // file fails.
    String xml = serializeObjectToXML(obj);
    
    try
    {
      // FileOutputStream creates the file or truncates an existing one.
      out = new FileOutputStream(filename);
      PrintStream p = new PrintStream(out);
      p.print(xml);
      p.close();

    }
    catch (Exception ignored)
    {
    	// Any failure, such as a missing directory, is logged without its details and the method
    	// still returns the XML.
    	logger.error("Error writing to file");
    }

    return xml;

  }
  
	/**
	 * Filled by init with index 0 as the Acl's owner; userHasPermissionByName searches it by
	 * formatted name.
	 */
	Person[] people;
	/**
	 * The Acl every menu handler works on, passed in by go.
	 */
	public Acl acl;

	public void init()
	{
		Person p = UserFactory.createPerson("Jane", "Tester", "");
		AclPerson owner = new AclPerson(p);
		acl = new Acl("My Acl List", owner);

		// Five people; index 0 is the owner created above.
		people = new Person[5];

		people[0] = p;
		people[1] = UserFactory.createPerson("Bob", "Barker", "");
		people[2] = UserFactory.createPerson("John", "Doe", "");
		people[3] = UserFactory.createPerson("Peter", "Smith", "");
		people[4] = UserFactory.createPerson("Rachel", "Sims", "");

		int peopleCount = people.length;

		// Starting at 1 skips people[0], who is already the owner, so four entries are added.
		for(int i= 1; i < peopleCount; i++)
		{
			Date date1 = new Date();
			try
			{
				AclPerson user = new AclPerson(people[i]);
				AclEntry ne = new AclEntry(user, Permissions.Write());
				// The owner's ID is passed as the first argument, as the other handlers do with
				// acl.getOwner().getID().
				acl.addEntry(p.getID(), ne);
			}
			catch(Exception oe)
			{
				oe.getMessage();
			}
			Date date2 = new Date();
			// Elapsed wall-clock time for one addition, printed per person even when the addition
			// threw.
			System.out.println("TIME = " + (date2.getTime() - date1.getTime()) + " millisec");
		}
	}

	/**
	 * Displays Menu.
	 */
	private void showMenu() throws RuntimeException
	{
		System.out.println();
	  System.out.println("Menu:");
	  System.out.println("----------------------------");
		System.out.println("0  - Quit");
	  System.out.println("1  - Show Owner");
	  System.out.println("3  - List Acl Users");
	  System.out.println("6  - Add User");
	  System.out.println("7  - Remove User");
	  System.out.println("8  - Show User Permissions");
	  System.out.println("9  - Change User Permissions");
	  System.out.println("10 - Change Owner");
	  System.out.println("11 - Check If User Has Permission");
	  System.out.println("12 - Check If User Has Permission By Name");
	  System.out.println("13 - Add Group");
	  System.out.println("14 - Add User to Group");
	  System.out.println("15 - Show Acl Name");
	  System.out.println("16 - Change Acl Name");

	  // getInput returns -1 for a blank or non-numeric line, which go reports as an invalid item.
	  int i = getInput();

	  System.out.println();

		go(i);
	}

	/**
	 * Runs the selected menu item.
	 */
	public void go(int menuItem)
	{
		// Numbers 2, 4 and 5 are not offered in the menu and fall to the default branch.
		switch (menuItem)
		{
			case 0:
				// exit ends the JVM, so the break after it is never reached.
				System.exit(0);
				break;

			case 1:
				// showOwner already calls hold; this second hold runs only when that nested chain
				// returns, for example after an invalid command reaches go's default branch.
				showOwner(this.acl);
				hold();
				break;

			case 3:
				// listAclUsers does not call hold itself, so the hold comes from here.
				listAclUsers(this.acl);
				hold();
				break;

			case 6:
				// This and the later handlers call hold themselves.
				addUser(this.acl);
				break;

			case 7:
				removeUser(this.acl);
				break;

			case 8:
				showUserPermission(this.acl);
				break;

			case 9:
				changeUserPermission(this.acl);
				break;

			case 10:
				changeOwner(this.acl);
				break;

			case 11:
				userHasPermission(this.acl);
			break;

			case 12:
				userHasPermissionByName(this.acl);
				break;

			case 13:
				addGroup(this.acl);
				break;

			case 14:
				addUserToGroup(this.acl);
				break;

			case 15:
				showAclName(this.acl);
				break;

			case 16:
				changeAclName(this.acl);
				break;

			default:
				System.out.println("\nPlease select a correct menu item.");
				break;
		}
	}

	/**
	 * Shows label and asks for users selection menu option.
	 */
	public void hold()
	{
		System.out.println();
		System.out.print("Enter Menu Command or Press Enter/Return to show Menu: ");
		int i = getInput();
		System.out.println();

		// -1 means the line was blank or not a number; the menu is then shown.
		switch (i)
		{
			case 0:
				// exit does not return, so case 0 never falls through into case -1.
				System.exit(0);
			case -1:
				showMenu();
				break;
		}
		// Also runs after showMenu returns, still with -1, so the default message is printed; any
		// other number is dispatched straight away, without showing the menu.
		go(i);
	}

	public void showOwner(Acl acl)
	{
		System.out.println("Owner: " + acl.getOwner().getName());
		hold();
	}

	public void listAclUsers(Acl acl)
	{
		// The printed numbers are positions in the getEntries array; the other handlers use the
		// typed number as an index into getEntries, so both must see the same order.
		AclEntry[] entries = acl.getEntries();
		System.out.println("Acl User List:");
		for (int i = 0; i < entries.length; i++)
		{
			System.out.println(i + " - " + entries[i].getPrincipal().getName());
		}
	}

	public void addUser(Acl acl)
	{
		System.out.print("Enter First name: ");
		String first = getStringInput();
		System.out.print("\nEnter Last name: ");
		String last = getStringInput();

		// Every person added here gets the same literal second constructor argument.
		Person p = new Person(Name.createPersonName(first, last), "p99");
		Permissions perms = Permissions.Write();
		try
		{
			// The owner's ID is passed as the first argument; an exception from addEntry is shown
			// by its message and the menu continues.
			acl.addEntry(acl.getOwner().getID(), new AclEntry(new AclPerson(p), perms));
			System.out.print("\nSuccsefully added user \"" + p.getFormattedName() + "\"\n");
		}
		catch(Exception oe)
		{
			System.out.println(oe.getMessage());
		}
		hold();
	}

	public void removeUser(Acl acl)
	{
		listAclUsers(acl);
		String selectedName = "";
		System.out.print("Select an user to remove: ");
		int i = getInput();

		// Valid indexes run from 0 to entries.length - 1; anything else, including -1 from bad
		// input, is rejected.
		if(i < acl.getEntries().length && i >=0)
		{
			try
			{
				// The name is read before removeEntry, because after removal the index may no
				// longer point to this entry.
				selectedName = acl.getEntries()[i].getPrincipal().getName();
				acl.removeEntry(acl.getOwner().getID(),
												acl.getEntries()[i].getPrincipal().getID());
				System.out.print("Succsefully removed user \"" + selectedName + "\"");
			}
			catch(Exception oe)
			{
				System.out.println(oe.getMessage());
			}
		}
		else
		{
			System.out.print("Bad selection made please try again.");
		}
		hold();
	}

	public void showUserPermission(Acl acl)
	{
		listAclUsers(acl);
		// No prompt is printed before this read; the listed number is expected.
		int i = getInput();

		if(i < acl.getEntries().length && i >= 0)
		{
			// Prints the entry's toString, the same form changeUserPermission prints after a
			// change.
			System.out.println(acl.getEntries()[i].toString());
		}
		else
		{
			System.out.print("Bad selection made please try again.");
		}
		hold();
	}

	public void changeUserPermission(Acl acl)
	{
		listAclUsers(acl);
		AclEntry ne = null;
		String s;
		int i = getInput();

		if(i < acl.getEntries().length && i >= 0)
		{
			ne = acl.getEntries()[i];
			System.out.print("Enter new permissions (lrcwiehvdoapm): ");
			s = getStringInput();

			// An empty line leaves the entry's permissions unchanged.
			if(s.length() > 0)
			{
				// The typed characters are parsed by Permissions, using the letters shown in the
				// prompt.
				Permissions p = new Permissions(s);
				ne.setPermissions(p);
				System.out.println("Changed permissions to: " + ne.toString());
			}
			else
			{
				System.out.print("No permissions entered please try again.");
			}
		}
		else
		{
			System.out.println("Bad selection made please try again.");
		}
		hold();
	}

	public void changeOwner(Acl acl)
	{
		listAclUsers(acl);
		// Captured before setOwner, since getOwner returns the new owner afterwards.
		String oldOwnersName = acl.getOwner().getName();

		System.out.print("Select the new Primary Owner: ");
		int i = getInput();

		if(i < acl.getEntries().length && i >= 0)
		{
			try
			{
				// The current owner's ID comes first, then the ID of the chosen entry's principal.
				acl.setOwner(acl.getOwner().getID(),
										 acl.getEntries()[i].getPrincipal().getID());
				System.out.print("Succsefully changed primary owner from \"" + oldOwnersName +
												 "\" to \"" + acl.getEntries()[i].getPrincipal().getName() + "\"");
			}
			catch(Exception poe)
			{
				System.out.println(poe.getMessage());
			}
		}
		else
		{
			System.out.print("Bad selection made please try again.");
		}
		hold();
	}

	public void userHasPermission(Acl acl)
	{
		listAclUsers(acl);
		AclEntry ne = null;

		System.out.print("Select the user: ");
		int i = getInput();

		if(i < acl.getEntries().length && i >= 0)
		{
			ne = acl.getEntries()[i];

			// Menu numbers are indexes into this array, not permission codes; choosing 0 checks
			// permissions[0].
			int[] permissions = Permissions.getValidPermissions();
			for (int j=0; j<permissions.length; j++)
			{
				System.out.println(j + " - " +
													 Permissions.getPermissionName(permissions[j]));
			}
			System.out.print("Select a permission to check: ");
			int pi = getInput();

			if(pi < permissions.length && pi >= 0)
			{
				System.out.println();
				System.out.println("Has " + Permissions.getPermissionName(permissions[pi]) +
													 " Permission: " +
													 ne.checkPermission(permissions[pi]));
			}
			else
			{
				System.out.print("Bad selection made please try again.");
			}
		}
		else
		{
			System.out.print("Bad selection made please try again.");
		}
		hold();
	}

	public void userHasPermissionByName(Acl acl)
	{
		System.out.print("Enter First name: ");
		String first = getStringInput();
		System.out.print("\nEnter Last name: ");
		String last = getStringInput();

		// Trimmed first and last names joined by one space, e.g. " Bob" and "Barker " give "Bob
		// Barker".
		String inputPersonName = first.trim() + " " + last.trim();

		Person p = null;

		for(int j=0; j< people.length; j++)
		{
			// matches treats the formatted name as a regular expression that must match the whole
			// input, so "Bob Barker" matches only if getFormattedName yields that exact text.
			if(inputPersonName.matches(people[j].getFormattedName()))
			{
				p = people[j];
				break;
			}
		}
		if(p==null)
		{
			// A name not found in people gets a new Person, whose ID is then checked against the
			// Acl.
			p = new Person(Name.createPersonName(first, last), "99");
		}

		AclPerson user = new AclPerson(p);

		int[] permissions = Permissions.getValidPermissions();
		for (int j=0; j<permissions.length; j++)
		{
			System.out.println(j + " - " +
												 Permissions.getPermissionName(permissions[j]));
		}
		System.out.print("Select a permission to check: ");
		int pi = getInput();

		if(pi < permissions.length && pi >= 0)
		{
			System.out.println();
			System.out.println(inputPersonName + " has " +
												 Permissions.getPermissionName(permissions[pi]) +
												 " Permission: " +
												 acl.checkPermission(user.getID(),
									 	  										permissions[pi]));
		}
		else
		{
			System.out.print("Bad selection made please try again.");
		}
		hold();
	}

	/**
	 * null until the first addGroup; each call grows it by one, and addUserToGroup selects from it
	 * by index.
	 */
	AclGroup[] groups;
	public void addGroup(Acl acl)
	{
		System.out.print("Enter The New Groups Name: ");
		String groupName = getStringInput();
		// A blank name is rejected before the permissions prompt.
		if(groupName.trim().length()==0)
		{
			System.out.print("Bad selection made please try again.");
			hold();
			return;
		}

		String permissionChar = "";
		int[] permissions = Permissions.getValidPermissions();
		for (int j=0; j<permissions.length; j++)
		{
			// Builds a legend of "character=name," pairs for every valid permission, with a
			// trailing comma.
			permissionChar +=
					Permissions.getPermissionCharacterRepresentation(permissions[j]) + "=" +
													 Permissions.getPermissionName(permissions[j]) + ",";
		}
		System.out.print("\n(" + permissionChar + ")");
		System.out.print("\nEnter The Permissions For The Group: ");
		String groupPermissions = getStringInput();


		if(groupPermissions.trim().length()==0)
		{
			System.out.print("Bad selection made please try again.");
			hold();
			return;
		}

		AclGroup g = null;

		// First group: a one-element array.
		if(groups == null)
		{
			groups = new AclGroup[]{g};
		}
		else
		{
			AclGroup[] temp = groups;
			// Grow by one and copy; with two groups, temp.length is 2, the new array has length 3
			// and the new group goes at index 2.
			groups = new AclGroup[groups.length+1];
			System.arraycopy(temp, 0, groups, 0, temp.length);
			groups[temp.length] = g;
		}

		AclEntry a = new AclEntry(g, new Permissions(groupPermissions));

		try
		{
			// Added with the owner's ID as the acting identity.
			acl.addEntry(acl.getOwner().getID(), a);
			System.out.print("\nThe Group \"" + groupName + "\" was succsefully added to the acl.\n");
		}
		catch(Exception noe)
		{
			noe.toString();
		}
		hold();
	}

	public void addUserToGroup(Acl acl)
	{
		// Without at least one group there is nothing to list or select.
		if(groups==null || groups.length ==0)
		{
			System.out.print("\nPlease create a group.\n");
			hold();
			return;
		}

		for(int j=0; j< groups.length; j++)
		{
			System.out.print(j + ") "+groups[j].getName()+", ");
		}
		System.out.print("\nSelect a Group to add a User: ");
		int groupIndex = getInput();

		listAclUsers(acl);

		System.out.print("\nSelect a User to add to the Group: ");
		int aclEntryIndex = getInput();

		// groupIndex and aclEntryIndex must fall within the listed ranges.
		if(groupIndex < 0 || groupIndex >= groups.length ||
		   aclEntryIndex < 0 || aclEntryIndex >= acl.getEntries().length)
		{
			System.out.print("Bad selection made please try again.");
			hold();
			return;
		}
		AclGroup g = groups[groupIndex];
		// The selected entry's principal is added as a member of the selected group.
		g.addMember(acl.getEntries()[aclEntryIndex].getPrincipal());

		System.out.print("\nThe User \"" + acl.getEntries()[aclEntryIndex].getPrincipal().getName() + "\" was succsefully added to the Group \"" + g.getName() + "\".\n");

		hold();
	}

	public void showAclName(Acl acl)
	{
		System.out.print("\n" + acl.getName() + "\n");
		hold();
	}

	public void changeAclName(Acl acl)
	{
		System.out.print("\nEnter New Name: ");
		String newName = getStringInput();
		try
		{
			// Renaming uses the owner's ID; a failure is printed and the name stays as it was.
			acl.setName(acl.getOwner().getID(), newName);
		}
		catch(Exception noe)
		{
			System.out.println(noe.toString());
		}
		hold();
	}

	private String getStringInput() throws RuntimeException
	{
		String in;
		try
		{
			// Each call wraps System.in in a new reader; readLine returns null at end of input,
			// and an exception yields the string "-1".
			BufferedReader user_input = new BufferedReader(new InputStreamReader(System.in));
			in=null;
			in = user_input.readLine();
		}
		catch (Exception e)
		{
			return "-1";
		}
		return in;
	}

	/**
	 * Gets the users menu option input
	 *
	 * @return	user_selection - users(SysOp) menu selection, or -1 if none could be read
	 */
	private int getInput() throws RuntimeException
	{
	  try
	  {
	    BufferedReader user_input = new BufferedReader(new InputStreamReader(System.in));
	    String in = user_input.readLine();
	    // trim allows surrounding spaces, so " 3 " gives 3; a blank line, non-digits, an int
	    // overflow or null at end of input all throw and give -1.
	    return Integer.parseInt(in.trim());
	  }
	  catch (Exception e)
	  {
	    return -1;
	  }
	}

}
