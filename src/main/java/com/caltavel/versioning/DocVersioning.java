package com.caltavel.versioning;

import com.caltavel.concept.Document;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.security.acl.AclUserFactory;
import com.caltavel.user.User;
import com.caltavel.user.UserFactory;
import com.caltavel.util.Env;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;

/**
 * The versions and drafts of one document, kept under the documents folder (the setting
 * com.caltavel.documents.home) in a folder named by the document's id: versions/N/ holds the copy
 * made as version N, drafts/ID/ the copy held by the person of that id. The local user's draft is
 * the document's own file.
 */
public class DocVersioning
{
    private Document document;
    private User localUser;
    private DataAccess dataAccess;

    public DocVersioning(Document document, User localUser, DataAccess dataAccess)
    {
        this.document = document;
        this.localUser = localUser;
        this.dataAccess = dataAccess;
    }

    protected File getHome()
    {
        return home(document.getID());
    }

    private static File home(String documentID)
    {
        return new File(Env.get(Env.DOCUMENTS_HOME), documentID);
    }

    /**
     * Keeps the copy of a document that another person (the possessor) sent as that person's
     * draft, in place of the one kept before.
     */
    public static File storeDraft(String documentID, String possessorID, String name, byte[] content) throws IOException
    {
        File dir = new File(new File(home(documentID), "drafts"), possessorID);
        // Old files are cleared first, because getDrafts reads only the first file in each folder.
        File[] old = dir.listFiles();
        for (int i = 0; old != null && i < old.length; i++)
            old[i].delete();
        dir.mkdirs();
        // Only the last name element is kept, so the copy is always written directly in the
        // possessor's folder.
        File draft = new File(dir, new File(name).getName());
        Files.write(draft.toPath(), content);
        return draft;
    }

    protected File getVersionsFolder()
    {
        return new File(getHome(), "versions");
    }

    protected File getDraftsFolder()
    {
        return new File(getHome(), "drafts");
    }

    protected File getFile()
    {
        return new File(document.getDocumentPath());
    }

    /** Only a document that is a file can be versioned. */
    public boolean isVersionable()
    {
        // The null check comes before getFile because new File(null) throws a
        // NullPointerException.
        return !document.isURL() && document.getDocumentPath() != null && getFile().isFile();
    }

    /** Keeps a copy of the document's file as the next version. */
    public Version version() throws IOException
    {
        // The next number follows the highest, not the count. For example, versions 1, 2 and 5
        // give 6.
        int number = getCurrentVersionNumber() + 1;
        File dir = new File(getVersionsFolder(), String.valueOf(number));
        dir.mkdirs();
        File copy = new File(dir, getFile().getName());
        // An existing file of the same name in that folder is overwritten.
        Files.copy(getFile().toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return createVersion(number, copy);
    }

    /** Removes the last version. */
    public void rollback()
    {
        Version last = getCurrentVersion();
        // Throws when no version exists.
        if (last == null)
            throw new MissingResourceException("There is no version to remove.", Version.class.getName(), document.getID());
        File dir = new File(last.getLocation()).getParentFile();
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            files[i].delete();
        dir.delete();
    }

    private Version createVersion(int number, File copy)
    {
        return new Version(document.getID() + "/" + number, number, copy.getPath(), AclUserFactory.createAclUser(localUser));
    }

    /** The versions, first to last. */
    public List getVersions()
    {
        List versions = new ArrayList();
        String[] names = getVersionsFolder().list();
        if (names == null)
            return versions;
        int[] numbers = new int[names.length];
        int n = 0;
        // Non-numeric names are skipped, and n counts only the parsed ones. For example, "2", "10"
        // and "tmp" give [2, 10]; a numeric sort puts 10 after 2, where string order would put it
        // first.
        for (int i = 0; i < names.length; i++) {
            try {
                numbers[n] = Integer.parseInt(names[i]);
                n++;
            } catch (NumberFormatException e) {
            }
        }
        numbers = Arrays.copyOf(numbers, n);
        Arrays.sort(numbers);
        for (int i = 0; i < numbers.length; i++) {
            File[] files = new File(getVersionsFolder(), String.valueOf(numbers[i])).listFiles();
            // Empty folders are skipped; only the first listed file stands for the version.
            if (files != null && files.length > 0)
                versions.add(createVersion(numbers[i], files[0]));
        }
        return versions;
    }

    /** The last version, or null when there is none. */
    public Version getCurrentVersion()
    {
        List versions = getVersions();
        return versions.isEmpty() ? null : (Version) versions.get(versions.size() - 1);
    }

    public int getCurrentVersionNumber()
    {
        Version v = getCurrentVersion();
        // 0 when there is no version, so the first version is numbered 1.
        return v == null ? 0 : v.getVersionNumber();
    }

    /** The drafts the other people hold of the document. */
    public List getDrafts()
    {
        List drafts = new ArrayList();
        File[] dirs = getDraftsFolder().listFiles();
        for (int i = 0; dirs != null && i < dirs.length; i++) {
            File[] files = dirs[i].listFiles();
            if (files == null || files.length == 0)
                continue;
            // Without data access, every possessor is a temporary person.
            User possessor = dataAccess == null ? null : dataAccess.select().user(dirs[i].getName());
            if (possessor == null) {
                // The folder name becomes the temporary person's ID as well as its name.
                possessor = UserFactory.createTemporaryPerson(dirs[i].getName(), "", "");
                possessor.setID(dirs[i].getName());
            }
            drafts.add(new Draft(dirs[i].getName(), files[0].getName(), files[0].getPath(), AclUserFactory.createAclUser(possessor)));
        }
        return drafts;
    }

    /** The local user's own draft: the document's file. */
    public Draft getLocalDraft()
    {
        return new Draft(localUser.getID(), getFile().getName(), getFile().getPath(), AclUserFactory.createAclUser(localUser));
    }

    /** The owner's draft: the local one for the owner, else the one the owner sent. */
    public Draft getOwnersDraft()
    {
        String owner = document.getAcl().getOwner().getID();
        if (owner.equals(localUser.getID()))
            return getLocalDraft();
        // Null when the owner has sent no draft.
        return getDraftOf(owner);
    }

    protected Draft getDraftOf(String id)
    {
        List drafts = getDrafts();
        for (int i = 0; i < drafts.size(); i++) {
            if (((Draft) drafts.get(i)).getID().equals(id))
                return (Draft) drafts.get(i);
        }
        return null;
    }

    /** The draft of the person with this name, or null. */
    public Draft getDraftFor(String name)
    {
        List drafts = getDrafts();
        for (int i = 0; i < drafts.size(); i++) {
            Draft d = (Draft) drafts.get(i);
            // Matches the possessor's name, not the ID. The first match in listing order wins.
            if (d.getPossessor().getName().equals(name))
                return d;
        }
        return null;
    }

    /** Replaces the local draft (the document's file) by the given copy. */
    public boolean updateDraftToFile(File file)
    {
        // An I/O failure returns false instead of throwing.
        try {
            Files.copy(file.toPath(), getFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public File[] getDraftFiles()
    {
        return toFiles(getDrafts());
    }

    public File[] getVersionFiles()
    {
        return toFiles(getVersions());
    }

    /**
     * Versions are Drafts too, so this serves both lists. Each element must be a Draft.
     */
    private File[] toFiles(List drafts)
    {
        File[] files = new File[drafts.size()];
        for (int i = 0; i < files.length; i++)
            files[i] = new File(((Draft) drafts.get(i)).getLocation());
        return files;
    }
}
