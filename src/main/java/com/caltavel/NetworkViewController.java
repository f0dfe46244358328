package com.caltavel;

import com.caltavel.comm.JxtaComm;
import com.caltavel.event.NetworkEvent;
import com.caltavel.event.NetworkListener;
import com.caltavel.message.MessageQueue;
import com.caltavel.message.event.MessageAdapter;
import com.caltavel.message.event.MessageEvent;
import com.caltavel.presence.PresenceManager;
import com.caltavel.presence.event.PresenceEvent;
import com.caltavel.presence.event.PresenceListener;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

/**
 * NetworkViewController - Controller for the network status panel.
 */
public class NetworkViewController implements NetworkListener, PresenceListener {
	
	/**
	 * Loaded once per class and shared by all instances.
	 */
	private static transient Logger LOG = Logger.getLogger( NetworkViewController.class );
	/**
	 * User-preference key for the panel's visibility. The stored value is read in the constructor
	 * and written by setViewVisible, with a default of visible.
	 */
	public static final String VISIBILITY_PROPERTY_KEY = "com.caltavel.network.view.visible"; 

	private PropertyChangeSupport propertyChangeSupport;

	// Inner classes that monitor the message queue and outbox for changes in the number of messages to handle. 
	protected MessageQueueViewController messageQueueViewController;
	protected OutboxViewSizeListener outboxViewSizeListener;
	
	/**
	 * Only used by showNetworkFatalErrorDialog, which quits the application after the dialog.
	 */
	protected ApplicationShutdownController shutdownController;
	protected Network network;
	protected PresenceManager presenceManager; 
	protected NetworkView view;
	protected boolean started;
	/**
	 * Holds the type of the last NetworkEvent handled, including types the switch in
	 * networkChanged ignores.
	 */
	protected int state;
	protected NetworkPopupMenuController networkPopupMenuController;
	/**
	 * Pending counts written on the event dispatch thread by the inner listeners. Their sum keeps
	 * the progress bar from being hidden while work remains.
	 */
	protected int incommingMessageCount = 0;
	protected int outgoingMessageCount = 0;
	protected boolean canSendMessages = true;
	protected boolean canReceiveMessages = true;
	ProgressViewController progressViewController;
	
	/**
	 * NetworkViewController Constuctor
	 */
	public NetworkViewController( NetworkView view, Messaging messaging , OutboxView outboxView , ApplicationShutdownController shutdownController ) {
		// Keep a reference to the view.
		this.view = view;
		// Keep a reference to the ApplicationShutdownController.
		this.shutdownController = shutdownController;
		// Set up the property change support.
		propertyChangeSupport = new PropertyChangeSupport( this );
		// Until a network event arrives, the panel shows the offline text in gray.
		view.setLabel( "You are currently offline  " );
		view.setLabelForeground( Color.GRAY );
		networkPopupMenuController = new NetworkPopupMenuController( this );
		// Visibility defaults to shown when the user has no stored preference.
		view.setVisible( PropertyList.forUser().get( VISIBILITY_PROPERTY_KEY, true ) );
		messageQueueViewController = new MessageQueueViewController( messaging );		
		outboxViewSizeListener = new OutboxViewSizeListener( outboxView );
	}
	
	/* (non-Javadoc)
	 * @see java.beans.PropertyChangeSupport#addPropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	public void addPropertyChangeListener( PropertyChangeListener l ) {
		propertyChangeSupport.addPropertyChangeListener( l );
	}

	/* (non-Javadoc)
	 * @see java.beans.PropertyChangeSupport#addPropertyChangeListener(java.lang.String, java.beans.PropertyChangeListener)
	 */
	public void addPropertyChangeListener( String propertyName, PropertyChangeListener l ) {
		propertyChangeSupport.addPropertyChangeListener( propertyName, l );
	}
		
