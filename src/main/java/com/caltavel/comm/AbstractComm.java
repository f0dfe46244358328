/*
 * Provides the shared half of a transport. receiveMsg runs each incoming message through the
 * configured processor, stamps a received date, copies it into every registered queue and notifies
 * listeners with an ADDED event. The two sendMsgResult methods turn a send outcome into a SUCCESS
 * or FAILED_TO_SEND event; the string form splits its credentials and delegates to the array form.
 * Listeners and queues live in lazily created Vectors, and every event is fired synchronously on
 * the calling thread. Subclasses supply start, stop and the actual sending, and a processor must
 * be set before any message is received.
 */
package com.caltavel.comm;

import com.caltavel.comm.event.CommEvent;
import com.caltavel.comm.event.CommEventListener;
import com.caltavel.message.Message;
import com.caltavel.message.MessageQueue;
import com.caltavel.message.processor.MessageProcessor;

import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class AbstractComm
  implements Comm
{
  /**
   * Holds the class object once it is resolved, so the logger lookup below calls classForName only
   * while this is still null.
   */
  static Class abstractCommClass;

  protected static final Logger LOG = Logger.getLogger(abstractCommClass == null ? (abstractCommClass = classForName("com.caltavel.comm.AbstractComm")) : abstractCommClass);

  private Vector      msgQueues;
  private Vector      notificationTargets;
  private MessageProcessor   processor;

  public abstract void start();
  public abstract void stop(); 
  
  public abstract void sendMsg(Message msg);  

  /**
   * Splits the credential string on single spaces, and the first two pieces become the event's two
   * credential fields. A null string becomes two empty strings. Exceptions are logged rather than
   * thrown.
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
		  
		  sendMsgResult(success, credentials, notes);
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
		  // Only the first two array elements are read, and any extra elements are ignored.
		  fireCommEvent(new CommEvent(this, result, userCredentials[0], userCredentials[1], notes));
	  } catch (Exception e) {
		  LOG.error("", e);
	  }
  }

  public void receiveMsg(Message msg)
  {
    LOG.info("Received Message. [sender="+msg.getHeader().getSender()+", id="+msg.getHeader().getMessageID()+"]");
    // A null result from the processor means the message is discarded and no ADDED event is fired.
    msg = processMsg(msg);
    if (msg != null) {
      addMsgToQueues(msg);
      fireCommEvent(new CommEvent(this, "ADDED"));
    } else {
      LOG.error("Msg did not return from the processor. Msg tossed.");
    }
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

  public Message processMsg(Message msg)
  {
    msg = processor.processMsg(msg);
    if (msg != null) {
      msg.getHeader().setReceivedDate(new Date());
    }
    return msg;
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
   * Turns a missing class into NoClassDefFoundError, an unchecked error, so the helper can be
   * called from a static field initializer.
   */
  static Class classForName(String name)
  {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
