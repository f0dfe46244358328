/*
 * Applies pending jar updates, then starts the real application from the jars in a library
 * directory. main first sets default path properties and then overrides them from key=value
 * arguments. Next it checks for a ".update" marker in the updates directory. If the marker is
 * there, it moves each update into the library and keeps the replaced jars in a backup directory;
 * if a move fails, it restores from that backup. It then loads the main class through a new class
 * loader on the Swing event thread. Every path is read from system properties on each call, so a
 * property set by an argument changes where later steps look.
 */
package com.caltavel;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.SwingUtilities;

public class Launcher {

  public static void main(String args[]) {
	  System.out.println("Hello Launcher");
	  // Defaults are set before the arguments are read, so a key=value argument with the same key
	  // replaces a default.
	  loadDefaultSystemValues();
	  loadArgs(args);
	  // Updates run only when the marker file exists; otherwise the library is loaded as it is.
	  if (canMoveUpdatedJars()) {
		  if (moveUpdatedJars()) {
			  // The whole updates tree, backup directory included, is removed after a successful
			  // install.
			  recursiveDelete(getUpdatesDirectory());
		  }
		  else {
			  revertToBackup();
		  }
	  }
	  loadApplication(args);
  }

  /**
   * Reads the property on each call, so the result follows any later change to it.
   */
  public static File getLibrary() {
	  System.out.println("com.caltavel.library.path: " + System.getProperty("com.caltavel.library.path"));
	  return new File(System.getProperty("com.caltavel.library.path"));
  }

  public static File getBackupDirectory() {
	  try {
		  return new File(getUpdatesDirectory(),"backup");
	  }
	  catch (Exception x) {
		  return null;
	  }
  }

  /**
   * Returns null when the configured directory does not exist or its name is blank, so callers
   * must check for null before use.
   */
  private static File getUpdatesDirectory() {
	  File defaultDir = new File(System.getProperty("com.caltavel.updates.path"));
	  System.out.println("com.caltavel.updates.path: " + defaultDir);
	  if (defaultDir.exists() && defaultDir.getName().trim().length()>0) {
		  return defaultDir;
	  }
	  return null;
  }
  
  private static boolean canMoveUpdatedJars() {
	  File ud = getUpdatesDirectory();
	  if (ud != null && ud.exists()) {
		  // The ".update" marker decides whether an update runs; moveUpdatedJars does not take its
		  // presence into account.
		  File question = new File(ud,".update");
		  return question.exists();
	  }
	  return false;
  }

  /**
   * Returns true only after every non-hidden entry has been moved into the library. It returns
   * false when any move fails, when there is nothing to move, or when the library is missing; main
   * then calls revertToBackup.
   */
  private static boolean moveUpdatedJars() {
	  try {
		  File updatesDir = getUpdatesDirectory();
		  if (updatesDir != null && updatesDir.exists()) {
			  // File.isHidden is true on Unix for names that begin with a dot, so the ".update"
			  // marker is skipped there.
			  File[] updates = updatesDir.listFiles(new FileFilter() {
				public boolean accept(File f) {
				  return (!f.isHidden());
				}
				});
			  // Sorting by name, ignoring case, gives a fixed order of moves whatever order
			  // listFiles returns.
			  Arrays.sort(updates, new Comparator() {
				  public int compare(Object o1, Object o2) {
					  File f1 = (File) o1;
					  File f2 = (File) o2;
					  return f1.getName().compareToIgnoreCase(f2.getName());
				  }
				  public boolean equals(Object obj) {
					  return super.equals(obj);
				  }
			  });
			  if (updates.length > 0) {
				  File runtimeJarDirectory = getLibrary();
				  File tmpDirectory = getBackupDirectory();
				  tmpDirectory.mkdirs();
				  if (runtimeJarDirectory.exists()) {
					  for (int i=0; i<updates.length; i++) {
						  File update = updates[i];
						  try {
							  File currentFile = new File(runtimeJarDirectory, update.getName());
							  //put the old jar file in the backup area and move in the new jar file
							  if (currentFile.exists() && !currentFile.renameTo(new File(tmpDirectory, update.getName()))) {
								  throw new IOException("Could not move " + currentFile + " to " + tmpDirectory);
							  }
							  if (!update.renameTo(new File(runtimeJarDirectory, update.getName()))) {
								  throw new IOException("Could not move " + update + " to " + runtimeJarDirectory);
							  }
						  }
						  catch (Exception x) {
							  x.printStackTrace();
							  //remove this update file; the caller then reverts to the backup
							  update.delete();
							  return false;
						  }
					  }
					  return true;
				  }
			  }
		  }
		  // Reached when there are no updates or the library directory is missing; the updates
		  // tree is cleared before returning false.
		  recursiveDelete(updatesDir);
	  }
	  catch (Exception e) { e.printStackTrace(); }
	  return false;
  }

