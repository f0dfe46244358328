/*
 * Keeps connection, transaction and pool settings, loaded from properties or changed through
 * setters, and hands itself to every PersistenceContext it creates. The static entry points turn a
 * Map into Properties, record the jdotck flag in a static field, and force nontransactional write
 * when that flag is set. Members of the later API either store a plain value or throw
 * JDOUnsupportedOptionException through unsupported. Each getPersistenceManager call builds a new
 * context and manager pair and links them both ways.
 */
package com.fenvedex.jdo;

import com.fenvedex.PersistenceContext;
import com.fenvedex.Logger;
import com.fenvedex.SslSocketFactory;
import com.fenvedex.VersionCheck;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

// PM factory (implements javax.jdo.PersistenceManagerFactory):

public class PMF implements PersistenceManagerFactory {

	/**
	 * This field is static and shared by every factory in the JVM. Each call of the Properties
	 * entry point overwrites it, so the most recent factory creation decides its value.
	 */
	public static boolean ms_isInJDOTCK = false;
	
    boolean optimistic;
    boolean retainValues;
    boolean restoreValues;
    boolean ignoreCache;
    /**
     * It starts true even for factories built with the no-argument or URL constructor, unlike the
     * other boolean options, which start false.
     */
    boolean nontransactionalRead = true;
    boolean nontransactionalWrite;
    boolean multithreaded;
    int maxPool;
    int minPool;
    int msWait;
    String userName;
    String password;
    String url;
    String driverName;
    
    Object connectionFactory;
    String connectionFactoryName;
    Object connectionFactory2;
    String connectionFactoryName2;
    
    boolean allowCreateNew = true;
    
    /**
     * This stays null for factories built by the public constructors until getSSLManager or
     * setSSLManager supplies one.
     */
    SslSocketFactory sslManager;
    
    // Creates a factory from properties:
    
    public static PersistenceManagerFactory getPersistenceManagerFactory(Properties props) {
        // Only a case-insensitive "true" sets the flag. A missing property or any other text, such
        // as "yes", clears it.
        ms_isInJDOTCK = "true".equalsIgnoreCase(props.getProperty("com.fenvedex.jdotck"));
		PMF pmf = new PMF(props);
		// This runs after construction, so it overrides whatever NontransactionalWrite the
		// properties gave.
		if (ms_isInJDOTCK)
			pmf.setNontransactionalWrite(true);
		return pmf;
	}
	
	// Creates a factory from the map that JDOHelper hands to the factory class:

	public static PersistenceManagerFactory getPersistenceManagerFactory(Map props) {
		Properties p = new Properties();
		// Properties is a Hashtable, so a null key or value in the map throws NullPointerException
		// here. Non-String values are copied, but getProperty returns null for them, so the
		// constructor's defaults apply.
		p.putAll(props);
		return getPersistenceManagerFactory(p);
	}

	// Creates a factory without a URL:
	
	public PMF()
	{
		// Check JRE version (Require J2SDK version 1.3 up to 1.5.0-beta):
		if (!VersionCheck.isJavaVersionSupported())
			throw new JDOUserException("J2SDK version 1.3 - 1.5.0-beta is required");
	}
	
	// Creates a factory from properties:
	
