/*
 * One change that a WatchedList found, with that list as its source: the file, and whether it was
 * modified or removed, as one of the two constants below.
 */
package com.caltavel.components.pmfw.event;

import java.io.File;
import java.util.EventObject;

/**
 * A change of a watched file: MODIFIED (1) or REMOVED (2).
 */
public class FileChangeEvent extends EventObject
{
    public static final int MODIFIED = 1;
    public static final int REMOVED = 2;

    private int type;
    private File file;

    public FileChangeEvent(Object source, int type, File file)
    {
        super(source);
        this.type = type;
        this.file = file;
    }

    public int getType()
    {
        return type;
    }

    public File getFile()
    {
        return file;
    }
}
