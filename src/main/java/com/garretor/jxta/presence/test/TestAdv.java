/*
 * Publishes a PresenceAdv for the local peer with a test email and name, then reads the local
 * cache back by ID, email, peerID and email with a null value, logging every advertisement found.
 * It then sends two remote queries, each with its own Listener. A Listener logs advertisements
 * only from responses whose query ID matches myQueryID. After the try block, whether or not it
 * failed, the net.jxta logger is set to WARN.
 */
package com.garretor.jxta.presence.test;

import com.garretor.jxta.presence.PresenceAdv;

import java.util.Enumeration;

import net.jxta.discovery.DiscoveryEvent;
import net.jxta.discovery.DiscoveryListener;
import net.jxta.discovery.DiscoveryService;
import net.jxta.document.AdvertisementFactory;
import net.jxta.peergroup.PeerGroup;
import net.jxta.protocol.DiscoveryResponseMsg;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TestAdv {

	private static final Logger LOG = Logger.getLogger(TestAdv.class.getName());
	PeerGroup peerGroup;
	long twoWeeks = 20160000L;
	/**
	 * Overwritten by the second remote query, so only responses to the email query pass the
	 * listener's check.
	 */
	int myQueryID;
	
	public TestAdv( PeerGroup pGroup) {
		peerGroup = pGroup;
	}
	
	public void test() {
		
		Logger log = Logger.getLogger("net.jxta");
		
		try {
			LOG.info("Starting TestAdv");
			DiscoveryService discovery = peerGroup.getDiscoveryService();
			PresenceAdv adv = null;
			adv = (PresenceAdv) AdvertisementFactory.newAdvertisement(PresenceAdv.getAdvertisementType());
			adv.setPeerID(peerGroup.getPeerID().toString());
			adv.setEmail("tester@mail.example");
			adv.setName("blah");
			discovery.publish(adv);

			// This listener is registered on the discovery service itself and so also sees
			// responses to queries made elsewhere; the ID check filters them.
			discovery.addDiscoveryListener(new Listener());
			
			LOG.info("local ID");
			Enumeration enumer = discovery.getLocalAdvertisements(DiscoveryService.ADV, "ID", peerGroup.getPeerID().toString());
			while(enumer.hasMoreElements()) LOG.info("id = ID:"+enumer.nextElement());
	
			LOG.info("local email");
			enumer = discovery.getLocalAdvertisements(DiscoveryService.ADV, "email", "tester@mail.example");
			while(enumer.hasMoreElements()) LOG.info("id = email:"+enumer.nextElement());
	
			LOG.info("local peerID");
			enumer = discovery.getLocalAdvertisements(DiscoveryService.ADV, "peerID", peerGroup.getPeerID().toString());
			while(enumer.hasMoreElements()) LOG.info("id = email:"+enumer.nextElement());
	
			LOG.info("local email=null");
			enumer = discovery.getLocalAdvertisements(DiscoveryService.ADV, "email", null);
			while(enumer.hasMoreElements()) LOG.info("id = email:"+enumer.nextElement());
			
			// A threshold of 6 limits how many advertisements each responding peer returns.
			myQueryID = discovery.getRemoteAdvertisements(null, DiscoveryService.ADV, "ID", peerGroup.getPeerID().toString() , 6, new Listener() );
			myQueryID = discovery.getRemoteAdvertisements(null, DiscoveryService.ADV, "email", "tester@mail.example", 6, new Listener() );

			LOG.info("Tests complete");
		} catch(Exception e) {
			LOG.error("Error testing PresenceAdv",e);
		}
		// Runs after both success and a caught exception, so the logger level is always lowered on
		// return.
		log = Logger.getLogger("net.jxta");
		log.setLevel(Level.WARN);

	}
	
	class Listener implements DiscoveryListener {
		public void discoveryEvent(DiscoveryEvent e) {
			DiscoveryResponseMsg resp = e.getResponse();			
			// Responses to any other query, including the first remote query here, are dropped.
			if(myQueryID == e.getQueryID()) {
				resp.getResponseCount();
				Enumeration enumer = resp.getAdvertisements();
				while(enumer.hasMoreElements()) LOG.info(enumer.nextElement());
			}
		}
	}
	
}
