package com.caltavel.ui.util;

import java.awt.Color;

/**
 * The colours the inspectors offer as swatches, from black through the greys to the hues.
 */
public class DefaultColors {
    private static final Color[] COLORS = {
        Color.black, new Color(102, 102, 102), new Color(204, 204, 204), Color.white,
        new Color(204, 0, 0), new Color(255, 102, 0), new Color(255, 204, 102), new Color(255, 255, 153),
        new Color(51, 153, 51), new Color(153, 204, 153), new Color(0, 102, 204), new Color(153, 204, 255),
        new Color(102, 51, 153), new Color(204, 153, 204)
    };

    public static ColorHolder[] getColors() {
        // New holders and a new array on every call, so one caller's array or holders never reach
        // another's, and COLORS itself is never handed out.
        ColorHolder[] holders = new ColorHolder[COLORS.length];
        for (int i = 0; i < COLORS.length; i++) {
            holders[i] = new ColorHolder(COLORS[i]);
        }
        return holders;
    }
}
