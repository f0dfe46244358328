/*
 * Exercises the file operations the explorer's chooser relies on, first on local directories under
 * a JUnit temporary folder and then on a directory served over a socket by StoreServer and reached
 * through RemoteFileSystem. The local tests create, rename, copy, move and delete through
 * DatabaseFileFilter and check the results on disk. One test drives the chooser's directory tree
 * and reads its status label. The remote tests start the server on its own thread, connect on the
 * port it reports, and compare each remote operation with the files under the served root. The
 * server field is shared with the @After method, which closes any server a test started.
 */
package com.fenvedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file operations behind the explorer's file chooser: on local files (DatabaseFileFilter) and
 * on a server's files (RemoteFileSystem over Connection2, served by the StoreServer stand-in).
 */
public class ExplorerFilesTest {

    /**
     * A fresh directory for each test, removed afterwards, so databases and folders created by one
     * test never meet those of another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set only by the remote tests and left null by the local ones, which is why stopServer checks
     * it before closing.
     */
    private StoreServer server;

    @After
    public void stopServer() throws IOException {
        // Running in @After means the server is closed even when a test's assertion fails partway.
        if (server != null) server.close();
    }

    /**
     * FileWriter uses the platform default charset; the callers write only ASCII text, so the
     * file's byte length equals the string length, which the remote test relies on when it expects
     * length 5 for "12345".
     */
    private static void write(File file, String text) throws IOException {
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
    }

