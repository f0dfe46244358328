/*
 * KEEPS AN ORDERED LIST OF INSPECTORS WITH ONE MARKED AS LOADED. WHEN NONE HAS BEEN MARKED, THE
 * FIRST IN THE LIST COUNTS AS LOADED, OR NULL IF THE LIST IS EMPTY.
 */
package com.caltavel.ui.inspector;

import java.util.ArrayList;

public class InspectorGroup
{
    private ArrayList inspectors;

    private Inspector loadedInspector;
    
    public InspectorGroup()
    {
        inspectors = new ArrayList();
    }
    
    public void add(Inspector inspector)
    {
        inspectors.add(inspector);
    }
    
    public void remove(Inspector inspector)
    {
        // AN INSPECTOR NOT IN THE GROUP GIVES INDEX -1, WHICH ArrayList.remove REJECTS WITH AN
        // EXCEPTION.
        remove(inspectors.indexOf(inspector));
    }
    
    public Inspector remove(int index)
    {
        return (Inspector)inspectors.remove(index);
    }

    public void setLoadedInspector(Inspector inspector)
    {
        this.loadedInspector = inspector;
    }

    public void setLoadedInspector(int index)
    {
        // AN OUT OF RANGE INDEX IS IGNORED AND THE LOADED INSPECTOR STAYS AS IT WAS.
        if (index >= 0 && index < inspectors.size())
            loadedInspector = (Inspector)inspectors.get(index);
    }

    public Inspector getLoadedInspector()
    {
        return loadedInspector == null ? 
            (inspectors.isEmpty() ? null : (Inspector)inspectors.get(0)) : 
            loadedInspector;
    }
    
    public int getLoadedInspectorIndex()
    {
        return (inspectors.indexOf(getLoadedInspector()));
    }

    public ArrayList getInspectors()
    {
        return inspectors;
    }
    
    public int size()
    {
        return inspectors.size();
    }
}
