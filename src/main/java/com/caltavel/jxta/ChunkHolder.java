/*
 * Holds a session id and a byte chunk exactly as passed to the constructor and hands them back;
 * getID always returns null.
 */
package com.caltavel.jxta;

public class ChunkHolder  {
	
	private String sessionid;
	private byte[] data;
	
	public ChunkHolder(String sessionid, byte[] data) {
		this.sessionid = sessionid;
		this.data = data;
	}
	
    public String getSessionID() {
        return(sessionid);
    }
    
	public byte[] getChunk() {
		return data;
	}
	
    public String getID() {
        return(null);
    }	
}