  /**
   * Deletes children before their parent, because File.delete fails on a directory that is not
   * empty. Returns how many deletes succeeded, and 0 for null. For example, a directory holding
   * two files gives 3.
   */
  private static int recursiveDelete(File goner) {
	  if (goner == null) return 0;
	  int killCount = 0;
	  if (goner.exists()) {
		  File[] children = goner.listFiles();
		  if (children != null) {
			  for (int i=0; i<children.length; i++) {
				  killCount += recursiveDelete(children[i]);
			  }
		  }
		  if (goner.delete()) killCount++;
	  }
	  return killCount;
  }

  /**
   * Moves each non-hidden entry of the backup directory back into the library under the same name.
   */
  private static void revertToBackup() {
	  try {
		  File tmpDirectory = getBackupDirectory();
		  if (tmpDirectory.exists()) {
			  File[] backups = tmpDirectory.listFiles(new FileFilter() {
				public boolean accept(File f) {
				  return (!f.isHidden());
				}
			  });
			  if (backups.length > 0) {
				  File runtimeJarDirectory = getLibrary();
				  if (runtimeJarDirectory.exists()) {
					  for (int i=0; i<backups.length; i++) {
						  File backup = backups[i];
						  try {
							  backup.renameTo(new File(runtimeJarDirectory, backup.getName()));
						  }
						  catch(Exception x) { x.printStackTrace(); }
					  }
				  }
			  }
		  }
	  }
	  catch (Exception e) { e.printStackTrace(); }
  }

  /**
   * The main class comes from the "main-class" property, which an argument such as main-class=x.Y
   * can set, and otherwise defaults to com.caltavel.Main.
   */
  private static void loadApplication(final String[] args) {		 
      SwingUtilities.invokeLater(new Runnable() { 
        public void run() { 
          try {
        	String mainClass = System.getProperty("main-class", "com.caltavel.Main");
        	ClassLoader parent = Launcher.class.getClassLoader();
        	// The launcher's own loader is the parent, so its classes are found first and the
        	// library jars add to them.
        	URLClassLoader loader = new URLClassLoader(getJarsToLoad(), parent);
        	Thread.currentThread().setContextClassLoader(loader);
        	// load the main class through the jar class loader and invoke its main method
            Class cls = loader.loadClass(mainClass);
            // An instance is made first, so the class needs an accessible no-argument constructor;
            // main is then called as a static method with a null target.
            Object mainObject = cls.newInstance();
            Class[] argTypes = { args.getClass() };
            Method mainMethod = mainObject.getClass().getMethod("main", argTypes);
            Object[] cmdArgs = { args };
            mainMethod.invoke(null, cmdArgs);
          }
          catch (Exception e) { 
            e.printStackTrace(); 
          } 
        } 
      });
  }

  /**
   * Lists the library jars, leaving out launcher.jar itself. A jar whose URL conversion throws
   * leaves a null slot in the array.
   */
  private static URL[] getJarsToLoad() {
    File runtimeJarDirectory = getLibrary();
    File[] jars = runtimeJarDirectory.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) {
    	return (name.endsWith(".jar") && (!name.equals("launcher.jar")) );
      }
    });
    URL[] urls = new URL[jars.length];
    for (int i=0; i < jars.length; i++) {
        try {
        	System.out.println(jars[i]);
            urls[i] = jars[i].toURL();
        } catch (Exception e) { 
        	e.printStackTrace(); 
        }
    }
    return urls;
  }

  /**
   * Each argument of the form key=value becomes a system property. Only the first two pieces of
   * the split on "=" are used, so a=b=c sets a to b. Quotes are removed, so k="v" sets k to v.
   * Arguments with no "=" are ignored.
   */
  private static void loadArgs(String args[]) {		 
    for (int i=0; i < args.length; i++) {
      String[] arg = args[i].split("=");
      if (arg.length < 2) continue;
      String key = arg[0].trim();
      String value = arg[1].trim();
      value = value.replaceAll("\"", "");
      System.out.println("Key=" + key + ", Value=" + value);
      System.setProperty(key, value);
    }
  }
  
  private static void loadDefaultSystemValues() {
	  // On macOS all paths sit inside the bundle under the working directory; for example,
	  // user.dir /Apps gives the library /Apps/Caltavel.app/Contents/Resources/Java.
	  if(System.getProperties().getProperty("os.name").startsWith("Mac")) {
			String resources = System.getProperty("user.dir") + File.separator + "Caltavel.app" + File.separator + "Contents" + File.separator + "Resources";
			System.setProperty("com.caltavel.resources.path", resources);
			String lib = System.getProperty("user.dir") + File.separator + "Caltavel.app" + File.separator + "Contents" + File.separator + "Resources" + File.separator + "Java";
			System.setProperty("com.caltavel.library.path", lib);
			String updates = System.getProperty("user.dir") + File.separator + "Caltavel.app" + File.separator + "Contents" + File.separator + "Resources" + File.separator + "Updates";
			System.setProperty("com.caltavel.updates.path", updates);
		}
		else {
			// Elsewhere the working directory is the library, and its Updates subdirectory holds
			// pending updates.
			System.setProperty("com.caltavel.library.path", System.getProperty("user.dir"));
			System.setProperty("com.caltavel.updates.path", System.getProperty("user.dir") + File.separator + "Updates");
		}
  }
}
