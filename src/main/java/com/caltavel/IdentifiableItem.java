/*
 * Contract for objects whose string ID can be read and replaced.
 */
package com.caltavel;

public interface IdentifiableItem {
    
    public String getID();
    
    public void setID(String inID);
    
}
