/*
 * Turns data-access events into readable one-line labels and creates JDO persistence manager
 * factories. createEventLabel loads a LocalStrings.properties table once into a shared static
 * field. It picks a MessageFormat template by event type and optional key suffix, then fills it
 * with arguments built per type from the event's source, value, data, location and requester.
 * getName, truncateString and getVisualPropertyNameForKey turn those objects into short display
 * text, and one shared date formatter renders Long timestamps. The factory methods work apart from
 * the message code.
 */
package com.caltavel.util;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Relationship;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.user.User;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManagerFactory;


/**
 * Implementing DataAccessConstants brings the event type constants into scope, so the switch in
 * createEventLabel can use them as unqualified case labels.
 */
public final class DataUtilities implements DataAccessConstants
{
	
	/**
	 * Builds a JDO configuration that names a fixed factory implementation class and the given
	 * connection URL, then lets JDOHelper locate and create that factory.
	 */
	public static PersistenceManagerFactory createPersistenceManagerFactory (String url)
	{
		Properties config = new Properties ();		
		config.put ("javax.jdo.PersistenceManagerFactoryClass", "com.fenvedex.jdo.PMF");
        config.put ("javax.jdo.option.ConnectionURL", url);
        return JDOHelper.getPersistenceManagerFactory (config);				
	}
	
	
	/**
	 * The file's path string is used unchanged as the connection URL; dbFile must not be null.
	 */
	public static PersistenceManagerFactory createPersistenceManagerFactory (File dbFile)
	{
		return (createPersistenceManagerFactory (dbFile.getPath()));		
	}	
	
	
	/**
	 * Resolves LocalStrings.properties relative to the DataAccess class's package; a missing
	 * resource makes load throw, and callers catch that. Because props is assigned before loading,
	 * a failed load leaves an empty table that later calls do not reload, so lookups then find
	 * nothing.
	 */
	protected static void loadStringValues () throws NullPointerException, IOException
	{
		if (props == null)
		{
			props = new Properties ();
			props.load (DataAccess.class.getResourceAsStream ("LocalStrings.properties"));
		}
	}
	

	/**
	 * Looks up the number plus "_toString": type 12 reads "12_toString" and, if that key is
	 * absent, returns "12". If the table cannot be loaded, the error text is returned instead.
	 */
	public static String typeToString (int eventOrObjectType)
	{
		try
		{
			loadStringValues ();
		}
		catch (Exception e)
		{
			return ("Error. Could not find local string properties file.");
		}
		String ret = props.getProperty (eventOrObjectType + "_toString");
		return (ret == null ? String.valueOf (eventOrObjectType) : ret);
	}
	
	
	/**
	 * Concepts of type 1005 or 1006 show their description and other concepts their title, both
	 * cut to 25 characters, while type 1010 shows the fixed word "line". Users show their
	 * formatted name, strings pass through, null gives "<NULL>" and any other object "<No Name>".
	 * instanceof is false for null, so the null test can sit after the class tests.
	 */
	protected static String getName (Object objectOrId)
	{
		if (objectOrId instanceof Concept)
		{
			Concept concept = (Concept)objectOrId;
			int type = concept.getType ();
			if (type == 1006 || type == 1005)
				return (truncateString (concept.getDescription (), 25));
			if (type == 1010)
				return ("line");
			return (truncateString (concept.getTitle (), 25));
		}
		else if (objectOrId instanceof User)
		{
			User user = (User)objectOrId;
			return (user.getFormattedName ());
		}
		else if (objectOrId instanceof String)
		{
			return ((String)objectOrId);
		}
		else if (objectOrId == null)
		{
			return ("<NULL>");
		}
		return ("<No Name>");
	}

	
	/**
	 * Maps a visual attribute key to a readable phrase for event messages; italic, underline, bold
	 * and font all become "font", and an unknown key is returned as is. key must not be null.
	 */
	protected static String getVisualPropertyNameForKey (String key)
	{
		if (key.equals ("borderColor"))
			return ("background color");
		else if (key.equals ("fgColor"))
			return ("text color");
		else if (key.equals ("alignment"))
			return ("text alignment");
		else if (key.equals ("italic"))
			return ("font");
		else if (key.equals ("underline"))
			return ("font");
		else if (key.equals ("bold"))
			return ("font");
		else if (key.equals ("font"))
			return ("font");
		else if (key.equals ("bounds"))
			return ("size");
		else if (key.equals ("borderStroke"))
			return ("border size");
		else if (key.equals ("bgColor"))
			return ("color");
		else if (key.equals ("borderColor"))
			return ("border color");
		return (key);
	}	
	
	
	/**
	 * Newlines become spaces first, then anything longer than defaultMax is cut: a 30-character
	 * title with limit 25 becomes its first 25 characters plus " ...", 29 characters in all. value
	 * must not be null.
	 */
	private static String truncateString (String value, int defaultMax)
	{
		value = normalizeString (value);
		if (value.length () > defaultMax)
			return (value.substring (0, defaultMax) + " ...");
		return (value);
	}
	
	
	private static String normalizeString (String value)
	{
		return value.replaceAll ("\n", " ");
	}

	
	/**
	 * A null key means only the plain per-type template is looked up.
	 */
	public static String createEventLabel (DataAccessEvent dae)
	{	
		return (createEventLabel (dae, null));
	}
	

