package com.garretor.jxta.messenger.auto;

import java.io.IOException;
import java.util.ArrayList;

import net.jxta.peergroup.PeerGroup;
import net.jxta.pipe.PipeID;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.util.AdvertisementUtilities;
import net.jxta.util.JxtaBiDiPipe;
import net.jxta.util.JxtaServerPipe;

import org.apache.log4j.Logger;

/**
 * Given a JxtaServerPipe, this class will listen for connection requests on a new thread. Once a connection is
 * accepted, the connection (JxtaBiDiPipe) will be passed to an event processor through the ConnectionListener interface.
 * 
 */
public class ConnectionServer extends Thread
{
	/** Logger that other classes can hook into to show or suppress messages */
	private static final Logger LOG = Logger.getLogger(ConnectionServer.class.getName());

	protected JxtaServerPipe jxtaServerPipe;

	/**
	 * Listeners are called in the order they were added, once for every accepted pipe.
	 */
	protected ArrayList listeners = new ArrayList(1);

	protected PeerGroup peerGroup;

	/**
	 * Indicates if the server should continue responding to incoming connection requests. The Server may be closed with
	 * the "close" method.
	 */
	protected boolean running = true;

	/**
	 * Constructor
	 * 
	 * @param peerGroup
	 * @param pipeID
	 * @param pipeType
	 * @param pipeName
	 */
	public ConnectionServer(PeerGroup peerGroup, PipeID pipeID, String pipeType, String pipeName) throws IOException
	{
		// Builds the advertisement from the pipe id and type, then takes the named constructor
		// path.
		this(peerGroup, AdvertisementUtilities.createPipeAdvertisement(pipeID, pipeType), pipeName);
	}

	/**
	 * Constructor
	 * 
	 * @param peerGroup
	 * @param pipeAdvertisement
	 * @param pipeName
	 */
	public ConnectionServer(PeerGroup peerGroup, PipeAdvertisement pipeAdvertisement, String pipeName)
			throws IOException
	{
		super("ConnectionServerThread");

		this.peerGroup = peerGroup;
		pipeAdvertisement.setName(pipeName);

		LOG.info("Advert:" + AdvertisementUtilities.advertisementToXmlText(pipeAdvertisement));

		this.jxtaServerPipe = new JxtaServerPipe(peerGroup, pipeAdvertisement);
	}

	/**
	 * Constructor
	 * 
	 * @param jxtaServerPipe
	 */
	public ConnectionServer(JxtaServerPipe jxtaServerPipe)
	{
		// The server pipe must be set before start() or close(), because both use it without a
		// null check.
		this();
		this.jxtaServerPipe = jxtaServerPipe;
	}

	/**
	 * Constructor
	 */
	public ConnectionServer()
	{
		// Leaves jxtaServerPipe null, so one must be assigned before start() or close().
		super("ConnectionServerThread");
	}

	/**
	 * Stops accepting connections and closes the server pipe.
	 */
	public void close()
	{
		// The flag is cleared first so the accept loop stops instead of waiting again.
		running = false;
		try
		{
			jxtaServerPipe.close();
		}
		catch (IOException ioe)
		{
			LOG.error("Error closing server", ioe);
		}
	}

	/**
	 * This method will be called by the newly created thread when start() is called.
	 */
	public void run()
	{
		LOG.debug("Connection server started.");
		JxtaBiDiPipe jxtaBiDiPipe = null;

		try
		{
			// A timeout of 0 makes accept() wait with no limit.
			jxtaServerPipe.setPipeTimeout(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		while (running)
		{
			try
			{
				jxtaBiDiPipe = jxtaServerPipe.accept(); // listen for a service avilable
				// A null result is skipped and the loop accepts again.
				if (jxtaBiDiPipe != null)
				{
					LOG.debug("socket created");
					// Listeners run on this thread, so a slow listener delays the next accept.
					for (int i = 0; i < listeners.size(); i++)
					{
						LOG.debug("Calling listener");
						((ConnectionListener) listeners.get(i)).newConnection(peerGroup, jxtaBiDiPipe);
						LOG.debug("Called listener");
					}
				}
			}
			catch (Exception e)
			{
				// Any exception, from accept or from a listener, ends this thread for good.
				e.printStackTrace();
				return;
			}
		}
	}

	/**
	 * Add a ConnectionListener that will be notified when a new connection is accepted.
	 * 
	 * @param listener the ConnectionListener
	 */
	public void addConnectionListener(ConnectionListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Remove a ConnectionListener. It will no longer be notified when a new connection is accepted.
	 * 
	 * @param listener the ConnectionListener
	 */
	public void removeConnectionListener(ConnectionListener listener)
	{
		listeners.remove(listener);
	}

}