	/* (non-Javadoc)
	 * @see java.beans.PropertyChangeSupport#firePropertyChange(java.lang.String, java.lang.Object, java.lang.Object)
	 */
	protected void firePropertyChange( String propertyName, Object ov, Object nv ) {
		propertyChangeSupport.firePropertyChange( propertyName, ov, nv );
	}

	/* (non-Javadoc)
	 * @see java.beans.PropertyChangeSupport#removePropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	public void removePropertyChangeListener( PropertyChangeListener l ) {
		propertyChangeSupport.removePropertyChangeListener( l );
	}

	/* (non-Javadoc)
	 * @see java.beans.PropertyChangeSupport#removePropertyChangeListener(java.lang.String, java.beans.PropertyChangeListener)
	 */
	public void removePropertyChangeListener( String propertyName, PropertyChangeListener l ) {
		propertyChangeSupport.removePropertyChangeListener( propertyName, l );
	}

	/**
	 * Sets the network being managed by the network controller.
	 */
	public void setNetwork( Network net ) {
		// Detach from the old network before attaching to the new one so only the current network
		// drives the view. A null argument just detaches.
		if( network != null ) network.removeNetworkListener( this );
		network = net;
		if( network != null ) network.addNetworkListener( this );
	}
	
	/**
	 * Gets the network being managed by the network controller.
	 */
	public Network getNetwork() {
		return network; 
	}
	
	/**
	 * Get the view being controlled.
	 * @return the network view being controlled
	 */
	public NetworkView getView() { 
		return view; 
	}

	/**
	 * Makes the view visible and persists the visibility as a user preference.
	 */
	public void setViewVisible( boolean visible ) {
		view.setVisible( visible );
		PropertyList.forUser().put( VISIBILITY_PROPERTY_KEY, visible );
	}
	
	/**
	 * Returns whether the view is visible.
	 * @return <code>true</code> if the view is visible.
	 */
	public boolean isViewVisible() { 
		return view.isVisible(); 
	}

	/**
	 * Sets the presence manager to manage user presence information.
	 */
	public void setPresenceManager( PresenceManager manager ) {
		// Same swap as setNetwork: leave the old manager first. Null detaches without attaching.
		if( presenceManager != null ) presenceManager.removePresenceListener( this );
		presenceManager = manager;
		if( presenceManager != null )presenceManager.addPresenceListener( this );
	}

	/**
	 * Gets the presence manager that manages user presence information.
	 */
	public PresenceManager getPresenceManager() {
		return presenceManager;
	}
	
	/**
	 * Returns the current state of the network(online/offline etc.)
	 * @return current state of the network
	 */
	public int getState() {
	    return state;
	}
	
	/**
	 * This method returns the total number of incomming and
	 * outgoing messages for processing.
	 * @return Returns the total number of messages.
	 */
	protected int getMessageCount(){
		return incommingMessageCount + outgoingMessageCount;
	}
	
    /**
	 * Set the label of the network status view.
	 * @param label A message indicating current status of the network.
	 */
    protected void setLabel( String label ) {
        setLabel( label, false );
    }
    
	/**
	 * This method sets the label of the network status view. 
	 * @param label the string label
	 * @param includeMsgCount a flag indicating whether to include message count in the update label.
	 */
    protected void setLabel( String label, boolean includeMsgCount ) {
		// With includeMsgCount false, the label is shown verbatim and only the tooltip is
		// refreshed.
		if( includeMsgCount ) {
			label = label.trim();
			// getErrorMsg may also turn the label red as a side effect.
			label += getErrorMsg();
			// Everything from the last ":" onward is cut so an earlier count suffix is not
			// repeated. For example, "Online : 3 messages remaining" becomes "Online". An index of
			// 0 is not cut.
			int currentLabelEndIndex = label.lastIndexOf(":");
			if(currentLabelEndIndex > 0){
				label = label.substring(0, currentLabelEndIndex);
			}
			label = label.trim();
			int totalMessageCount = getMessageCount();
			if(totalMessageCount > 0 && includeMsgCount){
				// One message gives " : 1 message remaining  ", and three gives " : 3 messages
				// remaining  ". The trailing spaces pad the label.
				label += " : " + totalMessageCount + (totalMessageCount > 1 ? " messages remaining  " : " message remaining  " );
			}else{	
				label += "  ";	
			}
		}
		view.setLabel( label );
		// The tooltip is rebuilt on every call, so it tracks the counts even when the label text
		// is unchanged. A count of 0 reads as "0 messages".
		view.getLabel().setToolTipText("Received "+incommingMessageCount+
				(incommingMessageCount !=1 ? " messages" : " message") +
				"; Sending "+outgoingMessageCount
				+(outgoingMessageCount!=1 ? " messages":" message"));
	}
	
