/*
 * Shows one row per user messaging controller, and each row summarises that user's outbox: the
 * message count, whether the peer is online, whether it is sending, and a send/reset button with a
 * spinning progress indicator. loadView must be called before the view is used. It creates the row
 * list, builds rows for the existing controllers, caches the Messaging instance, and registers
 * presence and data-access listeners that refresh rows or append new ones. Each row listens to its
 * own outbox and redraws its labels and button. When the peer is online, a count change also
 * notifies the single ChangeListener. getMessageCount totals outbox sizes over rows whose
 * controller is locked.
 */
package com.caltavel;

import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.mailbox.Outbox;
import com.caltavel.mailbox.event.MailboxEvent;
import com.caltavel.mailbox.event.MailboxListener;
import com.caltavel.messaging.MessagingController;
import com.caltavel.presence.event.PresenceEvent;
import com.caltavel.presence.event.PresenceListener;
import com.caltavel.ui.swing.KCircularProgressBar;
import com.caltavel.user.User;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

public class OutboxView extends MailboxView
{
    private static transient Logger LOG = Logger.getLogger(OutboxView.class);

    /**
     * Cached in loadView from getMessaging(). The presence listener reads this field through
     * OutboxView.this, so it is null until loadView runs.
     */
    private Messaging messaging;

    /**
     * Created in loadView. Each row made by createRow is appended here, and getMessageCount and
     * the presence listener later walk the list in that order.
     */
    private List outboxSummaryPanes; // Collection of OutboxSummaryPanes

    private DataAccess da;

    /**
     * Holds at most one listener; a later setChangeListener call replaces the earlier one.
     */
    private ChangeListener changeListener;

    /**
     * Only stores the data access. Rows and listeners are not created until loadView.
     */
    public OutboxView(Messaging messaging, DataAccess da)
    {
        super(messaging);

        this.da = da;
    }

    public void loadView()
    {
        // Must exist before createView, because createRow appends each new row to this list.
        outboxSummaryPanes = new ArrayList();

        // Builds the rows from the current controllers before any listener is registered, so
        // events that arrive later find the rows already in the list.
        createView();

        this.messaging = getMessaging();

        messaging.getPresenceManager().addPresenceListener(new OutboxPresenceController());

        da.addDataAccessListener(new OutboxInsertedUserController());
    }

    public void setChangeListener(ChangeListener changeListener)
    {
        this.changeListener = changeListener;
    }

    /**
     * Called by rows from updateMailboxSize, only when the row's peer is online. It does nothing
     * when no listener is set.
     */
    protected void fireOutboxEventListenerEvent()
    {
        if (changeListener != null)
        {
            changeListener.stateChanged(new ChangeEvent(this));
        }
    }

    /**
     * Stacks rows vertically, one per controller from getUserMessagingControllers, in that list's
     * order.
     */
    protected void createView()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        List userMessagingControllers = getUserMessagingControllers();

