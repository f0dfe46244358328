/*
 * Generates and prints fresh JXTA identifiers and a peer group advertisement, from the command
 * line. main prints usage text and a new module spec ID, then calls create to fill an
 * advertisement with a name, description, new peer group ID and a second new module spec ID, and
 * prints the result.
 */
import net.jxta.document.AdvertisementFactory;
import net.jxta.id.IDFactory;
import net.jxta.peergroup.PeerGroup;
import net.jxta.peergroup.PeerGroupFactory;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.platform.ModuleClassID;
import net.jxta.platform.ModuleSpecID;
import net.jxta.protocol.PeerGroupAdvertisement;

public class PeerGroupAdvCreation {
        
 public static void main(java.lang.String[] args) {
  System.out.println("To use this ID in the application do the following:");
  System.out.println( "ModuleSpecID moduleSpecID = (ModuleSpecID) IDFactory.fromURI( new java.net.URI(\"id listed below as a string\") );" );
  System.out.println( createModuleSpecID().toURI().toString() );
  try{
   com.garretor.jxta.util.JavaVersion.declare();
   // Each createModuleSpecID call makes a new class ID, so the module spec ID in this
   // advertisement differs from the one printed above.
   PeerGroupAdvertisement adv = create( "Caltavel","Caltavel Peer Group", PeerGroupFactory.newNetPeerGroup(), IDFactory.newPeerGroupID(),createModuleSpecID());
   System.out.println(adv);
  }catch (Exception e) {
   System.out.println(e);
  }
 }
 
 private static ModuleSpecID createModuleSpecID() {
      ModuleClassID classID = IDFactory.newModuleClassID();
      return IDFactory.newModuleSpecID (classID);
  }
 
 
 /**
  * Any exception while building the advertisement is printed and null is returned, so callers must
  * handle null.
  */
 public static PeerGroupAdvertisement create( String name, String description, PeerGroup parentGroup, PeerGroupID peerGroupID, ModuleSpecID moduleSpecID){
  
  try{
   PeerGroupAdvertisement pga = (PeerGroupAdvertisement) AdvertisementFactory.newAdvertisement( PeerGroupAdvertisement.getAdvertisementType() );
    pga.setName(name);
    pga.setDescription(description);
    pga.setModuleSpecID(moduleSpecID);
    pga.setPeerGroupID(peerGroupID);
    return pga;
  }catch (Exception e) {
   System.out.println(e);
  }
  return null;
 }
 
}
