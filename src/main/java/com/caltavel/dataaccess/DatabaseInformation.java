package com.caltavel.dataaccess;

public class DatabaseInformation {

	/** The current production version of the database. */
	public static final int currentProductionVersion = 1;
	
	private int version;

	/**
	 * A new instance reports version 0, which is below currentProductionVersion, until setVersion
	 * is called.
	 */
	public DatabaseInformation() {
		setVersion(0);
	}
	
	/**
	 * @return the version number of the database
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * Sets the version number of the database.
	 * 
	 * @param version - updates the database to this value
	 */
	public void setVersion(int version) {
		this.version = version;
	}
}
