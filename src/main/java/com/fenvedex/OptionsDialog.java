/*
 * Builds a tabbed dialog with a General tab for the preferences panel and, when both view names
 * and a class are given, one tab for each view that is found, listing that view's columns for the
 * class. OK and Cancel both use this dialog as their action listener. On OK the preferences are
 * stored, the context is saved and the explorer views are refreshed, and only then is the command
 * passed to the base dialog.
 */
package com.fenvedex;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * The Options dialog of the explorer: its preferences, kept in the configuration file, and, when
 * opened for a class from a view (Set View...), the columns each view shows for that class.
 */
public class OptionsDialog extends BaseDialog {

    private final PreferencesPanel preferences = new PreferencesPanel();

    public OptionsDialog(Frame parent, boolean modal) {
        // With null for both, no view tabs are added, so only the General tab appears.
        this(parent, modal, null, null);
    }

    public OptionsDialog(Frame parent, boolean modal, String[] viewNames, ClassMeta meta) {
        super(parent, modal);
        setTitle("Options");

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("General", preferences);
        if (viewNames != null && meta != null) {
            for (int i = 0; i < viewNames.length; i++) {
                // A name that matches no view is skipped, so there can be fewer view tabs than
                // names.
                ClassGroup view = AppContext.getInstance().findView(viewNames[i]);
                if (view != null) {
                    JList columns = new JList(view.getOrAddClass(meta).getColumnNames());
                    JScrollPane scroll = new JScrollPane(columns);
                    scroll.setBorder(BorderFactory.createTitledBorder(meta.getClassName()));
                    tabs.addTab(viewNames[i], scroll);
                    // Each view tab is selected as it is added, so the dialog opens on the last
                    // view tab rather than on General.
                    tabs.setSelectedComponent(scroll);
                }
            }
        }

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton("OK");
        // actionPerformed compares this command with "OK"; the two strings must stay the same for
        // OK to save.
        ok.setActionCommand("OK");
        ok.addActionListener(this);
        JButton cancel = new JButton("Cancel");
        cancel.setActionCommand("Cancel");
        cancel.addActionListener(this);
        buttons.add(ok);
        buttons.add(cancel);
        // Pressing Enter in the dialog acts as OK.
        getRootPane().setDefaultButton(ok);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // The dialog is packed before it is centred, so the centring uses the final size.
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * OK stores the preferences in the configuration file, so they are kept between runs.
     */
    public void actionPerformed(ActionEvent e) {
        if ("OK".equals(e.getActionCommand())) {
            preferences.saveSettings();
            // This runs after saveSettings, so the settings are in place before the save.
            AppContext.saveIfLoaded();
            // The refresh is skipped when no explorer window exists.
            if (ExplorerWindow.instance != null) ExplorerWindow.instance.refreshViews();
        }
        // OK and Cancel both reach the base handler; OK gets there only after the save steps.
        super.actionPerformed(e);
    }
}
