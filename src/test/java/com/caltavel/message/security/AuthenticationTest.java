/*
 * Makes a message from the sender in its header and applies basic security with a given sender
 * name. It then validates the last security attribute with Authentication, which gives a result
 * only when that name is the header's sender.
 */
package com.caltavel.message.security;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.caltavel.message.Message;
import com.caltavel.message.MessageFactory;
import com.caltavel.message.SecurityAttributes;

import org.junit.Test;

/**
 * Authentication takes in a message only when its sender attribute names the sender in its header.
 */
public class AuthenticationTest {

	private static Message signedBy(String sender) {
		Message msg = MessageFactory.createMsg("TEXT", "bob@example.org", new String[] { "alice@example.org" }, "subject", "body", null);
		return SecurityFactory.applyBasicSecurity(msg, sender, msg.getHeader().getRecipients());
	}

	private static SecurityAttributes authentication(Message msg) {
		SecurityAttributes[] sa = msg.getSecurityAttributes();
		// Takes the last attribute, which here is the one applyBasicSecurity added; an empty array
		// would throw here.
		return sa[sa.length - 1];
	}

	@Test
	public void anotherSenderIsRefused() {
		Message own = signedBy("bob@example.org");
		assertNotNull(new Authentication().validate(own, authentication(own)));
		// The name differs from the header's sender, so validate returns null.
		Message other = signedBy("pat@example.org");
		assertNull(new Authentication().validate(other, authentication(other)));
	}
}
