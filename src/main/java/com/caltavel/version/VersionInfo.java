package com.caltavel.version;

import com.caltavel.util.PropertyList;

import java.io.InputStream;

/**
 <p>
<code>VersionInfo</code> holds product version information such as product
version, implementation build, copyright and about information. Clients can
define a new <code>VersionInfo</code> instance and update it from the
encapsulated property list by calling <code>updateInfo</code>.
</p>
<p>
The default constructor will load a XML property list named
&quot;VersionInfo.xml&quot; which should reside in the same directory as the
<code>VersionInfo</code> class.
</p>
<p>
The following keys are supported by default:
</p>
<ul>
	<li>version</li>
	<li>build</li>
	<li>copyright</li>
	<li>about</li>
</ul>
<p>
Developers may add desired keys to the property list as needed.
</p>
 */
public class VersionInfo
{
	/**
	 * Created at field initialization, so it exists before any constructor calls loadInfo.
	 */
	protected PropertyList plist = new PropertyList();

	/**
	 * Create a new instance from the information contained in
	 * com/caltavel/version/VersionInfo.xml.
	 */
	public VersionInfo()
	{
		// The class object is looked up lazily and cached in the static field, so the name lookup
		// happens only on the first call; a concurrent first call may look it up twice, which
		// yields the same class. The resource name is relative, so the file is found beside the
		// class in its package.
		this ((versionInfoClass == null
			? (versionInfoClass = classForName ("com.caltavel.version.VersionInfo"))
			: versionInfoClass).getResourceAsStream
			("VersionInfo.xml"));
	}

	/**
	 * Create a new instance from the information read from the specified input
	 * stream.
	 *
	 * @param in the input stream containing the version information.
	 */
	public VersionInfo (InputStream in)
	{
		// The stream comes straight from the caller or from getResourceAsStream, which returns
		// null when the file is absent; this class does not check for null before loading, nor
		// does it close the stream afterwards.
		loadInfo (in);
	}

	/**
	 * Load version information into this instance from the specified input
	 * stream.
	 *
	 * @param in the input stream containing the version information.
	 */
	public void loadInfo (InputStream in)
	{
		plist.loadPropertyList (in);
	}

	/**
	 * Return the value associated with the specified key.
	 *
	 * @param key the key whose value is to be retrieved.
	 *
	 * @return the value associated with the specified key, or an empty
	 *	string &quot;&quot; if the key does not exist in this version
	 *	information.
	 */
	public String getValueForKey (String key)
	{
		// Missing keys yield an empty string rather than null, so callers can print or concatenate
		// the result without a null check.
		return plist.get (key, "");
	}

	/**
	 * Determine whether this version information is empty (no version
	 * information has been loaded).
	 *
	 * @return <code>true</code> if this version information is empty;
	 *	otherwise, return <code>false</code>.
	 */
	public boolean isEmpty ()
	{
		return plist.isEmpty ();
	}

	/**
	 * Update this instance from the specified version information.
	 *
	 * @param info the new version information.
	 */
	public void updateInfo (VersionInfo info)
	{
		// Adopts the other instance's data store as returned by getDataStore, so any sharing
		// between the two instances depends on PropertyList; whatever this list held before is
		// replaced, not merged.
		plist.setDataStore (info.plist.getDataStore ());
	}

	// public methods using mutators and accessors

	/**
	 * Update version information for the specified version.
	 *
	 * @param str the version string.
	 */
	public void setVersion (String str)
	{
		plist.put ("version", str);
	}

	/**
	 * Update version information for the specified implementation build.
	 *
	 * @param str the implementation build string.
	 */
	public void setBuild (String str)
	{
		plist.put ("build", str);
	}

	/**
	 * Update copyright version information for the specified copyright.
	 *
	 * @param str the copyright string.
	 */
	public void setCopyright (String str)
	{
		plist.put ("copyright", str);
	}

	/**
	 * Update about version information for the specified about.
	 *
	 * @param str the about string.
	 */
	public void setAbout (String str)
	{
		plist.put ("about", str);
	}

	/**
	 * Return the version string.
	 *
	 * @return the version string.
	 */
	public String getVersion ()
	{
		return (getValueForKey ("version"));
	}

	/**
	 * Return the implementation build string.
	 *
	 * @return the implementation build string.
	 */
	public String getBuild ()
	{
		return (getValueForKey ("build"));
	}

	/**
	 * Return the copyright information string.
	 *
	 * @return the copyright information string.
	 */
	public String getCopyright ()
	{
		return (getValueForKey ("copyright"));
	}

	/**
	 * Return the about information string.
	 *
	 * @return the about information string.
	 */
	public String getAbout ()
	{
		return (getValueForKey ("about"));
	}

	// Object overrides

	/**
	 * Return a string representation of this object.
	 *
	 * @return this object as a string.
	 */
	public String toString ()
	{
		return (plist.toString ());
	} 

	// static utilities

	static Class versionInfoClass;

	// Utility for Class.forName() call which throws a NoClassDefFoundError
	// in place of the checked ClassNotFoundException
	static Class classForName (String className)
	{
		try {
			return (Class.forName (className));
		} catch (ClassNotFoundException cnfe) {
			// Turns the checked exception into an Error so the no-argument constructor can call
			// this inside its this(...) call without declaring or catching it; only the message is
			// carried over.
			throw new NoClassDefFoundError (cnfe.getMessage ());
		}
	}
}
