/*
 * A composite icon node drawn with a project folder image, editable but not connectable, whose
 * getType reports the PROJECT_BUNDLE type code.
 */
package com.caltavel.ui;

import com.caltavel.ui.util.Resources;

import org.apache.log4j.Logger;

public class KProjectBundle extends KCompositeIcon {

    
    private static transient Logger LOG = Logger.getLogger(KProjectBundle.class);
    
    public KProjectBundle()
    {
        super();
        
        setIcon (Resources.getInstance().getIconResource("folder_project.png"));
        setIsConnectable(false);
        setIsEditable(true);
    }
    
    public int getType()
    {
        return (PROJECT_BUNDLE);
    }
    
}
