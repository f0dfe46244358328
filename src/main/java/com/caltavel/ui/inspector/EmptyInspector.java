/*
 * A PLACEHOLDER INSPECTOR THAT ONLY SHOWS THE UNAVAILABLE VIEW AND IGNORES BUILD AND DATA
 * REQUESTS.
 */
package com.caltavel.ui.inspector;

import java.awt.BorderLayout;
import java.util.Collection;

import javax.swing.Icon;

public class EmptyInspector extends Inspector
{
    public EmptyInspector()
    {
        this.setLayout(new BorderLayout());
        // THE MESSAGE IS FIXED HERE, SO THE NAME SET BELOW NEVER APPEARS IN IT.
        this.add(getUnavailableView(null), BorderLayout.CENTER);

        // GIVE THE INSPECTOR A NAME.
        this.setName("");
    }
    
    // UI METHODS
    
    public Icon getIcon() { return null; }
    
    public void buildInspector() {}
    
    public void updateData(Collection newData) {}
}