    /**
	 * When an inability to send/receive is encountered by the network, 
	 * this returns a message to append to the offline label in the status view.
	 * @return error message 
	 */
    protected String getErrorMsg() {
		// Each failing branch sets the colour to red. Nothing here sets it back, so callers pick
		// the colour before changing the label.
		if ((!canReceiveMessages)&&(!canSendMessages)) {
			view.setLabelForeground( Color.RED );
			return " (Unable to send or receive messages)";
		}else if(!canSendMessages) {
			view.setLabelForeground( Color.RED );
			return " (Unable to send messages)";
		}else if(!canReceiveMessages) {
			view.setLabelForeground( Color.RED );
			return " (Unable to receive messages)";
		}else {
			return "";
		}
	}
	
    /**
	 * Makes the progress bar visible.
	 */
    protected void showProgressBar( boolean show ) {
		showProgressBar(show, 1000);
	}

    /**
	 * Makes the progress bar visible.
	 * @param show <code>true</code> to make the progress bar visible.
	 * @param delay time delay to hide the progress bar
	 */
    protected void showProgressBar( boolean show, int delay ) {
		// Created lazily on first use because the progress bar is taken from the view at that
		// point.
		if( progressViewController == null) {
			progressViewController = new ProgressViewController( view.getProgressBar(), new ProgressViewHideAction( view.getProgressBar() ) );				
		}
		// A hide request is ignored while any message is pending, so the bar keeps spinning until
		// both counts reach zero.
		if (getMessageCount()>0 && !show){
			return;
		}
		// Both delays are set so the hide timer fires once after `delay` ms. With a delay of 0,
		// the bar hides immediately.
		progressViewController.setInitialDelay(delay);
		progressViewController.setDelay(delay);
		progressViewController.show( show );			
	}
	
    /**
	 * This ProgressViewController extends the Timer class displaying the 
	 * indeterminate progress bar in accordance with the delay.
	 */
	class ProgressViewController extends Timer {
		
		private JProgressBar pBar;
		
		/**
		 * Displays a progress bar with given delay.
		 * @param pBar
		 * @param l
		 */
		public ProgressViewController( JProgressBar pBar, ActionListener l ) {
			// The 1000 ms here is only a starting value; showProgressBar overwrites both delays
			// before every show call.
			super( 1000, l );			
			this.pBar = pBar;
		}
		
		/**
		 * Sets the visibility of the progress bar. If the progress bar needs to be 
		 * visible, then it sets the indeterminate property of the progress bar to true.
		 * @param show a flag to set the progress bar visibility.
		 */
		public void show( boolean show ) {
			if( show ) {
				// A pending delayed hide is cancelled so it cannot clear a newer show.
				stop();
				pBar.setIndeterminate( true );
			}else if( getDelay() > 0 ) {
				// A hide timer that is already running is not restarted, so the earlier deadline
				// stands.
				if( !isRunning() ) start();
			}else{				
				stop();				
				pBar.setIndeterminate( false );			
			}
		}
	}
	
	/**
	 * ProgressViewHideAction class Hides the progress bar.
	 */
	class ProgressViewHideAction implements ActionListener {
		private JProgressBar pBar;

