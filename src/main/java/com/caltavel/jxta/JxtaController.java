/*
 * Starts a JXTA net peer group on a background thread, creates and joins an application group
 * inside it, and tells an observer whether that worked. login spawns StarterThread, whose run
 * calls begin, then startJxta, then startNetPeerGroup, and then waits for a rendezvous. Any
 * failure ends in logout, which nulls netPeerGroup, and run picks the observer callback from
 * whether netPeerGroup is still set. realNetPeerGroup outlives logout so a later start reuses it,
 * while dispose stops and releases it.
 */
package com.caltavel.jxta;

import com.garretor.jxta.config.JxtaConfigOld;
import com.garretor.jxta.presence.PeerPresence;
import com.garretor.jxta.presence.PresenceData;
import com.garretor.jxta.util.JavaVersion;
import com.garretor.jxta.util.MD5ID;
import com.garretor.jxta.util.PeerGroupTool;
import com.garretor.jxta.util.RdvWaiter;

import java.util.Enumeration;
import java.util.Vector;

import net.jxta.impl.id.UUID.PeerID;
import net.jxta.impl.id.binaryID.DigestTool;
import net.jxta.peergroup.PeerGroup;
import net.jxta.peergroup.PeerGroupFactory;
import net.jxta.peergroup.PeerGroupID;

import org.apache.log4j.Logger;

public class JxtaController {

	private static final Logger LOG = Logger.getLogger(JxtaController.class.getName());

	public final static String CALTAVEL_ROOT_GROUP = "CALTAVEL_ROOT_GROUP";

	/**
	 * Shared by every instance and reassigned on each start that reaches startNetPeerGroup; null
	 * until then.
	 */
	public static PeerGroupID CALTAVEL_ROOT_GROUP_ID;

	/**
	 * The net peer group itself; logout keeps it, so a later start reuses the same object, and
	 * only dispose releases it.
	 */
	private PeerGroup realNetPeerGroup = null;

	/**
	 * Same object as realNetPeerGroup while logged in, null otherwise; StarterThread, isRendezVous
	 * and becomeRendezvous read a non-null value as started.
	 */
	private PeerGroup netPeerGroup = null;

	private PeerGroup rootApplicationGroup = null;

	protected String broadcastName = "General";

	protected String broadcastType = "JxtaPropagate";

	protected DigestTool digestTool = new DigestTool();

	private PresenceData localPresenceData;

	private JxtaStartUpObserver startUpObserver;

	Thread realThread;

	PeerGroup platform;

	PeerPresence peerPresence;

	public JxtaController(JxtaStartUpObserver startUpObserver) {
		this.startUpObserver = startUpObserver;
	}

	/**
	 * Runs synchronously on the calling thread, normally StarterThread; the version logging
	 * happens whether or not the start succeeded.
	 */
	public void begin(int retries, boolean becomesRdv) {

		startJxta(JxtaController.CALTAVEL_ROOT_GROUP, retries, becomesRdv);

		versionInfo("");
		versionInfo("Caltavel Network 0.1");
		versionInfo("net.jxta");
		versionInfo("net.jxta.ext.config");
		versionInfo("net.jxta.ext.rdvpeergroup");
	}

	public void startJxtaServices() {
	}

	/**
	 * Returns at once; the outcome reaches startUpObserver later, from the new thread.
	 */
	public void login(int retries, boolean becomesRdv) {
		new StarterThread(this, "JXTA Starter Thread", retries, becomesRdv).start();
	}

