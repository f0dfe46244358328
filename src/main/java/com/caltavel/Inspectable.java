package com.caltavel;

import com.caltavel.ui.inspector.InspectorGroup;

/**
 *
 * This interface defines the methods that are needed to inspect a Concept based on one or more properties.
 *
 */

public interface Inspectable
{
    /**
     * Allows the Inspector to get the running set of properties.
     * @return The main running set of Properties for the inspectable Thing.
     */

    InspectorGroup getInspectorGroup();
}
