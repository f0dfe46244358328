package com.caltavel.ui;

import java.io.File;
import java.net.URL;

/**
 * <p>Description: caltavel interface for adding content to items/concepts</p>
 *******************************************************************************
 */

public interface AddFile
{
    /**
     * Adds every file in the array; the other overloads take one file or a URL.
     */
    public void add(File[] file);

    public void add(File file);

    public void add(URL url);
}