		public ProgressViewHideAction( JProgressBar pBar ) {
			this.pBar = pBar;
		}
		
		/**
		 * Sets the indeterminate property to false and stops the timer.
		 */
		public void actionPerformed( ActionEvent e ) {
			// The timer is stopped after the first tick, making each delayed hide fire once.
			pBar.setIndeterminate( false );
			Timer timer = (Timer) e.getSource();
			timer.stop();
		}
	}

	/* (non-Javadoc)
	 * @see com.caltavel.event.NetworkListener#networkChanged(com.caltavel.event.NetworkEvent)
	 */
	public void networkChanged( final NetworkEvent e ) {
		// Swing components are updated here, so the work is moved onto the event dispatch thread.
		SwingUtilities.invokeLater( new Runnable(){
			public void run() {
				switch( e.getType() ) {
				case 1:
					// Marks that presenceEvent should finish the online transition on its next
					// type 4 event.
					started = true;
					view.setLabelForeground( Color.BLACK );
					showProgressBar( true );
					break;
				case 2:
					view.setLabelForeground( Color.GRAY );
					showProgressBar( false, 0 );
					setLabel( "You are currently offline  ", false );
					break;
				case 3:
					canReceiveMessages = true;
					view.setLabelForeground( Color.BLACK );
					showProgressBar( true );
					setLabel( "You are currently online  ", false );
					break;
				case 4:
					canSendMessages = true;
					view.setLabelForeground( Color.BLACK );
					showProgressBar( true );
					setLabel( "You are currently online  ", false );
					break;
				case 5:
					view.setLabelForeground( Color.BLACK );
					// The bar stays visible for 3 s before hiding, unless messages are still
					// pending.
					showProgressBar( false , 3000 ); 
					setLabel( "You are currently online  ", false );
					break;
				case 6:
					canReceiveMessages = true;
					canSendMessages = true;
					view.setLabelForeground( Color.BLACK );
					showProgressBar( true );
					setLabel( "Going online  ", false );
					break;
				case 7:
					view.setLabelForeground( Color.BLACK );
					showProgressBar( true );
					setLabel( "Going offline  ", false );
					break;
				case 10:
					view.setLabelForeground( Color.GRAY );
					showProgressBar( false , 0 );
					setLabel("Failed to go online  ", false);
					// The label is switched before the modal confirmation so the failure text is
					// visible while the user decides.
					int result = Confirmation.confirmNetworkFailedToStart();
					if(result == JOptionPane.YES_OPTION){
						getNetwork().start();
					}else if(result == 3){
						// The user chose to become a rendezvous peer.
						setLabel("Becoming a rendezvous  ");
						((JxtaComm)( getNetwork().getComm())).becomeRendezvous();	
					}
					break;
				case 13:
					// The current label is read before setLabel below overwrites it. The dialog
					// only appears when that label names the failed id.
					String currentLabel = view.getLabel().getText();
					String id = e.getMessage();
					if(Utilities.isPublicID(id)){
						view.setLabelForeground( Color.BLACK );
						showProgressBar( false , 0 );
						if(currentLabel.indexOf(id)>-1){
							Confirmation.confirmMessage("Connection falied", "Unable to connect to "+id+"  ");
						}

					}
					// Reached for every id, public or not.
					setLabel("You are currently online  ", false);
					break;
				case 14:
					// Deferred so this run finishes, and state is assigned, before the modal
					// dialog and shutdown.
					SwingUtilities.invokeLater( new Runnable() {
						public void run() {
							showNetworkFatalErrorDialog();
						}
					});	
					break;					
				case 15:
					SwingUtilities.invokeLater( new Runnable() {
						public void run() {
							showNetworkFatalErrorDialog();
						}
					});	
					break;
				}
				// Assigned after the switch for every event type, including ones with no case.
				state = e.getType();
			}
		});			
    }
	    
