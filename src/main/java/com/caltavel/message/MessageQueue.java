package com.caltavel.message;

/**
* The MessageQueue interface provides methods for handling a queue of Messages
* in a First In, First Out (FIFO) manner.  This saves messages
* in the queue until the call to the getMsg method which retrieves the oldest message
* in the queue.
*/
public interface MessageQueue {
	/**
	* returns the oldest message in the queue. This method returns null when no
	* messages are in the queue.
	*/
	public Message getMsg();

	/**
	* places a <code>Message</code> to the queue.
	*/
	public void putMsg(Message msg);

	/**
	* returns the total number of messages in the queue.
	*/
	public int getLength();

}
