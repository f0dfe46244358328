/*
 * Defines a JXTA advertisement of type "jxta:presence101" that holds a peer's presence fields as
 * plain strings. getDocument writes the fields as named elements, and the nested Instantiator
 * reads them back by name. The static initializer registers that Instantiator with
 * AdvertisementFactory when the class is loaded. Identity for getID, equals and hashCode comes
 * from the peerID string parsed as a JXTA URL, so a missing or unparseable peerID yields a null
 * ID.
 */
package com.garretor.jxta.presence;

import net.jxta.document.Advertisement;
import net.jxta.document.AdvertisementFactory;
import net.jxta.document.Document;
import net.jxta.document.Element;
import net.jxta.document.MimeMediaType;
import net.jxta.document.StructuredDocument;
import net.jxta.document.StructuredDocumentFactory;
import net.jxta.id.ID;
import net.jxta.id.IDFactory;
import net.jxta.peer.PeerID;

import org.apache.log4j.Logger;

/**
 * This class implements a Jxta advertisement for presences.
 */

public class PresenceAdv extends Advertisement {
    private static final Logger LOG = Logger
            .getLogger(PresenceAdv.class.getName());

    /*
     * The element names used in the document.
     */
    public static final String nameKey = "name";
    /**
     * Element names, shared by getDocument and the Instantiator, so writing and parsing use the
     * same names.
     */
    public static final String idKey = "ID";
    public static final String peerIDKey = "peerID";
    public static final String emailKey = "email";
    public static final String mobilityKey = "mobile";
    public static final String speedKey = "speed";
    public static final String otherKey = "other";
    static final String lastUpdateKey = "lastUpdate";

    final static String desktop = "desktop";
    final static String laptop = "laptop";

    final static String fast = "fast";
    final static String dialup = "dialup";

    // Valid field identifiers. They match the names of the elements on the
    // document.

    public final static String[] indexFields = new String[] { emailKey, nameKey };

    /*
     * The fields in the advertisement.
     */

    private String name;
    private String email;
    private String peerID;
    private String speed;
    private String mobility;
    private String other;
    private String lastUpdate;

    /**
     * Default Constructor
     */

    public PresenceAdv() {
        super();
    }

    /**
     * Sets the name of the peer
     */

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the name of the peer
     */
    public String getName() {
        return name;
    }

    /**
     * @see net.jxta.document.Advertisement#getAdvertisementType()
     */
    public static String getAdvertisementType() {
        // The root type of each generated document and the key the Instantiator is registered
        // under; a document is parsed by this class only when its type matches exactly.
        return "jxta:presence101";
    }

    /**
     * @see net.jxta.document.Advertisement#getBaseAdvType()
     */
    public final String getBaseAdvType() {
        return getAdvertisementType();
    }

    /**
     * @see net.jxta.document.Advertisement#getDocument(MimeMediaType)
     */
    public Document getDocument(MimeMediaType encodeAs) {
        // Writes one element per field in a fixed order. The Instantiator looks elements up by
        // name, so reading does not depend on this order.
        StructuredDocument doc = StructuredDocumentFactory
                .newStructuredDocument(encodeAs, getAdvertisementType());

        Element elem = doc.createElement(peerIDKey, peerID);
        doc.appendChild(elem);

        elem = doc.createElement(nameKey, name);
        doc.appendChild(elem);

        elem = doc.createElement(emailKey, email);
        doc.appendChild(elem);

        elem = doc.createElement(speedKey, speed);
        doc.appendChild(elem);

        elem = doc.createElement(mobilityKey, mobility);
        doc.appendChild(elem);

        elem = doc.createElement(otherKey, other);
        doc.appendChild(elem);

        elem = doc.createElement(lastUpdateKey, lastUpdate);
        doc.appendChild(elem);

        return doc;
    }

    /**
     * @see net.jxta.document.Advertisement#getID()
     */
    public ID getID() {
        LOG.info("getID called");
        try {
            // Any failure yields null after logging: a null or malformed string, or a parsed ID
            // that is not a PeerID, since the cast failure is also caught.
            return (PeerID) IDFactory.fromURL(IDFactory.jxtaURL(this.peerID));
        } catch (Exception e) {
            LOG.error("error converting peerID='" + this.peerID + "'", e);
            return null;
        }
    }

