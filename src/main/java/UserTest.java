/*
 * Exercises one Person object through a JDO datastore, an XML file and Java serialization, logging
 * each stage. main configures log4j, then runs testOne, which persists the object, detaches it,
 * writes and reads Test.xml, assigns an ID, persists the decoded copy, fetches it back by object
 * id and serializes it in memory. The persistence manager and transaction are shared across both
 * persist steps.
 */
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;
import com.caltavel.util.XMLEncoderFactory;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Transaction;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class UserTest {

    /**
     * The class is looked up once through classForName and cached in userTestClass. Static fields
     * start as null, so the assignment here sticks, because the later declaration has no
     * initializer to overwrite it.
     */
    private static Logger logger = Logger.getLogger(UserTest.userTestClass == null ? (UserTest.userTestClass = classForName("UserTest")) : UserTest.userTestClass);

    static Class userTestClass;

    public static void main(String[] args) {
        init();
        
        logger.debug("Home = " + System.getProperty("com.caltavel.user.home"));

        UserTest test = new UserTest();
        test.testOne();
    }

    public static void init() {
        StringBuffer logPropFilePath = new StringBuffer();
        logPropFilePath.append(System.getProperty("user.dir"));
        logPropFilePath.append(System.getProperty("file.separator"));
        logPropFilePath.append("log4j.properties");
        // Must run before any logging so debug output follows log4j.properties in the current
        // working directory.
        PropertyConfigurator.configure(logPropFilePath.toString());
    }
  
    public void testOne() {
        Properties dbConnectionProperties = new Properties();
        dbConnectionProperties.put(
            "javax.jdo.PersistenceManagerFactoryClass",
            "com.fenvedex.jdo.PMF");
        dbConnectionProperties.put("javax.jdo.option.ConnectionURL", "default.odb");
        // The connection URL is a relative file name, so the datastore file is resolved against
        // the working directory.
        PersistenceManagerFactory pmf = JDOHelper.getPersistenceManagerFactory(dbConnectionProperties);
        PersistenceManager pm = pmf.getPersistenceManager();
        Transaction t = pm.currentTransaction();

        Person p = UserFactory.createPerson("Alex", "Sample", "alex.sample@mail.example");
        System.out.println("PERSON = " + p);

        // Test to make sure the object can be persisted
        t.begin();
        pm.makePersistent(p);
        t.commit();

        // Detaches the instance from the persistence manager so the XML round trip works on a
        // plain object.
        pm.makeTransient(p);

        // Now write to XML file
        try {
            XMLEncoder e = XMLEncoderFactory.createXMLEncoder(
                                    new BufferedOutputStream(new FileOutputStream("Test.xml")));
            e.writeObject(p);
            // Closing flushes the buffered stream, which must happen before Test.xml is read back
            // below.
            e.close();

            FileReader fr = new FileReader("Test.xml");
            BufferedReader br = new BufferedReader(fr);
            String line = null;
            StringBuffer sb = new StringBuffer("\n");
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
            logger.debug(sb.toString());

            XMLDecoder d = new XMLDecoder(new BufferedInputStream(new FileInputStream("Test.xml")));
            // The decoded Person is a new instance that the persistence manager does not manage.
            p = (Person) d.readObject();
            d.close();

            // JDOHelper returns null here, since the decoded copy has not been made persistent.
            Object oid = JDOHelper.getObjectId(p);
            logger.debug("OBJECT-ID=" + oid);
            // Sets an ID before the decoded copy is persisted as a new object.
            p.setID("1");

            t.begin();
            pm.makePersistent(p);
            t.commit();

            oid = pm.getObjectId(p);
            logger.debug("OBJECT-ID=" + oid);

            // Passing false skips checking the datastore and returns the instance for that id.
            p = (Person) pm.getObjectById(oid, false);
            logger.debug("Name=" + p.getFormattedName());

            try {

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(os);
                out.writeObject(p);
                out.close();
                // Counts characters after decoding the bytes with the default charset, so this can
                // differ from the byte count.
                logger.debug("Serialize length=" + os.toString().length());
                logger.debug(os.toString());
                
            }
            catch (IOException ie) {
                logger.debug(ie.fillInStackTrace());
            }
            
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error so the static logger initializer can call
            // this.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
