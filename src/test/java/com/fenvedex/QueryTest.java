/*
 * Checks JDOQL run through pm.newQuery against a new store file for each test, covering filters,
 * parameters, variables, ordering, subclass extents, indexed fields and the exact messages of
 * parsing and type errors. setUp opens a manager on query.odb, and tearDown rolls back any open
 * transaction before closing it. Some tests close the manager and call setUp again, so that the
 * following queries load objects from the file. Many tests start from the four items storeItems
 * commits and read results through names, which compiles, executes and collects the names in
 * result order. The last tests work below the JDO API, on Field2 operators, a query Context and an
 * object reference.
 */
package com.fenvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;
import com.fenvedex.jdo.OID;
import com.fenvedex.jdo.PMImpl;
import com.fenvedex.jdo.QueryImpl;
import com.fenvedex.jdo.QueryParsingException;
import com.fenvedex.jdo.QueryUnresolvedException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** JDOQL through pm.newQuery(class, filter), as com.caltavel.dataaccess.tools.Select calls it. */
public class QueryTest {

	/**
	 * A new folder per test, so query.odb always starts empty.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Replaced whenever a test calls setUp again; tearDown closes whichever manager is current.
	 */
	private PersistenceManager pm;

	@Before
	public void setUp() {
		Properties props = new Properties();
		props.setProperty("javax.jdo.PersistenceManagerFactoryClass", "com.fenvedex.jdo.PMF");
		props.setProperty("javax.jdo.option.ConnectionURL", new File(folder.getRoot(), "query.odb").getPath());
		// A factory is built from the properties on each call, and only its manager is kept.
		pm = JDOHelper.getPersistenceManagerFactory(props).getPersistenceManager();
	}

	@After
	public void tearDown() {
		// A test that fails inside a transaction leaves it active, and the JDO standard refuses to
		// close a manager with an active transaction, so the rollback comes first.
		if (pm.currentTransaction().isActive())
			pm.currentTransaction().rollback();
		pm.close();
	}

	/** Stores p(1), a(2, parent p), b(3, parent p, tags x), c(4); returns nothing, all committed. */
	private void storeItems() {
		pm.currentTransaction().begin();
		// Created dates run 1000 to 4000 ms after the epoch in store order, which "created
		// descending" depends on; p is made persistent first and then used as the parent of a and
		// b.
		StoreItem p = new StoreItem("p", 1, new Date(1000L), new ArrayList(), null);
		pm.makePersistent(p);
		pm.makePersistent(new StoreItem("a", 2, new Date(2000L), new ArrayList(), p));
		// b is the only item with a tag, "x".
		pm.makePersistent(new StoreItem("b", 3, new Date(3000L), new ArrayList(Arrays.asList("x")), p));
		pm.makePersistent(new StoreItem("c", 4, new Date(4000L), new ArrayList(), null));
		pm.currentTransaction().commit();
	}

	/** Select.query's form: compile, then execute with no parameters. */
	private List names(String filter, String ordering) {
		// Nothing is declared, so execute takes no arguments, and the filters passed here can use
		// only literals.
		Query q = pm.newQuery(StoreItem.class, filter);
		if (ordering != null)
			q.setOrdering(ordering);
		q.compile();
		List names = new ArrayList();
		// Reads the result in its iteration order, which follows the ordering when one is set.
		for (Iterator i = ((Collection) q.execute()).iterator(); i.hasNext();)
			names.add(((StoreItem) i.next()).getName());
		return names;
	}

