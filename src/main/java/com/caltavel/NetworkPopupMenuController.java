/*
 * Shows a popup menu on the network status label, either at once on a right-click or after a left
 * press is held for 750 ms. The menu is built lazily. Its entries are refreshed from the
 * controller's state and the user property list each time it appears: one toggles the network
 * online or offline, the other flips the per-user auto-start setting.
 */
package com.caltavel;

import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.Timer;

class NetworkPopupMenuController extends MouseAdapter {

    protected NetworkViewController networkViewController;
    protected Timer timer;

    protected AbstractAction startStop;
    protected AbstractAction autoStartup;
    protected JCheckBoxMenuItem autoStartMenuItem;

    protected JPopupMenu menu;

    public NetworkPopupMenuController(NetworkViewController networkViewController) {
        this.networkViewController = networkViewController;

        networkViewController.getView().getLabel().addMouseListener(this);
    }

    public void mousePressed(MouseEvent e) {
        if (Utilities.isRightClick(e)) {
            if (menu == null) {
                createMenu();
            }

            showMenu();
        } else {
            if (timer == null) {
                createTimer();
            }

            // Releasing before the timer fires stops it, so a short click shows nothing.
            timer.start();
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (timer != null) {
            timer.stop();
        }
    }

    protected void createTimer() {
        timer = new Timer(750, new ActionListener() {
            JPopupMenu menu;

            public void actionPerformed(ActionEvent e) {
                // Stopped first because a Swing Timer repeats by default, which would reopen the
                // menu every 750 ms.
                timer.stop();

                if (menu == null) {
                    createMenu();
                }

                showMenu();
            }
        });
    }

    protected void createMenu() {
        startStop = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (networkViewController.getNetwork().isRunning()) {
                    networkViewController.getNetwork().stop();
                } else {
                    networkViewController.getNetwork().start();
                }
            }
        };

        autoStartup = new AbstractAction("Automatically work online") {
            public void actionPerformed(ActionEvent e) {
                PropertyList plist = PropertyList.forUser();

                // The stored setting defaults to true when absent, so the first toggle stores
                // false.
                boolean autoStart = plist.get("com.caltavel.network.start.auto", true);
                plist.put("com.caltavel.network.start.auto", !autoStart);
            }
        };

        menu = new JPopupMenu();
        menu.add(startStop);
        menu.addSeparator();
        autoStartMenuItem = new JCheckBoxMenuItem(autoStartup);
        menu.add(autoStartMenuItem);
    }

    protected void showMenu() {
        String startStopTitle = "";

        // Re-enabled on every show, since a previous show may have disabled it during a
        // transition.
        startStop.setEnabled(true);

        // state 6: going online, state 7: going offline
        if (networkViewController.getState() == 6) {
            startStopTitle = "Going Online";
            startStop.setEnabled(false);
        } else if (networkViewController.getState() == 7) {
            startStopTitle = "Going Offline";
            startStop.setEnabled(false);
        } else if (networkViewController.getNetwork().isRunning()) {
            startStopTitle = "Work Offline";
        } else {
            startStopTitle = "Work Online";
        }

        startStop.putValue("Name", startStopTitle);
        // The checkbox is reset from the stored setting each time, so it shows the persisted
        // value.
        autoStartMenuItem.setState(PropertyList.forUser().get("com.caltavel.network.start.auto", true));
        // Shown at the label's top-left corner.
        menu.show(networkViewController.getView().getLabel(), 0, 0);
    }
}
