/*
 * Builds a titled panel holding an editable people combo box and an add button, drawn over a
 * rounded gradient background. Pressing the button reads whatever the combo editor holds, whether
 * typed text or a chosen entry, and hands it to the supplied add action as the event source.
 * ShareProjectWithUserAction is one such action. It splits that text on commas and resolves or
 * creates a user for each address. It then sends invitations to Caltavel users and puts each user
 * on the ACL of the loaded project or of the selected items, asking before it re-shares.
 */
package com.caltavel;

import com.garretor.jxta.presence.PresenceData;
import com.caltavel.concept.Concept;
import com.caltavel.controllers.ConceptController;
import com.caltavel.invitation.InvitationFactory;
import com.caltavel.models.ConceptModel;
import com.caltavel.security.acl.Permissions;
import com.caltavel.ui.VerticalFlowLayout;
import com.caltavel.ui.actions.AddUserAction;
import com.caltavel.ui.swing.AutomaticCompletion;
import com.caltavel.ui.swing.KBasicPanelUI;
import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.swing.Tools;
import com.caltavel.user.Person;
import com.caltavel.user.User;
import com.caltavel.user.UserFactory;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * A panel with an editable combo box so the user can find people
 * in their people list and select them. There is also a button
 * for adding people to an ACL.
 * 
 */
public class UsersComboBoxView extends JPanel {

    /** Log4j Category. */
    private static transient Logger LOG = Logger.getLogger(UsersComboBoxView.class);
    /** <code>PeopleListModel</code> */
    private PeopleListModel model;
    /** <code>AutomaticCompletion</code> */
    private AutomaticCompletion automaticCompletion;
    /** The combo box were users are entered / selected. */
    private JComboBox peopleCmbBox;
    /** Add button. */
    private JButton addPersonBtn;
    /** <code>AbstractAction</code> to add user to ACL. */
    private AbstractAction addPersonAction;

    /**
     * Wires the model into the combo box and, when one is given, lets the completion helper attach
     * itself to the box. A null title skips the label. A null add action gives a disabled button
     * labelled "Add", while a non-null action lends its NAME value, cast to String, as the button
     * text.
     */
    public UsersComboBoxView(String title, PeopleListModel model, AutomaticCompletion automaticCompletion, AbstractAction addPersonAction) {

        this.model = model;
        this.automaticCompletion = automaticCompletion;
        this.addPersonAction = addPersonAction;

        setLayout(new BorderLayout());

        JPanel contentPane = new JPanel(new VerticalFlowLayout());
        if (title != null) {
            contentPane.add(new JLabel(title, SwingConstants.LEFT));
        }

        JPanel btnPane = new JPanel();
        btnPane.setLayout(new BoxLayout(btnPane, BoxLayout.X_AXIS));

        // The people model serves directly as the combo box model. The box is editable so that
        // free text, such as a list of addresses, can be typed as well as picked.
        peopleCmbBox = new JComboBox(model);
        peopleCmbBox.setEditable(true);
        peopleCmbBox.setOpaque(false);
        if (automaticCompletion != null) {
            automaticCompletion.setComboBox(peopleCmbBox);
        }
        btnPane.add(peopleCmbBox);

        if (addPersonAction != null) {
            addPersonBtn = new JButton((String) addPersonAction.getValue(Action.NAME));
        } else {
            addPersonBtn = new JButton("Add");
            addPersonBtn.setEnabled(false);
        }
        // The listener is attached even when the button starts disabled; without an add action it
        // logs the item and does nothing more.
        addPersonBtn.addActionListener(new UsersComboBoxAddActionDirector());
        addPersonBtn.setOpaque(false);
        btnPane.add(addPersonBtn);

        contentPane.add(btnPane);

        contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // The custom UI paints the rounded background behind the title and controls of the content
        // pane.
        contentPane.setUI(new UsersComboBoxViewUI());

        add(contentPane, BorderLayout.CENTER);
    }

    public void setDefaultFocus() {
        peopleCmbBox.grabFocus();
    }
    
    public void clear() {
        // Selects the first entry of the model, so the model must hold at least one item;
        // JComboBox rejects index 0 on an empty model.
        peopleCmbBox.setSelectedIndex(0);
    }
    
    /**
     * Bridges the button to the add action so that the action receives the editor's content rather
     * than the button as its event source.
     */
    class UsersComboBoxAddActionDirector implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            ComboBoxEditor editor = peopleCmbBox.getEditor();
            // The editor item is read instead of the selected item, so text that has been typed
            // but not committed is included.
            Object item = editor.getItem();

            LOG.debug(item);

