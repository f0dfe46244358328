/*
 * Models a remote file or folder as a java.io.File whose answers come from the stored size, time
 * and child list rather than the local disk, so code written for File can browse it. Nodes form a
 * tree through addChild, which links each child back to its parent node. updateChildren sorts the
 * children, and select splits them into folders and files by each child's own isDirectory answer.
 */
package com.fenvedex;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A file or folder of a remote server's file system, as the explorer keeps it: its path, size,
 * time and the children the server reported. A size of -1 marks a folder.
 */
public class ArchiveFile extends File {

	private final long size;
	private final long time;
	private ArchiveFile parentNode;
	private final ArrayList children = new ArrayList();

	public ArchiveFile(String path, long size, long time) {
		super(path);
		this.size = size;
		this.time = time;
	}

	public boolean exists() {
		return true;
	}

	public boolean isDirectory() {
		// A node counts as a folder when its size is negative, when it holds children, or when its
		// path has no parent, so a top-level path such as "a" is a folder even with size 100.
		return size < 0 || !children.isEmpty() || getParent() == null;
	}

	public boolean isFile() {
		return !isDirectory();
	}

	public long length() {
		// The folder marker -1 is reported as length 0.
		return Math.max(size, 0);
	}

	public long lastModified() {
		return time;
	}

	public String getAbsolutePath() {
		// On a platform whose separator is a backslash, "a\b" becomes "a/b".
		return getPath().replace(File.separatorChar, '/');
	}

	public ArchiveFile getParentNode() {
		return parentNode;
	}

	public void addChild(ArchiveFile child) {
		child.parentNode = this;
		children.add(child);
	}

	public void removeChild(ArchiveFile child) {
		children.remove(child);
		child.parentNode = null;
	}

	public void clearChildren() {
		children.clear();
	}

	/**
	 * Keeps the children in name order.
	 */
	public void updateChildren() {
		Object[] sorted = children.toArray();
		// File.compareTo orders by path, and siblings share their parent's prefix, so this orders
		// them by name.
		Arrays.sort(sorted);
		children.clear();
		children.addAll(Arrays.asList(sorted));
	}

	public ArchiveFile withName(String newName) {
		String parent = getParent();
		// The copy keeps the size and time but starts with no children and no parent node; a name
		// at the top level becomes the whole path.
		return new ArchiveFile((parent == null ? "" : parent + "/") + newName, size, time);
	}

	public File[] getEntries() {
		return (File[]) children.toArray(new File[children.size()]);
	}

	public File[] getDirectoryEntries() {
		return select(true);
	}

	public File[] getFileEntries() {
		return select(false);
	}

	private File[] select(boolean directories) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < children.size(); i++) {
			File f = (File) children.get(i);
			// A child that holds children counts as a folder here even when its size is not
			// negative.
			if (f.isDirectory() == directories) {
				list.add(f);
			}
		}
		return (File[]) list.toArray(new File[list.size()]);
	}
}
