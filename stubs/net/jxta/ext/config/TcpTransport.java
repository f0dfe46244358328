/*
 * Stand-in for net.jxta.ext.config.TcpTransport of the old JXTA configuration extension, which no
 * registry serves. It only holds the TCP settings that Configurator hands on to JXSE 2.5's
 * NetworkConfigurator when it saves.
 */
package net.jxta.ext.config;

public class TcpTransport {

    private boolean enabled = true;
    private boolean incoming = true;
    private boolean outgoing = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    boolean isEnabled() {
        return enabled;
    }

    boolean isIncoming() {
        return incoming;
    }

    boolean isOutgoing() {
        return outgoing;
    }
}
