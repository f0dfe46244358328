/*
 * Checks that clicking the wizard's online help label returns promptly while the launched process
 * keeps running. The ExecFactory strategy for this system is replaced by a proxy that starts a
 * ten-second sleep process. The label is clicked on the event thread, and the click must return
 * within five seconds. The old strategy is then restored and the process destroyed.
 */
package com.caltavel;

import static org.junit.Assert.*;

import com.caltavel.exec.Exec;
import com.caltavel.exec.ExecFactory;
import com.caltavel.ui.UiTest;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The wizard shown on an empty page.
 */
public class EmptyPageWizardTest {
	// the online help opens in a browser that stays open: the interface goes on at once
	@Test
	public void theOnlineHelpDoesNotWaitForTheBrowser() throws Exception {
		// strategies is a static map keyed by the os.name property, so the replaced entry is the
		// one used on this machine.
		Field f = ExecFactory.class.getDeclaredField("strategies");
		f.setAccessible(true);
		Map strategies = (Map) f.get(null);
		final Process[] browser = new Process[1];
		// put returns the earlier strategy, possibly null, which the finally block puts back; any
		// Exec method called on the proxy starts the process.
		Object old = strategies.put(System.getProperty("os.name"), Proxy.newProxyInstance(Exec.class.getClassLoader(),
				new Class[] { Exec.class }, (o, m, args) -> browser[0] = new ProcessBuilder("sleep", "10").start()));
		try {
			final JLabel help = (JLabel) UiTest.find(new EmptyPageWizard(null),
					c -> c instanceof JLabel && "Click here for Online Help".equals(((JLabel) c).getText()));
			long start = System.currentTimeMillis();
			SwingUtilities.invokeAndWait(() -> {
				for (MouseListener l : help.getMouseListeners())
					l.mouseClicked(new MouseEvent(help, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
			});
			assertNotNull(browser[0]);
			// The process runs ten seconds, so a click that waited for it would break this 5000 ms
			// bound.
			assertTrue(System.currentTimeMillis() - start < 5000);
		} finally {
			strategies.put(System.getProperty("os.name"), old);
			if (browser[0] != null) browser[0].destroy();
		}
	}
}
