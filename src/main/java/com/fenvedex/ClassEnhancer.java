package com.fenvedex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Runs the enhancement of a set of classes. The class files are read by name through the class
 * loader or from files, and each class gets its JDO metadata (.jdo files) from the same place. A
 * persistence-capable class becomes javax.jdo.spi.PersistenceCapable, a persistence-aware class
 * gets its accesses to persistent fields rewritten, and a class without metadata or already
 * enhanced is left as it is. The enhanced class files go to an output folder, which getResult
 * gives as a class path entry ahead of the folders of the class files (which hold their
 * metadata), or replace the files they were read from.
 */
public final class ClassEnhancer implements ClassResolver, ClassRepository {

    /**
     * When set, enhanced root classes get no clone() method.
     */
    static boolean skipClone = Boolean.getBoolean("com.fenvedex.ecode.skipClone");

    private ClassLoader classLoader;
    private MetadataLoader metadataLoader;
    /** Enhancers of the classes of the run, by dotted name. */
    private HashMap runClasses;
    /** Enhancers of other classes read for the run (superclasses), by dotted name. */
    private HashMap otherClasses;
    private File outputFolder;
    private Result result;

    public ClassEnhancer() {
        initialize();
    }

    /**
     * Forgets the classes and the result of a previous run.
     */
    public void initialize() {
        runClasses = new HashMap();
        otherClasses = new HashMap();
        result = new Result();
        // Only the first call picks a loader; later runs keep the one set before, including one
        // widened by useFileRoots.
        if (classLoader == null) setClassLoader(Thread.currentThread().getContextClassLoader());
    }

    public void prepare() {
        initialize();
    }

    /**
     * Takes the output folder from the system property com.fenvedex.ecode.output, or a new
     * temporary folder.
     */
    public void configure() {
        String path = System.getProperty("com.fenvedex.ecode.output");
        outputFolder = (path != null) ? new File(path) : null;
    }

    public void setClassLoader(ClassLoader loader) {
        classLoader = (loader != null) ? loader : ClassLoader.getSystemClassLoader();
        metadataLoader = MetadataLoader.getInstance(classLoader);
    }

    public Result getResult() {
        return result;
    }

    /**
     * Enhances the named classes (read through the class loader) and the class files. With
     * inPlace, an enhanced class read from a file replaces that file.
     */
    public void enhance(List classNames, List classFiles, boolean inPlace) {
        try {
            // Must come before the names are looked up, so named classes and all metadata also
            // resolve through the folders of the given files. Each file is read once here and
            // again below.
            if (classFiles != null && !classFiles.isEmpty()) useFileRoots(classFiles);

            ArrayList run = new ArrayList();
            if (classNames != null)
                for (int i = 0; i < classNames.size(); i++) {
                    String name = (String) classNames.get(i);
                    URL url = classLoader.getResource(name.replace('.', '/') + ".class");
                    if (url == null) throw Logger.newUserException("Class '" + name + "' is not found");
                    URLConnection connection = url.openConnection();
                    run.add(addToRun(readClass(connection.getInputStream()), null, connection));
                }
            if (classFiles != null)
                for (int i = 0; i < classFiles.size(); i++) {
                    File file = (File) classFiles.get(i);
                    run.add(addToRun(readClass(new FileInputStream(file)), file, null));
                }

            // Each pass covers the whole run before the next starts: superclasses and serial
            // versions for every class, then fields, then enhancement.
            for (int i = 0; i < run.size(); i++) {
                ClassEnhancer2 ce = (ClassEnhancer2) run.get(i);
                ce.resolveSuperClasses(this);
                ce.computeSerialVersion(this);
            }

            TypeDescriptorFilter typeFilter = new TypeDescriptorFilter(this, true);
            for (int i = 0; i < run.size(); i++)
                ((ClassEnhancer2) run.get(i)).collectFields(typeFilter);

            MethodEnhancer methodEnhancer = new MethodEnhancer(new ByteCodeEditor(), false);
            PersistenceEnhancer persistenceEnhancer = new PersistenceEnhancer(new ByteCodeEditor());
            for (int i = 0; i < run.size(); i++) {
                ClassEnhancer2 ce = (ClassEnhancer2) run.get(i);
                if (ce.enhance(typeFilter, methodEnhancer, persistenceEnhancer)) write(ce, inPlace);
                else if (ce.isPersistent()) result.classNames.add(ce.getClassInfo().getClassName().toString());
            }
        }
        catch (IOException e) {
            throw Logger.newUserException("Enhancement failed: " + e.getMessage(), e);
        }
    }

    /**
     * Class files given by path are looked up (with their metadata and superclasses) from the
     * folders that hold their packages.
     */
    private void useFileRoots(List classFiles) throws IOException {
        ArrayList urls = new ArrayList();
        for (int i = 0; i < classFiles.size(); i++) {
            File file = ((File) classFiles.get(i)).getAbsoluteFile();
            InputStream in = new FileInputStream(file);
            ClassFile classFile = readClass(in);
            File root = file.getParentFile();
            // One parent step per '/' of the internal name: com/fenvedex/A in
            // /x/com/fenvedex/A.class climbs from /x/com/fenvedex twice, to /x.
            for (String name = classFile.getInternalName().toString(); name.indexOf('/') >= 0;
                 name = name.substring(name.indexOf('/') + 1))
                root = root.getParentFile();
            URL url = root.toURI().toURL();
            if (!urls.contains(url)) urls.add(url);
        }
        result.urls.addAll(urls);
        // The new loader delegates to the current one, so whatever resolved before still resolves.
        setClassLoader(new URLClassLoader((URL[]) urls.toArray(new URL[urls.size()]), classLoader));
    }

