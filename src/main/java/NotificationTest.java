/*
 * Exercises a few pieces by hand. It builds a project concept whose alarm reads its time through
 * the concept's getDueDate method, then does a small map lookup. It also checks by reflection that
 * a Project instance is a Concept, and finally prints some number pairs.
 */
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.notifications.Alarm;
import com.caltavel.user.UserFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NotificationTest
{
	public static void main(String[] args)
			{
		System.out.println("Hello world.");
		Concept c = ConceptFactory.createProject("Project One", UserFactory.createPerson("AS", "AS", "AS"));
		c.setDueDate(new Date().getTime());
		Alarm a = new Alarm();
		a.setConcept(c);
		// getTime invokes this method by name on the concept, so the printed alarm time should
		// equal the due date set just above.
		a.setTimeMethodName("getDueDate");
		System.out.println("ALARM TIME = " + a.getTime() + ": dueDate=" + c.getDueDate());

		Map m = new HashMap();
		m.put(new Integer(100), "Alex");
		m.put(new Integer(101), "Smith");
		System.out.println(m.get(new Integer(100)) + " " + m.get(new Integer(101)));
		try {
			// On first use, projectClass is filled through loadClass and kept in the static field,
			// and its name is then resolved again with Class.forName.
			Class myClass = Class.forName((projectClass==null ? (projectClass = loadClass("com.caltavel.concept.Project")) : projectClass).getName());
			Object myClassObject = myClass.newInstance();
			if (myClassObject instanceof Concept) {
				System.out.println("YES");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		int[][] pairs = {{0, 1},{1,1}, {4, 9}};
		for (int i=0; i<pairs.length; i++) {
			System.out.println(pairs[i][0]);
			System.out.println(pairs[i][1]);
		}
			}
	static Class projectClass;
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class is rethrown as an Error, so callers need no checked-exception
			// handling.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