    private PMF(Properties props) {
		// The version check in the no-argument constructor runs first, so an unsupported JRE fails
		// before any property is read.
		this();
		url = props.getProperty("javax.jdo.option.ConnectionURL");
		userName = props.getProperty("javax.jdo.option.ConnectionUserName");
		password = props.getProperty("javax.jdo.option.ConnectionPassword");
		// Each flag is true only for a case-insensitive "true". A missing key falls back to the
		// default string, which is "false" here and "true" for RetainValues.
		optimistic =
			"true".equalsIgnoreCase(props.getProperty("javax.jdo.option.Optimistic", "false"));
		retainValues =
			"true".equalsIgnoreCase(props.getProperty("javax.jdo.option.RetainValues", "true"));
		restoreValues =
			"true".equalsIgnoreCase(props.getProperty("javax.jdo.option.RestoreValues", "false"));
		nontransactionalRead =
			"true".equalsIgnoreCase(props.getProperty("javax.jdo.option.NontransactionalRead", "true"));
		nontransactionalWrite =
			"true".equalsIgnoreCase(props.getProperty("javax.jdo.option.NontransactionalWrite", "false"));
        allowCreateNew =
            "true".equalsIgnoreCase(props.getProperty("com.fenvedex.AllowCreateNew", "true"));
        // The SSL helper is built from the same properties, so even this path sets sslManager.
        sslManager = SslSocketFactory.newInstance(props);
    }

    // Creates a factory for the given URL:
    
    public PMF(String url) {
		// The other fields keep their initial values. For example, retainValues is false here but
		// true by default on the properties path, while nontransactionalRead and allowCreateNew
		// are true, and sslManager is null.
		this();
		this.url = url;
	}
    
	public PersistenceManager getPersistenceManager() {
		// Uses the stored credentials, which may be null if none were set.
		return getPersistenceManager(userName, password);
	}

	public PersistenceManager getPersistenceManager(
		String userName1,
		String password1) {
			// Each call creates a new context with the credentials passed in. This method reads
			// neither the stored credentials nor the pool settings.
			try {
				// Create new PM:
                PersistenceContext objectManager = new PersistenceContext(url, userName1, password1, this);
				PMImpl pm = new PMImpl(this, objectManager);
				// The PersistenceContext and PM refer to each other, so the link is set only after both exist.
				objectManager.setPersistenceManager(pm);
				return pm;
			}
			catch (RuntimeException ex) {
				// Runtime failures during creation pass through Logger.onError, and whatever it
				// returns is thrown.
				throw Logger.onError(ex);
			}
	}

	public void setOptimistic(boolean flag) {
		this.optimistic = flag;
	}

	public boolean getOptimistic() {
		return this.optimistic;
	}

	public void setRetainValues(boolean flag) {
		retainValues = flag;
	}

	public boolean getRetainValues() {
		return retainValues;
	}

	public void setRestoreValues(boolean flag) {
		restoreValues = flag;
	}

	public boolean getRestoreValues() {
		return restoreValues;
	}

    public void setIgnoreCache(boolean flag) {
        this.ignoreCache = flag;
    }

    public boolean getIgnoreCache() {
        return ignoreCache;
    }

	public void setNontransactionalRead(boolean flag) {
		nontransactionalRead = flag;
	}

	public boolean getNontransactionalRead() {
		return nontransactionalRead;
	}

	public void setNontransactionalWrite(boolean flag) {
		nontransactionalWrite = flag;
	}

	public boolean getNontransactionalWrite() {
		return nontransactionalWrite;
	}

	public void setMultithreaded(boolean flag) {
		multithreaded = flag;
	}

	public boolean getMultithreaded() {
		return multithreaded;
	}

	public void setMaxPool(int max) {
		maxPool = max;
	}

	public int getMaxPool() {
		return maxPool;
	}

	public void setMinPool(int min) {
		minPool = min;
	}

	public int getMinPool() {
		return minPool;
	}

	public void setMsWait(int ms) {
		msWait = ms;
	}

	public int getMsWait() {
		return msWait;
	}

	public void setConnectionUserName(String userName) {
		this.userName = userName;
	}

	public String getConnectionUserName() {
		return userName;
	}

	/**
	 * No getter exists. The stored password is read only by the no-argument getPersistenceManager.
	 */
	public void setConnectionPassword(String password) {
		this.password = password;
	}

	public void setConnectionURL(String url) {
		this.url = url;
	}

	public String getConnectionURL() {
		return url;
	}

	public void setConnectionDriverName(String name) {
		this.driverName = name;
	}

	public String getConnectionDriverName() {
		return driverName;
	}

