package com.garretor.jxta.config;

import net.jxta.credential.AuthenticationCredential;
import net.jxta.document.AdvertisementFactory;
import net.jxta.document.StructuredDocument;
import net.jxta.exception.PeerGroupException;
import net.jxta.exception.ProtocolNotSupportedException;
import net.jxta.membership.Authenticator;
import net.jxta.membership.MembershipService;
import net.jxta.peergroup.PeerGroup;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.protocol.ModuleImplAdvertisement;
import net.jxta.protocol.PeerGroupAdvertisement;
import net.jxta.rendezvous.RendezVousService;

import org.apache.log4j.Logger;

/**
 * This uitility class contains useful methods for creating or interacting with peer groups.
 * 
 */
public class PeerGroupTool {
    private static final Logger LOG = Logger.getLogger(PeerGroupTool.class.getName());

    /**
     * not meant to be instantiated
     * 
     */
    protected PeerGroupTool() {
    }

    /**
     * Creates and joins a new Peer Group relative to the parentGroup argument. The new Peer Group ID will be the same as the one
     * specified by the peerGroupID argument. This method has the same effect as executing <code> createPeerGroupAdvertisement</code>,
     * then <code>createNewPeerGroup</code> and finally joinPeerGroup.
     * 
     * @param parent Parent peer group.
     * @param peerGroupName Name of the peer group.
     * @param peerGroupID ID of the peer group.
     * @return a new Peer Group
     * @throws Exception if the Peer Group could not be created or joined.
     */
    public static PeerGroup createAndJoinPeerGroup(PeerGroup parent, String peerGroupName, PeerGroupID peerGroupID) throws Exception {
        // Runs three steps in order: advertise, instantiate under the parent, then join with null
        // credentials. Any failure propagates before the group is returned.
        PeerGroupAdvertisement advertisement = createPeerGroupAdvertisement(parent, peerGroupName, peerGroupID);

        PeerGroup peerGroup = createNewPeerGroup(parent, advertisement);

        // If the authenticator is not ready for join, the group is still returned even though the
        // peer has not joined it.
        joinPeerGroup(peerGroup, null);
        System.out.println("completed group");

        return peerGroup;
    }

    /**
     * Creates a peer group advertisement that is used to specify a new Peer Group.
     * 
     * @param parent Parent peer group.
     * @param groupName Name of the Peer Group.
     * @param peerGroupID ID of the Peer Group.
     * @return the new Peer Group advertisement
     * @throws Exception if the advertisement could not be created.
     */
    public static PeerGroupAdvertisement createPeerGroupAdvertisement(PeerGroup parent, String groupName, PeerGroupID peerGroupID) throws Exception {

        // using the parent's all-purpose peer group impl advertisement as template for creating our
        // new group
        ModuleImplAdvertisement moduleImplAdvertisement = parent.getAllPurposePeerGroupImplAdvertisement();

        PeerGroupAdvertisement peerGroupAdvertisement;

        // Create and initialize new Group Advertisement
        peerGroupAdvertisement = (PeerGroupAdvertisement) AdvertisementFactory.newAdvertisement(PeerGroupAdvertisement.getAdvertisementType());
        peerGroupAdvertisement.setName(groupName);
        // The caller's ID is used as-is, so passing the same peerGroupID again describes the same
        // group.
        peerGroupAdvertisement.setPeerGroupID(peerGroupID);
        peerGroupAdvertisement.setModuleSpecID(moduleImplAdvertisement.getModuleSpecID());

        return peerGroupAdvertisement;
    }

    /**
     * Create a new peer group using the peerGroupAdvertisement argument.
     * 
     * @param parent Parent peer group.
     * @param peerGroupAdvertisement an advertisement used to create the a new peer group.
     * @return a new Peer Group.
     * @throws PeerGroupException if the new Peer Group could not be initialized.
     */
    public static PeerGroup createNewPeerGroup(PeerGroup parent, PeerGroupAdvertisement peerGroupAdvertisement) throws PeerGroupException {
        // Instantiates the group from the advertisement. Joining is a separate step done by
        // joinPeerGroup.
        return parent.newGroup(peerGroupAdvertisement);
    }

    /**
     * Join the specified Peer Group.
     * 
     * @param peerGroup a Peer Group. for which the peer is joining.
     * @param credentials a credentials for the peer within the group.
     * @throws PeerGroupException if an error occurs while the peer is joining the group.
     * @throws ProtocolNotSupportedException if the group does not support the supported membership service.
     */
    public static void joinPeerGroup(PeerGroup peerGroup, StructuredDocument credentials) throws PeerGroupException, ProtocolNotSupportedException {
        // The identity info argument is null; only the caller's credentials document (which may be
        // null) is passed on.
        AuthenticationCredential authenticationCredential = new AuthenticationCredential(peerGroup, null, credentials);
        MembershipService membershipService = peerGroup.getMembershipService();
        Authenticator authenticator = membershipService.apply(authenticationCredential);
        // A join is attempted only when the authenticator reports it is ready. Otherwise the
        // method returns quietly without throwing.
        if (authenticator.isReadyForJoin()) {
            membershipService.join(authenticator);
        }
    }

    /**
     * wait for rendezvous to be detected
     * 
     * @param peerGroup the peergroup for the rendezvous
     * @return boolean TRUE is successful
     * @throws Exception
     */
    public static boolean waitForRendezVous(PeerGroup peerGroup) throws Exception {
        // A missing rendezvous service throws. A peer that is already a rendezvous, or already
        // connected to one, returns true at once.
        RendezVousService rdv = peerGroup.getRendezVousService();
        if (rdv == null) {
            throw new RuntimeException("No Rendezvous Service is not configured");
        }

        if (rdv.isRendezVous()) {
            return true;
        }
        if (rdv.isConnectedToRendezVous()) {
            return true;
        }
        LOG.info("Waiting for RendezVous");
        int count = 0;
        // wait watching the connect status
        while (!rdv.isConnectedToRendezVous()) {
            LOG.info("*");
            Thread.currentThread().sleep(1000);
            // Waits up to 120 one-second polls (about two minutes) before promoting itself to
            // rendezvous and returning true.
            if (++count >= 120) {
                LOG.info("becomming a rendezvous");
                rdv.startRendezVous();
                return true;
            }
        }
        LOG.info("\nisConnectedToRendezVous()==true");
        return rdv.isConnectedToRendezVous();
    }
}
