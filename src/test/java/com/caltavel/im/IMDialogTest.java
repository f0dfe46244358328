/*
 * Builds an IMDialog on the event dispatch thread from a sessions view and its changer, checks
 * that the view ends up inside the dialog, then disposes the dialog.
 */
package com.caltavel.im;

import static org.junit.Assert.*;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The conversations dialog.
 */
public class IMDialogTest {

    @Test
    public void aDialogMadeWithItsViewsShowsTheSessionsView() throws Exception {
        final IMSessionsView view = new IMSessionsView();
        final IMDialog[] dialog = new IMDialog[1];
        // invokeAndWait returns only after the dialog is built, so dialog[0] is set when the
        // assertion reads it; the one-element array carries the result out of the Runnable.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            dialog[0] = new IMDialog(null, view, null, new IMSessionsViewChanger(view));
        }});
        assertTrue(SwingUtilities.isDescendingFrom(view, dialog[0]));
        dialog[0].dispose();
    }
}
