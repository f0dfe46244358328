/*
 * Shows a help tip in a confirmation dialog whose buttons are OK plus one button per action
 * attached to the tip, then runs the action behind the chosen button. Tips the user disables are
 * recorded in the user's property list so they are not shown again. showTip first checks
 * suppression, and displayTip builds the buttons through createButtonModelsFor, which orders them
 * for the platform. Each action button returns startingValue plus its one-based position in the
 * tip's action list, and displayTip subtracts that offset to find the action.
 */
package com.caltavel;

import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

public class HelpController
{
    /**
     * Displays the given tip unless the user has suppressed it.
     * 
     * @return true if the tip was shown
     */
    public boolean showTip( Tip tip)
    {
        if ( canShowTip( tip))
        {
            displayTip( tip);
            return true;
        }
        
        return false;
    }
        
    protected void displayTip( Tip tip)
    {
        Confirmation.OptionPaneButtonModel[] options = createButtonModelsFor( tip);

        // OK is the default button on both platforms: it is first on macOS and last elsewhere.
        // With no actions the array has length 1, so either choice is index 0.
        int defaultIndex =  Utilities.isMacOSX() ? 0 : options.length-1;
        
        final int result = Confirmation.confirmMessageWithDisableOption(
                            tip.getTitle(),
                            tip.getText(), 
                            options, options[ defaultIndex], options[ defaultIndex]);
        
        System.out.println( "SHOW TIP RESULT=" + result);
        
        // Values above startingValue come only from action buttons. For example, the second action
        // returns 1002, which maps to list index 1002 - 1 - 1000 = 1.
        if ( result > startingValue)
        {
            List actions = tip.getActions();
            
            if ( actions != null)
            {
                Action action = (Action) actions.get( result - 1 - startingValue);
        
                if ( action != null) {
                    fireActionPerformed( action);
                }
            }
        }
                        
        // The disable choice is read from Confirmation after the dialog closes. When it is set,
        // the tip is suppressed even if an action was also run.
        if ( Confirmation.isYesToAll()) {
            disableTip( tip);
        }
    }
    
    protected boolean canShowTip( Tip tip)
    {
        PropertyList pList = PropertyList.forUser();
        // Suppressed tips are stored under a shared key as "com.caltavel.help.tip." plus the tip
        // ID; an absent key yields an empty list, so the tip is shown.
        List list = pList.get( "com.caltavel.dialogs.suppressed", new ArrayList());
        
        if ( !list.contains( "com.caltavel.help.tip." + tip.getID())) {
            return true;
        } else { 
            return false; 
        }
    }
    
    protected void disableTip( Tip tip)
    {
        PropertyList pList = PropertyList.forUser();
        List list = pList.get( "com.caltavel.dialogs.suppressed", new ArrayList());
        // Skipping an ID that is already present keeps the stored list free of duplicates; the
        // list is written back with put.
        if ( !list.contains( "com.caltavel.help.tip." + tip.getID())) 
        {
            list.add( "com.caltavel.help.tip." + tip.getID());
            pList.put( "com.caltavel.dialogs.suppressed", list);
        }
    }
    
    /**
     * The actions list stays null until the first addAction, and createButtonModelsFor treats null
     * as an OK-only dialog.
     */
    static class Tip
    {
        private String id;
        private String title;
        private String text;
        private List actions;
        
        public Tip( String id, String title, String text)
        {
            this.id = id;
            this.title = title;
            this.text = text;
        }
        
        public String getID() {
            return id;
        }
        
        public String getText() {
            return text;
        }
    
        public String getTitle()
        {
            return title;
        }
        
        public void addAction( Action action)
        {
            if ( actions == null) {
                actions = new ArrayList();
            }
            
            actions.add( action);
        }

        public List getActions() {
            return actions;
        }
    }
    
    protected Confirmation.OptionPaneButtonModel[] createButtonModelsFor( Tip tip) 
    {
        List actions = tip.getActions();
        
        if ( actions == null) {
            return new Confirmation.OptionPaneButtonModel[] {
                Confirmation.OK_OPTION
            };
        }
        
        if ( !Utilities.isMacOSX()) {
            return createButtonModelForPcUser( actions);
        } else {
            return createButtonModelForMacUser( actions);
        }
    }
    
    /**
     * Offset added to action return values so that displayTip can recognise action buttons.
     */
    private int startingValue = 1000;
    
    /**
     * Makes OK the right most button and puts the actions before it
     * in reverse order.
     */
    protected Confirmation.OptionPaneButtonModel[] createButtonModelForPcUser( List actions)
    {
        Confirmation.OptionPaneButtonModel[] options = new Confirmation.OptionPaneButtonModel[ actions.size() + 1];
        int j = 0;
        // Actions are laid out in reverse, but each keeps the value of its original index: actions
        // [A, B, C] become [C(1003), B(1002), A(1001), OK].
        for ( int i=actions.size()-1; i>=0; i--)
        {
            Action action = (Action) actions.get( i);
            // "Name" and "ShortDescription" are the keys behind Action.NAME and
            // Action.SHORT_DESCRIPTION.
            String text = (String) action.getValue( "Name");
            String tooltip = (String) action.getValue( "ShortDescription");
            options[ j] = new Confirmation.OptionPaneButtonModel( text, i+1+startingValue, tooltip);
            j++;
        }
        options[ options.length-1] = Confirmation.OK_OPTION;
        
        return options;
    }
    
    /**
     * Makes OK the left most button and adds the actions left to right.
     */
    protected Confirmation.OptionPaneButtonModel[] createButtonModelForMacUser( List actions)
    {
        Confirmation.OptionPaneButtonModel[] options = new Confirmation.OptionPaneButtonModel[ actions.size() + 1];

        // Actions [A, B, C] become [OK, A(1001), B(1002), C(1003)].
        options[0] = Confirmation.OK_OPTION;

        for ( int i=0; i<actions.size(); i++)
        {
            Action action = (Action) actions.get( i);
            String text = (String) action.getValue( "Name");
            String tooltip = (String) action.getValue( "ShortDescription");
            options[ i+1] = new Confirmation.OptionPaneButtonModel( text, i+1+startingValue, tooltip);
        }
        
        return options;
    }

    protected void fireActionPerformed( Action action) {
        // 1001 is the value of ActionEvent.ACTION_PERFORMED; the controller is given as the event
        // source.
        action.actionPerformed( new ActionEvent( this, 1001, "ActionCommandKey"));
    }
}
