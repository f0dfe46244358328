/*
 * A composite icon node showing the "folder.png" image, set editable and not connectable, whose
 * type is reported as FOLDER.
 */
package com.caltavel.ui;

import com.caltavel.ui.util.Resources;

import org.apache.log4j.Logger;

public class KFolder extends KCompositeIcon {
	private static transient Logger LOG = Logger.getLogger(KFolder.class);
    
    public KFolder() {
        super();
        setIcon(Resources.getInstance().getIconResource("folder.png"));
        setIsConnectable(false);
        setIsEditable(true);
    }
    

    @Override
    public int getType() {
    	return FOLDER;
    }
}
