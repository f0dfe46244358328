/*
 * Names the preference keys for alerts, with a default for each key under the matching name. Add,
 * remove, general change, title change and position change alerts default to on; size, colour,
 * font, font alignment and border stroke changes default to off. Values are read and written
 * through the wrapped PropertyList returned by getStore.
 */
package com.caltavel;

import com.caltavel.util.PropertyList;

public class Preferences
{
    public static final String com_caltavel_alerts_add_key = "com.caltavel.alerts.add";

    public static final String com_caltavel_alerts_remove_key = "com.caltavel.alerts.remove";

    public static final String com_caltavel_alerts_change_key = "com.caltavel.alerts.change";

    public static final String com_caltavel_alerts_change_title_key = "com.caltavel.alerts.change.title";

    public static final String com_caltavel_alerts_change_position_key = "com.caltavel.alerts.change.position";

    public static final String com_caltavel_alerts_change_size_key = "com.caltavel.alerts.change.size";

    public static final String com_caltavel_alerts_change_color_key = "com.caltavel.alerts.change.color";

    public static final String com_caltavel_alerts_change_font_key = "com.caltavel.alerts.change.font";

    public static final String com_caltavel_alerts_change_font_alignment_key = "com.caltavel.alerts.change.font.alignment";

    public static final String com_caltavel_alerts_change_border_stroke_key = "com.caltavel.alerts.change.border.stroke";

    public static final boolean com_caltavel_alerts_add_default = true;

    public static final boolean com_caltavel_alerts_remove_default = true;

    public static final boolean com_caltavel_alerts_change_default = true;

    public static final boolean com_caltavel_alerts_change_title_default = true;

    public static final boolean com_caltavel_alerts_change_position_default = true;

    public static final boolean com_caltavel_alerts_change_size_default = false;

    public static final boolean com_caltavel_alerts_change_color_default = false;

    public static final boolean com_caltavel_alerts_change_font_default = false;

    public static final boolean com_caltavel_alerts_change_font_alignment_default = false;

    public static final boolean com_caltavel_alerts_change_border_stroke_default = false;

    /**
     * Public and assignable, so callers can replace it; forUser() fills it only while it is null.
     */
    public static Preferences forUser;

    private PropertyList store;

    public Preferences(PropertyList store)
    {
        this.store = store;
    }

    /**
     * Builds the shared instance over PropertyList.forUser() on the first call and returns that
     * same instance afterwards, unless the field has been reassigned.
     */
    public static Preferences forUser()
    {
        if (forUser == null)
            forUser = new Preferences(PropertyList.forUser());

        return forUser;
    }

    public PropertyList getStore()
    {
        return store;
    }
}
