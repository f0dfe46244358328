package com.fenvedex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Serializable cache kept in the file named by getFile. Only the attributes are persisted; the
 * timestamps are transient and are set again after loading.
 */
abstract public class PersistentCache implements Serializable {

    private transient long fileTimestamp;
    private transient long expiryTime;

    private HashMap attributes = new HashMap();

    /**
     * Any failure to read or cast, including a missing file, deletes the file and returns null. A
     * damaged cache is therefore rebuilt rather than failing.
     */
    protected static Object load(File file) {
        try {
            InputStream in = new FileInputStream(file);
            PersistentCache cache;
            try {
                cache = (PersistentCache) new ObjectInputStream(in).readObject();
            } finally {
                in.close();
            }
            cache.fileTimestamp = file.lastModified();
            cache.resetExpiry();
            return cache;
        } catch (Throwable t) {
            file.delete();
            return null;
        }
    }

    /**
     * The mkdir result is not checked, so the returned directory may not exist.
     */
    protected static File getCacheDirectory() {
        File dir = new File(System.getProperty("user.home"), ".objectdb");
        if (!dir.exists()) dir.mkdir();
        return dir;
    }

    protected PersistentCache() {
        resetExpiry();
    }

    void resetExpiry() {
        // 10000 ms, which is ten seconds from now.
        expiryTime = System.currentTimeMillis() + 10000L;
    }

    public boolean isStale() {
        // Within ten seconds of loading the cache is taken as current; later it is stale only if
        // the file was written (or first created) since it was read.
        if (System.currentTimeMillis() < expiryTime) return false;
        if (fileTimestamp == 0) return getFile().exists();
        return getFile().lastModified() > fileTimestamp;
    }

    /**
     * Errors are logged, not thrown; a written file becomes the loaded one. Attribute keys and
     * values must be serializable for the write to succeed.
     */
    public void save() {
        try {
            FileOutputStream out = new FileOutputStream(getFile());
            try {
                new ObjectOutputStream(out).writeObject(this);
            } finally {
                out.close();
            }
            fileTimestamp = getFile().lastModified();
        } catch (Throwable t) {
            ExplorerWindow.logError(t);
        }
    }

    public HashMap getAttributes() {
        return attributes;
    }

    public Object getAttribute(Object key) {
        return attributes.get(key);
    }

    public void setAttribute(Object key, Object value) {
        attributes.put(key, value);
    }

    public void removeAttribute(Object key) {
        attributes.remove(key);
    }

    protected abstract File getFile();

}