        for (int i = 0; i < userMessagingControllers.size(); i++)
        {
            MessagingController userMessagingController = (MessagingController)userMessagingControllers.get(i);

            add(createRow(userMessagingController));
        }
    }

    /**
     * Rows whose controller is not locked add nothing. For example, rows holding 3 and 5 messages,
     * where only the first controller is locked, give 3.
     */
    public int getMessageCount()
    {
        int count = 0;

        int outboxes = outboxSummaryPanes.size();

        for (int i = 0; i < outboxes; i++)
        {
            com.caltavel.OutboxView.OutboxSummaryPane outboxPane = (com.caltavel.OutboxView.OutboxSummaryPane)outboxSummaryPanes.get(i);

            if (outboxPane.isActive())
            {
                count += outboxPane.getOutbox().size();
            }
        }

        return count;
    }

    /**
     * The caller must still add the returned row to the panel; this method only builds the row and
     * records it.
     */
    protected JPanel createRow(MessagingController umc)
    {
        OutboxSummaryPane outboxPane = new OutboxSummaryPane(umc);

        outboxSummaryPanes.add(outboxPane);

        return outboxPane;
    }

    /**
     * On a data-access event of type 603, the event source is taken as the User and a row is added
     * for the controller looked up by its public ID. Type 702 is only logged at debug level, and
     * other types are ignored.
     */
    protected class OutboxInsertedUserController implements DataAccessEventListener
    {
        public void dataAccessCallback(DataAccessEvent dae)
        {
            if (dae.getType() == 603)
            {
                User user = (User)dae.getSource();
                // The row constructor reads the controller's outbox at once, so this lookup must
                // return a controller for the row to be built.
                add(createRow(getUserMessagingController(user.getPublicID())));
            }
            else
                if (dae.getType() == 702)
                {
                    // TODO: Get rid of the associated Outbox View for the user.
                    LOG.debug("TODO: Implement the delete user logic for the OutboxView.");
                }
        }
    }

    protected class OutboxPresenceController implements PresenceListener
    {
        /**
         * Ignores events of type 1. For any other type it refreshes every row and, if the event's
         * email belongs to a storage peer that has no row yet, appends a row for it.
         */
        public void presenceEvent(PresenceEvent e)
        {
            if (e.getType() != 1)
            {
                String id = e.getPresenceData().getEmail();

                boolean isStoragePeer = OutboxView.this.messaging.isStoragePeer(id);
                boolean hasView = false;
                int outboxes = outboxSummaryPanes.size();

                for (int i = 0; i < outboxes; i++)
                {
                    com.caltavel.OutboxView.OutboxSummaryPane outboxPane = (com.caltavel.OutboxView.OutboxSummaryPane)outboxSummaryPanes.get(i);

                    outboxPane.updateOnlineStatus();
                    // updateOnlineStatus has already reloaded umc from the outbox ID; this sets it
                    // again through getID, which reads the controller just loaded.
                    outboxPane.setUMC(getUserMessagingController(outboxPane.getID()));

                    // Once a matching row is found, hasView stays true and later rows skip the
                    // comparison, while the refresh above still runs for every row.
                    if (isStoragePeer && !hasView)
                    {
                        hasView = outboxPane.getID().equals(id);
                    }
                }

                if (isStoragePeer && !hasView)
                {
                    add(createRow(getUserMessagingController(id)));
                }
            }
        }
    }

    /**
     * One horizontal row for a single controller. umc is the source of every value shown, and
     * getOutbox, getID and isActive all dereference it.
     */
    protected class OutboxSummaryPane extends JPanel
    {
        private MessagingController umc;

        private OutboxController outboxController;

        private JLabel name;

        private JLabel msgCount;

        private JLabel onlineStatus;

        private JLabel sending;

        private JButton reset;

        private JButton send;

        private KCircularProgressBar progressBar;

        /**
         * Looks up the controller for userid and delegates to the controller constructor.
         */
        public OutboxSummaryPane(String userid)
        {
            this(getUserMessagingController(userid));
        }

        /**
         * Builds fixed-width labels (250, 125, 65 and 100 wide at height 20), registers an
         * OutboxController on the outbox, then calls updateOnlineStatus so the text, colours and
         * button state match current presence before the row is shown.
         */
        public OutboxSummaryPane(MessagingController usermc)
        {
            umc = usermc;

            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

            name = new JLabel(getOutbox().getID());
            name.setPreferredSize(new Dimension(250, 20));
            name.setMaximumSize(name.getPreferredSize());
            name.setMinimumSize(name.getPreferredSize());

            msgCount = new JLabel(getOutbox().size() + " messages", JLabel.LEFT);
            msgCount.setPreferredSize(new Dimension(125, 20));
            msgCount.setMaximumSize(name.getPreferredSize());
            msgCount.setMinimumSize(name.getPreferredSize());

            boolean isOnline = getMessaging().getPresenceManager().isOnline(getOutbox().getID());
            onlineStatus = new JLabel(isOnline ? "online" : "offline");
            onlineStatus.setPreferredSize(new Dimension(65, 20));
            onlineStatus.setMaximumSize(name.getPreferredSize());
            onlineStatus.setMinimumSize(name.getPreferredSize());

            add(name);
            add(msgCount);
            add(onlineStatus);

            sending = new JLabel((umc != null && umc.isLocked()) ? "sending" : "not-sending");
            sending.setPreferredSize(new Dimension(100, 20));
            sending.setMaximumSize(name.getPreferredSize());
            sending.setMinimumSize(name.getPreferredSize());
            add(sending);

            // One button serves two actions, chosen by its current text. "send" asks messaging to
            // push unsent messages to the storage peer for this controller's ID, and "reset"
            // resets the controller. updateSendButton switches the text.
            send = new javax.swing.JButton(new javax.swing.AbstractAction("send")
            {
                public void actionPerformed(ActionEvent e)
                {
                	// just try again
                    if (((JButton)e.getSource()).getText().equals("send"))
                    {
                        getMessaging().sendMessagesToStoragePeer(umc.getID());
                    }
                    // try again
                    else
                    if (((JButton)e.getSource()).getText().equals("reset"))
                    {
                        if (umc != null)
                        {
                            umc.reset();

                        }
                    }
                }
            });
            send.setToolTipText("Sends any unsent messages to the Storage Service");
            // Sets the client property, then calls updateUI so the UI delegate is reinstalled and
            // can read it.
            send.putClientProperty("Button.small", "true");
            send.updateUI();
            add(send);

            // The glue pushes the progress indicator to the right end of the row.
            add(Box.createHorizontalGlue());

            progressBar = new KCircularProgressBar();
            progressBar.setVisible(true);
            add(progressBar);

            outboxController = new OutboxController();
            // Listen for changes to this outbox.
            getOutbox().addMailboxListener(outboxController);

            // Runs last, after the send button and progress bar exist, because the update chain
            // touches both.
            updateOnlineStatus();
        }

        public String getID()
        {
            return getUMC().getID();
        }

        public void setUMC(MessagingController umc)
        {
            this.umc = umc;
        }

        public MessagingController getUMC()
        {
            return umc;
        }

        public int getMsgCount()
        {
            return getOutbox().size();
        }

        /**
         * Resolves the outbox afresh on each call through the controller's mailboxes, so a
         * replaced umc takes effect at once.
         */
        public Outbox getOutbox()
        {
            return umc.getMailboxes().getOutbox();
        }

        public boolean isActive()
        {
            return umc.isLocked();
        }

        /**
         * The count turns blue when the peer is online and the outbox holds messages, black when
         * the peer is online and the outbox is empty, and gray in every other case. Only the
         * online case fires the view's change event.
         */
        protected void updateMailboxSize()
        {
            msgCount.setText(getOutbox().size() + " messages");
            boolean isOnline = getMessaging().getPresenceManager().isOnline(getOutbox().getID());

            if (isOnline)
            {
                msgCount.setForeground(getOutbox().size() > 0 ? Color.BLUE : Color.BLACK);
                fireOutboxEventListenerEvent();
            }
            else
            if (getMessaging().getPresenceManager().isLocalUserOnline())
            {
                msgCount.setForeground(getOutbox().size() > 0 ? Color.GRAY : Color.GRAY);
            }
            else
            {
                msgCount.setForeground(Color.GRAY);
            }
        }

        /**
         * The text and spinner follow umc.isLocked(): a locked controller shows "sending" with an
         * indeterminate progress bar. The label is coloured blue or black only while the peer is
         * online.
         */
        protected void updateSendingStatus()
        {
            sending.setText((umc != null && umc.isLocked()) ? "sending" : "not-sending");

            boolean isOnline = getMessaging().getPresenceManager().isOnline(getOutbox().getID());

            if (isOnline)
            {
                sending.setForeground(umc.isLocked() ? Color.BLUE : Color.BLACK);
            }
            else
            {
                sending.setForeground(Color.GRAY);
            }

            progressBar.setIndeterminate(umc != null && umc.isLocked());
        }

        /**
         * Re-fetches umc by the outbox ID before anything else, so the refreshes chained below use
         * the current controller. It then recolours the name and status labels.
         */
        protected void updateOnlineStatus()
        {
            umc = getUserMessagingController(getOutbox().getID());

            boolean isOnline = getMessaging().getPresenceManager().isOnline(getOutbox().getID());

            onlineStatus.setText(isOnline ? "online" : "offline");
            onlineStatus.setForeground(isOnline ? Color.BLUE : Color.GRAY);
            name.setForeground(isOnline ? Color.BLACK : Color.GRAY);

            updateMailboxSize();
            updateSendingStatus();

            // Make sure the send button is enabled correctly.
            updateSendButton();
        }

        /**
         * With the local user and the peer both online, the button reads "reset" and is enabled
         * only if the outbox has messages and the controller is locked; 4 messages with an
         * unlocked controller leave it disabled. With the peer offline it reads "send" and is
         * enabled only if some storage peer is online and the outbox is not empty. With the local
         * user offline it is a disabled "send".
         */
        protected void updateSendButton()
        {
            boolean isOnline = getMessaging().getPresenceManager().isOnline(getOutbox().getID());
            if (getMessaging().getPresenceManager().isLocalUserOnline())
            {
                if (isOnline)
                {
                    if (umc != null)
                    {
                        send.setEnabled((getOutbox().size() > 0) && umc.isLocked());
                    }
                    else
                    {
                        send.setEnabled(false);
                    }

                    send.setText("reset");
                    send.setToolTipText("Resets the outbox and starts sending any unsent messages.");
                }
                else
                if (! isOnline)
                {
	                if (getMessaging().isAStoragePeerOnline())
	                {
	                    send.setEnabled(getOutbox().size() > 0);
	                    // just try again
	                    send.setText("send");
	                    send.setToolTipText("Sends any unsent messages to the Storage Service");
	                }
	                else
	                {
	                    // just try again
	                    send.setText("send");
	                    send.setToolTipText("Sends any unsent messages to the Storage Service");
	                    send.setEnabled(false);
	                }
                }
                else
                {
                    // just try again
                    send.setText("send");
                    send.setToolTipText("Sends any unsent messages to the Storage Service");
                    send.setEnabled(false);
                }
            }
            else
            {
                // just try again
                send.setText("send");
                send.setToolTipText("Sends any unsent messages to the Storage Service");
                send.setEnabled(false);
            }
        }

        /**
         * Refreshes the row on Send, Sent, Failed, Added and Removed mailbox events; any other
         * type is ignored.
         */
        protected class OutboxController implements MailboxListener
        {
            public void mailboxEvent(MailboxEvent e)
            {
                String type = e.getType();

                if (type.equals("Send"))
                {
                    update();
                }
                else
                if (type.equals("Sent"))
                {
                    update();
                }
                else
                if (type.equals("Failed"))
                {
                    update();
                }
                else
                if (type.equals("Added"))
                {
                    update();
                }
                else
                if (type.equals("Removed"))
                {
                    update();
                }
            }

            /**
             * The same refresh as updateOnlineStatus, but without re-fetching the controller or
             * redrawing the online label.
             */
            public void update()
            {
                updateMailboxSize();
                updateSendingStatus();
                updateSendButton();
            }
        }
    }

    /**
     * Every controller lookup in this view goes through here, always with the second argument
     * true.
     */
    public MessagingController getUserMessagingController(String id)
    {
        return getMessaging().getUserMessagingController(id, true);
    }

    public List getUserMessagingControllers()
    {
        return getMessaging().getAllUserMessagingControllers();
    }
}
