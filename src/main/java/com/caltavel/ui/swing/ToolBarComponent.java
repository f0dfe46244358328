/*
 * Lets a toolbar show or hide a component's text and icon separately.
 */
package com.caltavel.ui.swing;

public interface ToolBarComponent
{

    public void showText(boolean bol);
    public void showIcon(boolean bol);

}
