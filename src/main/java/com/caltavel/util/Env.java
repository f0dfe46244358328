/*
 * Builds and tracks a per-user directory tree, keeping each path and setting as a JVM system
 * property keyed by the string constants here. initialize must run first to create the home and
 * its Users directory; initializeUser then creates the user's tree beneath it. Every directory
 * goes through initEnvHomeBase, which creates it and records its path with a trailing separator.
 * Once the PREFERENCES_HOME property is non-empty, get and set also fall back to or write through
 * PropertyList.forUser(). The static reset flag, set by reset and cleared at the end of
 * initializeUser, makes the next initialization ignore stored paths and values.
 */
package com.caltavel.util;

import java.io.File;
import java.io.IOException;

public final class Env {
	/**
	 * Read once at class load, so isOS never sees a later change to the os.name property.
	 */
	private static final String OS = System.getProperties().getProperty("os.name");

	public static final String MAC_OSX = "Mac OS X";

	public static final String LINUX = "Linux";

	public static final String SUN_OS = "SunOS";

	public static final String WIN_95 = "Windows 95";

	public static final String WIN_98 = "Windows 98";

	public static final String WIN_NT = "Windows NT";

	public static final String WIN_2000 = "Windows 2000";

	public static final String WIN_XP = "Windows XP";

	public static final String MAC = "Mac";

	public static final String WINDOWS = "Windows";

	public static final String MAC_APP_NAME = "Caltavel.app";

	public static final String EXE_APP_NAME = "Caltavel.exe";

	/**
	 * Resolved from user.dir at class load. For example, a working directory /x gives
	 * /x/Caltavel.app/Contents/Resources.
	 */
	public static final String MAC_APP_RESOURCES_HOME = System.getProperty("user.dir") + File.separator + MAC_APP_NAME
			+ File.separator + "Contents" + File.separator + "Resources";

	public static final String WIN_APP_RESOURCES_HOME = System.getProperty("user.dir");

	public static final String MAC_APP_FRAMEWORK_HOME = MAC_APP_RESOURCES_HOME + File.separator + "Java";

	public static final String WIN_APP_FRAMEWORK_HOME = System.getProperty("user.dir");

	public static final String TEMPLATE_ZIP_FILE_NAME = "templates.zip";

	public static final String HOME = "Caltavel";

	public static final String USERS = "Users";

	public static final String PREFERENCES = "Preferences";

	public static final String PROPERTIES = "Properties";

	public static final String JXTA = "Jxta";

	public static final String JXTA_CONFIG = "Configuration";

	public static final String JXTA_PRESENCE = "Presence";

	public static final String DATA = "Data";

	public static final String TEMP = "Temp";

	public static final String DATABASE = "default.odb";

	public static final String LIBRARY = "Library";

	public static final String DOCUMENTS = "Documents";

	public static final String PEERS = "Peers";

	public static final String UISTORE_PLIST = "uistore.plist";

	public static final String MAILBOX = "mailbox";

	public static final String INBOX = "inbox";

	public static final String OUTBOX = "outbox";

	public static final String SENTBOX = "sentbox";

	public static final String INVITATIONS = "Invitations";

	public static final String ALERTS = "Alerts";

	public static final String ALARMS = "Alarms";

	public static final String TEMPLATES = "Templates";

	public static final String SEARCH = "Search";

	public static final String INDEX = "Index";

	public static final String STORAGE_PEERS_KEY = "com.caltavel.storagepeers";

	public static final String DIALOGS_SUPPRESSED_KEY = "com.caltavel.dialogs.suppressed";

	public static final String CC_THE_SENDER = "com.caltavel.message.email.cc.sender";

	public static final String ADD_COMMENT_TO_EMAILS = "com.caltavel.message.email.add.comment";

	public static final String DEFAULT_SHAPE_KEY = "com.caltavel.ui.shape.default";

	public static final String IMAGE_DISPLAY = "com.caltavel.ui.render.image";

	public static final String USE_PRIVATE_STORAGE_SERVER_KEY = "com.caltavel.use.private.storage.server";

	public static final String TOOLBAR_REFRESH_BUTTON_KEY = "com.caltavel.toolbar.button.refresh";

	public static final String TOOLBAR_CONVERSATIONS_BUTTON_KEY = "com.caltavel.toolbar.button.conversations";

	public static final String TOOLBAR_SEND_DOCUMENTS_BUTTON_KEY = "com.caltavel.toolbar.button.send.documents";