	/**
	 * Reads the template stored under the event type followed by messageKey and fills its {n}
	 * placeholders with the arguments chosen for that type below. If no template exists, it
	 * returns a fixed notice naming the type instead of throwing.
	 */
	public static String createEventLabel (DataAccessEvent dae, String messageKey)
	{	
		String message = "";
		String msgFormat = "";
		Object[] args = null;
		Relationship r;
		int type;
		
		type = dae.getType ();
		try
		{
			loadStringValues ();
			// Turning a null key into "" keeps the property key equal to the bare type number and
			// lets the trim check below run without a null test.
			messageKey = (messageKey == null ? "" : messageKey);
		}
		catch (Exception e)
		{
			return ("Error. Could not find local string properties file.");
		}
		
		// Try the type-specific template first, then fall back to the plain one
		msgFormat = props.getProperty (String.valueOf (type) + messageKey);
		// The fallback runs only for a non-blank suffix: with type 7 and key "_short", "7_short"
		// is tried, then "7"; with no key, "7" was already tried and nothing more is looked up.
		if (msgFormat == null && messageKey.trim().length() > 0)
			msgFormat = props.getProperty (String.valueOf (type));
		if (msgFormat == null)
		{
			msgFormat = "Message template for event {0} is missing.";
			args = new Object[1];
			args[0] = typeToString (type);
			message = MessageFormat.format (msgFormat, args);
			return (message);
		}
	
		switch (type)
		{
		case ADD_CHILD:
			args = new Object[3];
			args[0] = getName (dae.getSource ());
			args[1] = getName (dae.getValue ()); // name of the target, a concept or link descr
			args[2] = getName (dae.getRequester ()); // name of the user
			try
			{
				// When the added child is a concept of type 1010, backslashes are stripped from
				// the template. A value that is null or not a Concept throws inside the try and
				// leaves the template unchanged.
				if (((Concept)dae.getValue()).getType() == 1010)
					msgFormat = msgFormat.replace ("\\", "");
			}
			catch (Exception e) {}
			break;
		case ADD_RELATIONSHIP:
			r = (Relationship)dae.getValue ();
			args = new Object[2];
			// The source object itself is passed, not its name, so MessageFormat renders it
			// through its own formatting, which is toString for ordinary objects.
			args[0] = dae.getSource ();
			args[1] = getName (dae.getRequester ()); // name of the user
			break;
		case ADD_DOCUMENT:
			args = new Object[3];
			args[0] = getName (dae.getSource ());
			args[1] = getName (dae.getValue ()); // name of the target, a concept or link descr
			args[2] = getName (dae.getRequester ()); // name of the user
			break;
		case ADD_USER:
			args = new Object[2];
			args[0] = getName (dae.getValue ());
			args[1] = getName (dae.getSource ());
			break;
		case ADD_TASK:
			args = new Object[2];
			args[0] = getName (dae.getSource ());
			args[1] = getName (dae.getValue ()); // name of the target, a concept or link descr
			break;
		case ADD_REMARK:
			args = new Object[3];
			args[0] = getName (dae.getSource ());
			args[1] = getName (dae.getValue ()); // name of target
			args[2] = getName (dae.getRequester ()); // name of the user	
			break;
		case ADD_TRASH:
			args = new Object[1];
			args[0] = getName (dae.getSource ());
			break;
		case ADD_LOCATION:
			args = new Object[2];
			args[0] = getName (dae.getValue ());
			args[1] = getName (dae.getSource ());
			break;
		case REMOVE_CHILD:
			args = new Object[3];
			args[0] = getName (dae.getSource ());
			args[1] = getName (dae.getValue ()); // name of the target, a concept
			args[2] = getName (dae.getRequester ()); // name of the user
			try
			{
				// Same backslash stripping as for added children, with the same silent fallback.
				if (((Concept)dae.getValue()).getType() == 1010)
					msgFormat = msgFormat.replace ("\\", "");
			}
			catch (Exception e) {}
			break;
		case REMOVE_RELATIONSHIP:
			r = (Relationship)dae.getValue ();
			args = new Object[2];
			args[0] = dae.getSource ();
			args[1] = getName (dae.getRequester ()); // name of the user
			break;
		case REMOVE_DOCUMENT:
			args = new Object[3];
			args[0] = getName (dae.getSource ());
			args[1] = getName (dae.getValue ());
			args[2] = getName (dae.getRequester ()); // name of user
			break;
		case REMOVE_USER:
			args = new Object[2];
			args[0] = getName (dae.getValue ()); // name of target
			args[1] = getName (dae.getSource ());
			break;
		case REMOVE_TASK:
			args = new Object[2];
			args[0] = getName (dae.getValue ());
			args[1] = getName (dae.getSource ());
			break;	
		case REMOVE_REMARK:
			args = new Object[3];
			args[0] = getName (dae.getSource ());
			args[1] = getName (dae.getValue ());
			args[2] = getName (dae.getRequester ()); // name of user
			break;
		case REMOVE_TRASH:
			args = new Object[1];
			args[0] = getName (dae.getSource ());
			break;
		case REMOVE_LOCATION:
			args = new Object[2];
			args[0] = getName (dae.getSource ());
			args[1] = getName (dae.getValue ());
			break;
		case REMOVE_ACL_USER:
			args = new Object[3];
			args[0] = getName (dae.getSource ());
			args[1] = getName (dae.getValue ()); // name of concept
			args[2] = getName (dae.getRequester ()); // name of the user	
			break;
		case CHANGE_TITLE:
			args = new Object[4];
			// Four arguments fill the template's {0} to {3} in order: the containing location, the
			// event data, the changed object and the requester.
			args[0] = getName (dae.getLocation ()); // name of the list
			args[1] = getName (dae.getData ());
			args[2] = getName (dae.getSource ());
			args[3] = getName (dae.getRequester ()); // name of the user who made the request
			break;
		case CHANGE_DESCRIPTION:
			args  = new Object[1];
			args[0] = getName (dae.getSource ());
			args = new Object[3];
			args[0] = getName (dae.getLocation ()); // name of the list
			args[1] = getName (dae.getSource ());
			args[2] = getName (dae.getRequester ()); // name of the user who made the request
			break;
		case CHANGE_TYPE:
			args = new Object[1];
			args[0] = getName (dae.getSource ());
			break;
		case CHANGE_SIZE:
			args = new Object[3];
			args[0] = getName (dae.getSource ());
			// Value and data go to the template raw; MessageFormat formats numbers with the
			// default locale's number format and other objects with toString.
			args[1] = dae.getValue ();
			args[2] = dae.getData ();
			break;
		case CHANGE_DUE_DATE:
			args = new Object[3];
			args[0] = getName (dae.getSource ());
			// Value and data must be Long millisecond timestamps, rendered with the shared date
			// pattern; a null or non-Long value throws here, outside any catch.
			args[1] = DATE_FORMATTER.format (new Date (((Long)dae.getValue ()).longValue ()));
			args[2] = DATE_FORMATTER.format (new Date (((Long)dae.getData ()).longValue ()));
			break;
		case CHANGE_COMPLETION_DATE:
			args = new Object[3];
			args[0] = getName (dae.getSource ());
			args[1] = DATE_FORMATTER.format (new Date (((Long)dae.getValue ()).longValue ()));
			args[2] = DATE_FORMATTER.format (new Date (((Long)dae.getData ()).longValue ()));
			break;
		case CHANGE_STATUS:
			args = new Object[3];
			args[0] = getName (dae.getSource ());
			args[1] = dae.getValue ();
			args[2] = dae.getData ();
			break;
		case CHANGE_PRIORITY:
			args = new Object[3];
			args[0] = getName (dae.getSource ());
			args[1] = dae.getValue ();
			args[2] = dae.getData ();
			break;
		case CHANGE_INTERVAL:
			args = new Object[3];
			args[0] = getName (dae.getSource ());
			args[1] = dae.getValue ();
			args[2] = dae.getData ();
			break;
		case CHANGE_LAYOUT:
			args = new Object[1];
			args[0] = getName (dae.getSource ());
			break;
		case CHANGE_VISUAL_PROP:
			args = new Object[4];
			args[0] = getName (dae.getLocation ()); // name of the list
			args[1] = getName (dae.getSource ());
			// The value holds the attribute key, which becomes a readable phrase such as "text
			// color" for "fgColor".
			args[2] = getVisualPropertyNameForKey ((String)dae.getValue ()); // visual attr changed
			args[3] = getName (dae.getRequester ()); // name of the user who made the request
			break;
		case CHANGE_USERS_NAME:
			args = new Object[2];
			args[0] = dae.getData ();
			args[1] = getName (dae.getSource ());
			break;
		case CHANGE_PASSWORD:
			args  = new Object[1];
			args[0] = getName (dae.getSource ());
			break;
		case CHANGE_USERS_PERMISSIONS:
			args  = new Object[2];
			args[0] = getName (dae.getValue ());
			args[1] = getName (dae.getSource ());
			break;
		case CHANGE_OWNER:
			args  = new Object[2];
			args[0] = getName (dae.getSource ());
			args[1] = getName (dae.getValue ());
			break;
		case CHANGE_CHILD_LAYOUT:
			args  = new Object[3];
			args[0] = getName (dae.getSource ());
			args[1] = getName (dae.getValue ());
			args[2] = getName (dae.getRequester ()); // name of the user
			break;
		case CHANGE_ROLE: // no args
			// With an empty array, MessageFormat leaves any {n} placeholder in the template as
			// literal text.
			args  = new Object[0];
			break;
		case CHANGE_DOCUMENT:
			args  = new Object[2];
			args[0] = getName (dae.getSource ());
			args[1] = getName (dae.getRequester ()); // name of the user
			break;
		case INSERT_CONCEPT:
			args  = new Object[1];
			args[0] = getName (dae.getSource ());
			break;
		case INSERT_PROJECT:
			args  = new Object[1];
			args[0] = getName (dae.getSource ());
			break;
		case INSERT_USER:
			args  = new Object[1];
			args[0] = getName (dae.getSource ());
			break;
		case INSERT_DOCUMENT:
			args  = new Object[1];
			args[0] = getName (dae.getSource ());
			break;
		case INSERT_RELATIONSHIP:
			args  = new Object[1];
			args[0] = getName (dae.getSource ());
			break;
		case INSERT_TASK:
			args  = new Object[1];
			args[0] = getName (dae.getSource ());
			break;
		case INSERT_REMARK:
			args  = new Object[1];
			args[0] = getName (dae.getSource ());
			break;
		case DELETE_CONCEPT:
			args  = new Object[1];
			args[0] = "<not supported>";
			break;
		case DELETE_USER:
			args  = new Object[1];
			args[0] = getName (dae.getSource ());
			break;
		case SELECT_CONCEPT:
			args  = new Object[1];
			args[0] = getName (dae.getSource ());
			break;
		case SELECT_USER:
			args  = new Object[1];
			args[0] = getName (dae.getSource ());
			break;
		default:
			// Types without their own case fall back to two arguments, the source name and the
			// value name.
			args = new Object[2];
			args[0] = getName (dae.getSource ());
			args[1] = getName (dae.getValue ());
			break;
		}

		message = MessageFormat.format (msgFormat, args);
		return (message);
	}


	//====================================================================

	private static Properties props;
	/**
	 * Shared by every label call; the pattern gives an abbreviated weekday, abbreviated month,
	 * two-digit day and four-digit year.
	 */
	private static SimpleDateFormat DATE_FORMATTER;

	
	static
	{
		DATE_FORMATTER = new SimpleDateFormat ("E, MMM dd, yyyy");
	}

}
