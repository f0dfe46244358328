/*
 * Implemented by objects that VappController calls once for each accepted result message.
 */
package com.caltavel.vapp;

public interface VappEventListener
{
   public void receivedQueryResults( VappEvent event );
}
