/*
 * Presents a remote file tree as a file-system view. Each operation sends a numbered request over
 * one connection, blocks until the reply arrives, then updates local ArchiveFile nodes to match.
 * createFile, copy and move rebuild a subtree from the path listing in the reply, while delete,
 * move and rename patch the affected parent nodes directly.
 */
package com.fenvedex;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public final class RemoteFileSystem extends DatabaseFileFilter {
	
	private Connection2 connection;

	public RemoteFileSystem(String username, String password, String hostname, String servicename, SslSocketFactory factory) {
		connection = new Connection2(hostname, servicename);
		connection.connect(2, username, password, factory);
	}

	/**
	 * The single root is fetched through createFile, so its subtree is built from the server's
	 * reply.
	 */
	public File[] getRoots() {
		return new File[] { createFile("/") };
	}

	public boolean isCaseSensitive() {
		return true;
	}

	public File statFile( File file) {
		return fetchFileInfo( 53, file);
	}
	
	public File lstatFile( File file) {
		return fetchFileInfo( 54, file);
	}
	
	/**
	 * The reply holds path, size and time. The new node is returned; the tree is left as it is.
	 */
	private File fetchFileInfo( int requestType, File file) {
		connection.sendRequest( requestType, file.getAbsolutePath());
		connection.waitForReply();
		DataBuffer buffer = connection.getReplyBuffer();
		String path = buffer.readString();
		long size = buffer.readLong();
		long time = buffer.readLong();
		return new ArchiveFile( path, size, time);
	}
	
	
	public void copyFiles(File[] source, File dest) throws IOException {
		transferFiles( source,  dest, 55);
	}
	
	public void moveFiles(File[] source, File dest) throws IOException {
		transferFiles( source,  dest, 56);
	}

	/**
	 * dest must be an ArchiveFile node. After the reply, a move detaches the sources from their
	 * parents, and dest's children are cleared and rebuilt from the listing in the same reply.
	 */
	private void transferFiles(File[] source, File dest, int requestType) {
		DataBuffer buffer = connection.startRequest( requestType);
		buffer.writeObjects( source);
		buffer.writeString( dest.getAbsolutePath());
		connection.flush();
		connection.waitForReply();
		if (requestType == 56) {
			detachFromParents( source);
		}
		
		ArchiveFile parent = (ArchiveFile) dest;
		parent.clearChildren();
		buildTree(parent);
	}

	public void deleteFiles(File[] files) {
		connection.startRequest( 57).writeObjects( files);
		connection.flush();
		connection.waitForReply(); // wait for answer
		detachFromParents( files);
	}
	
	private void detachFromParents( File[] files) {
		for (int i = files.length; i-- > 0;) {
			ArchiveFile file = (ArchiveFile) files[i];
			ArchiveFile parent = file.getParentNode();
			if (parent != null) {
				parent.removeChild( file);
			}
		}
	}

	/**
	 * After the server replies, a renamed copy of the node replaces the old one under its parent,
	 * and the copy is returned. A node without a parent is only copied.
	 */
	public File renameFile(File source, String newName) {
		DataBuffer buffer = connection.startRequest( 58);
		buffer.writeString( source.getAbsolutePath());
		buffer.writeString( newName);
		connection.flush();
		connection.waitForReply(); // wait for answer

		ArchiveFile file = (ArchiveFile) source;
		ArchiveFile copy = file.withName( newName);
		ArchiveFile parent = file.getParentNode();
		if (parent != null) {
			parent.removeChild( file);
			parent.addChild( copy);
			parent.updateChildren();
		}
		return copy;
	}

	public ArchiveFile createFile(String path) {
		connection.startRequest( 52).writeString( path);
		connection.flush();
		connection.waitForReply(); // wait for answer		
		ArchiveFile file = new ArchiveFile( path, 0, 0);
		buildTree(file);
		return file;
	}
	
	/**
	 * The reply holds a path array, then one compact long size per path, then one packed long time
	 * per path; each list fills its array from the last index down. Each unseen path becomes a
	 * node linked upward. A missing ancestor becomes a placeholder with size -1 and time 0, until
	 * an ancestor already in the table is reached or getParent returns null. With root "/" and
	 * path "/a/b", "/a" is created as a placeholder holding "/a/b" and added under "/".
	 */
	private void buildTree( ArchiveFile root) {
		DataBuffer buffer = connection.getReplyBuffer();
		String[] paths = buffer.readStrings();
		int count = paths.length;
		long[] sizes = new long[count];
		for (int i = count; i-- > 0;) {
			sizes[i] = buffer.readCompactLong();
		}
		long[] times = new long[count];
		for (int i = count; i-- > 0;) {
			times[i] = buffer.readPackedLong();
		}
		HashMap table = new HashMap( 101, 0.50f);
		ArchiveFile node;
		table.put( root.getAbsolutePath(), root);
		
		for (int i = 0; i < count; i++) {
			String path = paths[i];
			// Paths already in the table, such as the root or an earlier placeholder, are skipped,
			// so a placeholder keeps size -1.
			if ( (ArchiveFile) table.get( path) == null) {
				node = new ArchiveFile( path, sizes[i], times[i]);
				table.put( path, node);
				
				while (true) {
					String parentPath = node.getParent();
					if (parentPath == null) {
						break;
					}
					ArchiveFile parent = (ArchiveFile) table.get( parentPath);
					if (parent != null) {
						parent.addChild( node);
						break;
					}
					else {
						ArchiveFile parent2 = new ArchiveFile( parentPath, -1, 0);
						table.put( parentPath, parent2);
						parent2.addChild( node);						
						node = parent2;
					}
				}
			}
		}

	}

	public String getSeparator() {
		return "/";
	}

	public void close() {
		connection.close();
	}

}
