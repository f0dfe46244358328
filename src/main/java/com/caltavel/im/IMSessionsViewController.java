package com.caltavel.im;

import com.caltavel.Application;
import com.caltavel.message.Message;

import org.apache.log4j.Logger;

/**
 * Session manager that also keeps an IMSessionsView in step with it.
 */
public class IMSessionsViewController extends IMSessionsManager {
    private static transient Logger LOG = Logger.getLogger(IMSessionsViewController.class.getName());
    
    protected IMSessionsView        view;
    
	public IMSessionsViewController(IMSessionsView view) {
		this(null, view);
	}
	
	public IMSessionsView getView() {
		return view;
	}


    public boolean addSession(IMSession session) {
        // The view is updated only when the manager accepts the change, so the view never shows a
        // session the manager rejected or did not hold.
        if (super.addSession(session)) {
            view.addSession(session);
            return true;
        }
        return false;
    }

    public boolean removeSession(IMSession session) {
        if (super.removeSession(session)) {
            view.removeSession(session);
            return true;
        }
        return false;
    }


    /**
     * @param application
     * @param view
     */
    public IMSessionsViewController(Application application, IMSessionsView view) {
        super(application);
        this.view = view;
    }
    
    
    public IMSession createNewSession(Message msg) {
        // The session goes onto the view first, and only then is the incoming message fired as an
        // event, so there is already a card for it. The session is registered with the manager
        // through this class's addSession.
        IMSession session = IMSessionFactory.createSession(getApplication(), msg);
        addSession(session);
        session.fireSessionEvent(session.createSessionEvent(session.createProperties(msg)), 0);
        return session;
    }

    public void closeSession(IMSession session) {
        // Closing notifies CloseSessionHandler, which removes the card. Calling super here skips
        // the view update in this class's removeSession.
        session.close();
        super.removeSession(session);
    }
}
