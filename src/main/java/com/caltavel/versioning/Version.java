package com.caltavel.versioning;

import com.caltavel.security.Principal;

/**
 * A numbered copy of a document, kept when its owner versioned it.
 */
public class Version extends Draft
{
    private int versionNumber;

    public Version(String id, int versionNumber, String location, Principal possessor)
    {
        // The name is built from the number, so version 3 is named "Version 3".
        super(id, "Version " + versionNumber, location, possessor);
        this.versionNumber = versionNumber;
    }

    public int getVersionNumber()
    {
        return versionNumber;
    }

    /** When the version was made. */
    public long getVersioned()
    {
        // This is the copy's modification time, so a later write to the copy changes it.
        return getModified();
    }
}
