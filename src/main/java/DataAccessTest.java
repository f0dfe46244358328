/*
 * Runs a timed trial of the data access layer. A static block points log4j at log4j.properties in
 * the working directory, and main times run(). run opens the store, registers this object as both
 * event and error listener, then creates three projects owned by one shared person. Events and
 * errors reported back through the two callbacks are written to the log.
 */
import com.caltavel.concept.ConceptFactory;
import com.caltavel.dataaccess.DefaultDataAccess;
import com.caltavel.dataaccess.error.DataAccessError;
import com.caltavel.dataaccess.error.DataAccessErrorListener;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;
import com.caltavel.util.DataUtilities;

import java.util.Calendar;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class DataAccessTest implements DataAccessEventListener, DataAccessErrorListener {
	private static transient Logger logger = Logger.getLogger(DataAccessTest.class);
	private static StringBuffer logPropFilePath = new StringBuffer();
	static {
		// The path is built from the working directory and the platform separator, so the
		// properties file must sit in the directory the program is started from.
		logPropFilePath.append(System.getProperty("user.dir"));
		logPropFilePath.append(System.getProperty("file.separator"));
		logPropFilePath.append("log4j.properties");
		PropertyConfigurator.configure(logPropFilePath.toString());
	}
	
	private static Person person = UserFactory.createPerson("Alex", "Sample", "alex.sample@mail.example");
	
	public static void main(String[] args) {
		logger.info("Hello");
		double start = Calendar.getInstance().getTimeInMillis();
		new DataAccessTest().run();
		double end = Calendar.getInstance().getTimeInMillis();
		// The millisecond difference over 1000 gives seconds, e.g. 2500 ms prints 2.5.
		logger.info("Time: " + ((end - start)/1000) + " secs");
		logger.info("Goodbye");
	}
	
	public void run() {
		DefaultDataAccess da = new DefaultDataAccess("default.odb");
		da.addDataAccessListener(this);
		da.addDataAccessErrorListener(this);
		System.out.println(da.getPersistenceManager());
			
		ConceptFactory.createProject("My Concept", person);
		ConceptFactory.createProject("My Concept One", person);
		ConceptFactory.createProject("My Concept Two", person);	

	}
	public void dataAccessCallback(DataAccessEvent e) {
		logger.info(DataUtilities.createEventLabel(e));
    }
	
	public void dataAccessErrorCallback(DataAccessError e) {
		logger.error("!!! DATA ACCESS ERROR = " + e.toString());
	}

}
