/*
 * Declares the property keys name, publicId and id for abstract user property panes.
 */
package com.caltavel;

import com.caltavel.ui.KPropertiesPane;

public abstract class UserPropertiesView extends KPropertiesPane {
    public static final String NAME = "name";

    public static final String PUBLIC_ID = "publicId";

    public static final String ID = "id";
}
