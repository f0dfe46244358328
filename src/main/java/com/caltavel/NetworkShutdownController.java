/*
 * Holds application shutdown until the network can stop and is idle, then disposes of it. Network
 * events update the active flag. checkNetwork sets shutdown once the network reports it can stop
 * while inactive. shutdown() blocks until then, or until the user declines to keep waiting.
 */
package com.caltavel;

import com.caltavel.event.NetworkEvent;
import com.caltavel.event.NetworkListener;
import com.caltavel.util.Shutdownable;

import javax.swing.JOptionPane;

public class NetworkShutdownController implements NetworkListener, Shutdownable {

    protected Network network;
    protected boolean active;
    protected boolean shutdown;
    protected int tries = 0;
    protected int retries = 0;

    public NetworkShutdownController(Network network) {
        setNetwork(network);
    }

    public void setNetwork(Network network) {        
        this.network = network;
        network.addNetworkListener(this);       
    }
    
    public void networkChanged(NetworkEvent e) {
        // event types 3 and 4 mark the network as active, everything else as inactive
        switch (e.getType()) {
            case 3: {
                active = true;
                break;
            }

            case 4: {
                active = true;
                break;
            }

            case 5: {
                active = false;
                break;
            }

            default: {
                active = false;
                break;
            }
        }

        checkNetwork();
    }

    protected void checkNetwork() {
        if (network.canStop() && !active) {
            shutdown = true;
            // Detached once shutdown is decided, so later events no longer change the flag.
            network.removeNetworkListener(this);           
        }
    }

    public boolean shutdown() {
        checkNetwork();

        synchronized (this) {
            // Each wait lasts up to 10 s. With retries at 0, the prompt first appears on the
            // second pass, after about 20 s, and then on every pass, since tries goes back to 1
            // after each prompt.
            while (!shutdown) {
                try {                    
                    wait(10000);

                    if (tries > retries) {
                        tries = 0;

                        int result = JOptionPane.showConfirmDialog(null, "The network is still trying to shut down. Would you like to wait?", "Network Shutdown", JOptionPane.YES_NO_OPTION);

                        if (result == JOptionPane.NO_OPTION) {
                            shutdown = true;
                        }
                    }

                    tries++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs whether shutdown came from the network or from the user answering No, and the
        // method returns true in both cases.
        network.dispose();

        return true;
    }
}
