package com.caltavel;

import com.caltavel.util.PropertyList;

import org.apache.log4j.Logger;

/**
 * Controller for the project sidebar.
 */
public class ProjectSidebarController {
    /**
     * The key for computing visibility of the custom view
     */
    public final static String VISIBILITY_PROPERTY_KEY = "com.caltavel.details.sidebar.visible";

    private static Logger LOG = Logger.getLogger(ProjectSidebarController.class);

    private ProjectSidebar view;

    /**
     * Constructor
     * 
     * @param view The custom view
     */
    public ProjectSidebarController(ProjectSidebar view) {
        this.view = view;
        // Restores the user's saved visibility, defaulting to hidden when nothing has been stored.
        view.setVisible(PropertyList.forUser().get(VISIBILITY_PROPERTY_KEY, false));
    }

    /**
     * @return The sidebar view
     */
    public ProjectSidebar getView() {
        return view;
    }

    /**
     * @param visible true if the custom view is visible, false if not.
     */
    public void setViewVisible(boolean visible) {
        view.setVisible(visible);
        /* Keep track of the new visibility state. */
        PropertyList.forUser().put(VISIBILITY_PROPERTY_KEY, visible);
    }

    /**
     * @return true if the custom view is visible, false if not.
     */
    public boolean isViewVisible() {
        // Reads the live component state rather than the stored property.
        return view.isVisible();
    }
}