            // Keeps the button event's id and command but swaps the source for the item, which
            // ShareProjectWithUserAction casts to a String of addresses.
            ActionEvent ae = new ActionEvent(item, e.getID(), e.getActionCommand());
            
            if (addPersonAction != null) {
                addPersonAction.actionPerformed(ae);
            }
        }
    }
    
    /**
     * An inner UI class that paints a rounded rect on the component.
     */
    class UsersComboBoxViewUI extends KBasicPanelUI {
        /**
         * Vertical gradient from near-white to light grey over the first 15 pixels, both with
         * alpha 225; below y = 15 the acyclic paint keeps the second color.
         */
        private GradientPaint enabledPaint = new GradientPaint(0, 0, new Color(255, 255, 255, 225), 0, 15, new Color(230, 230, 230, 225));
        private int cornerRadius = 10;
        
        public void paint(Graphics g, JComponent c) {
            super.paint(g, c);

            Graphics2D g2d = (Graphics2D) g;
            Tools.setAntialiasOnGraphcis(g2d, true);
            g2d.setPaint(enabledPaint);
            // Traces the outline with quadratic corners of radius 10, using width - 1 and height -
            // 1 so the border stroke stays inside the component. For a 200 by 50 panel the path
            // runs from (10,0) round to (0,10), down to (0,40), round to (10,49), across to
            // (190,49), round to (199,40), up to (199,10) and round to (190,0).
            GeneralPath curve = new GeneralPath();
            curve.moveTo(cornerRadius, 0);
            curve.quadTo(0, 0, 0, cornerRadius);
            curve.lineTo(0, c.getHeight() - cornerRadius);
            curve.quadTo(0, c.getHeight() - 1, cornerRadius, c.getHeight() - 1);
            curve.lineTo(c.getWidth() - cornerRadius, c.getHeight() - 1);
            curve.quadTo(c.getWidth() - 1, c.getHeight() - 1, c.getWidth() - 1, c.getHeight() - cornerRadius);
            curve.lineTo(c.getWidth() - 1, cornerRadius);
            curve.quadTo(c.getWidth() - 1, 0, c.getWidth() - cornerRadius, 0);
            curve.closePath();
            // Filled first and stroked after, so the border color sits on top of the gradient's
            // edge.
            g2d.fill(curve);
            g2d.setPaint(KColor.COMPONENT_BORDER_COLOR);
            g2d.draw(curve);
        
        }
    }    
    
    /**
     * Shares the project with the comma-separated addresses carried as the event source, handling
     * the entries in order. A return inside the loop skips every remaining entry, and any
     * exception ends the whole run with an error message.
     */
    static class ShareProjectWithUserAction extends AddUserAction {
        public ShareProjectWithUserAction(String text, Icon icon, ProjectView projectView) {
            super(text, icon, projectView);
        }
        
        public void actionPerformed(ActionEvent e) {
            try {
                String emailAddress = (String) e.getSource();
                UserServices us = getProjectView().getApplication().getUserServices();
                String users[] = emailAddress.split(",");
                for (int i = 0; i < users.length; i++) {
                    String email = users[i];
                    // A user already known to the user services skips straight to sharing; only
                    // unknown addresses go through validation and the account lookup.
                    User user = us.getUser(email);
                    if (user == null) {
                        if (!Utilities.isEmailValid(email)) {
                            Confirmation.confirmMessage("Malformed Email Adress", "Please enter a correct email address");
                            // An invalid address ends the whole action, so later entries in the
                            // list are not shared either.
                            return;
                        }
                        // Starts true so that an address whose server record has no status, or one
                        // not online in testing mode, ends up as a non-Caltavel person.
                        boolean addUserAsNonCaltavelPerson = true;
                        AccountService acctService = us.getAccountInformationForEmailFromServer(email);
                        // In testing mode the server lookup still runs, but only online presence
                        // decides. Anyone not online falls through as a non-Caltavel person.
                        if (PropertyList.forApp().get("testing-account", false)) {
                            PresenceData presenceData = getProjectView().getApplication().getMessaging().getPresenceManager().getOnlineUsersPresenceData(email);
                            if (presenceData != null) {
                                Confirmation.confirmMessage("Share Project", email + " is an online Caltavel user. [testing-mode-message]");
                                user = UserFactory.createPerson(presenceData.getName(), presenceData.getEmail());
                                user.setID(presenceData.getID());
                                us.addNewUser(user);
                                addUserAsNonCaltavelPerson = false;
                            }
                        }
                        else if (acctService != null && !acctService.hasNoStatus()) {
                            // A record with a status makes this an account user, unless its holder
                            // is not in good standing and the prompt below returns 0.
                            addUserAsNonCaltavelPerson = false;
                            LOG.info("Account Status: " + acctService.getStatus());
                            if (!acctService.isInGoodStanding()) {
                                int result = Confirmation.confirmMessage("Share Project", email + " does not currently have an active Caltavel Account. Would you like to send them email updates? ", Confirmation.YES_NO_OPTIONS, Confirmation.NO_OPTION, Confirmation.YES_OPTION);
                                // A result of 0 turns the address back into a non-Caltavel person
                                // instead of an account user.
                                if (result == 0) {
                                    addUserAsNonCaltavelPerson = true;
                                }
                            }
                            if (!addUserAsNonCaltavelPerson) {
                                // The user is built from the server account and registered, except
                                // when it equals the local user, which is not added to its own
                                // list.
                                user = us.createUserUsingInformationFromAccountService(acctService.getAccountID());
                                LOG.info("Add User: " + user);
                                if (!user.equals(us.getLocalUser())) {
                                    us.addNewUser(user);
                                }
                            }
                        }
                        else if (acctService == null) {
                            // A failed lookup leaves the user null, so after this message nothing
                            // is shared for this address and the loop moves on to the next one.
                            Confirmation.confirmMessage("Error", "There was an error trying to access the account information. Please try again.");
                            addUserAsNonCaltavelPerson = false;
                        }
                        if (addUserAsNonCaltavelPerson) {
                            int result = 0;
                            if (result != 0) {
                                return;
                            }
                            // The new person is marked as a buddy before being added to the user
                            // services.
                            user = UserFactory.createNonCaltavelPerson(email);
                            ((Person) user).setIsBuddy(true);
                            us.addNewUser(user);
                        }
                    }
                    LOG.info("User to add to project: " + user);
                    // A null user, as after a failed account lookup, is skipped without sharing.
                    if (user != null) {
                        if (!us.isLocalUser(user.getID())) {
                            // Invitations go only to Caltavel users. Non-Caltavel persons are added to
                            // ACLs without one.
                            if (us.isCaltavelUser(user.getID())) {
                                getProjectView().getApplication().getMessaging().sendInvitation(InvitationFactory.createInvitation(getProjectView().getApplication().getUserServices().getLocalUser(), user));
                            }
                            // When the loaded project's type is 1001, the user goes on that
                            // project's ACL through the project view's own controller. Otherwise
                            // each selected item that passes the can-add-user filter receives the
                            // user.
                            if (getProjectView().getLoadedProject().getType() == 1001) {
                                ConceptController controller = (ConceptController) getProjectView().getController();
                                if (controller.isUserOnAcl(user)) {
                                    if (!confirmReShareProject(user)) {
                                        // Declining here ends the whole action, including any
                                        // addresses still to come.
                                        return;
                                    }
                                }
                                controller.addUser(user, Permissions.Write(), true, false);
                            }
                            else {
                                boolean shareProjectWithUserAction = true;
                                List selections = getProjectView().getSelectionModel().getSelected(getProjectView().getSelectionModel().getCanAddUserItemsSelectionFilter());
                                // One controller over a fresh model is reused for every selected
                                // item by swapping its concept.
                                ConceptController controller = new ConceptController(new ConceptModel(getProjectView().getApplication().getDataServices(), null, false));
                                for (int j = 0; j < selections.size(); j++) {
                                    // Reset for each item so that a declined re-share on one item
                                    // does not block the next.
                                    shareProjectWithUserAction = true;
                                    controller.setConcept((Concept) selections.get(j));
                                    if (controller.isUserOnAcl(user)) {
                                        // Declining skips only this item, unlike the project path,
                                        // which returns.
                                        shareProjectWithUserAction = confirmReShareProject(user);
                                    }
                                    if (shareProjectWithUserAction){
                                        controller.addUser(user, Permissions.Write(), true, false);
                                    }
                                }
                            }
                        }
                        else {
                            // Reached when the resolved user is the local user.
                            Confirmation.confirmMessage("Share Project Error", "Unable to add \""+email+"\" to the project. Please try again.");
                        }
                    }
                }
            }
            catch (Exception x) {
                // Errors are logged with their stack trace and shown to the user with the
                // exception message.
                LOG.error("", x);
                Confirmation.confirmMessage("Share Project Error", "Error: "+x.getMessage()+". Please try again.");
            }
        }
    }

    /**
     * Returns true only when the dialog returns 0; both share paths take that result as consent to
     * re-share.
     */
    private static boolean confirmReShareProject(User user) {
        return Confirmation.confirmMessage("Share Project", user.getFormattedName() + " is already apart of this project. Sharing this project again will re-send all items in the project. Are you sure you want to continue?", Confirmation.YES_NO_OPTIONS, null, null) == 0;
    }

}