	public void setConnectionFactory(Object factory) {
		connectionFactory = factory;
	}

	public Object getConnectionFactory() {
		return connectionFactory;
	}

	public void setConnectionFactoryName(String factory) {
		connectionFactoryName = factory;
	}

	public String getConnectionFactoryName() {
		return connectionFactoryName;
	}

	public void setConnectionFactory2(Object factory) {
		connectionFactory2 = factory;
	}

	public Object getConnectionFactory2() {
		return connectionFactory2;
	}

	public void setConnectionFactory2Name(String factory) {
		connectionFactoryName2 = factory;
	}

	public String getConnectionFactory2Name() {
		return connectionFactoryName2;
	}

	/**
	 * The value comes from the AllowCreateNew property, defaulting to true, and no setter changes
	 * it afterwards.
	 */
	public boolean isAutoDatabaseCreationEnabled() {
		return allowCreateNew;
	}
    
    public void setSSLManager(SslSocketFactory sslManager) {
        this.sslManager = sslManager;
    }
    
    public SslSocketFactory getSSLManager() {
        // A default instance is created on the first call when neither a constructor nor the
        // setter supplied one, and it is reused by later calls.
        if (sslManager == null) {
            sslManager = new SslSocketFactory();
        }
        return sslManager;
    }

	public Properties getProperties() {
		// Each call re-reads the bundled resource into a new Properties object, so callers may
		// change the result freely.
		return getObjectDBProperties();
	}

	// Reads the properties bundled in the jar and adds the vendor name:
	public static Properties getObjectDBProperties() {

		// Read properties of jar:
		Properties props = new Properties();
		try {
			// If the resource is absent, getResource returns null and openStream throws
			// NullPointerException. The catch below swallows it, leaving props empty.
			InputStream in = PMF.class.getClassLoader().getResource("META-INF/objectdb.properties").openStream();
			props.load(in);
			in.close();
		} catch (Exception ex) {	
		}

		// Vendor name:
		props.put("VendorName", "ObjectDB Software");

		// The VendorName entry is always present, even when reading failed, and it replaces any
		// VendorName value from the file.
		return props;

	}
    
    public Collection supportedOptions() {
		// A new list of eighteen names is built on every call, so callers can modify it without
		// affecting later calls.
		Collection col = new ArrayList(20);
		col.add("javax.jdo.option.TransientTransactional");
		col.add("javax.jdo.option.NontransactionalRead");
		col.add("javax.jdo.option.NontransactionalWrite");
		col.add("javax.jdo.option.RetainValues");
		col.add("javax.jdo.option.Optimistic");
		col.add("javax.jdo.option.DatastoreIdentity");
		col.add("javax.jdo.option.ArrayList");
		col.add("javax.jdo.option.HashMap");
		col.add("javax.jdo.option.Hashtable");
		col.add("javax.jdo.option.LinkedList");
		col.add("javax.jdo.option.TreeMap");
		col.add("javax.jdo.option.TreeSet");
		col.add("javax.jdo.option.Vector");
		col.add("javax.jdo.option.Map");
		col.add("javax.jdo.option.List");
		col.add("javax.jdo.option.Array");
		col.add("javax.jdo.option.NullCollection");
		col.add("javax.jdo.query.JDOQL");
		return col;
	}

    // Members of the later JDO versions' PersistenceManagerFactory. The store has no mapping,
    // units, timeouts, lifecycle listeners, fetch-group or metadata API: those throw
    // JDOUnsupportedOptionException; the plain settings are kept.

    boolean closed;
    /**
     * These later-API settings are only stored and returned by the accessors below; nothing in
     * this class reads them.
     */
    String name;
    String persistenceUnitName;
    String mapping;
    String serverTimeZoneID;
    String transactionType;
    String isolationLevel;
    boolean readOnly;
    boolean detachAllOnCommit;
    boolean copyOnAttach;

