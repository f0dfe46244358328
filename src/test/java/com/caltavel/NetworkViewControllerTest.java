/*
 * Wires a communication stub to a message manager through one shared queue, then builds messaging
 * and the network view controller on top of them. It checks the view label's tooltip after one
 * message is put straight into the queue and another is received through the stub. The user's
 * public id goes into a system property so that messages addressed to it are taken in. Preferences
 * go to a temporary folder, and the tear-down clears both properties.
 */
package com.caltavel;

import static org.junit.Assert.*;

import com.caltavel.comm.AbstractComm;
import com.caltavel.dataaccess.DefaultDataAccess;
import com.caltavel.message.Message;
import com.caltavel.message.MessageFactory;
import com.caltavel.message.MessageManager;
import com.caltavel.message.MessageQueue;
import com.caltavel.message.MessageQueueFactory;
import com.caltavel.message.processor.SimpleMessageProcessor;
import com.caltavel.message.security.SecurityFactory;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;

import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The network view counts the messages still waiting in the queue a received message came from.
 */
public class NetworkViewControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DefaultDataAccess da;

    @After
    public void close() {
        System.clearProperty("com.caltavel.preferences.home");
        System.clearProperty("com.caltavel.user.public.id");
        // Closed only when it was opened and is still open, so a failure in setup does not make
        // the tear-down throw.
        if (da != null && !da.getPersistenceManager().isClosed()) da.getPersistenceManager().close();
    }

    @Test
    public void aReceivedMessageLeavesTheWaitingCountInTheTooltip() throws Exception {
        // The path ends with a separator, so anything appended to it lands inside the temporary
        // folder.
        System.setProperty("com.caltavel.preferences.home", tmp.newFolder("preferences").getPath() + File.separator);
        Person me = UserFactory.createPerson("Alex", "Sample", "alex.sample@mail.example");
        // the program's user, to whom a message must be addressed to be taken in
        System.setProperty("com.caltavel.user.public.id", me.getPublicID());
        da = new DefaultDataAccess(new File(tmp.getRoot(), "a.odb").getPath());
        da.insert().user(me);
        // start, stop and sendMsg have empty bodies, so nothing touches a network and receiveMsg
        // below is the only way a message comes in.
        AbstractComm comm = new AbstractComm() {
            public void start() {}
            public void stop() {}
            public void sendMsg(Message msg) {}
        };
        MessageManager manager = new MessageManager();
        MessageQueue queue = MessageQueueFactory.createMessageQueue();
        // The same queue goes to both the comm and the manager, and the manager listens for the
        // comm's events, so both work on one queue.
        comm.setMessageProccessor(new SimpleMessageProcessor());
        comm.addMessageQueue(queue);
        manager.addMessageQueue(queue);
        comm.addCommEventListener(manager);
        Messaging messaging = new Messaging(new DataServices(da, me), comm, manager);
        NetworkView view = new NetworkView();
        // The controller is not kept; the test relies on it attaching itself to the view, because
        // only the view is checked.
        new NetworkViewController(view, messaging, new OutboxView(messaging, da), null);

        // This message goes into the queue directly, without passing through the comm or getting
        // security applied.
        queue.putMsg(MessageFactory.createMsg("kimmsg", "pat@mail.example", new String[] { me.getPublicID() }, "", "one", null));
        comm.receiveMsg(SecurityFactory.applyBasicSecurity(
                MessageFactory.createMsg("kimmsg", "pat@mail.example", new String[] { me.getPublicID() }, "", "two", null)));
        // Waiting for an empty task lets label updates already queued on the event thread finish
        // before the tooltip is read.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
        // The wording is compared exactly, so any change to the tooltip's text or plural forms
        // breaks this test.
        assertEquals("Received 1 message; Sending 0 messages", view.getLabel().getToolTipText());
    }
}