	public static final String TOOLBAR_NEW_PROJECT_BUTTON_KEY = "com.caltavel.toolbar.button.new.project";

	public static final String EMAIL_ACCOUNT_INFO_KEY = "com.caltavel.email.account";

	public static final String USER_ID = "com.caltavel.user.id";

	public static final String PUBLIC_ID = "com.caltavel.user.public.id";

	public static final String PASSWORD = "com.caltavel.user.password";

	public static final String LINK_FILE_EXT = ".klink";

	public static final String AUTO_LOGIN = "com.caltavel.security.login.auto";

	public static final String AUTO_START_NETWORK = "com.caltavel.network.start.auto";

	public static final String AUTO_SEND_DOCUMENTS = "com.caltavel.pmfw.auto.send";

	public static final String CALTAVEL_HOME = "com.caltavel.home";

	public static final String USERS_HOME = "com.caltavel.users.home";

	public static final String USER_HOME = "com.caltavel.user.home";

	public static final String LIBRARY_HOME = "com.caltavel.library.home";

	public static final String PREFERENCES_HOME = "com.caltavel.preferences.home";

	public static final String USERS_PROPERTIES_HOME = "com.caltavel.user.properties.home";

	public static final String DATA_HOME = "com.caltavel.data.home";

	public static final String JXTA_HOME_DIR = "JXTA_HOME_DIR";

	public static final String JXTA_HOME = "JXTA_HOME";

	public static final String JXTA_PRESENCE_HOME = "JXTA_PRESENCE_HOME";

	public static final String JXTA_RETIRES = "JXTA_RETIRES";

	public static final String DOCUMENTS_HOME = "com.caltavel.documents.home";

	public static final String TEMP_HOME = "com.caltavel.temp.home";

	public static final String PEERS_HOME = "com.caltavel.peers.home";

	public static final String INVITATIONS_HOME = "com.caltavel.invitations.home";

	public static final String ALERTS_HOME = "com.caltavel.notification.alerts.home";

	public static final String ALARMS_HOME = "com.caltavel.notification.alarms.home";

	public static final String TEMPLATES_HOME = "com.caltavel.templates.home";

	public static final String SEARCH_HOME = "com.caltavel.search.home";

	public static final String SEARCH_INDEX = "com.caltavel.search.index.home";

	public static final String DATABASE_PATH = "com.caltavel.data.database";

	public static final String JXTA_PRESENCE_DATA = "JXTA_PRESENCE_DATA";

	public static final String JXTA_CAN_BECOME_RDV = "JXTA_CAN_BECOME_RDV";

	/**
	 * Public id from the latest initializeUser call, used as the PUBLIC_ID default when no stored
	 * value is kept.
	 */
	private static String userPublicID;

	/**
	 * When true, initEnvHomeBase and setEnvProp ignore stored values and rebuild from parents and
	 * defaults.
	 */
	private static boolean reset;


	//-------------------------------------------------------------------------
	public static String getResourcesHome() {
		// Any OS whose name lacks Mac OS X, Linux included, takes the working-directory path.
		if(isOS(MAC_OSX))
			return MAC_APP_RESOURCES_HOME;
		else 
			return WIN_APP_RESOURCES_HOME;
	}

	//-------------------------------------------------------------------------
	public static String getFrameworkDirectory() {
		if(isOS(MAC_OSX))
			return MAC_APP_FRAMEWORK_HOME;
		else 
			return WIN_APP_FRAMEWORK_HOME;
	}    

	//-------------------------------------------------------------------------
	public static void initialize(String parent, String name) {

		// Creates parent/name as the home unless CALTAVEL_HOME is already set and reset is false,
		// then Users beneath it. initializeUser reads USERS_HOME, so this must run first.
		System.out.println("----> BASE = " + name);		

		// Initialize the Caltavel home directory
		String homeDirPath = initEnvHomeBase(CALTAVEL_HOME, parent, name);

		// Initialize the home directory for all users
		initEnvHomeBase(USERS_HOME, homeDirPath, USERS);

		System.out.println("----> homeDirPath = " + homeDirPath);				   	
	}

