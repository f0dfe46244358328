/*
 * Callback contract for objects that receive CommEvent notices.
 */
package com.caltavel.comm.event;

import java.util.EventListener;

public interface CommEventListener extends EventListener
{
	public void commEventCallback(CommEvent e);
}
