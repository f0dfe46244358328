package com.garretor.jxta.util;

import net.jxta.peergroup.PeerGroup;
import net.jxta.rendezvous.RendezVousService;

import org.apache.log4j.Logger;

/**
 * Uses the RDV service to wait for a connection to a rendezvous
 */
public class RdvWaiter {

	private static final Logger LOG = Logger.getLogger(RdvWaiter.class.getName());
    static int delay = 1 * 60 * 1000;
	
	private RdvWaiter() { }
	
	/**
	 * Waits to see if the RDV is available returns true if one can be found otherwise false
	 *  
	 * @param peerGroup The PeerGroup to wait on
	 * @param retries The number of one second retries
	 * @param becomeRDV whether to become a rendezvous once the retries are used up
	 * @throws RuntimeException if the group has no rendezvous service
	 */
	public static boolean waitForRendezVous(PeerGroup peerGroup, int retries, boolean becomeRDV) throws Exception {
		RendezVousService rdvS = peerGroup.getRendezVousService();
		if(rdvS == null) throw new RuntimeException("No Rendezvous Service is not configured");
		if(rdvS.isRendezVous()) return true;
		if(rdvS.isConnectedToRendezVous()) return true;
		else {
			LOG.info("Waiting for RendezVous");
			int count = 0;
			while(!rdvS.isConnectedToRendezVous()) {
				System.out.println("Waiting for RendezVous: "+count+" of "+retries);
				Thread.currentThread().sleep(1000);
				// The count is checked after sleeping, so a retries value of 0 or 1 still waits one
				// second.
				if(++count >= retries) {
                    if (becomeRDV) {
                        LOG.error("becomming a rendezvous");
                        System.out.println("becomming a rendezvous");
                        rdvS.startRendezVous();
                        return true;
                    }
                    else return false;
                }
            }
			LOG.info("isConnectedToRendezVous()==true");
			LOG.info(rdvS.getImplAdvertisement().toString());
			// Reads the state again rather than returning a fixed true.
			return rdvS.isConnectedToRendezVous();
		} // end of else block
	} // end of waitForRendezVous()
	
} // end of class