	//-------------------------------------------------------------------------
	public static void initializeUser(String base) {   

		// A null id falls back to Unknown, which then names the user's directory.
		base = (base != null) ? base : "Unknown";
		userPublicID = base;

		// Initialize the home directory for this user
		String userDirPath = initEnvHomeBase(USER_HOME, get(USERS_HOME), base);

		// Must follow the USER_HOME step, since it reads that property to place uistore.plist.
		createUIStorePList(base);

		// Initialize the library directory for this user
		String libraryDirPath = initEnvHomeBase(LIBRARY_HOME, userDirPath, LIBRARY);

		// Initialize the preferences directory for this user
		initEnvHomeBase(PREFERENCES_HOME, libraryDirPath, PREFERENCES);

		// Initialize the Jxta home directory for this user
		String jxtaHomeDirPath = initEnvHomeBase(JXTA_HOME_DIR, libraryDirPath, JXTA);
		// Both Jxta subdirectories sit under the Jxta directory returned just above.
		String jxtaConfigDirPath = initEnvHomeBase(JXTA_HOME, jxtaHomeDirPath, JXTA_CONFIG);
		String jxtaPresenceDirPath = initEnvHomeBase(JXTA_PRESENCE_HOME, jxtaHomeDirPath, JXTA_PRESENCE);

		// Initialize the data directory for this user
		String dataDirPath = initEnvHomeBase(DATA_HOME, libraryDirPath, DATA);

		// Initialize the Peers directory for this user
		initEnvHomeBase(PEERS_HOME, libraryDirPath, PEERS);

		// Initialize the documents directory for this user
		initEnvHomeBase(DOCUMENTS_HOME, libraryDirPath, DOCUMENTS);

		// Initialize the shared Templates directory under the Caltavel home
		initEnvHomeBase(TEMPLATES_HOME, get(CALTAVEL_HOME), TEMPLATES);

		// Initialize the temp directory for this user
		initEnvHomeBase(TEMP_HOME, libraryDirPath, TEMP);

		// Initialize the search directory and its document index for this user
		initEnvHomeBase(SEARCH_INDEX, initEnvHomeBase(SEARCH_HOME, libraryDirPath, SEARCH), INDEX);

		// Set the per user data context to the user specific data directory
		set(DATABASE_PATH, dataDirPath + DATABASE);

		// Set the peer configuration specification file
		set(JXTA_PRESENCE_DATA, jxtaPresenceDirPath + "peer.properties");

		// Set Jxta Home properties
		set(JXTA_HOME, jxtaConfigDirPath);

		// Set the user specific properties, keeping stored values unless reset
		setEnvProp(USER_ID, "");
		// The stored public id wins over the one passed in unless reset is set. These calls must
		// follow the PREFERENCES_HOME step, because with it set, get falls back to PropertyList
		// and returns null for an unknown key instead of throwing.
		setEnvProp(PUBLIC_ID, userPublicID);
		setEnvProp(JXTA_CAN_BECOME_RDV, "false");

		// Clearing the flag here limits a reset to the next full initialization.
		reset = false;
	}

	//-------------------------------------------------------------------------
	public static void reset() { 
		reset = true;
		// Emptying PREFERENCES_HOME stops get and set from consulting PropertyList until
		// initializeUser creates the preferences directory again.
		System.setProperty(Env.PREFERENCES_HOME, "");
	}

	//-------------------------------------------------------------------------
	private static void setEnvProp(String envKey, String defaultValue) {
		String prop = null;
		// With reset set the stored value is skipped, so defaultValue is written. Otherwise a
		// stored non-empty value is written back unchanged.
		if(reset == false)
			prop = get(envKey);
		set(envKey, (prop != null) ? prop : defaultValue); 
	}

	//-------------------------------------------------------------------------
	public static String get(String envKey) {
		// System properties take precedence. PropertyList is consulted only when the key is absent
		// and PREFERENCES_HOME is non-empty.
		String prop = System.getProperty(envKey);
		if(prop == null && System.getProperty(Env.PREFERENCES_HOME) != null && System.getProperty(Env.PREFERENCES_HOME).length() != 0)
			prop = PropertyList.forUser().get(envKey, "");
		// An empty string means cleared and comes back as null. A key found nowhere throws
		// NullPointerException, for example while PREFERENCES_HOME is still unset.
		if(prop != null)
			return (prop.length() == 0) ? null : prop;
		else
			throw new NullPointerException("The property value is null. [envKey=" + envKey + ",preferences-home=" + PREFERENCES_HOME + "]");
	}

	//-------------------------------------------------------------------------
	public static boolean getBoolean(String envKey) {
		// Reads only PropertyList, defaulting to false, and never system properties.
		return PropertyList.forUser().get(envKey, false);
	}

