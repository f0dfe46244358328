/*
 * Declares the contract for a titled view with an icon that depends on expanded state, plus
 * refresh, initialize and close calls.
 */
package com.fenvedex;

public interface ContentView
{
    String getIconName(boolean expanded);

    String getTitle();

    String getShortTitle();
    
    void refresh();
    
    void initialize();

    void close();
}
