package com.caltavel.ui.util;

import com.caltavel.util.Env;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * The images of the user interface, loaded by file name from com/caltavel/ui/resources/images/ on
 * the class path, and the template files of the Templates folder. Each icon is loaded once and
 * shared.
 */
public class Resources {
    private static final Logger LOG = Logger.getLogger(Resources.class);

    public static final String IMAGE_PATH = "com/caltavel/ui/resources/images/";

    private static Resources instance;

    private Map icons = new HashMap();

    public static synchronized Resources getInstance() {
        if (instance == null) {
            instance = new Resources();
        }
        return instance;
    }

    /**
     * A name that no image file holds gives an empty icon (width and height -1), never null, so
     * callers can set it on their components as they are.
     */
    public synchronized ImageIcon getIconResource(String name) {
        ImageIcon icon = (ImageIcon) icons.get(name);
        if (icon == null) {
            // The class loader takes the name without a leading slash, so IMAGE_PATH must not
            // start with one.
            URL url = Resources.class.getClassLoader().getResource(IMAGE_PATH + name);
            if (url != null) {
                icon = new ImageIcon(url);
            } else {
                LOG.warn("image not found: " + IMAGE_PATH + name);
                icon = new ImageIcon();
            }
            // Missing names are cached as well, so each one is warned about once and not looked up
            // again.
            icons.put(name, icon);
        }
        return icon;
    }

    /**
     * The template files kept in the Templates folder (Env.TEMPLATES_HOME), sorted by name; the
     * folder's TemplateHeaders.xml cache and hidden files are left out.
     */
    public List getTemplateFiles() {
        List list = new ArrayList();
        String home = null;
        // A NullPointerException here is taken as no folder set, and the list comes back empty.
        try {
            home = Env.get(Env.TEMPLATES_HOME);
        } catch (NullPointerException e) {
            LOG.warn("no templates folder set", e);
        }
        // listFiles gives null when the folder is missing or is not a directory; both give an
        // empty list.
        File[] files = home == null ? null : new File(home).listFiles();
        if (files != null) {
            // Files compare by abstract path name, and whether case counts depends on the
            // platform.
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile() && !files[i].isHidden() && !files[i].getName().startsWith(".")
                        && !files[i].getName().equals("TemplateHeaders.xml")) {
                    list.add(files[i]);
                }
            }
        }
        return list;
    }
}
