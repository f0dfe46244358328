/*
 * Checks that pressing Cancel on the wait-to-shut-down dialog at the moment the network reports it
 * can stop leaves quit uncalled. A Network subclass and a Messaging subclass are allocated without
 * running their constructors. They reach the controller through a proxied Application whose
 * getNetwork and getMessaging return them. The dialog is built on the event thread, and
 * Net.canStop clicks its private cancel button there before it returns true. The test is skipped
 * when there is no display.
 */
package com.caltavel;

import static org.junit.Assert.assertEquals;

import com.caltavel.event.NetworkListener;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/** The dialog that waits to shut down until the messages are dealt with. Runs under a display only. */
public class ApplicationShutdownControllerTest {

    /** Busy until the user presses Cancel, which it does as the messages finish. Made without its constructor. */
    static class Net extends Network {
        /**
         * Read by canStop to find the cancel button, so it must be set before the dialog first
         * asks whether the network can stop.
         */
        ApplicationShutdownController.WaitToShutDownDialog dialog;
        Net() { super(null); }
        public boolean canStop() {
            try {
                Field f = dialog.getClass().getDeclaredField("cancel");
                f.setAccessible(true);
                final JButton cancel = (JButton) f.get(dialog);
                // Returns only after the click has run on the event thread.
                SwingUtilities.invokeAndWait(new Runnable() { public void run() { cancel.doClick(); } });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return true;
        }
        /**
         * Does nothing, so a call here does not touch fields that the skipped constructor would
         * have set.
         */
        public void removeNetworkListener(NetworkListener l) { }
    }

    static class Idle extends Messaging {
        Idle() { super(null, null, null); }
        public boolean canStop() { return true; }
    }

    @Test
    public void cancelPressedAsTheMessagesFinishLeavesTheProgramRunning() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Field uf = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        uf.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) uf.get(null);
        // allocateInstance runs no constructor, so every field of Net and Idle keeps its default
        // value, and dialog stays null until it is set below.
        final Net network = (Net) unsafe.allocateInstance(Net.class);
        final Messaging messaging = (Messaging) unsafe.allocateInstance(Idle.class);
        Application app = (Application) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Application.class },
                (proxy, m, args) -> m.getName().equals("getNetwork") ? network : m.getName().equals("getMessaging") ? messaging : null);
        final int[] quits = new int[1];
        final ApplicationShutdownController controller = new ApplicationShutdownController(app, null, null) {
            // Counts calls instead of ending the program, and the assertion needs the count to
            // stay at 0.
            public void quit() { quits[0]++; }
        };
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            network.dialog = controller.new WaitToShutDownDialog(null);
        }});
        Thread.sleep(1500);
        // The empty task returns only after the events queued before it have run, so anything the
        // dialog queued during the sleep is counted.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
        assertEquals(0, quits[0]);
    }
}
