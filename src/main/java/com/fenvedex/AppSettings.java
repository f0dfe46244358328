package com.fenvedex;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The explorer's own settings (recent files, hosts, ports, user names, saved passwords and named
 * attributes), kept between runs in the settings file of the cache directory.
 */
public final class AppSettings extends PersistentCache {

    /** The most entries a recent list keeps. */
    private static final int MAX_RECENT = 10;

    private static AppSettings instance;

    private static final File settingsFile = new File(getCacheDirectory(), "settings.dat");

    private ArrayList localPaths = new ArrayList();
    private ArrayList hosts = new ArrayList();
    private ArrayList ports = new ArrayList();
    private ArrayList usernames = new ArrayList();
    private HashMap passwords = new HashMap();

    /**
     * Loads only once. Unlike AppContext, there is no stale check, so later changes to the file
     * are not read.
     */
    public static AppSettings getInstance() {
        if (instance == null) {
            instance = (AppSettings) load(settingsFile);
            if (instance == null) {
                instance = new AppSettings();
            }
        }
        return instance;
    }

    public static void saveSettings() {
        // If nothing was loaded yet, this loads or creates the settings and writes them.
        getInstance().save();
    }

    /**
     * Moves the value to the top of the list, dropping the oldest entries beyond the limit.
     */
    public static void addToRecent(ArrayList list, String value) {
        // Uses equals and removes only the first match, so an existing value moves instead of
        // repeating. For example, [a, b, c] plus b gives [b, a, c]. An eleventh entry drops the
        // last one.
        list.remove(value);
        list.add(0, value);
        while (list.size() > MAX_RECENT) {
            list.remove(list.size() - 1);
        }
    }

    protected File getFile() {
        return settingsFile;
    }

    /**
     * Remembers the path of the database just opened: as the last one (to reopen at the next
     * start) and at the top of the recent local files.
     */
    public void setLastLocalPath(String path, boolean writable) {
        setAttribute("LastLocalPath", path);
        addToRecent(localPaths, path);
        // Every call writes the settings file.
        save();
    }

    public ArrayList getLocalPaths() {
        return localPaths;
    }

    public ArrayList getHosts() {
        return hosts;
    }

    public ArrayList getPorts() {
        return ports;
    }

    public ArrayList getUsernames() {
        return usernames;
    }

    public HashMap getPasswords() {
        return passwords;
    }
}
