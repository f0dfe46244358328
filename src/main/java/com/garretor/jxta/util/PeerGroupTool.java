/*
 * Creates and joins a new JXTA peer group under a parent group. createAndJoinPeerGroup runs three
 * steps in order: build a group advertisement from the parent's all-purpose implementation,
 * instantiate the group through the parent, then apply for membership with no credentials and join
 * if the authenticator allows it. Each step is also public for callers that need only part of the
 * sequence.
 */
package com.garretor.jxta.util;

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

public class PeerGroupTool {

	/**
	 * Protected so the class can be subclassed while its members stay static.
	 */
	protected PeerGroupTool() {}
	
	public static PeerGroup createAndJoinPeerGroup(PeerGroup parentPeerGroup, String name, PeerGroupID peerGroupID) throws Exception {
		PeerGroupAdvertisement adv = createPeerGroupAdvertisement(parentPeerGroup, name, peerGroupID);
		PeerGroup peerGroup = createNewPeerGroup(parentPeerGroup, adv);
		// Joins with null credentials.
		joinPeerGroup(peerGroup,null);
		System.out.println("completed group");
		return peerGroup;
	}

	public static PeerGroupAdvertisement createPeerGroupAdvertisement (PeerGroup parentPeerGroup, String name, PeerGroupID peerGroupID) throws Exception {
		ModuleImplAdvertisement implAdvertisement = parentPeerGroup.getAllPurposePeerGroupImplAdvertisement();
		// Publishes the implementation advertisement in the parent group so the module spec the
		// new group refers to can be found there.
		parentPeerGroup.getDiscoveryService().publish(implAdvertisement);

		PeerGroupAdvertisement peerGroupAdvertisement = (PeerGroupAdvertisement) 
			AdvertisementFactory.newAdvertisement(PeerGroupAdvertisement.getAdvertisementType());
		peerGroupAdvertisement.setName(name);
		peerGroupAdvertisement.setPeerGroupID(peerGroupID);
		// Ties the new group to the parent's all-purpose implementation; name and ID come from the
		// caller.
		peerGroupAdvertisement.setModuleSpecID(implAdvertisement.getModuleSpecID());
		return peerGroupAdvertisement;
	}	

	public static PeerGroup createNewPeerGroup(PeerGroup parentPeerGroup, PeerGroupAdvertisement peerGroupAdvertisement) throws PeerGroupException {
		return parentPeerGroup.newGroup(peerGroupAdvertisement);		
	}
	
	public static void joinPeerGroup(PeerGroup peerGroup, StructuredDocument creds) throws PeerGroupException, ProtocolNotSupportedException {
		// create the authentication credentials
		AuthenticationCredential authenticationCredential = new AuthenticationCredential(peerGroup, null, creds);
		MembershipService membershipService = peerGroup.getMembershipService();
		// The credential wraps the caller's document, which may be null, as from
		// createAndJoinPeerGroup.
		Authenticator membershipAuthenicator = membershipService.apply(authenticationCredential);
		// If the authenticator is not ready, the method returns without joining and without any
		// error, so a caller cannot tell the join was skipped.
		if (membershipAuthenicator.isReadyForJoin()) membershipService.join(membershipAuthenicator);
	}	
}
