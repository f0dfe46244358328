/*
 * Maps each watched file to the lastModified time recorded when it was added or last seen changed.
 * check compares every entry with the disk, updates or drops it, and sends a FileChangeEvent to
 * each listener. The map is guarded by this object's lock, but events go out only after the lock
 * is released.
 */
package com.caltavel.components.pmfw;

import com.caltavel.components.pmfw.event.FileChangeEvent;
import com.caltavel.components.pmfw.event.FileChangeListener;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The files a FileWatcher watches, with the time each was last seen modified, and the listeners
 * told when one changes.
 */
public class WatchedList
{
    private final Map files = new HashMap();
    private final List listeners = new Vector();

    public synchronized void add(File file)
    {
        // Adding a file already watched keeps its old time, so a change made between the two adds
        // is still reported.
        if (!files.containsKey(file))
            files.put(file, Long.valueOf(file.lastModified()));
    }

    public synchronized void remove(File file)
    {
        files.remove(file);
    }

    public synchronized boolean contains(File file)
    {
        return files.containsKey(file);
    }

    public void addFileChangeListener(FileChangeListener l)
    {
        listeners.add(l);
    }

    public void removeFileChangeListener(FileChangeListener l)
    {
        listeners.remove(l);
    }

    /** Tells the listeners of each file modified or removed since the last check. */
    public void check()
    {
        List changes = new Vector();
        synchronized (this) {
            Object[] watched = files.keySet().toArray();
            for (int i = 0; i < watched.length; i++) {
                File f = (File) watched[i];
                long seen = ((Long) files.get(f)).longValue();
                // A missing file leaves the list; if it comes back it is not watched again unless
                // it is added again.
                if (!f.exists()) {
                    files.remove(f);
                    changes.add(new FileChangeEvent(this, FileChangeEvent.REMOVED, f));
                } else if (f.lastModified() != seen) {
                    files.put(f, Long.valueOf(f.lastModified()));
                    changes.add(new FileChangeEvent(this, FileChangeEvent.MODIFIED, f));
                }
            }
        }
        // Changes are gathered first and sent outside the lock, so a listener may call add or
        // remove without waiting on the lock.
        Object[] list = listeners.toArray();
        for (int c = 0; c < changes.size(); c++)
            for (int i = 0; i < list.length; i++)
                ((FileChangeListener) list[i]).fileChangeEvent((FileChangeEvent) changes.get(c));
    }
}
