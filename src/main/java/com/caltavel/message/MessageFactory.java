/*
 * Builds messages, creating header, body and attachment through MessagePartFactory and a fresh ID
 * from GUIDFactory on each call. Every overload funnels into the four-argument createMsg, which
 * wraps the parts in a MessageImpl.
 */
package com.caltavel.message;

import com.caltavel.util.GUIDFactory;

import org.apache.log4j.Logger;

public final class MessageFactory {

	private static transient Logger logger = Logger.getLogger(MessageFactory.messageFactoryClass == null
			? (MessageFactory.messageFactoryClass = loadClass("com.caltavel.message.MessageFactory"))
			: MessageFactory.messageFactoryClass);

	public static Message createMsg(Header header, Body body, Attachment attachment, int priority) {
		return new MessageImpl(header, body, attachment, priority);
	}

	/**
	 * Priority is PRIORITY_A (1) when filePath is null and PRIORITY_B (2) otherwise, so even an
	 * empty path yields PRIORITY_B.
	 */
	public static Message createMsg(String msgType, String sender, String[] recipients, String subject, String content, String filePath) {
		return createMsg(MessagePartFactory.createHeader(createMsgID(), msgType, sender, recipients, subject), MessagePartFactory.createBody(content),
				MessagePartFactory.createAttachment(filePath), filePath == null ? Message.PRIORITY_A : Message.PRIORITY_B);
	}

	/**
	 * A null attachment is passed, and MessageImpl swaps in an empty AttachmentImpl, so
	 * hasAttachment() is false.
	 */
	public static Message createMsg(String msgType, String sender, String[] recipients, String subject, Body body) {
		return createMsg(MessagePartFactory.createHeader(createMsgID(), msgType, sender, recipients, subject), body, null, Message.PRIORITY_A);
	}

	public static Message createMsg(String msgType, String sender, String[] recipients, String subject, Body body, Attachment attachment) {
		return createMsg(MessagePartFactory.createHeader(createMsgID(), msgType, sender, recipients, subject), body, attachment, Message.PRIORITY_A);
	}

	/**
	 * Every createMsg overload that takes a type calls this, so each built message gets its own
	 * new ID.
	 */
	protected static String createMsgID() {
		return GUIDFactory.createGUID();
	}
	static Class messageFactoryClass;

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (java.lang.ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}
}