    private static ClassFile readClass(InputStream in) throws IOException {
        try {
            return new ClassFile(in, 8192);
        }
        finally {
            // The stream is closed even when parsing fails.
            in.close();
        }
    }

    /**
     * Only a class with metadata may be enhanced: a persistence-aware one gets no persistence
     * metadata, so only its field accesses are rewritten.
     */
    private ClassEnhancer2 addToRun(ClassFile classFile, File file, URLConnection connection) throws IOException {
        String name = classFile.getClassName().toString();
        ClassMetadata metadata = metadataLoader.lookupClassMetadata(name);
        // A persistence-aware class has metadata that is not persistence-capable: it gets no
        // persistence info but is still marked as having metadata.
        ClassMetadata persistenceInfo = (metadata != null && metadata.isPersistenceCapable()) ? metadata : null;
        ClassEnhancer2 ce = new ClassEnhancer2(classFile, persistenceInfo, file, connection, metadata != null);
        runClasses.put(name, ce);
        return ce;
    }

    private void write(ClassEnhancer2 ce, boolean inPlace) throws IOException {
        ClassFile classFile = ce.getClassInfo();
        File target;
        if (inPlace && ce.getFile() != null)
            target = ce.getFile();
        else {
            if (outputFolder == null) {
                // createTempFile makes a file; deleting it frees the unique name for the folder
                // that mkdirs creates below.
                outputFolder = File.createTempFile("fenvedex-enhanced", "");
                outputFolder.delete();
            }
            target = new File(outputFolder, classFile.getInternalName() + ".class");
            target.getParentFile().mkdirs();
            URL url = outputFolder.toURI().toURL();
            // Put first so enhanced classes come ahead of the unread copies in the file roots;
            // added once per folder.
            if (!result.urls.contains(url)) result.urls.add(0, url);
        }
        FileOutputStream out = new FileOutputStream(target);
        try {
            classFile.writeTo(out);
        }
        finally {
            out.close();
        }
        result.classNames.add(classFile.getClassName().toString());
    }

    //
    // ClassResolver
    //

    public ClassEnhancer2 findClass(String javaName) {
        ClassEnhancer2 ce = (ClassEnhancer2) runClasses.get(javaName);
        if (ce == null) ce = (ClassEnhancer2) otherClasses.get(javaName);
        // A class outside the run is read once and cached, never flagged as having metadata; a
        // read failure gives null and is not cached, so it is tried again.
        if (ce != null) return ce;
        URL url = classLoader.getResource(javaName.replace('.', '/') + ".class");
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            ClassMetadata metadata = metadataLoader.lookupClassMetadata(javaName);
            if (metadata != null && !metadata.isPersistenceCapable()) metadata = null;
            ce = new ClassEnhancer2(readClass(connection.getInputStream()), metadata, null, connection, false);
        }
        catch (IOException e) {
            return null;
        }
        otherClasses.put(javaName, ce);
        return ce;
    }

    public ObjectStreamClass lookupStreamClass(ClassFile classFile) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            classFile.writeTo(out);
            final byte[] bytes = out.toByteArray();
            final String name = classFile.getClassName().toString();
            ClassLoader loader = new ClassLoader(classLoader) {
                // Only the named class is defined from the current bytes; every other name goes to
                // the parent loader.
                protected Class loadClass(String n, boolean resolve) throws ClassNotFoundException {
                    if (!n.equals(name)) return super.loadClass(n, resolve);
                    // Reuses an earlier definition, since defining the same name twice in one
                    // loader throws.
                    Class c = findLoadedClass(n);
                    return (c != null) ? c : defineClass(n, bytes, 0, bytes.length);
                }
            };
            return ObjectStreamClass.lookup(loader.loadClass(name));
        }
        catch (Exception e) {
            return null;
        }
        catch (LinkageError e) {
            return null;
        }
    }

    //
    // ClassRepository
    //

    public ClassEnhancer2 findInfo(Descriptor internalName) {
        // Both maps are keyed by dotted names.
        return (ClassEnhancer2) runClasses.get(internalName.toString().replace('/', '.'));
    }

    public Object lookup(Descriptor internalName, boolean includeRun) {
        String name = internalName.toString().replace('/', '.');
        if (includeRun) {
            ClassEnhancer2 ce = (ClassEnhancer2) runClasses.get(name);
            // A run class answers for itself: without persistence it gives null rather than
            // falling back to metadata.
            if (ce != null) return ce.isPersistent() ? ce : null;
        }
        ClassMetadata metadata = metadataLoader.lookupClassMetadata(name);
        return (metadata != null && metadata.isPersistenceCapable()) ? metadata : null;
    }

    /**
     * What a run produced: the class path entries that hold the enhanced classes and the metadata
     * of the class files, and the names of the enhanced classes and of the persistent ones that were
     * enhanced already.
     */
    public static final class Result {

        private final ArrayList urls = new ArrayList();
        private final ArrayList classNames = new ArrayList();

        public URL[] getUrls() {
            return (URL[]) urls.toArray(new URL[urls.size()]);
        }

        public String[] getClassNames() {
            return (String[]) classNames.toArray(new String[classNames.size()]);
        }
    }
}