	//-------------------------------------------------------------------------
	public static void set(String envKey, String value) {
		// Writes through to PropertyList only when PREFERENCES_HOME is non-empty, while the system
		// property is updated in both cases.
		if(value != null) {
			if(System.getProperty(Env.PREFERENCES_HOME) != null && System.getProperty(Env.PREFERENCES_HOME).length() != 0)
				PropertyList.forUser().put(envKey, value);
			System.setProperty(envKey, value); 
		} else {
			// A null value is stored as an empty system property, so a later get returns null
			// instead of throwing.
			if(System.getProperty(Env.PREFERENCES_HOME) != null && System.getProperty(Env.PREFERENCES_HOME).length() != 0)
				PropertyList.forUser().remove(envKey);
			System.setProperty(envKey, "");
		}
	}

	//-------------------------------------------------------------------------
	public static void set(String envKey, boolean bol) {
		// Unlike the string overload, this writes only PropertyList and sets no system property.
		PropertyList.forUser().put(envKey, bol);
	}

	//-------------------------------------------------------------------------
	private static String initEnvHomeBase(String envProp, String homeBase, String base) {
		String prop = null;
		// Unless reset, an existing non-blank property keeps its path, so repeated initialization
		// reuses earlier locations.
		if(reset == false)
			prop = System.getProperty(envProp);
		// With a null base, the stored value is used, or the relative name Caltavel when none
		// exists.
		if((prop != null && prop.trim().length() != 0) || base == null) {
			prop = (prop != null) ? prop.trim() : Env.HOME;
		} else {
			// Otherwise the path is built from its parent, and File collapses the doubled
			// separator. For example, /h/Caltavel/ plus Users becomes /h/Caltavel/Users.
			prop = homeBase + File.separator + base;
		}

		File f = new File(prop);
		try {
			// Canonical form resolves . and .. segments; if that fails, the absolute path is used
			// instead.
			prop = f.getCanonicalPath();
		} catch (IOException e) {
			prop = f.getAbsolutePath();
		}
		// Creates missing directories and their parents; the result of mkdirs is not checked.
		if(!f.exists()) 
			f.mkdirs();
		// The trailing separator lets callers append file names directly, as initializeUser does
		// for default.odb and peer.properties.
		if(!prop.endsWith(File.separator))
			prop += File.separator;

		set(envProp, prop);
		return prop;
	}

	//-------------------------------------------------------------------------
	protected static void createUIStorePList(String publicId) {
		// Requires USER_HOME to be set, otherwise get throws.
		File f = new File(Env.get(Env.USER_HOME), UISTORE_PLIST);
		// An existing file is left untouched, so name and default are set only when the file does
		// not yet exist.
		if(!f.exists()) {
			PropertyList plist = new PropertyList(f);
			plist.put("name", publicId);
			plist.put("default", false);
		}
	}

	//-------------------------------------------------------------------------
	public static String getValues() {
		// Each get throws for a key set nowhere, and an empty USER_ID prints as null.
		StringBuffer b = new StringBuffer();
		b.append(Env.USER_ID + " = " + Env.get(Env.USER_ID) + "\n");
		b.append(Env.PUBLIC_ID + " = " + Env.get(Env.PUBLIC_ID) + "\n");
		b.append(Env.CALTAVEL_HOME + " = " + Env.get(Env.CALTAVEL_HOME) + "\n");
		b.append(Env.LIBRARY_HOME + " = " + Env.get(Env.LIBRARY_HOME) + "\n");
		b.append(Env.PREFERENCES_HOME + " = " + Env.get(Env.PREFERENCES_HOME) + "\n");
		b.append(Env.DATA_HOME + " = " + Env.get(Env.DATA_HOME) + "\n");
		b.append(Env.JXTA_HOME + " = " + Env.get(Env.JXTA_HOME) + "\n");
		b.append(Env.DATABASE_PATH + " = " + Env.get(Env.DATABASE_PATH) + "\n");
		b.append(Env.PEERS_HOME + " = " + Env.get(Env.PEERS_HOME) + "\n");
		return b.toString();
	}

	//----------------------------------------------------------
	public static boolean isOS(String name) {
		// Substring matching lets WINDOWS match any name containing Windows and MAC match Mac OS
		// X. For example, an os.name of Windows 10 contains Windows.
		return OS.equals(name) ? true : (OS.indexOf(name) > -1) ? true : false;
	}

	//----------------------------------------------------------
	public static String getRegExSafeFileSeperator() {
		// On Windows the separator is doubled so it stands for one literal backslash when used as
		// a replaceAll replacement string.
		if(isOS(WINDOWS)) {
			return File.separator + File.separator;
		} else {
			return File.separator;
		}
	}     
}
