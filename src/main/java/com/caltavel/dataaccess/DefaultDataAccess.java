/*
 * Bundles seven access tools (add, remove, change, insert, select, delete, restore) around a JDO
 * PersistenceManagerFactory, which is handed to the superclass. Each shorter constructor delegates
 * to the full one. The full constructor stores the tools and points each one back at this
 * instance. The accessor methods return the stored tools as they are, so all callers share one
 * tool instance of each kind.
 */
package com.caltavel.dataaccess;

import com.caltavel.dataaccess.tools.Add;
import com.caltavel.dataaccess.tools.Change;
import com.caltavel.dataaccess.tools.Delete;
import com.caltavel.dataaccess.tools.Insert;
import com.caltavel.dataaccess.tools.Remove;
import com.caltavel.dataaccess.tools.Restore;
import com.caltavel.dataaccess.tools.Select;
import com.caltavel.util.DataUtilities;

import javax.jdo.PersistenceManagerFactory;

import org.apache.log4j.Logger;

/**
 * <p>
 * The default data access implementation. It uses a <code>PersistenceManagerFactory</code>
 * and provides one tool for each kind of access (add, remove, change, insert, select, delete, restore).
 * </p>
 */
public class DefaultDataAccess extends AbstractDataAccess implements DataAccessConstants{

	private static Logger logger = Logger.getLogger(DefaultDataAccess.class);

	private AddTool addTool;
    private RemoveTool removeTool;
    private ChangeTool changeTool;
    private InsertTool insertTool;
    private SelectTool selectTool;
    private DeleteTool deleteTool;
    private RestoreTool restoreTool;
	
	/**
	 * Passes a null name and a new default tool from the tools package for each kind.
	 */
	public DefaultDataAccess(PersistenceManagerFactory pmf) {
		this(null, pmf, new Add(), new Remove(), new Change(), new Insert(), new Select(), new Delete(), new Restore());
	}
	
	/**
	 * Builds the factory from the data file path through DataUtilities, then delegates the same
	 * way as the factory constructor.
	 */
	public DefaultDataAccess(String dataFilePath) {
		this(null, 
				DataUtilities.createPersistenceManagerFactory(dataFilePath), 
				new Add(), new Remove(), new Change(), new Insert(), new Select(), new Delete(), new Restore());		
	}

	public DefaultDataAccess(String name, PersistenceManagerFactory pmf, 
			AddTool addTool, RemoveTool removeTool, ChangeTool changeTool, InsertTool insertTool, SelectTool selectTool, DeleteTool deleteTool, RestoreTool restoreTool) {
		super(name, pmf);
		this.addTool = addTool;
		this.removeTool = removeTool;
		this.changeTool = changeTool;
		this.insertTool = insertTool;
		this.selectTool = selectTool;
		this.deleteTool = deleteTool;
		this.restoreTool = restoreTool;
		
		// The tools' event, error and transaction helpers reach this instance only through
		// getDataAccess, so each tool must be linked back here before use. A null tool argument
		// fails at this point with a NullPointerException.
		this.addTool.setDataAccess(this);
		this.removeTool.setDataAccess(this);
		this.changeTool.setDataAccess(this);
		this.insertTool.setDataAccess(this);
		this.selectTool.setDataAccess(this);
		this.deleteTool.setDataAccess(this);
		this.restoreTool.setDataAccess(this);
	}
	
	/**
	 * Each accessor returns the same tool instance on every call, the one wired in the
	 * constructor.
	 */
	public AddTool add() {
		return addTool;
	}
	
	public RemoveTool remove() {
		return removeTool;
	}
	
	public ChangeTool change() {
		return changeTool;
	}
	
	public InsertTool insert() {
		return insertTool;
	}
	
	public SelectTool select() {
		return selectTool;
	}
	
	public DeleteTool delete() {
		return deleteTool;
	}
	
	public RestoreTool restore() {
		return restoreTool;
	}
}
