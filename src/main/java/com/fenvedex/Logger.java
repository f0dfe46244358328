/*
 * Keeps one Logger per name in a shared map; each wraps the log4j logger "com.fenvedex." plus that
 * name and reads its level once, at creation, from a system property. The log methods test that
 * level before passing a message to log4j, which then applies its own configuration as well. The
 * static factories build JDO exceptions, and onError and newInternalException(Throwable) also log
 * the error through the root logger before returning the exception for the caller to throw.
 */
package com.fenvedex;

import java.util.HashMap;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOException;
import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUserException;

/**
 * Named loggers of the store (over log4j) and the factory of the JDO exceptions it throws.
 * Levels: 1 debug, 2 trace, 3 info, 4 error, 5 fatal; a logger writes the messages at or above its
 * level, which the system property com.fenvedex.log.NAME sets (default 4).
 */
public final class Logger {

	/**
	 * Declared before root so the map exists when root's initializer calls getLogger.
	 */
	private static final HashMap loggers = new HashMap();

	private static final Logger root = getLogger("root");

	private final org.apache.log4j.Logger target;

	private int level;

	private Logger(String name) {
		target = org.apache.log4j.Logger.getLogger("com.fenvedex." + name);
		// With com.fenvedex.log.root=2, for example, logTrace and logError write for the root
		// logger but logDebug does not.
		level = Integer.getInteger("com.fenvedex.log." + name, 4).intValue();
	}

	/**
	 * Synchronized so that two threads asking for a new name get the same instance.
	 */
	public static synchronized Logger getLogger(String name) {
		Logger logger = (Logger) loggers.get(name);
		if (logger == null) {
			logger = new Logger(name);
			loggers.put(name, logger);
		}
		return logger;
	}

	public static Logger getRoot() {
		return root;
	}

	public int getLevel() {
		return level;
	}

	public void logDebug(String message) {
		if (level <= 1)
			target.debug(message);
	}

	public void logTrace(String message) {
		// Trace messages go to log4j's debug level; only the level test tells them apart from
		// logDebug.
		if (level <= 2)
			target.debug(message);
	}

	public void logError(Throwable error) {
		if (level <= 4)
			target.error(error.getMessage(), error);
	}

	public void logFatal(Throwable error) {
		// There is no level test here, so fatal errors always reach log4j.
		target.fatal(error.getMessage(), error);
	}

	// Logs an exception that leaves the API and returns it, turning an unexpected runtime
	// exception into a JDO internal one:
	public static RuntimeException onError(RuntimeException ex) {
		// JDO exceptions come back unchanged and unlogged; any other is logged at error level,
		// which writes only while the root level is 4 or lower, and then wrapped.
		if (ex instanceof JDOException)
			return ex;
		root.logError(ex);
		return new JDOFatalInternalException(String.valueOf(ex), ex);
	}

	public static JDOUserException newUserException(String message) {
		return new JDOUserException(message);
	}

	public static JDOUserException newUserException(String message, Throwable cause) {
		return new JDOUserException(message, cause);
	}

	public static JDOUserException newUserException(String message, Object failed) {
		return new JDOUserException(message, failed);
	}

	public static JDOFatalUserException newFatalUserException(String message) {
		return new JDOFatalUserException(message);
	}

	public static JDODataStoreException newDataStoreException(String message) {
		return new JDODataStoreException(message);
	}

	public static JDODataStoreException newDataStoreException(String message, Throwable cause) {
		return new JDODataStoreException(message, cause);
	}

	public static JDOFatalDataStoreException newFatalDataStoreException(String message) {
		return new JDOFatalDataStoreException(message);
	}

	public static JDOFatalInternalException newInternalException() {
		return new JDOFatalInternalException("Internal error");
	}

	public static JDOFatalInternalException newInternalException(String message) {
		return new JDOFatalInternalException(message);
	}

	public static JDOFatalInternalException newInternalException(Throwable cause) {
		root.logFatal(cause);
		return new JDOFatalInternalException(String.valueOf(cause), cause);
	}
}