	/**
	 * Catches only JDOUserException and checks that it is an instance of the expected class; any
	 * other exception escapes and fails the test. The message is checked as a prefix, so a section
	 * or position may follow.
	 */
	private static void assertFails(Class expected, String message, Runnable run) {
		try {
			run.run();
			fail("no exception for: " + message);
		} catch (JDOUserException e) {
			assertTrue(e.getClass().getName(), expected.isInstance(e));
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	/**
	 * Defers names(filter, null) so that assertFails can run it and catch what it throws.
	 */
	private Runnable filter(final String filter) {
		return new Runnable() {
			public void run() {
				names(filter, null);
			}
		};
	}

	// ---- jobs ----

	@Test
	public void filterWithDeclaredParameterReturnsTheMatchingObjects() {
		// Closing and calling setUp again means the query below runs on a new manager that loads
		// the items from the file.
		storeItems();
		pm.close();
		setUp(); // a new manager reads the objects from the file
		Query q = pm.newQuery(StoreItem.class, "name == param");
		q.declareParameters("String param");
		q.compile();
		// Only b matches; its count 3 confirms that the right object came back.
		Collection found = (Collection) q.execute("b");
		assertEquals(1, found.size());
		assertEquals(3, ((StoreItem) found.iterator().next()).getCount());
		// The same compiled query runs again with another value and finds nothing.
		assertEquals(0, ((Collection) q.execute("none")).size());
	}

	@Test
	public void comparisonsLogicalOperatorsAndOrdering() {
		storeItems();
		// count between 2 and 4 keeps a, b and c; descending puts c first.
		assertEquals(Arrays.asList("c", "b", "a"), names("count >= 2 && count <= 4", "count descending"));
		// count < 3 matches p(1) and a(2), and the || adds c; by name that gives a, c, p.
		assertEquals(Arrays.asList("a", "c", "p"), names("count < 3 || name == \"c\"", "name ascending"));
		// Only a and b have parent p; "name" with no direction sorts ascending.
		assertEquals(Arrays.asList("a", "b"), names("parent.name == \"p\"", "name"));
		// p and c have no parent; descending created dates put c (4000) before p (1000).
		assertEquals(Arrays.asList("c", "p"), names("parent == null", "created descending"));
		// Calls may have spaces inside their parentheses; b has one tag and count 3, so !(count >
		// 3) holds.
		assertEquals(Arrays.asList("b"), names("getTags( ).size( ) == 1 && !(count > 3)", null));
		// Single & works as a logical and. For a: 2 % 2 == 0 and (2 * 2 - 1) / 3 = 1; for c: (8 -
		// 1) / 3 = 2 in integer division; p and b fail the modulo.
		assertEquals(Arrays.asList("a", "c"), names("count % 2 == 0 & (count * 2 - 1) / 3 >= 1", "name"));
		assertEquals(Arrays.asList("b"), names("name.indexOf(\"b\") == 0 && getTags().contains(\"x\")", null));
		// An empty filter matches all four items.
		assertEquals(4, names("", null).size());
		// a declared variable ranges over its class's objects
		Query q = pm.newQuery(StoreItem.class, "parent == v && v.getTags().isEmpty() && v.count < count");
		// v ranges over all StoreItems: an item matches when v is its parent, has no tags and has
		// a smaller count. Parent p has no tags and count 1, so a(2) and b(3) match, and name
		// descending puts b first.
		q.declareVariables("StoreItem v");
		q.setOrdering("name descending");
		List found = new ArrayList((Collection) q.execute());
		assertEquals(2, found.size());
		assertEquals("b", ((StoreItem) found.get(0)).getName());
	}

	@Test
	public void conceptQueriesFindSubclassesOfTheCandidateClass() {
		Person owner = UserFactory.createPerson("Jane", "Doe", "jane.doe@mail.example");
		Project project = ConceptFactory.createProject("Project One", owner);
		Person other = UserFactory.createPerson("Alex", "Sample", "alex.sample@mail.example");
		Document doc = ConceptFactory.createDocument("notes.txt", other);
		pm.currentTransaction().begin();
		pm.makePersistent(project);
		pm.makePersistent(doc);
		pm.currentTransaction().commit();

		// Select.concept(id): a Project found among the Concepts
		Query q = pm.newQuery(Concept.class, "getID().equals(param)");
		q.declareParameters("String param");
		Collection found = (Collection) q.execute(project.getID());
		assertEquals(Arrays.asList(project), new ArrayList(found));
		// Select.roots()
		found = (Collection) pm.newQuery(Project.class, "getLocations( ).size( ) == 0").execute();
		assertEquals(Arrays.asList(project), new ArrayList(found));
		// without subclasses the abstract Concept has no objects
		q = pm.newQuery(pm.getExtent(Concept.class, false), "getID().equals(param)");
		q.declareParameters("String param");
		// false in getExtent leaves out subclasses, so only objects whose class is exactly Concept
		// could match, and none were stored.
		assertEquals(0, ((Collection) q.execute(project.getID())).size());
		// OrphansViewController's filter: a call with a literal, negated
		String filter = "getLocations( ).size( ) == 0 && !isOwner(\"" + owner.getID() + "\")";
		// The project has no locations but belongs to owner, so !isOwner removes it; doc, owned by
		// the other person, stays.
		found = (Collection) pm.newQuery(Concept.class, filter).execute();
		assertEquals(Arrays.asList(doc), new ArrayList(found));
	}

	@Test
	public void primitiveTypeNamesAreNotLookedUpInTheCandidatePackage() {
		Person owner = UserFactory.createPerson("Jane", "Doe", "jane.doe@mail.example");
		Project project = ConceptFactory.createProject("Project One", owner);
		pm.currentTransaction().begin();
		pm.makePersistent(project);
		pm.currentTransaction().commit();
		final List asked = new ArrayList();
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// Records each requested name before delegating, so the lookups made while the query runs
		// can be checked afterwards.
		thread.setContextClassLoader(new ClassLoader(loader) {
			protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				asked.add(name);
				return super.loadClass(name, resolve);
			}
		});
		try {
			Query q = pm.newQuery(Concept.class, "getLocations( ).size( ) == n && isPublic() == flag");
			q.declareParameters("int n, boolean flag");
			// The project has no locations and is not public, so n = 0 and flag = false select it.
			assertEquals(Arrays.asList(project), new ArrayList((Collection) q.execute(Integer.valueOf(0), Boolean.FALSE)));
		} finally {
			// Restored in finally, so later code runs with the original loader even if the query
			// fails.
			thread.setContextClassLoader(loader);
		}
		assertTrue(asked.toString(), !asked.contains("com.caltavel.concept.int") && !asked.contains("com.caltavel.concept.boolean"));
	}

	@Test
	public void declaredIndexesAnswerAsTheObjectsDoAfterInsertChangeAndDelete() {
		storeItems();
		pm.currentTransaction().begin();
		((StoreItem) ((Collection) pm.newQuery(StoreItem.class, "name == \"a\"").execute()).iterator().next()).setName("z");
		// b is the only stored item with count 3.
		pm.deletePersistent(((Collection) pm.newQuery(StoreItem.class, "count == 3").execute()).iterator().next());
		pm.makePersistent(new StoreItem("d", 2, new Date(5000L), new ArrayList(), null));
		pm.currentTransaction().commit();
		pm.close();
		setUp();
		// name and count are indexed (package.jdo); the method calls read the objects
		assertEquals(Arrays.asList("d", "z"), names("count == 2", "name"));
		assertEquals(names("getCount() == 2", "name"), names("count == 2", "name"));
		// && binds tighter than ||: p(1) and c(4) pass the first part, z passes name > "y", and d
		// fails both.
		assertEquals(Arrays.asList("c", "p", "z"), names("name != \"d\" && count != 2 || name > \"y\"", "name"));
		assertEquals(names("!getName().equals(\"d\") && getCount() != 2 || getName().compareTo(\"y\") > 0", "name"),
				names("name != \"d\" && count != 2 || name > \"y\"", "name"));
		// count in [2, 5) without d leaves z(2) and c(4); descending puts c first.
		assertEquals(Arrays.asList("c", "z"), names("count >= 2 && count < 5 && name != \"d\"", "count descending"));
		// a was renamed and the item with count 3 deleted, so nothing matches either side.
		assertEquals(Arrays.asList(), names("name == \"a\" || count == 3", null));
	}

	@Test
	public void boundsOnOneIndexedFieldAreJoined() {
		// Two bounds on one field combine into the tighter one: count > 2 && count >= 2 keeps b(3)
		// and c(4), and the computed bounds 2 and 4 leave only b(3).
		storeItems();
		// a strict and a non-strict bound on one value, and bounds that are computed
		assertEquals(Arrays.asList("b", "c"), names("count > 2 && count >= 2", "name"));
		assertEquals(Arrays.asList("b"), names("count > 1 + 1 && count < 2 * 2", "name"));
	}

	@Test
	public void filterThatDoesNotParseRaisesTheUserException() {
		// The filter stops after ==, so compile fails; getMessage joins the short message with the
		// section in parentheses.
		Query q = pm.newQuery(StoreItem.class, "name == ");
		try {
			q.compile();
			fail();
		} catch (QueryParsingException e) {
			assertEquals("Unexpected end", e.getShortMessage());
			assertEquals("filter", e.getSection());
			assertEquals("Unexpected end (filter)", e.getMessage());
		}
	}

	// ---- parser errors and operator rules ----

	@Test
	public void parserErrorsNameTheTokenAndSection() {
		// Each call fails when names() compiles the filter, and the expected prefix names the
		// token, the section and, where given, the character position counted from 0.
		storeItems();
		assertFails(QueryParsingException.class, "Unexpected '=='", filter("== 2"));
		// 'count' starts at character 12 of the filter string.
		assertFails(QueryParsingException.class, "Unexpected 'count' (filter, position 12)", filter("name == \"a\" count"));
		assertFails(QueryParsingException.class, "Unexpected '2'", filter("getTags(1 2)"));
		assertFails(QueryParsingException.class, "Unexpected character '#'", filter("count # 2"));
		assertFails(QueryUnresolvedException.class, "Unknown identifier 'nothing'", filter("nothing == 1"));
		// tags is a List, and size is a method there, not a field, so the access without
		// parentheses does not resolve.
		assertFails(QueryUnresolvedException.class, "'size' is not a field in class 'java.util.List'",
				filter("tags.size == 1"));
		assertFails(QueryUnresolvedException.class, "'nope' is not a method of class 'com.fenvedex.StoreItem'",
				filter("nope() == 1"));
		// The filter must be boolean as a whole; count + 1 is numeric.
		assertFails(QueryParsingException.class, "Query filter is not a boolean expression", filter("count + 1"));
		assertFails(QueryParsingException.class, "Unsupported order type", new Runnable() {
			public void run() {
				// Ordering by the parent reference is refused; the filter is null here.
				names(null, "parent");
			}
		});
		// A String variable is refused at compile time, as the message says, for lack of extent
		// support.
		final Query v = pm.newQuery(StoreItem.class, "name == s");
		v.declareVariables("String s");
		assertFails(QueryParsingException.class, "Invalid variable type 'java.lang.String' (no extent support) (FROM)",
				new Runnable() {
					public void run() {
						v.compile();
					}
				});
		final Query q = pm.newQuery(StoreItem.class, "name == param");
		// An unknown parameter type is reported with the parameters section.
		q.declareParameters("Strin param");
		assertFails(QueryParsingException.class, "Unknown type 'Strin' (parameters)", new Runnable() {
			public void run() {
				q.compile();
			}
		});
	}

	@Test
	public void operandTypesAreChecked() {
		storeItems();
		assertFails(QueryParsingException.class, "Operand cannot be applied to 'java.lang.String' and 'int'",
				filter("name == 1"));
		assertFails(QueryParsingException.class, "Operand cannot be applied to 'int' and 'boolean'",
				filter("count && name == \"a\""));
		assertFails(QueryParsingException.class, "Operand cannot be applied to 'boolean'", filter("-(count > 1)"));
		assertFails(QueryParsingException.class, "Operand cannot be applied to 'java.lang.String' and 'int'",
				filter("name - 1 == 0"));
		// An int is never comparable with null, whose type is reported as java.lang.Object.
		assertFails(QueryParsingException.class, "Operand cannot be applied to 'int' and 'java.lang.Object'",
				filter("count == null"));
		assertFails(QueryParsingException.class, "Operand cannot be applied to 'boolean' and 'boolean'",
				filter("(count > 1) < (count > 2)"));
		// strings compare by value and join with +; a null operand of a call makes the comparison false
		assertEquals(Arrays.asList("b", "c", "p"), names("name + \"!\" >= \"b!\"", "name"));
		assertEquals(Arrays.asList("a", "b"), names("parent.getName().equals(\"p\")", "name"));
	}

	@Test
	public void parameterValuesMustMatchTheDeclaration() {
		// Two declared parameters need exactly two values, in declaration order, each with a type
		// that fits its declaration.
		storeItems();
		final Query q = pm.newQuery(StoreItem.class, "count > low && name != param");
		q.declareParameters("int low, String param");
		// count > 2 keeps b and c, and name != "b" drops b, leaving c.
		Collection found = (Collection) q.execute(Integer.valueOf(2), "b");
		assertEquals("c", ((StoreItem) found.iterator().next()).getName());
		assertEquals(1, found.size());
		assertFails(JDOUserException.class, "Too few parameter values for query execution", new Runnable() {
			public void run() {
				q.execute(Integer.valueOf(1));
			}
		});
		assertFails(JDOUserException.class, "Too many parameter values for query execution", new Runnable() {
			public void run() {
				q.execute(Integer.valueOf(1), "a", "b");
			}
		});
		assertFails(JDOUserException.class, "Bad value for query parameter 'low'", new Runnable() {
			public void run() {
				// A String given for the int parameter low is refused.
				q.execute("1", "a");
			}
		});
		final Query dup = pm.newQuery(StoreItem.class, "count > a");
		// A repeated parameter name is refused at compile time with the parameters section.
		dup.declareParameters("int a, int a");
		assertFails(QueryParsingException.class, "Unexpected 'a' (parameters", new Runnable() {
			public void run() {
				dup.compile();
			}
		});
	}

	/** Unary plus (15) gives the operand's value, as unary minus (16) gives its negation. */
	private static Object unaryPlus(int typeId, Object operand) {
		// The operand goes into one holder made by createByType, and applyUnary writes the result
		// of operator 15 on it into a second holder of the same type.
		Field2 value = Field2.createByType(typeId);
		value.set(operand);
		Field2 result = Field2.createByType(typeId);
		result.applyUnary(15, value);
		return result.get();
	}

	@Test
	public void unaryPlusOnBigNumbersGivesTheOperand() {
		assertEquals(new java.math.BigInteger("12345678901234567890"),
				unaryPlus(8, new java.math.BigInteger("12345678901234567890")));
		assertEquals(new java.math.BigDecimal("2.5"), unaryPlus(9, new java.math.BigDecimal("2.5")));
	}

	@Test
	public void unaryPlusOnPrimitiveNumbersGivesTheOperand() {
		assertEquals(Double.valueOf(2.5), unaryPlus(7, Double.valueOf(2.5)));
		assertEquals(Float.valueOf(1.5f), unaryPlus(6, Float.valueOf(1.5f)));
		assertEquals(Integer.valueOf(7), unaryPlus(4, Integer.valueOf(7)));
	}

	@Test
	public void compilingWithoutFilterWhileIgnoringOrderingLeavesNoRoot() {
		// The manager's store supplies both the storage and the store passed to compile.
		PersistenceContext store = ((PMImpl) pm).getStore();
		Context ctx = new Context();
		// The query has no filter, and the last argument is true; the context is then expected to
		// have no root.
		ctx.compile(store.getStorage(), store, (QueryImpl) pm.newQuery(StoreItem.class), true);
		assertNull(ctx.getRoot());
	}

	@Test
	public void referenceToAnObjectNotInTheCacheIsCheckedAgainstItsType() {
		storeItems();
		Query q = pm.newQuery(StoreItem.class, "name == \"a\"");
		// id is the numeric part of the OID, used below to build the element.
		long id = ((OID) JDOHelper.getObjectId(((Collection) q.execute()).iterator().next())).id;
		PersistenceContext store = ((PMImpl) pm.getPersistenceManagerFactory().getPersistenceManager()).getStore();
		ObjectRef2 ref = (ObjectRef2) Field2.createByType(13);
		ref.setStore(store);
		ClassMetaBase type = store.getTypeRegistry().findClassInfo(StoreItem.class.getName(), true);
		// loadIfAssignable has to return true for an object whose class fits type, after which
		// get() gives the loaded item a.
		assertTrue(ref.loadIfAssignable(new ObjectElement(id, 0), type));
		assertEquals("a", ((StoreItem) ref.get()).getName());
	}
}
