/*
 * Delivers messages from registered queues to listeners keyed by message type. A communication
 * event of type "ADDED" makes each queue with pending messages yield one message. That message is
 * wrapped in a MessageEvent and sent first to listeners registered for the event's type, then to
 * those registered under ANY_MSG. A null message type at registration is stored under the ANY_MSG
 * key.
 */
package com.caltavel.message;

import com.caltavel.comm.event.CommEvent;
import com.caltavel.comm.event.CommEventListener;
import com.caltavel.message.event.MessageEvent;
import com.caltavel.message.event.MessageListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class MessageManager implements CommEventListener {

	private static Logger logger = Logger.getLogger(MessageManager.messageManagerClass == null
			? (MessageManager.messageManagerClass = loadClass("com.caltavel.message.MessageManager"))
			: MessageManager.messageManagerClass);

	/**
	 * Key that stands for a null msgType, so those listeners receive every event.
	 */
	private static String ANY_MSG = "ANY_MSG";

	private Vector msgQueues = new Vector();

	private Map listenerMap = new HashMap();

	public MessageManager() {

	}

	public void addMessageQueue(MessageQueue msgQueue) {
		msgQueues.add(msgQueue);
	}

	public void removeMessageQueue(MessageQueue msgQueue) {
		msgQueues.remove(msgQueue);
	}

	/**
	 * Events of any other type are ignored.
	 */
	public void commEventCallback(CommEvent e) {
		if (e.getType().equals("ADDED")) {
			processNewMessage();
		}
	}

	/**
	 * Lists are created on first registration for a key, and a listener registered twice under one
	 * key is called twice.
	 */
	public void registerMessageListener(String msgType, MessageListener listener) {
		List listeners = (List) listenerMap.get(msgType == null ? ANY_MSG : msgType);
		if (listeners == null) {
			listeners = new ArrayList();
			listenerMap.put(msgType == null ? ANY_MSG : msgType, listeners);
		}
		listeners.add(listener);
	}

	public void unregisterMessageListener(String msgType, MessageListener listener) {
		List listeners = (List) listenerMap.get(msgType == null ? ANY_MSG : msgType);
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * A listener registered under both the event's type and ANY_MSG receives the same event twice.
	 */
	protected void fireMessageEvent(MessageEvent event) {
		fireMessageEvent((List) listenerMap.get(event.getType()), event);
		fireMessageEvent((List) listenerMap.get(ANY_MSG), event);
	}

	/**
	 * An exception thrown by a listener stops delivery to the listeners after it in the list.
	 */
	protected void fireMessageEvent(List listeners, MessageEvent event) {
		if (listeners != null) {
			int size = listeners.size();
			for (int i = 0; i < size; i++) {
				MessageListener listener = (MessageListener) listeners.get(i);
				listener.messageReceived(event);
			}
		}
	}

	/**
	 * Takes at most one message from each queue per call, and only from queues whose length is
	 * above zero.
	 */
	protected void processNewMessage() {
		MessageQueue msgQueue;

		int size = msgQueues.size();
		for (int i = 0; i < size; i++) {
			msgQueue = (MessageQueue) msgQueues.get(i);
			if (msgQueue.getLength() > 0) {
				processMsg(msgQueue, msgQueue.getMsg());
			}
		}
	}

	protected void processMsg(MessageQueue msgQueue, Message msg) {
		// Reads the body's content for logging, so the message must have a non-null body.
		logger.debug(new StringBuffer().append("Msg = ").append(msg.getBody().getContent()).toString());
		fireMessageEvent(new MessageEvent(msgQueue, msg));
	}
	static Class messageManagerClass;

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (java.lang.ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}
}