    /**
     * Sorts the names so the assertions do not depend on the order in which a listing returns its
     * entries.
     */
    private static String[] names(File[] files) {
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) names[i] = files[i].getName();
        java.util.Arrays.sort(names);
        return names;
    }

    /**
     * Two calls in one directory must give distinct names, the second adding " 2" before the
     * extension. The first file is then opened through the JDO factory with AllowCreateNew set to
     * "false", and the test expects an open manager from the file createDatabase made.
     */
    @Test
    public void newDatabaseInChooserIsAStoreThatOpens() throws Exception {
        File dir = tmp.newFolder("dbs");
        DatabaseFileFilter local = new DatabaseFileFilter();
        File first = local.createDatabase(dir);
        File second = local.createDatabase(dir);
        assertEquals("New Database.odb", first.getName());
        assertEquals("New Database 2.odb", second.getName());

        Properties props = new Properties();
        props.setProperty("javax.jdo.PersistenceManagerFactoryClass", "com.fenvedex.jdo.PMF");
        props.setProperty("javax.jdo.option.ConnectionURL", first.getPath());
        props.setProperty("com.fenvedex.AllowCreateNew", "false");
        PersistenceManagerFactory pmf = JDOHelper.getPersistenceManagerFactory(props);
        PersistenceManager pm = pmf.getPersistenceManager();
        assertFalse(pm.isClosed());
        pm.close();
        pmf.close();
    }

    /**
     * Creates "New Folder", renames it to "data", and checks that renaming another new folder onto
     * the taken name throws IOException. It then copies the folder with its content, moves one
     * file out of it, and deletes the target with everything inside.
     */
    @Test
    public void localFolderRenameCopyMoveDelete() throws Exception {
        DatabaseFileFilter local = new DatabaseFileFilter();
        File base = tmp.newFolder("base");
        File folder = local.createFolder(base);
        assertEquals("New Folder", folder.getName());
        write(new File(folder, "a.txt"), "abc");

        File renamed = local.renameFile(folder, "data");
        assertTrue(new File(renamed, "a.txt").isFile());
        try {
            // base already holds "data", so this rename has to fail.
            local.renameFile(local.createFolder(base), "data");
            fail("renaming onto an existing name");
        } catch (IOException expected) {
        }

        File target = tmp.newFolder("target");
        // copyFiles copies the directory together with its content, so data/a.txt appears under
        // target.
        local.copyFiles(new File[] {renamed}, target);
        assertTrue(new File(target, "data/a.txt").isFile());
        // Unlike copyFiles, moveFiles leaves nothing at the source, as the next two checks show.
        local.moveFiles(new File[] {new File(renamed, "a.txt")}, target);
        assertTrue(new File(target, "a.txt").isFile());
        assertFalse(new File(renamed, "a.txt").exists());

        // target is not empty here (data/ and a.txt), so deleteFiles has to remove a directory
        // tree.
        local.deleteFiles(new File[] {target});
        assertFalse(target.exists());
        // newFile first creates b.txt, so resolveTarget must choose a free name: "b 2.txt", the
        // same suffix rule createDatabase follows.
        assertEquals("b 2.txt", DatabaseFileFilter.resolveTarget(newFile(base, "b.txt")).getName());
    }

    /**
     * 3L << 30 is 3,221,225,472 bytes, above Integer.MAX_VALUE (2,147,483,647), so the status
     * label can show that total only if the folder size is summed as a long.
     */
    @Test
    public void folderPropertiesCountSizesPastTwoGigabytes() throws Exception {
        File dir = tmp.newFolder("big");
        java.io.RandomAccessFile big = new java.io.RandomAccessFile(new File(dir, "big.odb"), "rw");
        big.setLength(3L << 30); // sparse
        big.close();
        // The chooser has no owner window; dispose in the finally releases it even when the
        // assertion fails.
        DatabaseFileChooser chooser = new DatabaseFileChooser(null, false);
        try {
            chooser.setFileOps(new DatabaseFileFilter());
            java.util.ArrayList path = new java.util.ArrayList();
            // Each parent is inserted at index 0, so the list runs from the file system root down
            // to dir itself.
            for (File f = dir; f != null; f = f.getParentFile()) path.add(0, f);
            // The tree model's own root sits above the file system roots, so it must lead the path
            // for setSelectionPath to match the tree.
            path.add(0, chooser.directoryTree.getModel().getRoot());
            chooser.directoryTree.setSelectionPath(new javax.swing.tree.TreePath(path.toArray()));
            chooser.directoryTree.dispatchAction(chooser.directoryTree.propertiesAction);
            // The properties result reaches statusLabel later, so the loop polls every 100 ms, up
            // to 50 × 100 ms = 5 s, for the file count to appear.
            for (int i = 0; i < 50 && !chooser.statusLabel.getText().contains("1 files"); i++) Thread.sleep(100);
            assertEquals("Contains 0 subdirectories,  1 files,  3,221,225,472 bytes.", chooser.statusLabel.getText());
        } finally {
            chooser.dispose();
        }
    }

    /**
     * Writes one byte, so resolveTarget sees a name that is already taken.
     */
    private static File newFile(File dir, String name) throws IOException {
        File f = new File(dir, name);
        write(f, "x");
        return f;
    }

    /**
     * The served root holds db/one.odb and top.txt. The test checks that the remote tree mirrors
     * them, and that rename, copy and delete through RemoteFileSystem change the files under that
     * root.
     */
    @Test
    public void remoteTreeRenameDeleteAndCopy() throws Exception {
        File root = tmp.newFolder("served");
        new File(root, "db").mkdir();
        write(new File(root, "db/one.odb"), "12345");
        write(new File(root, "top.txt"), "t");
        // The server is given port 0, and getPort below supplies the port the client must use, so
        // the test needs no fixed port.
        server = new StoreServer(0, root, "admin", "secret");
        // Serving runs on a separate thread so that this thread can act as the client.
        new Thread(server).start();

        RemoteFileSystem remote = new RemoteFileSystem("admin", "secret", "127.0.0.1",
            String.valueOf(server.getPort()), null);
        try {
            // The first root is the served directory; it reports subdirectories and files
            // separately, hence the two listings.
            ArchiveFile top = (ArchiveFile) remote.getRoots()[0];
            assertArrayEquals(new String[] {"db"}, names(top.getDirectoryEntries()));
            assertArrayEquals(new String[] {"top.txt"}, names(top.getFileEntries()));
            ArchiveFile db = (ArchiveFile) top.getDirectoryEntries()[0];
            // db holds only one.odb, so entry 0 is that file, and its length 5 is the byte count
            // of "12345".
            File one = db.getEntries()[0];
            assertEquals(5, one.length());

            File renamed = remote.renameFile(one, "two.odb");
            assertEquals("two.odb", renamed.getName());
            assertTrue(new File(root, "db/two.odb").isFile());

            // Copying into top puts two.odb beside top.txt while db/two.odb stays.
            remote.copyFiles(new File[] {renamed}, top);
            assertTrue(new File(root, "two.odb").isFile());

            // Deletes the first file entry of top, either top.txt or the copy; in both cases db
            // must still hold its one file.
            remote.deleteFiles(new File[] {top.getFileEntries()[0]});
            assertEquals(1, new File(root, "db").list().length);
        } finally {
            // Closing in finally releases the connection even when an assertion fails.
            remote.close();
        }
    }

    /**
     * With a wrong password the constructor itself throws JDOUserException with "Login failed" in
     * its message, so no RemoteFileSystem is left to close.
     */
    @Test
    public void remoteLoginWithWrongPasswordIsRefused() throws Exception {
        server = new StoreServer(0, tmp.newFolder("served"), "admin", "secret");
        new Thread(server).start();
        try {
            new RemoteFileSystem("admin", "wrong", "127.0.0.1", String.valueOf(server.getPort()), null);
            fail("login with a wrong password");
        } catch (JDOUserException expected) {
            assertTrue(expected.getMessage().indexOf("Login failed") >= 0);
        }
    }
}