	/**
	 * Both group references are cleared first, so the controller counts as stopped even when the
	 * early returns below skip the rendezvous work; realNetPeerGroup stays in place.
	 */
	public void logout() {
		netPeerGroup = null;
		rootApplicationGroup = null;

		if (realNetPeerGroup == null) {
			return;
		}

		if (realNetPeerGroup.getRendezVousService() == null) {
			return;
		}
		LOG.info("- Connected Peers -");
		Enumeration enumer = realNetPeerGroup.getRendezVousService().getConnectedPeers();
		while (enumer.hasMoreElements()) {
			LOG.info("Connected Peers:" + (PeerID) enumer.nextElement());
		}
		// Fetched before the rendezvous check below, but walked only when this peer is not itself
		// a rendezvous.
		enumer = realNetPeerGroup.getRendezVousService().getConnectedRendezVous();
		
		// a rendezvous has no rendezvous of its own to leave: JXSE's rendezvous refuses the disconnect
		if (realNetPeerGroup.getRendezVousService().isRendezVous()) {
			return;
		}
		LOG.info("== Disconnecting from peers ==");
		while (enumer.hasMoreElements()) {
			PeerID peer = (PeerID)enumer.nextElement();

			realNetPeerGroup.getRendezVousService().disconnectFromRendezVous(peer);
			LOG.info("Disconnecting from peer="+peer);
		}

	}

	/**
	 * Needs realNetPeerGroup from an earlier start; after this, a new start builds a fresh net
	 * peer group.
	 */
	public void dispose() {
		realNetPeerGroup.stopApp();
		realNetPeerGroup.unref();
		realNetPeerGroup = null;
	}

	/**
	 * Logs the implementation and specification details of a package.
	 * 
	 * @param packageToShow
	 *            the name of the package to describe
	 */
	public static void versionInfo(String packageToShow) {
		try {
			LOG.info("package: " + packageToShow);
			// Package.getPackage returns null when this class loader has no package information
			// for the name, which is logged instead of failing.
			final Package aPackage = Package.getPackage(packageToShow);
			if (aPackage == null) {
				LOG.info("Package not loaded in this class loader");
				return;
			}
			LOG.info("    ImplementationTitle: " + aPackage.getImplementationTitle());
			LOG.info("    ImplementationVersion: " + aPackage.getImplementationVersion());
			LOG.info("    ImplementationVendor: " + aPackage.getImplementationVendor());
			LOG.info("    SpecificationTitle: " + aPackage.getSpecificationTitle());
			LOG.info("    SpecificationVersion: " + aPackage.getSpecificationVersion());
			LOG.info("    SpecificationVendor: " + aPackage.getSpecificationVendor());
			LOG.info("isSealed: " + aPackage.isSealed());
		} catch (Exception e) {
			LOG.error("Error checking JXTA version", e);
		}
	}

	/**
	 * Sets the JXTA TLS principal and password system properties; each caught exception only
	 * prints to standard error, and the method returns normally.
	 */
	public void enactPassword() {
		try {
			System.setProperty("net.jxta.tls.principal", "PRINCIPAL_PLACEHOLDER");
			System.setProperty("net.jxta.tls.password", "PASSWORD_PLACEHOLDER");
		} catch (SecurityException se) {
			System.err.println("a security manager exists");
		} catch (NullPointerException npe) {
			System.err.println("key is null.");
		} catch (IllegalArgumentException iae) {
			System.err.println("key is empty.");
		}

	}

	/**
	 * Has an effect only while not logged in; it then starts asynchronously with retries 0 and
	 * rendezvous auto-start on.
	 */
	public void becomeRendezvous() {
		if (netPeerGroup == null) {
			login(0, true);
		}
	}

	public boolean isRendezVous() {
		if (netPeerGroup != null)
			return netPeerGroup.isRendezvous();
		else
			return false;
	}

