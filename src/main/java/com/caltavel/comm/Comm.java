/*
 * Declares the contract that each transport implements: start and stop, sending a message and
 * reporting its outcome as an event, receiving messages through a processor into registered
 * queues, and managing event listeners. The LOCAL, JXTA and EMAIL constants are the names that
 * CommFactory matches against.
 */
package com.caltavel.comm;

import com.caltavel.comm.event.CommEvent;
import com.caltavel.comm.event.CommEventListener;
import com.caltavel.message.Message;
import com.caltavel.message.MessageQueue;
import com.caltavel.message.processor.MessageProcessor;

public interface Comm
{
  public static final String LOCAL = "LOCAL";
  public static final String JXTA	= "JXTA";
  public static final String EMAIL	= "EMAIL";

  public abstract void sendMsg(Message msg);  

  public abstract void sendMsgResult(boolean success, String userCredentials, String notes);
  
  public abstract void sendMsgResult(boolean success, String[] userCredentials, String notes);
  
  public abstract void receiveMsg(Message msg);

  public abstract void setMessageProccessor(MessageProcessor processor);

  public abstract void addMessageQueue(MessageQueue msgQueue);

  public abstract void removeMessageQueue(MessageQueue msgQueue);

  public abstract void addCommEventListener(CommEventListener target);

  public abstract void removeCommEventListener(CommEventListener target);

  public abstract void fireCommEvent(CommEvent event);
  
  public abstract void start();

  public abstract void stop();
}
