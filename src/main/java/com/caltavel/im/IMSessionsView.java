/*
 * A Swing card panel showing one scrollable IMView per IM session, plus a grey hint card named
 * "empty" that is added first, so CardLayout shows it when the panel is built. addSession wraps
 * each session's view in a scroll pane, stores it in sessionComps under the session ID, adds it as
 * a card under that same ID and fires "sessionAdded". A CloseSessionHandler registered on each
 * session calls removeSession when the session closes; removeSession drops the card and fires
 * "sessionRemoved". setSessionsManager should run before addSession or startSession, since both
 * read imSessionsManager.
 */
package com.caltavel.im;

import com.caltavel.Application;
import com.caltavel.Confirmation;
import com.caltavel.user.User;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.dnd.DropTarget;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class IMSessionsView extends JPanel {
    private static transient Logger                LOG = Logger.getLogger(IMSessionsView.class.getName());
    
    /**
     * The same CardLayout instance must be passed to show, which is why it is kept as a field.
     */
    protected CardLayout                           cards   = new CardLayout();
    /**
     * Maps a session ID to its JScrollPane card, using the same string that names the card in the
     * CardLayout.
     */
    protected Map                                  sessionComps;
    protected IMSessionsManager                    imSessionsManager;
    
    /**
     * @return the imSessionsManager
     */
    public IMSessionsManager getSessionsManager() {
        return imSessionsManager;
    }
    
    /**
     * @param imSessionsManager the imSessionsManager to set
     */
    public void setSessionsManager(IMSessionsManager imSessionsManager) {
        this.imSessionsManager = imSessionsManager;
        // Drops on the panel itself go to a plain IMDropHandler, and each call replaces the
        // earlier drop target.
        IMDropHandler imDropHandler = new IMDropHandler(imSessionsManager);
        setDropTarget(new DropTarget(this, imDropHandler));
    }
    
    
    public IMSessionsView() {
        setLayout(cards);
        setBackground(Color.WHITE);
        putClientProperty("Panel.useBackground", "true");
        sessionComps = new HashMap();
        
        JLabel msg1 = new JLabel("Double click a person  ", SwingConstants.CENTER);
        JLabel msg2 = new JLabel("to start a conversation.  ", SwingConstants.CENTER);
        JLabel msg3 = new JLabel("or  ", SwingConstants.CENTER);
        JLabel msg4 = new JLabel("Drag a person onto a conversation  ", SwingConstants.CENTER);
        JLabel msg5 = new JLabel("to add them to that conversation  ", SwingConstants.CENTER);

        msg1.setForeground(Color.LIGHT_GRAY);
        msg2.setForeground(Color.LIGHT_GRAY);
        msg3.setForeground(Color.LIGHT_GRAY);
        msg4.setForeground(Color.LIGHT_GRAY);
        msg5.setForeground(Color.LIGHT_GRAY);
        msg1.setFont(new Font(msg1.getFont().getName(), Font.BOLD, 16));
        msg2.setFont(new Font(msg2.getFont().getName(), Font.BOLD, 16));
        msg3.setFont(new Font(msg2.getFont().getName(), Font.BOLD, 16));
        msg4.setFont(new Font(msg2.getFont().getName(), Font.BOLD, 16));
        msg5.setFont(new Font(msg2.getFont().getName(), Font.BOLD, 16));
        msg1.setAlignmentX(Component.CENTER_ALIGNMENT);
        msg2.setAlignmentX(Component.CENTER_ALIGNMENT);
        msg3.setAlignmentX(Component.CENTER_ALIGNMENT);
        msg4.setAlignmentX(Component.CENTER_ALIGNMENT);
        msg5.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        JPanel emptyPane = new JPanel();
        emptyPane.setBackground(Color.WHITE);
        emptyPane.putClientProperty("Panel.useBackground", "true");
        emptyPane.setLayout(new BoxLayout(emptyPane, BoxLayout.Y_AXIS));
        emptyPane.add(Box.createVerticalGlue());
        emptyPane.add(msg1);
        emptyPane.add(msg2);
        emptyPane.add(msg3);
        emptyPane.add(msg4);
        emptyPane.add(msg5);
        emptyPane.add(Box.createVerticalGlue());
        
        
        // Being the first card added, "empty" is the one CardLayout displays until show picks
        // another.
        add("empty", emptyPane);
    }
    
    
    public void addSession(IMSession session) {
        // Each session gets its own handler built from the manager held at this moment.
        IMDropHandler imDropHandler = new IMViewDropHandler(imSessionsManager);
        IMView view = new IMView(session);
        // The close listener is what later calls removeSession, so every added session removes its
        // own card when closed.
        session.addSessionListener(new CloseSessionHandler());
        JScrollPane scrollPane = new JScrollPane(view, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // The scroll pane and the view share one handler, so a drop on either part of the card
        // reaches it.
        scrollPane.setDropTarget(new DropTarget(scrollPane, imDropHandler));
        view.setDropTarget(new DropTarget(view, imDropHandler));
        // The map key and the card name are the same ID, which keeps show(id) and removeSession
        // pointing at the same card.
        sessionComps.put(session.getID(), scrollPane);
        add(session.getID(), scrollPane);
        validate();
        // With a null old value the event always fires, which lets IMSessionsViewChanger add a tab
        // for the session.
        firePropertyChange("sessionAdded", null, session);
    }
    
    public void removeSession(IMSession session) {
    	// remove returns null for an unknown or already removed ID, so a second close changes
    	// nothing and fires no event.
    	Component c = (Component) sessionComps.remove(session.getID());
    	if (c != null) {
    		remove(c);
    		validate();
    		repaint();
    		firePropertyChange("sessionRemoved", null, session);
    	}
    }
    
    public void show(String id) {
        cards.show(this, id);
    }
    
    class IMViewContainerListener extends ContainerAdapter {

		@Override
		public void componentAdded(ContainerEvent e) {
		}
		
		
		@Override
		public void componentRemoved(ContainerEvent e) {
		}


    }

    
    
    /**
     * Start an IMSession with the given user
     * @param user The user we are chatting with
     */
    public void startSession(User user) {
    	List users = new ArrayList();
    	users.add(user);
    	startSession(users);
    }
    
    /**
     * Start an IMSession with the given list of users
     * @param users The users we are chatting with
     */
    public void startSession(List users) {
    	// The card is added before any invitation is sent, so the session is already visible while
    	// members are invited.
    	IMSession session = IMSessionFactory.createSession(
    			getSessionsManager().getApplication(), 
    			getSessionsManager().getApplication().getUserServices().getLocalUser());
    	
    	// add the session, and invite the users
		addSession(session);
		for (int i=0; i<users.size(); i++) {
			User user = (User) users.get(i);
			session.inviteMember(user.getPublicID());    		
		}       	
    }
    
    
    /**
     * Handles people dropped onto an existing conversation card, asking whether to add them to
     * that conversation.
     */
    public static class IMViewDropHandler extends IMDropHandler {

		/**
		 * @param imSessionsManager
		 */
		public IMViewDropHandler(IMSessionsManager imSessionsManager) {
			super(imSessionsManager);
		}
		
		
        public void importUsers(List users) {
        	// Only online users are kept; if none remain, no dialog is shown.
        	users = getOnlineUsers(users);
        	if (users.size() == 0) return;
        	String msg="";
        	// With two users named Ann and Bo, msg becomes "Ann" "Bo" plus a trailing space, which
        	// trim then removes.
        	for (int j = 0; j < users.size(); j++) {
        		User user = (User) users.get(j);
        		msg += "\"" + user.getFormattedName() + "\" ";
        	}
        	msg = msg.trim();
            int value = Confirmation.confirmAddUserToIMSession(msg);           
            if (value == JOptionPane.YES_OPTION) {
               	Application app = getIMSessionsManager().getApplication();
                // The component the drop landed on is cast to the session's scroll pane, and its
                // viewport gives the IMView and so the session.
                JScrollPane scrollPane = (JScrollPane) getComponent();
                IMView view = (IMView) scrollPane.getViewport().getView();
                IMSession session = view.getSession();
                for (int j = 0; j < users.size(); j++) {
                    User user = (User) users.get(j);
                    // Presence is checked again for each user after the dialog, and offline users
                    // get the offline dialog instead of an invite.
                    if (app.getMessaging().getPresenceManager().getStatus(user.getPublicID()).equals("Online")) {
                    	// Existing members are not invited twice; a message is shown instead.
                    	if (!session.hasMember(user.getPublicID())) {
                    		session.inviteMember(user.getPublicID());
                    	}
                    	else {
                    		Confirmation.confirmGenericMessage("Add Person to Conversation", "This person is already involved in this converation.");
                    	}
                    }
                    else {
                    	showOfflineDialog(user);
                    }
                }
            } else if (value == JOptionPane.NO_OPTION) {
            	// Answering No hands the users to the base handler, while any other answer, such
            	// as closing the dialog, does nothing.
            	super.importUsers(users);
            }
        }
    }
    
    
    class CloseSessionHandler extends IMSessionAdapter {
        
        /**
         * The event source is the closed session, whose ID finds the card to remove.
         */
        public void closed(IMSessionEvent event) {
            IMSession session = (IMSession) event.getSource();
            removeSession(session);
        }
    }
}
