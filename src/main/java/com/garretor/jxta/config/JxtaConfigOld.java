package com.garretor.jxta.config;

import com.garretor.jxta.util.FileUtil;
import com.garretor.jxta.util.MD5ID;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import net.jxta.exception.ConfiguratorException;
import net.jxta.ext.config.Configurator;
import net.jxta.ext.config.HttpTransport;
import net.jxta.ext.config.TcpTransport;
import net.jxta.peergroup.PeerGroup;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.rendezvous.RendezVousService;

import org.apache.log4j.Logger;

/**
 * Builds and saves the JXTA platform configuration. All the work happens in the constructor: it
 * deletes the cm cache, writes config.properties, applies the transport and bootstrap defaults,
 * then saves.
 */
public class JxtaConfigOld {
    private static final Logger LOG = Logger.getLogger(JxtaConfigOld.class.getName());

    /**
     * the location of the relays
     */
    protected static final String RELAYS = "http://www.peernet.example/relays.txt";

    /**
     * the location of the rendezvous
     */
    protected static final String RENDEZVOUS = "http://www.peernet.example/rendezvous.txt";

    protected static final boolean netoworkSeed = false;

    /**
     * the configurator
     */
    protected ConfiguratorExtension configurator;

    /**
     * the name of the peer
     */
    protected String peerName = "Not defined nobody@peernet.example";

    /**
     * the description of the peer
     */
    protected String description;

    /**
     * the jxta home
     */
    protected File jxtaHome;

    /**
     * write the config files
     * 
     */
    public static void writeConfig() {
        // The instance is thrown away, because constructing it already writes the configuration
        // files.
        new JxtaConfigOld();
    }

    /**
     * build a default configuration
     * 
     */
    private JxtaConfigOld() {
        this(new AppConfig().getPresenceData().getEmail());
    }

    public JxtaConfigOld(String peerName) {
        // JXTA_HOME must be set as a system property. If it is not, new File(null) throws
        // NullPointerException before the constructor's try block can catch it.
        this(peerName, "desc", new File(System.getProperty("JXTA_HOME")));
    }

    /**
     * build a configuration
     * 
     * @param peerName the name of the peer
     * @param description the description of the peer
     * @param jxtaHome the jxta home directory
     */
    public JxtaConfigOld(String peerName, String description, File jxtaHome) {
        LOG.info("jxtaHome=" + jxtaHome);
        LOG.info("peerName=" + peerName);
        try {
            this.jxtaHome = jxtaHome;

            // Only the cm subtree under the home is removed, and this happens before the
            // configurator is built.
            LOG.info("DELETED CONFIG = " + deleteConfig());
            // A null name falls back to the same placeholder used by the field initialiser.
            if (peerName == null) {
                peerName = "Not defined nobody@peernet.example";
            }
            this.peerName = peerName;
            this.description = description;

            // TLS credentials
            System.setProperty("net.jxta.tls.principal", "password");
            System.setProperty("net.jxta.tls.password", "password");

            configurator = new ConfiguratorExtension(this, jxtaHome.toURI(), peerName, description, "password", "password");

            configurator.setSecurity("password", "password");

        } catch (Exception e) {
            LOG.error("Error loading config", e);
            System.exit(-1);
        }
        try {

            LOG.info("JXTA_HOME=" + jxtaHome.getCanonicalPath());
            // Order matters here: config.properties is written first, then the defaults are
            // applied, and only then is the configuration saved.
            createPrivateGroup("PEERNET_ROOT_GROUP", "net for PeerNet", "peerNetNetGroup", "PeerNet Infrastructure Group");
            initialise();

            setDefaults();
            LOG.info(">>>>>> save the config");

            try {
                if (configurator.save()) {
                    LOG.info(">>>>>>> successful save ");
                } else {
                    LOG.info("failed to save config");
                }
            } catch (Exception e) {

                LOG.error("Problem saving configuration", e);
            }
            LOG.info(">>>>>> wrote file:" + configExists());

        } catch (Exception e) {
            LOG.error("Error initializing configuration", e);
        }
        LOG.info("+++Completed config++++");

    }