    /**
     * close and isClosed synchronize on the same monitor, so a flag set by one thread is visible
     * to another thread that calls isClosed.
     */
    public synchronized void close() {
        closed = true;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public PersistenceManager getPersistenceManagerProxy() {
        throw unsupported("getPersistenceManagerProxy");
    }

    public void setMapping(String mapping) { this.mapping = mapping; }
    public String getMapping() { return mapping; }
    public boolean getDetachAllOnCommit() { return detachAllOnCommit; }
    public void setDetachAllOnCommit(boolean flag) { detachAllOnCommit = flag; }
    public boolean getCopyOnAttach() { return copyOnAttach; }
    public void setCopyOnAttach(boolean flag) { copyOnAttach = flag; }
    public void setName(String name) { this.name = name; }
    public String getName() { return name; }
    public void setPersistenceUnitName(String name) { persistenceUnitName = name; }
    public String getPersistenceUnitName() { return persistenceUnitName; }
    public void setServerTimeZoneID(String id) { serverTimeZoneID = id; }
    public String getServerTimeZoneID() { return serverTimeZoneID; }
    public void setTransactionType(String type) { transactionType = type; }
    public String getTransactionType() { return transactionType; }
    public boolean getReadOnly() { return readOnly; }
    public void setReadOnly(boolean flag) { readOnly = flag; }
    public String getTransactionIsolationLevel() { return isolationLevel; }
    public void setTransactionIsolationLevel(String level) { isolationLevel = level; }
    /**
     * The timeout setters throw, while the getters return null, so reading a timeout never fails
     * and reports that none is set.
     */
    public void setDatastoreReadTimeoutMillis(Integer ms) { throw unsupported("DatastoreReadTimeoutMillis"); }
    public Integer getDatastoreReadTimeoutMillis() { return null; }
    public void setDatastoreWriteTimeoutMillis(Integer ms) { throw unsupported("DatastoreWriteTimeoutMillis"); }
    public Integer getDatastoreWriteTimeoutMillis() { return null; }

    public javax.jdo.datastore.DataStoreCache getDataStoreCache() {
        throw unsupported("getDataStoreCache");
    }

    public void addInstanceLifecycleListener(javax.jdo.listener.InstanceLifecycleListener listener, Class[] classes) {
        throw unsupported("addInstanceLifecycleListener");
    }

    public void removeInstanceLifecycleListener(javax.jdo.listener.InstanceLifecycleListener listener) {
        throw unsupported("removeInstanceLifecycleListener");
    }

    /**
     * These varargs fetch-group methods throw for any argument, including an empty one.
     */
    public void addFetchGroups(javax.jdo.FetchGroup... groups) { throw unsupported("addFetchGroups"); }
    public void removeFetchGroups(javax.jdo.FetchGroup... groups) { throw unsupported("removeFetchGroups"); }
    public void removeAllFetchGroups() { throw unsupported("removeAllFetchGroups"); }
    public javax.jdo.FetchGroup getFetchGroup(Class cls, String name) { throw unsupported("getFetchGroup"); }
    public java.util.Set getFetchGroups() { throw unsupported("getFetchGroups"); }
    public void registerMetadata(javax.jdo.metadata.JDOMetadata metadata) { throw unsupported("registerMetadata"); }
    public javax.jdo.metadata.JDOMetadata newMetadata() { throw unsupported("newMetadata"); }
    public javax.jdo.metadata.TypeMetadata getMetadata(String className) { throw unsupported("getMetadata"); }
    public Collection getManagedClasses() { throw unsupported("getManagedClasses"); }

    /**
     * The method returns the exception instead of throwing it, so callers write throw
     * unsupported(...) and the compiler treats the call as ending the method. The message is the
     * given name followed by " is not supported".
     */
    static javax.jdo.JDOUnsupportedOptionException unsupported(String what) {
        return new javax.jdo.JDOUnsupportedOptionException(what + " is not supported");
    }
    
}