    /**
     * @see net.jxta.document.Advertisement#getIndexFields()
     */
    public String[] getIndexFields() {
        LOG.info("getIndexFields called");
        return PresenceAdv.indexFields;
    }

    /**
     * Returns the e-mail of the peer
     */
    public String getEmail() {
        LOG.info("getEmail called");
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPeerID() {
        return peerID;
    }

    public void setPeerID(String peerID) {
        this.peerID = peerID;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getMobility() {
        return mobility;
    }

    public void setMobility(String mobility) {
        this.mobility = mobility;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * compare this advertisement to another.
     */
    public boolean equals(Object target) {
        // Two advertisements are equal when their peerIDs parse to equal IDs. An instance whose ID
        // is null equals only itself.
        if (target == this)
            return true;

        if (target instanceof PresenceAdv) {
            ID id = getID();
            return (id != null) && id.equals(((PresenceAdv) target).getID());
        }

        return false;
    }

    /** 
     *  Returns the hash code of this advertisement
     */
    public int hasHcode() {
        return getID().hashCode();
    }

    /** 
     *  Returns the hash code of this advertisement
     */
    public int hashCode() {
        // A null ID hashes to 0, which keeps hashCode consistent with equals.
        ID id = getID();
        return (id == null) ? 0 : id.hashCode();
    }

    /**
     * clones this advertisement
     * 
     * @return Returns a copy of this advertisement.
     */
    public PresenceAdv clone() {
        // Makes a shallow copy through Advertisement's clone, so the string fields are shared,
        // which leaves no mutable state shared. If cloning is refused, null is returned.
        try {
            return (PresenceAdv) super.clone();
        } catch (CloneNotSupportedException impossible) {
            return null;
        }
    }

    /**
     * Operation for parsing the object for when the document type matches.
     */
    public static final class Instantiator implements
            AdvertisementFactory.Instantiator {
        public String getAdvertisementType() {
            return PresenceAdv.getAdvertisementType();
        }

        public Advertisement newInstance() {
            return new PresenceAdv();
        }

        /**
         * Each field is read from the first child element with its name. Only a present element
         * with a non-null value sets a field; otherwise the field stays null.
         */
        public Advertisement newInstance(Element element) {

            PresenceAdv adv = new PresenceAdv();

            Element elem = (Element) element.getChildren(PresenceAdv.nameKey)
                    .nextElement();

            if ((elem != null) && (elem.getValue() != null)) {
                adv.setName(elem.getValue().toString());
            }

            elem = (Element) element.getChildren(PresenceAdv.speedKey)
                    .nextElement();

            if ((elem != null) && (elem.getValue() != null)) {
                adv.setSpeed(elem.getValue().toString());
            }

            elem = (Element) element.getChildren(PresenceAdv.mobilityKey)
                    .nextElement();

            if ((elem != null) && (elem.getValue() != null)) {
                adv.setMobility(elem.getValue().toString());
            }

            elem = (Element) element.getChildren(PresenceAdv.otherKey)
                    .nextElement();

            if ((elem != null) && (elem.getValue() != null)) {
                adv.setOther(elem.getValue().toString());
            }

            elem = (Element) element.getChildren(PresenceAdv.emailKey)
                    .nextElement();

            if ((elem != null) && (elem.getValue() != null)) {
                adv.setEmail(elem.getValue().toString());
            }

            elem = (Element) element.getChildren(PresenceAdv.peerIDKey)
                    .nextElement();

            if ((elem != null) && (elem.getValue() != null)) {
                adv.setPeerID(elem.getValue().toString());
            }

            elem = (Element) element.getChildren(PresenceAdv.lastUpdateKey)
                    .nextElement();

            if ((elem != null) && (elem.getValue() != null)) {
                adv.setLastUpdate(elem.getValue().toString());
            }

            return adv;
        }
    }

    static {
        // Registration happens once, when the class is first initialized, so this class must be
        // loaded before documents of this type can be turned into PresenceAdv objects.
        AdvertisementFactory.registerAdvertisementInstance(getAdvertisementType(), new Instantiator());
    }

}
