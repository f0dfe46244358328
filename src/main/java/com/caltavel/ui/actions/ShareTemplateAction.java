/*
 * Lets the user pick template files in an ImportTemplate dialog, then collects recipient email
 * addresses and an optional comment in a modal dialog. It sends each chosen file through the
 * application's messaging service. Recipients that the service reports as failed are listed in a
 * message, one message per file that had failures. A null result from the template dialog, or a
 * canceled address dialog, ends the flow without sending.
 */
package com.caltavel.ui.actions;

import com.caltavel.Confirmation;
import com.caltavel.ImportTemplate;
import com.caltavel.ProjectView;
import com.caltavel.ui.VerticalFlowLayout;
import com.caltavel.ui.util.Resources;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Action to share templates with other users
 * 
 */
public class ShareTemplateAction extends AbstractAction {

    protected static transient Logger LOG = Logger.getLogger(ShareTemplateAction.class);

    private ProjectView projectView;

    public ShareTemplateAction(String text, Icon icon, ProjectView projectView) {
        super(text, icon);

        this.projectView = projectView;
    }

    public void actionPerformed(ActionEvent e) {
        // Passing null makes showDialog offer every template file from Resources.
        showDialog(projectView.getCanvasView().getCanvas(), "Share A Template", "Share Template", null);
    }

    private void showDialog(final Component parent, final String title, String actionBtnText, List templateFiles) {
        // The template dialog is owned by the window holding the canvas; the cast assumes that
        // window is a Frame.
        Frame frame = (Frame) SwingUtilities.windowForComponent(parent);
        ImportTemplate.ImportTemplateResult result = ImportTemplate.showAsDialog(frame, title, actionBtnText, templateFiles != null ? templateFiles : Resources.getInstance()
                .getTemplateFiles());
        if (result != null) {
            List files = result.getTemplateFiles();
            GetUserForTemplateShare dialog = new GetUserForTemplateShare();
            // show blocks here because the dialog is modal, so the checks below run only after the
            // user closes it.
            dialog.show();
            // result is set only by the send button, so closing the dialog any other way counts as
            // canceled.
            if (!dialog.canceled()) {
                String[] users = dialog.getEmailAddress();
                String comment = dialog.getComment();
                for (int i = 0; i < files.size(); i++) {
                    // The same recipient list and comment go with every file; the service returns
                    // the addresses that failed for this file.
                    String[] failedUsers = projectView.getApplication().getMessaging().sendTemplate(users, (File) files.get(i), comment);
                    if (failedUsers.length > 0) {
                        String failedList = "";
                        // Joins the failures with ", " and no trailing separator, e.g. {"a", "b"}
                        // becomes "a, b".
                        for (int j = 0; j < failedUsers.length; j++) {
                            failedList += failedUsers[j];
                            if (j < failedUsers.length - 1)
                                failedList += ", ";
                        }
                        Confirmation.confirmGenericMessage("Share Template", "The following were unable to recive the template:\n" + failedList);
                    }
                }
            }
        }
    }

    class GetUserForTemplateShare extends JDialog {
        JTextArea commentTxtArea = new JTextArea();
        JTextArea usersTxtArea = new JTextArea();
        JButton cancelBtn = new JButton("Cancel");
        JButton actionBtn = new JButton("Send Templates");
        /**
         * Starts false and becomes true only when the send button is pressed.
         */
        public boolean result = false;

        public GetUserForTemplateShare() {
            try {
                JPanel content = (JPanel) getContentPane();
                content.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
                content.setLayout(new VerticalFlowLayout());
                JLabel lbl1 = new JLabel("Enter the email addresses of Caltavel users with whom you");
                JLabel lbl1a = new JLabel("want to share this template, separated by semi-colons (';')");
                lbl1.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                lbl1a.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
                content.add(lbl1);
                content.add(lbl1a);
                JScrollPane sp1 = new JScrollPane(usersTxtArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
                sp1.setPreferredSize(new Dimension(325, 100));
                content.add(sp1);
                JLabel lbl2 = new JLabel("Comments (Optional):");
                lbl2.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                JScrollPane sp2 = new JScrollPane(commentTxtArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
                sp2.setPreferredSize(new Dimension(325, 150));
                content.add(lbl2);
                content.add(sp2);
                JPanel btnPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
                btnPane.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
                btnPane.add(cancelBtn);
                btnPane.add(actionBtn);
                getRootPane().setDefaultButton(actionBtn);
                cancelBtn.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Closes the dialog without setting result, which returns control to
                        // showDialog as a cancel.
                        hide();
                    }
                });
                actionBtn.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        result = true;
                        hide();
                    }
                });
                content.add(btnPane);
                // Modality is set before the caller shows the dialog, so show blocks;
                // setLocationRelativeTo(null) centers it on the screen.
                setModal(true);
                pack();
                setLocationRelativeTo(null);
            } catch (Exception e) {
                LOG.error("", e);
            }
        }

        public boolean canceled() {
            return !result;
        }

        public String[] getEmailAddress() {
            // Newlines and spaces are removed before splitting on ';', so "a@x; b@y\n" yields
            // ["a@x", "b@y"]; a trailing ';' adds no empty entry because split drops trailing
            // empty strings.
            String addresses = usersTxtArea.getText().replaceAll("\n", "").replaceAll(" ", "");
            return addresses.split(";");
        }

        public String getComment() {
            return commentTxtArea.getText();
        }
    }
}
