/*
 * Each test compiles the Pet source into a temporary classes folder with the system Java compiler
 * and writes a package.jdo beside it. It then either runs ClassEnhancer over the class file or
 * lets a store's class loader enhance the class while loading it. The enhanced class is loaded
 * through a URLClassLoader over the result's URLs. Instances are kept in an .odb file through
 * JDOHelper, with the PMF class named in properties, and tests that change the context class
 * loader put the previous one back in finally. The last test feeds malformed and invalid metadata
 * to XmlParser and MetadataLoader.
 */
package com.fenvedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvedex.jdo.PMImpl;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The store's bytecode enhancer (ClassEnhancer, ClassEnhancer2, MethodEnhancer, PersistenceEnhancer)
 * on small classes compiled by the test, and the parsing of .jdo metadata.
 */
public class EnhancerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * count() adds 0 + 1 + 2 inside a try/catch, so made starts at 3 and each two-argument
	 * construction adds one. That loop, its handler and setAge's branch give the enhancer jumps
	 * and an exception table to rewrite; visits is transient.
	 */
	private static final String PET = "package demo;\n"
		+ "public class Pet {\n"
		+ "  public static int made = count();\n"
		+ "  private String name;\n"
		+ "  private int age;\n"
		+ "  private transient int visits;\n"
		+ "  public Pet() {}\n"
		+ "  public Pet(String name, int age) { this.name = name; this.age = age; made++; }\n"
		+ "  static int count() { int n = 0; for (int i = 0; i < 3; i++) { try { n += i; } catch (RuntimeException e) { n = -1; } } return n; }\n"
		+ "  public String getName() { return name; }\n"
		+ "  public void setAge(int a) { if (a > 0) age = a; else age = 0; visits++; }\n"
		+ "  public String toString() { return name + \":\" + age; }\n"
		+ "}\n";

	/**
	 * Names only name as persistent; the first test still finds age among the managed fields, with
	 * visits left out.
	 */
	private static final String PACKAGE_JDO = "<?xml version=\"1.0\"?>\n"
		+ "<jdo>\n  <package name=\"demo\">\n    <class name=\"Pet\">\n"
		+ "      <field name=\"name\" persistence-modifier=\"persistent\"/>\n"
		+ "    </class>\n  </package>\n</jdo>\n";

	/** Compiles one source to Java 8 class files under classes/ and returns the class file. */
	private File compile(String className, String source) throws Exception {
		File src = new File(folder.getRoot(), "src/" + className.replace('.', '/') + ".java");
		File classes = new File(folder.getRoot(), "classes");
		src.getParentFile().mkdirs();
		classes.mkdirs();
		Files.write(src.toPath(), source.getBytes("UTF-8"));
		// Null streams send the compiler's output to the console, --release 8 gives Java 8 class
		// files, and 0 means it succeeded.
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", classes.getPath(), src.getPath());
		assertEquals(0, rc);
		// The class file's path follows from the class name under classes/.
		return new File(classes, className.replace('.', '/') + ".class");
	}

	private void writeMetadata(String path, String xml) throws Exception {
		// Metadata goes under classes/, so demo/package.jdo sits beside demo/Pet.class.
		File file = new File(folder.getRoot(), "classes/" + path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), xml.getBytes("UTF-8"));
	}

	private ClassEnhancer.Result enhance(File classFile, boolean inPlace) {
		ClassEnhancer enhancer = new ClassEnhancer();
		enhancer.prepare();
		// The output property is set only while configure runs and is cleared in finally, so it
		// does not reach later calls.
		System.setProperty("com.fenvedex.ecode.output", new File(folder.getRoot(), "enhanced").getPath());
		try {
			enhancer.configure();
		}
		finally {
			System.clearProperty("com.fenvedex.ecode.output");
		}
		// With inPlace true the class file itself is rewritten, as the last enhancer test sees by
		// reading it back.
		enhancer.enhance(null, Collections.singletonList(classFile), inPlace);
		return enhancer.getResult();
	}

	/**
	 * The class path that a run gives, as the explorer adds it: the enhanced classes, then the
	 * compiled ones with their metadata.
	 */
	private ClassLoader loader(ClassEnhancer.Result result) throws Exception {
		// demo.Pet is compiled only into the temporary folder, so the class comes from the
		// result's URLs.
		return new URLClassLoader(result.getUrls(), getClass().getClassLoader());
	}

	@Test
	public void classWithMetadataBecomesPersistenceCapableAndRegisters() throws Exception {
		File classFile = compile("demo.Pet", PET);
		writeMetadata("demo/package.jdo", PACKAGE_JDO);

		ClassEnhancer.Result result = enhance(classFile, false);
		assertEquals(Arrays.asList("demo.Pet"), Arrays.asList(result.getClassNames()));

		ClassLoader loader = loader(result);
		// Class.forName with true initializes the class at once, before its field names are asked
		// for.
		Class pet = Class.forName("demo.Pet", true, loader);
		assertTrue(PersistenceCapable.class.isAssignableFrom(pet));
		// The registration at class initialization lists the managed fields, the transient one left out.
		assertEquals(Arrays.asList("age", "name"), Arrays.asList(JDOImplHelper.getInstance().getFieldNames(pet)));

		// The rewritten methods still work without a state manager, and the old static initializer ran.
		Object rex = pet.getConstructor(String.class, int.class).newInstance("Rex", 3);
		pet.getMethod("setAge", int.class).invoke(rex, 5);
		assertEquals("Rex:5", rex.toString());
		// made is 3 from count() plus one for Rex, which gives 4.
		assertEquals(4, pet.getDeclaredField("made").getInt(null));
		// Rex has not been made persistent yet, so it reports that it is not persistent.
		assertFalse(((PersistenceCapable) rex).jdoIsPersistent());

		// The store keeps its instances: stored, changed through a rewritten method, read back.
		Properties props = new Properties();
		props.setProperty("javax.jdo.PersistenceManagerFactoryClass", "com.fenvedex.jdo.PMF");
		props.setProperty("javax.jdo.option.ConnectionURL", new File(folder.getRoot(), "pets.odb").getPath());
		// The factory class and the store file are chosen by these two properties.
		PersistenceManagerFactory pmf = JDOHelper.getPersistenceManagerFactory(props);
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		// The persistence work runs with the enhanced loader as the thread's context class loader,
		// and finally restores the previous one.
		thread.setContextClassLoader(loader);
		try {
			PersistenceManager pm = pmf.getPersistenceManager();
			pm.currentTransaction().begin();
			pm.makePersistent(rex);
			// The id is taken before commit and later used to read Rex back through a new manager.
			Object id = pm.getObjectId(rex);
			pm.currentTransaction().commit();
			pm.currentTransaction().begin();
			pet.getMethod("setAge", int.class).invoke(rex, 7);
			// The age change through the rewritten setAge is committed in its own transaction, so
			// reading back gives 7.
			pm.currentTransaction().commit();
			pm.close();

			pm = pmf.getPersistenceManager();
			Object back = pm.getObjectById(id, true);
			// The object comes back as the same enhanced class, not as one from another loader.
			assertEquals(pet, back.getClass());
			assertEquals("Rex", pet.getMethod("getName").invoke(back));
			assertEquals("Rex:7", back.toString());
			pm.close();
		}
		finally {
			thread.setContextClassLoader(previous);
		}
	}

	@Test
	public void storedClassMissingFromTheClassPathIsMadeByTheStoreClassLoader() throws Exception {
		writeMetadata("demo/package.jdo", PACKAGE_JDO);
		// Rex is stored with the enhanced class, without the context class loader being changed.
		ClassEnhancer.Result result = enhance(compile("demo.Pet", PET), false);
		Class pet = Class.forName("demo.Pet", true, loader(result));
		Properties props = new Properties();
		props.setProperty("javax.jdo.PersistenceManagerFactoryClass", "com.fenvedex.jdo.PMF");
		props.setProperty("javax.jdo.option.ConnectionURL", new File(folder.getRoot(), "pets.odb").getPath());
		PersistenceManagerFactory pmf = JDOHelper.getPersistenceManagerFactory(props);
		PersistenceManager pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		Object rex = pet.getConstructor(String.class, int.class).newInstance("Rex", 3);
		pm.makePersistent(rex);
		Object id = pm.getObjectId(rex);
		pm.currentTransaction().commit();
		pm.close();

		// As the explorer opens a store (a copy, which no open store has cached classes of): the
		// loader it hands in does not know demo.Pet.
		File copy = new File(folder.getRoot(), "copy.odb");
		// The copy is opened through a new factory with the connection URL changed.
		Files.copy(new File(folder.getRoot(), "pets.odb").toPath(), copy.toPath());
		props.setProperty("javax.jdo.option.ConnectionURL", copy.getPath());
		pm = JDOHelper.getPersistenceManagerFactory(props).getPersistenceManager();
		((PMImpl) pm).getStore().setEnhancingClassLoader(getClass().getClassLoader());
		Object back = pm.getObjectById(id, true);
		// retrieve loads the fields, which are then read by reflection.
		pm.retrieve(back);
		Class made = back.getClass();
		assertEquals("demo.Pet", made.getName());
		assertTrue(made.getClassLoader() instanceof StoreClassLoader);
		assertTrue(back instanceof PersistenceCapable);
		// The class the store made has public name and age fields, since getField finds only
		// public ones, and they hold the stored values, age 3.
		assertEquals("Rex", made.getField("name").get(back));
		assertEquals(3, made.getField("age").getInt(back));
		pm.close();
	}

	@Test
	public void plainClassWithMetadataIsEnhancedAsTheStoreClassLoaderLoadsIt() throws Exception {
		File classFile = compile("demo.Pet", PET);
		// The plain bytes are kept to check that loading leaves the file on disk unchanged.
		byte[] plain = Files.readAllBytes(classFile.toPath());
		writeMetadata("demo/package.jdo", PACKAGE_JDO);
		// As the explorer opens a store: the user's class path holds the plain class and its metadata.
		ClassLoader user = new URLClassLoader(new URL[] {new File(folder.getRoot(), "classes").toURI().toURL()}, getClass().getClassLoader());
		Properties props = new Properties();
		props.setProperty("javax.jdo.PersistenceManagerFactoryClass", "com.fenvedex.jdo.PMF");
		props.setProperty("javax.jdo.option.ConnectionURL", new File(folder.getRoot(), "pets.odb").getPath());
		PersistenceManagerFactory pmf = JDOHelper.getPersistenceManagerFactory(props);
		PersistenceManager pm = pmf.getPersistenceManager();
		((PMImpl) pm).getStore().setEnhancingClassLoader(user);
		// The store's own loader defines demo.Pet, enhanced in memory.
		Class pet = ((PMImpl) pm).getStore().getClassLoader().loadClass("demo.Pet");
		assertTrue(pet.getClassLoader() instanceof StoreClassLoader);
		assertTrue(PersistenceCapable.class.isAssignableFrom(pet));
		assertArrayEquals(plain, Files.readAllBytes(classFile.toPath()));

		pm.currentTransaction().begin();
		Object rex = pet.getConstructor(String.class, int.class).newInstance("Rex", 3);
		pm.makePersistent(rex);
		Object id = pm.getObjectId(rex);
		pm.currentTransaction().commit();
		pm.currentTransaction().begin();
		pet.getMethod("setAge", int.class).invoke(rex, 5);
		pm.currentTransaction().commit();
		pm.close();

		pm = pmf.getPersistenceManager();
		((PMImpl) pm).getStore().setEnhancingClassLoader(user);
		Object back = pm.getObjectById(id, true);
		// The class keeps its own methods (a class generated from the store's records would not).
		assertEquals(pet, back.getClass());
		// Rex:5 comes from the class's own toString, with the age committed through setAge.
		assertEquals("Rex:5", back.toString());
		pm.close();
	}

	@Test
	public void indexAddedToAClassWithStoredObjectsIsNotUsedBeforeItIsBuilt() throws Exception {
		writeMetadata("demo/package.jdo", PACKAGE_JDO);
		ClassEnhancer.Result result = enhance(compile("demo.Pet", PET), false);
		Properties props = new Properties();
		props.setProperty("javax.jdo.PersistenceManagerFactoryClass", "com.fenvedex.jdo.PMF");
		props.setProperty("javax.jdo.option.ConnectionURL", new File(folder.getRoot(), "pets.odb").getPath());
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		try {
			Class pet = Class.forName("demo.Pet", true, loader(result));
			thread.setContextClassLoader(pet.getClassLoader());
			PersistenceManager pm = JDOHelper.getPersistenceManagerFactory(props).getPersistenceManager();
			pm.currentTransaction().begin();
			// Two pets, Rex 3 and Bo 4, are stored before any index exists.
			pm.makePersistent(pet.getConstructor(String.class, int.class).newInstance("Rex", 3));
			pm.makePersistent(pet.getConstructor(String.class, int.class).newInstance("Bo", 4));
			pm.currentTransaction().commit();
			pm.close();

			// A later run (on a copy, which no open store has cached) declares an index on age; the
			// IndexBuilder has not run yet.
			writeMetadata("demo/package.jdo", PACKAGE_JDO.replace("<field name=\"name\"", "<field name=\"age\" indexed=\"true\"/><field name=\"name\""));
			File copy = new File(folder.getRoot(), "copy.odb");
			Files.copy(new File(folder.getRoot(), "pets.odb").toPath(), copy.toPath());
			props.setProperty("javax.jdo.option.ConnectionURL", copy.getPath());
			// A new loader over the same URLs gives a new demo.Pet class, as in a fresh run, with
			// the rewritten metadata beside it.
			pet = Class.forName("demo.Pet", true, loader(result));
			thread.setContextClassLoader(pet.getClassLoader());
			pm = JDOHelper.getPersistenceManagerFactory(props).getPersistenceManager();
			pm.currentTransaction().begin();
			// Kit, 4, is stored after the index was declared.
			pm.makePersistent(pet.getConstructor(String.class, int.class).newInstance("Kit", 4));
			pm.currentTransaction().commit();
			java.util.Collection found = (java.util.Collection) pm.newQuery(pet, "age == 3").execute();
			// Only Rex has age 3. An index filled only with objects stored since it was declared
			// would hold Kit alone, and a query that used it would miss Rex.
			assertEquals("[Rex:3]", found.toString());
			pm.close();
		}
		finally {
			thread.setContextClassLoader(previous);
		}
	}

	@Test
	public void classWhoseMethodsOutgrowEachOtherIsEnhanced() throws Exception {
		// Two methods past the editor's starting size; the enhancer reaches the one a byte longer last.
		StringBuilder steps = new StringBuilder();
		// Each statement adds its bytecode to both methods, 200 times over.
		for (int i = 0; i < 200; i++)
			steps.append("n++; ");
		String methods = "  public int longer() { int n = 0; " + steps + "return -n; }\n"
			+ "  public int shorter() { int n = 0; " + steps + "return n; }\n";
		writeMetadata("demo/package.jdo", PACKAGE_JDO);
		ClassEnhancer.Result result = enhance(compile("demo.Pet", PET.replace("  public String getName()", methods + "  public String getName()")), false);
		Class pet = Class.forName("demo.Pet", true, loader(result));
		assertTrue(PersistenceCapable.class.isAssignableFrom(pet));
		// The longer method still returns -200 after the enhancer has rewritten it.
		assertEquals(-200, pet.getMethod("longer").invoke(pet.getConstructor().newInstance()));
	}

	@Test
	public void enhancedClassOrClassWithoutMetadataIsLeftAsItIs() throws Exception {
		File classFile = compile("demo.Pet", PET);
		byte[] plain = Files.readAllBytes(classFile.toPath());

		// No metadata: nothing is written, the file stays as it was.
		assertEquals(0, enhance(classFile, true).getClassNames().length);
		assertArrayEquals(plain, Files.readAllBytes(classFile.toPath()));

		writeMetadata("demo/package.jdo", PACKAGE_JDO);
		// With metadata the same file is enhanced in place and its bytes change.
		assertEquals(1, enhance(classFile, true).getClassNames().length);
		byte[] enhanced = Files.readAllBytes(classFile.toPath());
		assertFalse(Arrays.equals(plain, enhanced));

		// Already enhanced: a second run leaves it alone.
		assertEquals(1, enhance(classFile, true).getClassNames().length);
		assertArrayEquals(enhanced, Files.readAllBytes(classFile.toPath()));
	}

	/**
	 * Passes when parsing fails with a JDOUserException whose message contains the expected
	 * fragment, and fails the test when the document parses.
	 */
	private static void assertParseError(String xml, String expected) {
		try {
			new XmlParser(true, false).parse(xml);
			fail("no error for " + xml);
		}
		catch (JDOUserException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
	}

	@Test
	public void malformedMetadataIsRejectedWithItsLineAndSource() throws Exception {
		assertParseError("<jdo>\n<package name=\"a\">\n</jdo>", "Unexpected end tag: </jdo> (line 3)");
		assertParseError("<jdo>\n<package name=\"a\"></package>", "Unclosed element: <jdo>");
		assertParseError("<jdo a=\"&nope;\"/>", "Unknown entity: &nope;");
		assertParseError("<jdo a=b/>", "Missing attribute's opening quotation mark");
		assertParseError("<jdo a\n=\"x\n\"/>", "Missing attribute's closing quotation mark (line 2)");
		assertParseError("<jdo/><jdo/>", "More than one root element");
		assertParseError("<jdo a b=\"x\"/>", "Missing attribute's equals sign");
		assertParseError("<jdo/ >", "Unclosed tag");
		assertParseError("<jdo><></jdo>", "Empty tag");
		assertParseError("x<jdo/>", "Text outside of the root element");
		assertParseError("<?xml version=\"1.0\"?>", "No root element");

		// Through the loader: the source is named, and the document is checked against the JDO DTD.
		MetadataLoader loader = new MetadataLoader(getClass().getClassLoader(), null);
		// A valid document with a detachable class is loaded first, and its class is looked up at
		// the end.
		loader.loadMetadata("<jdo><package name=\"a\"><class name=\"B\" detachable=\"true\"/></package></jdo>", "a/B.jdo");
		// Each pair holds a document and a fragment that its error message must contain.
		String[][] invalid = {
			{"<jdo>\n<package name=\"a\">\n<class name=\"B\"/>\n</jdo>", "Unexpected end tag: </jdo> (line 4)"},
			{"<jdo><package name=\"a\"><class/></package></jdo>", "Missing attribute 'name' in <class>"},
			{"<jdo><package name=\"a\"><class name=\"B\" color=\"red\"/></package></jdo>", "Undeclared attribute 'color' in <class>"},
			{"<jdo><package name=\"a\"><field name=\"f\"/></package></jdo>", "Element <field> is not allowed in <package>"},
			{"<jdo><package name=\"a\"><class name=\"B\">\n<field name=\"f\" persistence-modifier=\"persistant\"/></class></package></jdo>",
				"Bad value 'persistant' of attribute 'persistence-modifier' in <field> (line 2)"},
		};
		for (int i = 0; i < invalid.length; i++) {
			try {
				loader.loadMetadata(invalid[i][0], "a/package.jdo");
				fail(invalid[i][0]);
			}
			catch (JDOUserException e) {
				// Every error raised through the loader is prefixed with the source name given to
				// loadMetadata.
				assertTrue(e.getMessage(), e.getMessage().startsWith("Metadata error at a/package.jdo: "));
				assertTrue(e.getMessage(), e.getMessage().contains(invalid[i][1]));
			}
		}
		assertTrue(loader.lookupClassMetadata("a.B").isDetachable());
		// A class that no loaded document declares gives null.
		assertNull(loader.lookupClassMetadata("a.Missing"));
	}
}
