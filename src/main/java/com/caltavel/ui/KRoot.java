/*
 * A composite icon node drawn with a house image, editable but not connectable, whose getType
 * reports the ROOT type code.
 */
package com.caltavel.ui;

import com.caltavel.ui.util.Resources;

import org.apache.log4j.Logger;

public class KRoot extends KCompositeIcon 
{    
    private static transient Logger LOG = Logger.getLogger(KRoot.class);
    
    public KRoot()
    {
        super();
        
        setIcon(Resources.getInstance().getIconResource("house.png"));
        setIsConnectable(false);
        setIsEditable(true);
    }
    
    public int getType()
    {
        return (ROOT);
    }
    
}
