package com.caltavel.im;

import com.caltavel.Application;
import com.caltavel.message.Message;
import com.caltavel.user.User;
import com.caltavel.util.GUIDFactory;
import com.caltavel.util.PropertyList;
import com.caltavel.util.plist.Dictionary;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * IMSessions actually require a little more infrastructure than can be provided
 * by the user of the api. So, we provide this factory to construct them at this
 * time.
 * 
 * 
 */
public class IMSessionFactory {

	/**
	 * Create a session.
	 * 
	 * @param app
	 * @param msg
	 * @return
	 */
	public static IMSession createSession(Application app, Message msg) {

		// Incoming message content properties
		PropertyList msgProps = new PropertyList(false);
		msgProps.loadPropertyList(new ByteArrayInputStream(msg.getBody()
				.getContent().getBytes()));

		// A missing sessionid or name becomes "".
		String sessionid = msgProps.get("sessionid", "");
		String name = msgProps.get("name", "");

		List members = new ArrayList();
		List msgmembers = msgProps.get("members", members);

		// Load the members (IMSessionMember) from the message.
		for (int i = 0; i < msgmembers.size(); i++) {
			PropertyList props = new PropertyList(false);
			// Each members entry must be a Dictionary, otherwise the cast throws
			// ClassCastException.
			props.setDataStore((Dictionary) msgmembers.get(i));
			IMSessionMember member = new IMSessionMember();
			member.setProperties(props);
			members.add(member);
		}
		// The creation date is local time, not taken from the message.
		IMSession session = new IMSession(app, sessionid, members, name,
				new Date());
		return session;
	}

	/**
	 * Create a session with a single member
	 * 
	 * @param app
	 * @param user
	 * @return
	 */
	public static IMSession createSession(Application app, User user) {
		// Makes a new GUID and the fixed name "Conversation". The local user is not added as a
		// member.
		IMSession session = new IMSession(app, GUIDFactory.createGUID(),
				new String[] { user.getPublicID() }, "Conversation",
				new Date());
		return session;
	}
}
