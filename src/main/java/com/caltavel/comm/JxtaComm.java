/*
 * Runs the JXTA transport. The constructor wires a NetworkTrafficController and a JxtaNetwork to
 * each other and to this object; start launches both plus a background event thread; sendMsg
 * stamps a sent date and hands the message to the controller. Incoming messages take the same path
 * as in AbstractComm, but the ADDED and send-result events are queued and delivered later on the
 * Comm Event Thread. Lifecycle and startup events are fired directly on the calling thread.
 */
package com.caltavel.comm;

import com.garretor.jxta.presence.PeerPresence;
import com.caltavel.comm.event.CommEvent;
import com.caltavel.comm.event.CommEventListener;
import com.caltavel.jxta.JxtaNetwork;
import com.caltavel.jxta.JxtaStartUpObserver;
import com.caltavel.jxta.NetworkTrafficController;
import com.caltavel.message.Message;
import com.caltavel.message.MessageQueue;
import com.caltavel.message.processor.MessageProcessor;
import com.caltavel.message.processor.SimpleMessageProcessor;

import java.util.Date;
import java.util.EventListener;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class JxtaComm
  implements Comm, EventListener
{
  static Class jxtaCommClass;

  private static Logger LOG = Logger.getLogger(jxtaCommClass == null ? (jxtaCommClass = classForName("com.caltavel.comm.JxtaComm")) : jxtaCommClass);

  private JxtaNetwork network; 
  	  
  /**
   * Reuses the class object cached while LOG was initialized, since static field initializers run
   * in textual order.
   */
  public static final String className = (jxtaCommClass == null ? (jxtaCommClass = classForName("com.caltavel.comm.JxtaComm")) : jxtaCommClass).getName();

  private Vector      msgQueues;
  private Vector      notificationTargets;
  private MessageProcessor   processor;
  private NetworkTrafficController networkTrafficController;

  private CommEventThread commEventThread;
  
  public JxtaComm()
  {
    networkTrafficController = new NetworkTrafficController(this);
    processor = new SimpleMessageProcessor();
	network = new JxtaNetwork(networkTrafficController, this);
	  
	// hook up network and networkTrafficController
	networkTrafficController.setMessageSendListener(network);    
  }
  
  public PeerPresence getPeerPresence()
  {
	  return network.getPeerPresence();
  }
  
  public void becomeRendezvous()
  {
	  network.becomeRendezvous();
  }
  
  public boolean isRendezVous()
  {
	  return network.isRendezVous();
  }
  
  public boolean canStop()
  {
	  return networkTrafficController.canStop();
  }
  
  public void start()
  {
	// Must be fired directly, because the event thread is created only at the end of start; only
	// listeners added before start receive it.
	fireCommEvent(new CommEvent(this,"STARTING"));
	  
    networkTrafficController.start();
    network.start(new StartUpObserver());
    // Until this line, fireCommEventLater has no thread to hand events to.
    commEventThread = new CommEventThread(this);
    commEventThread.start();
  }

  /**
   * Stops the controller before the network, fires STOPPED synchronously, then flags the event
   * thread; that thread finishes its current pass before exiting, so events queued after that pass
   * are never delivered.
   */
  public void stop()
  {
	  fireCommEvent(new CommEvent(this,"STOPPING"));
	  networkTrafficController.stop();
	  network.stop();
	  fireCommEvent(new CommEvent(this,"STOPPED"));
	  commEventThread.halt();
  }

  /**
   * Same as stop, except the network is disposed before the controller is stopped.
   */
  public void dispose()
  {
	  fireCommEvent(new CommEvent(this,"STOPPING"));
	  network.dispose();
	  networkTrafficController.stop();
	  fireCommEvent(new CommEvent(this,"STOPPED"));
	  commEventThread.halt();
  }
  
  public void sendMsg(Message msg)
  {
    LOG.info("Send Message");
    msg.getHeader().setSentDate(new Date());
    networkTrafficController.sendMsg(msg);
  }

  /**
   * Splits the credential string on single spaces and uses the first two pieces. The event is
   * queued for the event thread rather than fired on the caller's thread.
   */
  public void sendMsgResult(boolean success, String userCredentials, String notes)
  {
	  try {
		  String[] credentials = null;
		  if (userCredentials == null) {
			  LOG.info("userCredentials are null.");
			  credentials = new String[] { "", "" };
		  } else {
			  credentials = userCredentials.split(" ");
		  }

		  LOG.info("Send message result [userCredentials="+userCredentials+", success="+success+", notes="+notes+"]");
		  String result;
		  if (success) {
			  result = "SUCCESS";
		  } else {
			  result = "FAILED_TO_SEND";
		  }
		  CommEvent event = new CommEvent(this, result, credentials[0], credentials[1], notes);
		  this.fireCommEventLater(event);
	  } catch (Exception e) {
		  LOG.error("", e);
	  }
  }
  
  public void sendMsgResult(boolean success, String[] userCredentials, String notes)
  {
	  try {
		  
		  if (userCredentials == null) {
			  LOG.info("userCredentials are null.");
			  userCredentials = new String[] { "", "" };
		  }

		  LOG.info("Send message result [userCredentials="+userCredentials+", success="+success+", notes="+notes+"]");
		  String result;
		  if (success) {
			  result = "SUCCESS";
		  } else {
			  result = "FAILED_TO_SEND";
		  }
		  this.fireCommEventLater(new CommEvent(this, result, userCredentials[0], userCredentials[1], notes));
	  } catch (Exception e) {
		  LOG.error("", e);
	  }
  }

  public void receiveMsg(Message msg)
  {
    LOG.info("Received Message. [sender="+msg.getHeader().getSender()+", id="+msg.getHeader().getMessageID()+"]");
    msg = processMsg(msg);
    if (msg != null) {
      addMsgToQueues(msg);
      // Queued, so listeners see ADDED on the Comm Event Thread after the message is already in
      // every queue.
      this.fireCommEventLater(new CommEvent(this, "ADDED"));
    } else {
      LOG.error("Msg did not return from the processor. Msg tossed.");
    }
  }

  public Message processMsg(Message msg)
  {
    // The processor defaults to the SimpleMessageProcessor set in the constructor and can be
    // replaced through setMessageProccessor. A null result means the message is dropped, so only
    // surviving messages get a received date.
    msg = processor.processMsg(msg);
    if (msg != null) {
      msg.getHeader().setReceivedDate(new Date());
    }
    return msg;
  }

  protected void addMsgToQueues(Message msg)
  {
    if (msgQueues != null) {
      int size = msgQueues.size();
      for (int i = 0; i < size; i++) {
        MessageQueue queue = (MessageQueue)msgQueues.get(i);
        queue.putMsg(msg);
      }
    } else {
      LOG.info("MSG DROPPED. NO REGISTERED QUEUES");
    }
  }

  public void fireCommEvent(CommEvent event)
  {
    if (notificationTargets != null) {
      int size = notificationTargets.size();
      for (int i = 0; i < size; i++) {
        CommEventListener target = (CommEventListener)notificationTargets.get(i);
        target.commEventCallback(event);
      }
    }
  }
  
  /**
   * Valid only after start has created the event thread; the event is delivered after that
   * thread's next 100 ms sleep.
   */
  public void fireCommEventLater(CommEvent event) {
    commEventThread.dispatchEvent(event);
  }

  public void setMessageProccessor(MessageProcessor mdgProcessor)
  {
    processor = mdgProcessor;
  }

  public void addMessageQueue(MessageQueue msgQueue)
  {
    if (msgQueues == null) {
      msgQueues = new Vector();
    }
    msgQueues.add(msgQueue);
  }

  public void removeMessageQueue(MessageQueue msgQueue)
  {
    if (msgQueues == null) {
      return;
    }
    msgQueues.remove(msgQueue);
  }

  public void addCommEventListener(CommEventListener target)
  {
    if (notificationTargets == null) {
      notificationTargets = new Vector();
    }
    notificationTargets.add(target);
  }

  public void removeCommEventListener(CommEventListener target)
  {
    if (notificationTargets == null) {
      return;
    }
    notificationTargets.remove(target);
  }

  class StartUpObserver
    implements JxtaStartUpObserver
  {
    public void jxtaStarted() { 
	  // Inside this inner class, this is the observer, so the event's source is the
	  // StartUpObserver rather than the JxtaComm.
	  CommEvent event = new CommEvent(this, "STARTED");
	  fireCommEvent(event);
	  
    }
    
    public void jxtaFailed() { 
  	  fireCommEvent(new CommEvent(this, "FAILED_TO_START")); 
    }
  }

  /**
   * Delivers queued events in arrival order on its own thread: it polls the synchronized Vector
   * every 100 ms and drains it completely on each pass.
   */
  static class CommEventThread extends Thread {
    private List              commEventQueue;
    /**
     * volatile, so the run loop sees the flag that halt sets from another thread.
     */
    private volatile boolean halt;
    private final JxtaComm comm;

    public CommEventThread(JxtaComm aComm) {
		super("Comm Event Thread");
		comm = aComm;
		commEventQueue = new Vector();
		halt = false;
	  }

    public void dispatchEvent(CommEvent e) {
      commEventQueue.add(e);
    }
    
    public void halt() {
		  halt = true;
    }

	  public void run() {
	    CommEvent event;
		  while (!halt) {
		      // Interruptions are ignored, so the loop ends only through the halt flag.
		      try {sleep(100);} catch (Exception e){}					
		      event = null;
		      if (!commEventQueue.isEmpty()) {
			      while (!commEventQueue.isEmpty()) {
					    event = (CommEvent)commEventQueue.remove(0);
					    comm.fireCommEvent(event);
	          }
	        }          
	      }
		  LOG.info("=== STOPPING COMM EVENT THREAD ===");
	  }
  }
  
  static Class classForName(String name)
  {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
