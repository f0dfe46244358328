package com.caltavel.versioning;

import com.caltavel.security.Principal;

import java.io.File;

/**
 * One person's copy of a document: the possessor, and where the copy lies.
 */
public class Draft
{
    private String id;
    private String name;
    private String location;
    private Principal possessor;

    public Draft(String id, String name, String location, Principal possessor)
    {
        this.id = id;
        this.name = name;
        this.location = location;
        this.possessor = possessor;
    }

    public String getID()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getLocation()
    {
        return location;
    }

    /** When the copy was last written, in milliseconds. */
    public long getModified()
    {
        // File.lastModified gives 0 when the copy does not exist.
        return new File(location).lastModified();
    }

    public Principal getPossessor()
    {
        return possessor;
    }

    public String toString()
    {
        // For a version this is its label, such as "Version 3".
        return name;
    }
}