	/**
	 * Does its work once per login, because a non-null netPeerGroup means it already succeeded; on
	 * any exception logout clears the groups, so the caller sees netPeerGroup null.
	 */
	private void startNetPeerGroup(String peerGroupName, boolean becomesRdv) {
		if (netPeerGroup != null) {
			LOG.info("already initialized");
			return;
		}
		LOG.info("------------startJxta() {");

		try {
			// get the NetPeerGroup
			if (realNetPeerGroup == null) {
				realNetPeerGroup = PeerGroupFactory.newNetPeerGroup();
			}
			// Set on every start, so a reused net peer group takes the new becomesRdv value.
			realNetPeerGroup.getRendezVousService().setAutoStart(becomesRdv);
			netPeerGroup = realNetPeerGroup;
			LOG.info("opened net peer group");

			// Computed by MD5ID from the net group's ID, the given name and the fixed label
			// "main".
			CALTAVEL_ROOT_GROUP_ID = MD5ID.createPeerGroupID(netPeerGroup.getPeerGroupID(), peerGroupName, "main");
			System.out.println("CALTAVEL_ROOT_GROUP_ID=" + CALTAVEL_ROOT_GROUP_ID);
			rootApplicationGroup = PeerGroupTool.createAndJoinPeerGroup(netPeerGroup,
					peerGroupName, CALTAVEL_ROOT_GROUP_ID);
		} catch (Exception e) {
			logout();
			LOG.error("Error starting JXTA", e);
		}
	}

	private void startJxta(String peerGroupName, int retries, boolean becomesRdv) {
		JavaVersion.declare();
		JxtaConfigOld.writeConfig();
		LOG.info("------------startJxta() {");

		try {
			startNetPeerGroup(peerGroupName, becomesRdv);
			// A false result from the rendezvous wait counts as a failed start: logout nulls
			// netPeerGroup, and StarterThread then reports jxtaFailed.
			if (!RdvWaiter.waitForRendezVous(netPeerGroup, retries, becomesRdv)) {
				logout();
				LOG.error("Error starting JXTA");
			}
		} catch (Exception e) {
			logout();
			LOG.error("Error starting JXTA", e);
		}
	}

	public void displayBuddyList() {
	}

	public PeerGroup getNetPeerGroup() {
		return netPeerGroup;
	}

	public PeerGroup getRootApplicationGroup() {

		return rootApplicationGroup;
	}

	/**
	 * Blocks the caller on this object's monitor for up to time milliseconds, where 0 means no
	 * timeout as in Object.wait; an interruption is printed and swallowed.
	 */
	public void waiter(long time) {
		try {
			synchronized (this) {
				wait(time);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs a successful login, since it dereferences netPeerGroup; it logs the walk view, then
	 * the connected rendezvous, then the connected peers.
	 */
	public void printStatistics() {
		Vector v = netPeerGroup.getRendezVousService().getLocalWalkView();
		Enumeration enumer = v.elements();
		LOG.info("--- printing walk view ---");
		while (enumer.hasMoreElements()) {
			LOG.info("walkView:" + enumer.nextElement());
		}

		LOG.info("- Connected RDV -");
		enumer = netPeerGroup.getRendezVousService().getConnectedRendezVous();

		while (enumer.hasMoreElements()) {
			LOG.info("Connected RDV:" + (PeerID) enumer.nextElement());
		}
		LOG.info("- Connected Peers -");
		enumer = netPeerGroup.getRendezVousService().getConnectedPeers();
		while (enumer.hasMoreElements()) {
			LOG.info("Connected Peers:" + (PeerID) enumer.nextElement());
		}
	}

	/**
	 * Carries login's arguments onto a separate thread, so start-up, including the rendezvous
	 * wait, does not block the caller.
	 */
	static class StarterThread extends Thread {
		int retries;

		boolean becomesRdv;

		private final JxtaController controller;

		/**
		 * Leaves retries at 0 and becomesRdv false.
		 */
		StarterThread(JxtaController controller, String threadName) {
			super(threadName);
			this.controller = controller;
		}

		StarterThread(JxtaController controller, String threadName, int retries, boolean becomesRdv) {
			super(threadName);
			this.controller = controller;
			this.retries = retries;
			this.becomesRdv = becomesRdv;
		}

		/**
		 * Makes one observer callback per run, chosen by whether netPeerGroup is still set after
		 * begin; the callback runs on this thread.
		 */
		public void run() {
			controller.begin(retries, becomesRdv);
			if (controller.netPeerGroup != null) {
				controller.startUpObserver.jxtaStarted();
			} else {
				controller.startUpObserver.jxtaFailed();
			}
		}
	}
}