    /**
     * create the private group
     * 
     * @param infraBase the base name for the infrastructure
     * @param infraSeed the seed for the infrastructure
     * @param myNameForNetGroup the name for my network group
     * @param mydesc the description of my network
     */
    public void createPrivateGroup(String infraBase, String infraSeed, String myNameForNetGroup, String mydesc) {
        File file = new File(getJxtaHome(), "config.properties");

        PeerGroupID pgID = MD5ID.createInftrastructurePeerGroupID(infraBase, infraSeed);
        String id = pgID.toString();
        // Two cuts at ':' remove the URN prefix. For example, "urn:jxta:uuid-AB12" becomes
        // "jxta:uuid-AB12" and then "uuid-AB12", which is the form written as NetPeerGroupID.
        id = id.substring(id.indexOf(':') + 1);
        id = id.substring(id.indexOf(':') + 1);
        LOG.info("id=" + id);

        try {
            // FileWriter replaces any existing config.properties. An IOException is logged and not
            // rethrown, so construction carries on.
            FileWriter writer = new FileWriter(file);
            writer.write("NetPeerGroupID=" + id + "\n");
            writer.write("NetPeerGroupName=" + myNameForNetGroup + "\n");
            writer.write("NetPeerGroupDesc=" + mydesc + "\n");
            writer.close();
        } catch (IOException ioe) {
            LOG.error("Unable to create config.properties", ioe);
        }
    }

    /**
     * delete the configuration
     * 
     * @return boolean TRUE if successful
     */
    public boolean deleteConfig() {
        LOG.warn("Deleting the configuration [" + new File(getJxtaHome(), "cm") + "]");
        // Returns the result of FileUtil.deleteDirTree on home/cm. PlatformConfig sits directly in
        // the home and is not under cm.
        return FileUtil.deleteDirTree(new File(getJxtaHome(), "cm"));
    }

    /**
     * Checks the the config file exists
     * 
     * @return true if the PlatformConfig file exists in the jxta home
     */
    boolean configExists() {
        return new File(getJxtaHome(), "PlatformConfig").exists();
    }

    /**
     * initialise the configurator.
     */
    public void initialise() {

        if (configurator == null) {
            try {
                if (configExists()) {
                    configurator.load();
                    LOG.info("Loaded existing platform config file.");
                }
            } catch (Exception e) {
                LOG.info("No existing file", e);
            }
        }

    }

    /**
     * set up the defaults
     */
    public void setDefaults() {

        boolean savedPlatformConfigFile = false;

        // clear out old values
        configurator.clearRendezVous();
        configurator.clearRelays();

        // Do not use a proxy
        configurator.setProxy(false);

        try {
            System.out.println("USER DIR = " + System.getProperty("user.dir"));
            configurator.setRelaysBootstrapAddress(new URI("file://" + System.getProperty("user.dir") + "/relays"));
            configurator.setRendezVousBootstrapAddress(new URI("file://" + System.getProperty("user.dir") + "/rdvs"));
        } catch (Exception uriExcption) {
            uriExcption.printStackTrace();
            LOG.warn("Configurationfailed!!!!!!!!", uriExcption);
        }

        // HTTP is set outgoing only, while TCP below accepts both directions. The configurator's
        // transport list is expected to contain one of each type.
        getHttpTransport().setIncoming(false);
        getHttpTransport().setOutgoing(true);
        getHttpTransport().setEnabled(true);

        getTcpTransport().setOutgoing(true);
        getTcpTransport().setIncoming(true);
        getTcpTransport().setEnabled(true);

        LOG.info("completed config [savedPlatformConfigFile=" + savedPlatformConfigFile + "]");
    }

    /**
     * get the jxta home
     * 
     * @return the the file pointing to the jxta home
     */
    public File getJxtaHome() {
        return jxtaHome;
    }

    /**
     * Reconfiguration is not supported.
     * 
     * @param reconfigure ignored
     * @return boolean always false
     * @throws IOException
     */
    public boolean setReconfigure(boolean reconfigure) throws IOException {
        return false;
    }

    /**
     * Does nothing.
     * 
     * @throws ConfiguratorException
     */
    public void setProxy() throws ConfiguratorException {
    }

    /**
     * get the http transport
     * 
     * @return HttpTransport the http transport
     */
    private HttpTransport getHttpTransport() {
        // Returns the first HttpTransport in the configurator's list, or null when the list has
        // none.
        List transports = configurator.getTransports();

        for (Iterator it = transports.iterator(); it.hasNext();) {
            Object obj = it.next();

            if (obj instanceof HttpTransport) {
                return (HttpTransport) obj;
            }

        }
        return null;
    }

