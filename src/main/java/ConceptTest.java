/*
 * A command-line driver that configures log4j from a properties file in the working directory,
 * times one run of setAcl and logs the elapsed seconds. setAcl builds a user and a project owned
 * by that user, then prints whether the user's ID passes a WRITE check. testDataInsert is not
 * called from main. It opens a JDO persistence manager and stores two projects in one transaction.
 * In a second transaction it moves each project's layout and nests the second project under the
 * first as a child.
 */
import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.Person;
import com.caltavel.user.User;
import com.caltavel.user.UserFactory;

import java.util.Date;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Transaction;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class ConceptTest {
    /**
     * The class is looked up by name and cached in conceptTestClass while this initializer runs;
     * that field's later declaration has no initializer, so the cached value is kept.
     */
    private static transient Logger logger = Logger.getLogger( (ConceptTest.conceptTestClass == null ?
		ConceptTest.conceptTestClass = classForName("ConceptTest") :
		ConceptTest.conceptTestClass ).getName() );
    private static StringBuffer logPropFilePath;
    /**
     * Shared owner of both projects created in testDataInsert.
     */
    private static Person person = UserFactory.createPerson("Jane", "Doe", "jane.doe@mail.example");
    static Class conceptTestClass;

    public static void main(String[] args) {
      logPropFilePath = new StringBuffer();
      // Builds user.dir plus the separator plus log4j.properties, for example
      // /home/app/log4j.properties.
      logPropFilePath.append(System.getProperty("user.dir")).append(System.getProperty("file.separator")).append("log4j.properties");
      logger.setLevel(Level.INFO);
      PropertyConfigurator.configure(logPropFilePath.toString());
      Date     start = new Date();
        setAcl();
      Date     end = new Date();
      // Elapsed milliseconds; 1500 ms is logged as "1.5 secs".
      double      time = end.getTime() - start.getTime();
      logger.info("Time: " +(time/1000)+ " secs");
    }

    /**
     * Creates a person and a project owned by that person, then prints whether the owner's ID
     * passes a check for the WRITE permission.
     */
    public static void setAcl(){
      User me = UserFactory.createPerson("Jane", "Doe", "jane.doe@mail.example");
      Concept test = ConceptFactory.createProject("Test", me);
      System.out.println(test.checkPermission(me.getID(), Permissions.WRITE));
    }

    public static void testDataInsert(){
      logger.setLevel(Level.INFO);
      Properties dbConnectionProperties = new Properties();
      // Names the factory implementation class and, on the next line, the database file it
      // connects to.
      dbConnectionProperties.put("javax.jdo.PersistenceManagerFactoryClass" , "com.fenvedex.jdo.PMF");
      dbConnectionProperties.put("javax.jdo.option.ConnectionURL" , "default.odb");

      // First, get a persistence manager without a transactional context.
      PersistenceManagerFactory pmf = JDOHelper.getPersistenceManagerFactory(dbConnectionProperties);
      PersistenceManager        pm = pmf.getPersistenceManager();
      Transaction               t = pm.currentTransaction();
      System.out.println("Hello World!");
      Project             concept = ConceptFactory.createProject("Concept One", person);
      Project             concept1 = ConceptFactory.createProject("Concept Two", person);
      new Layout(25.0, 25.0);

      t.begin();
      pm.makePersistent(concept);
      pm.makePersistent(concept1);
      // After this commit both projects are persistent.
      t.commit();
      t.begin();
      System.out.println("concept layout = "+concept.getLayout());
      System.out.println("concept1 layout = "+concept1.getLayout());
      System.out.println("concept1 layout = "+concept1.getLayout().getTransform());
      // Marks the layout's matrix field as changed so the new translation is written at the next
      // commit.
      JDOHelper.makeDirty(concept.getLayout(), "matrix");
      concept.getLayout().setTranslate(0.0, 2.0);
      System.out.println("concept1 layout = "+concept1.getLayout().getTransform());
      JDOHelper.makeDirty(concept1.getLayout(), "matrix");
      concept1.getLayout().setTranslate(0.0, 5.0);
      // The child wraps concept1 with its own 50 by 100 layout and is stored by the commit that
      // follows.
      concept.addChild(new Child(concept1, new Layout(50.0, 100.0)));
      t.commit();
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so it can
     * be thrown from a static field initializer.
     */
    static Class classForName( String className ) {
        try {
            return Class.forName( className );
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
}