    protected void showNetworkFatalErrorDialog() {
		Confirmation.confirmMessage("Restart Caltavel Now", "Sorry! Caltavel has encountered significant network problems and must be restarted now.");
		// Runs only after confirmMessage returns.
		shutdownController.quit();		
	}
    
	/* (non-Javadoc)
	 * @see com.caltavel.presence.event.PresenceListener#presenceEvent(com.caltavel.presence.event.PresenceEvent)
	 */
	public void presenceEvent( PresenceEvent e ) {
		// The started flag is cleared here, so the online label and the property change happen
		// once per start.
		if( started && e.getType() == 4 ) {
			started = false;
			setLabel( "You are currently online  " );
			view.setLabelForeground( Color.BLACK );
			showProgressBar( false, 0 );		
			// Notify listeners that the online users have been retrieved.
			firePropertyChange("retrievedOnlineUsers", null, new Boolean(true)); 
		}
	}

	/**
	 * MessageQueueViewController is an inner class of NetworkViewController that listens
	 * for changes to the number of messages to handle in the message queue.
	 */
	protected class MessageQueueViewController extends MessageAdapter {
		private Messaging messaging;
		
		public MessageQueueViewController( Messaging messaging ) {
			this.messaging = messaging;
			// Registered in the constructor, so counting begins as soon as the controller exists.
			messaging.addMessageListener( null, this );
		}

		/* (non-Javadoc)
		 * @see com.caltavel.message.event.MessageListener#messageReceived(com.caltavel.message.event.MessageEvent)
		 */
		public void messageReceived( MessageEvent e ) { 
			processEvent( e ); 
		}

		/* (non-Javadoc)
		 * @see com.caltavel.message.event.MessageListener#messageRemoved(com.caltavel.message.event.MessageEvent)
		 */
		public void messageRemoved( MessageEvent e ) { 
			processEvent( e ); 
		}

		/* (non-Javadoc)
		 * @see com.caltavel.message.event.MessageListener#messageAdded(com.caltavel.message.event.MessageEvent)
		 */
		public void messageAdded( MessageEvent e ) { 
			processEvent( e ); 
		}
		
		protected void processEvent( final MessageEvent e ) {
			SwingUtilities.invokeLater( new Runnable(){
	            public void run() {
	            	// The event source must be a MessageQueue, or the cast throws. The length
	            	// replaces the previous count instead of adjusting it.
	            	incommingMessageCount = ((MessageQueue)e.getSource()).getLength();
	            	if(incommingMessageCount > 0) {
	            		showProgressBar(true,0);
	            	} else {
	            		// The hide is delayed 2.5 s, and it is skipped entirely while outgoing
	            		// messages remain.
	            		showProgressBar(false , 2500);
	            	}
	            	// Re-applies the current text so the tooltip picks up the new counts.
	            	setLabel( view.getLabel().getText() );	            	
	            }
	        });			
		}
	}
	
	/**
	 * The OutboxViewSizeListener class listens for a change in the number of messages
	 * to handle in the Outbox.
	 */
	protected class OutboxViewSizeListener implements ChangeListener {
		private OutboxView outboxView;

		public OutboxViewSizeListener( OutboxView outboxView ) {
			this.outboxView = outboxView;
			// Hooks this listener into the outbox view as soon as the controller is constructed.
			outboxView.setChangeListener( this );
		}
	
		/* (non-Javadoc)
		 * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
		 */
		public void stateChanged( final ChangeEvent e ) {			
			SwingUtilities.invokeLater( new Runnable(){
	            public void run() {
	            	// The source must be an OutboxView, or the cast throws.
	            	outgoingMessageCount = ((OutboxView)e.getSource()).getMessageCount();
	            	if(outgoingMessageCount > 0) {
	            		showProgressBar(true,0);
	            	} else {
	            		showProgressBar(false , 2500);
	            	}
	            	setLabel( view.getLabel().getText() );
	            }
	        });
		}
	}
}