    /**
     * get the tcp transport
     * 
     * @return TcpTransport the tcp transport
     */
    private TcpTransport getTcpTransport() {
        // Returns the first TcpTransport in the configurator's list, or null when the list has
        // none.
        List transports = configurator.getTransports();

        for (Iterator it = transports.iterator(); it.hasNext();) {
            Object obj = it.next();

            if (obj instanceof TcpTransport) {
                return (TcpTransport) obj;
            }

        }
        return null;
    }

    /**
     * add relays to config form a file
     * 
     * @param filename the name of the file containing the relays
     * @throws Exception
     */
    private void addRelaysFromFile(String filename) throws Exception {

        List relays = configurator.getBootstrapAddresses(filename);
        configurator.addRelays(relays);
    }

    /**
     * add rendezvous to config form a file
     * 
     * @param filename the name of the file containing the rendezvous
     * @throws Exception
     */
    private void addRendezvousFromFile(String filename) throws Exception {

        List rendezvous = configurator.getBootstrapAddresses(filename);
        configurator.addRendezVous(rendezvous);
    }

    /**
     * get the rendezvous
     * 
     * @return List a list of rendezvous
     */
    public List getRendezvous() {
        if (configurator == null) {
            initialise();
        }
        return configurator.getRendezVous();
    }

    /**
     * get the rendezvous from the uri.
     * 
     * @return List a list of rendezvous
     */
    public List gettheRendezvous() throws Exception {
        if (configurator == null) {
            initialise();
        }
        // Fetches the rendezvous list from this HTTP URI each time it is called. Fetch or parse
        // errors propagate to the caller.
        return configurator.getBootstrapAddresses("http://www.peernet.example/rendezvous.txt");
    }

    /**
     * wait for a rendezvous connection, becoming a rendezvous after 60 seconds
     * 
     * @param peerGroup the peergroup for the rendezvous
     * @return boolean TRUE if connected or acting as a rendezvous
     */
    public static boolean waitForRendezVous(PeerGroup peerGroup) throws Exception {
        // Polls once a second. After 60 failed polls (about 60 s) this peer starts acting as a
        // rendezvous itself and returns true without being connected. A null rendezvous service
        // throws instead.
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
        LOG.error("Waiting for RendezVous");
        int count = 0;
        // wait watching the connect status
        while (!rdv.isConnectedToRendezVous()) {
            LOG.error("Waiting for RendezVous A:" + count);
            Thread.currentThread().sleep(1000);
            if (++count >= 60) {
                LOG.error("becomming a rendezvous");
                rdv.startRendezVous();
                return true;
            }
        }
        LOG.error("\nisConnectedToRendezVous()==true");
        return rdv.isConnectedToRendezVous();
    }

    /**
     * Configurator that exposes fetching of bootstrap addresses.
     * 
     */
    private static class ConfiguratorExtension extends Configurator {

        public static final String PLATFORM_CONFIG = "PlatfromConfig";
        public static final String RECONFIGURE = "reconf";
        private final JxtaConfigOld jxtaConfig;

        /**
         * create the configurator.
         * 
         * @param peerName the name of the peer
         * @param description the description of the peer
         * @param userName the user name
         * @param password the password
         */
        public ConfiguratorExtension(JxtaConfigOld jxtaConfig, String peerName, String description, String userName, String password) {

            super(peerName, description, userName, password);
            this.jxtaConfig = jxtaConfig;

        }

        /**
         * create the configurator for the given home.
         * 
         * @param home the jxta home location
         */
        public ConfiguratorExtension(JxtaConfigOld jxtaConfig, URI home, String peerName, String description, String userName, String password) {
            super(home, peerName, description, userName, password);
            this.jxtaConfig = jxtaConfig;
        }

        /**
         * get the boot strap address
         * 
         * @param file (or URL)
         * @return the list of addresses as read
         * @throws exception
         */
        public List getBootstrapAddresses(String file) throws Exception {
            // Takes either a file or an http URI string. A malformed string throws
            // URISyntaxException from the URI constructor.
            return fetchBootstrapAddresses(new URI(file));
        }
    }
}
