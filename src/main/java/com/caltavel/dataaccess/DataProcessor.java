/*
 * Declares one callback, process, that receives a DataAccess to work with.
 */
package com.caltavel.dataaccess;

public interface DataProcessor {

	public void process(DataAccess da);

}
