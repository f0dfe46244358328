package com.fenvedex;

import java.io.File;

/**
 * Database and key store file operations of the store and its explorer.
 */
public class DatabaseFileFilter {

	// Expands a leading "~" to the user's home and makes the path absolute:
	public static String normalizePath(String path) {
		// Only the leading "~" is replaced: "~/db" becomes the home path followed by "/db".
		if (path.startsWith("~"))
			path = System.getProperty("user.home") + path.substring(1);
		return new File(path).getAbsolutePath();
	}

	public static boolean isValidFile(String path) {
		File file = new File(path);
		return file.isFile() && file.canRead();
	}

	// Reads a resource of the class loader (or of the system class loader when it is null) as
	// UTF-8 text; null when there is no such resource:
	public static String readResource(String name, ClassLoader classLoader) {
		java.io.InputStream in = (classLoader != null) ? classLoader.getResourceAsStream(name)
			: ClassLoader.getSystemResourceAsStream(name);
		if (in == null)
			return null;
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The loop stops at end of stream, when read returns -1.
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			return out.toString("UTF-8");
		}
		catch (java.io.IOException e) {
			return null;
		}
	}

	// The explorer's operations on the local file system (RemoteFileSystem does them on a server):

	public File[] getRoots() {
		File home = new File(System.getProperty("user.home"));
		File[] roots = File.listRoots();
		// The home folder comes first, then every file system root, so the array is one longer
		// than the roots.
		File[] all = new File[roots.length + 1];
		all[0] = home;
		System.arraycopy(roots, 0, all, 1, roots.length);
		return all;
	}

	// The first root (the home folder) is shown expanded:
	public boolean shouldExpand() {
		return true;
	}

	public boolean isCaseSensitive() {
		// A '/' separator means a Unix-like system, which is treated as case sensitive. With '\'
		// names are treated as case insensitive.
		return File.separatorChar == '/';
	}

	public String getSeparator() {
		return File.separator;
	}

	// Creates a new folder in the parent, named "New Folder", "New Folder 2", ...:
	public File createFolder(File parent) throws java.io.IOException {
		File folder = newName(parent, "New Folder", "");
		if (!folder.mkdir())
			throw new java.io.IOException("Cannot create folder '" + folder + "'");
		return folder;
	}

	// Creates a new empty database file in the folder, through the store's own factory:
	public File createDatabase(File folder) throws java.io.IOException {
		// newName picks the first unused name: "New Database.odb", then "New Database 2.odb", and
		// so on.
		File file = newName(folder, "New Database", ".odb");
		java.util.Properties props = new java.util.Properties();
		props.setProperty("javax.jdo.PersistenceManagerFactoryClass", "com.fenvedex.jdo.PMF");
		props.setProperty("javax.jdo.option.ConnectionURL", file.getAbsolutePath());
		javax.jdo.PersistenceManagerFactory pmf = javax.jdo.JDOHelper.getPersistenceManagerFactory(props);
		pmf.getPersistenceManager().close();
		pmf.close();
		return file;
	}

	private static File newName(File parent, String base, String extension) {
		File file = new File(parent, base + extension);
		// Numbering starts at 2, so the plain name counts as the first.
		for (int i = 2; file.exists(); i++)
			file = new File(parent, base + " " + i + extension);
		return file;
	}

	public File renameFile(File source, String newName) throws java.io.IOException {
		File target = new File(source.getParentFile(), newName);
		// An existing target is refused before renaming, because File.renameTo behaves differently
		// on different platforms when the target exists.
		if (target.exists() || !source.renameTo(target))
			throw new java.io.IOException("Cannot rename '" + source.getName() + "' to '" + newName + "'");
		return target;
	}

	public void deleteFiles(File[] files) throws java.io.IOException {
		for (int i = 0; i < files.length; i++) {
			// listFiles is null for a plain file, so only folders recurse. Their children are
			// deleted first, since a folder that is not empty cannot be deleted. The loop stops at
			// the first failure, and earlier deletions stay done.
			File[] children = files[i].listFiles();
			if (children != null)
				deleteFiles(children);
			if (!files[i].delete())
				throw new java.io.IOException("Cannot delete '" + files[i] + "'");
		}
	}

	public void copyFiles(File[] source, File dest) throws java.io.IOException {
		for (int i = 0; i < source.length; i++) {
			File target = new File(dest, source[i].getName());
			if (source[i].isDirectory()) {
				// The result of mkdir is ignored, so copying into an existing folder merges into
				// it.
				target.mkdir();
				copyFiles(source[i].listFiles(), target);
			} else {
				copyFile(source[i].getPath(), target.getPath());
			}
		}
	}

	public void moveFiles(File[] source, File dest) throws java.io.IOException {
		for (int i = 0; i < source.length; i++) {
			File target = new File(dest, source[i].getName());
			// renameTo can fail, for example across file systems. The file is then copied into
			// dest under the same name and the source is deleted.
			if (!source[i].renameTo(target)) {
				copyFiles(new File[] {source[i]}, dest);
				deleteFiles(new File[] {source[i]});
			}
		}
	}

	public static void copyFile(String source, String target) throws java.io.IOException {
		// An existing target file is overwritten.
		java.nio.file.Files.copy(new File(source).toPath(), new File(target).toPath(),
			java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	// Local operations keep no settings of their own (the chooser's tree saves the selected folder
	// in the explorer's settings itself):
	public void saveSettings() {
	}

	// A download target that does not exist yet: the file itself, or "name 2.ext", "name 3.ext", ...
	public static File resolveTarget(File file) {
		if (!file.exists())
			return file;
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// The test is dot > 0, so a name that starts with a dot has no extension: ".profile"
		// becomes ".profile 2". "a.tar.gz" becomes "a.tar 2.gz".
		String base = (dot > 0) ? name.substring(0, dot) : name;
		String extension = (dot > 0) ? name.substring(dot) : "";
		File target = file;
		for (int i = 2; target.exists(); i++)
			target = new File(file.getParentFile(), base + " " + i + extension);
		return target;
	}
}
