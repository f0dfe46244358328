/*
 * Stand-in for net.jxta.ext.config.Configurator of the old JXTA configuration extension, which no
 * registry serves. It keeps the members the program calls and hands the work on to JXSE 2.5's own
 * net.jxta.platform.NetworkConfigurator, which writes the PlatformConfig into the peer's home.
 *
 * The peer works on this machine only: its transports listen on the loopback interface, the TCP
 * port is the system property JXTA_TCP_PORT (default 9701, the next free one up to 99 above it is
 * taken when it is busy), multicast is off, and the only rendezvous and relays are the ones read
 * from the bootstrap addresses (files or URLs listing one address a line) or added by the caller.
 */
package net.jxta.ext.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.jxta.platform.NetworkConfigurator;

public class Configurator {

    public static final String LOOPBACK = "127.0.0.1";

    private final NetworkConfigurator config;
    private final List transports = new ArrayList();
    private final List rendezVous = new ArrayList();
    private final List relays = new ArrayList();
    private URI rendezVousBootstrap;
    private URI relaysBootstrap;

    public Configurator(String peerName, String description, String userName, String password) {
        this(new File(System.getProperty("JXTA_HOME", ".jxta")).toURI(), peerName, description, userName, password);
    }

    public Configurator(URI home, String peerName, String description, String userName, String password) {
        config = new NetworkConfigurator(NetworkConfigurator.EDGE_NODE, home);
        config.setName(peerName);
        config.setDescription(description);
        setSecurity(userName, password);
        transports.add(new HttpTransport());
        transports.add(new TcpTransport());
    }

    public void setSecurity(String principal, String password) {
        config.setPrincipal(principal);
        config.setPassword(password);
    }

    public void load() throws Exception {
        config.load();
    }

    /**
     * Writes the PlatformConfig into the home.
     */
    public boolean save() throws Exception {
        config.setUseMulticast(false);
        int port = Integer.getInteger("JXTA_TCP_PORT", 9701).intValue();
        for (Iterator it = transports.iterator(); it.hasNext();) {
            Object transport = it.next();
            if (transport instanceof TcpTransport) {
                TcpTransport tcp = (TcpTransport) transport;
                config.setTcpEnabled(tcp.isEnabled());
                config.setTcpIncoming(tcp.isIncoming());
                config.setTcpOutgoing(tcp.isOutgoing());
                config.setTcpInterfaceAddress(LOOPBACK);
                config.setTcpPort(port);
                config.setTcpStartPort(port);
                config.setTcpEndPort(port + 99);
            } else if (transport instanceof HttpTransport) {
                HttpTransport http = (HttpTransport) transport;
                config.setHttpEnabled(http.isEnabled());
                config.setHttpIncoming(http.isIncoming());
                config.setHttpOutgoing(http.isOutgoing());
                config.setHttpInterfaceAddress(LOOPBACK);
            }
        }
        List seeds = new ArrayList(rendezVous);
        if (rendezVousBootstrap != null) {
            seeds.addAll(fetchBootstrapAddresses(rendezVousBootstrap));
        }
        config.clearRendezvousSeeds();
        for (Iterator it = seeds.iterator(); it.hasNext();) {
            config.addSeedRendezvous((URI) it.next());
        }
        seeds = new ArrayList(relays);
        if (relaysBootstrap != null) {
            seeds.addAll(fetchBootstrapAddresses(relaysBootstrap));
        }
        config.clearRelaySeeds();
        for (Iterator it = seeds.iterator(); it.hasNext();) {
            config.addSeedRelay((URI) it.next());
        }
        config.save();
        return true;
    }

    public void clearRendezVous() {
        rendezVous.clear();
    }

    public void clearRelays() {
        relays.clear();
    }

    public void addRendezVous(List addresses) {
        rendezVous.addAll(addresses);
    }

    public void addRelays(List addresses) {
        relays.addAll(addresses);
    }

    public List getRendezVous() {
        return rendezVous;
    }

    /**
     * The old extension's HTTP proxy; the peer stays on this machine and uses none.
     */
    public void setProxy(boolean useProxy) {
    }

    public void setRendezVousBootstrapAddress(URI address) {
        rendezVousBootstrap = address;
    }

    public void setRelaysBootstrapAddress(URI address) {
        relaysBootstrap = address;
    }

    public List getTransports() {
        return transports;
    }

    /**
     * Reads the addresses listed one a line at the given file or URL; blank lines and lines
     * starting with '#' are skipped. A missing file gives an empty list.
     */
    protected List fetchBootstrapAddresses(URI location) throws Exception {
        List addresses = new ArrayList();
        if ("file".equals(location.getScheme()) && !new File(location).exists()) {
            return addresses;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(location.toURL().openStream(), "UTF-8"));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    addresses.add(new URI(line));
                }
            }
        } finally {
            in.close();
        }
        return addresses;
    }
}
