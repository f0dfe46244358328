/*
 * Runs the email transport through an EmailTrafficController that start creates, so start must
 * come before stop or sendMsg. Each outgoing message gets its sent date before it is handed off.
 */
package com.caltavel.comm;

import com.caltavel.email.EmailTrafficController;
import com.caltavel.message.Message;

import java.util.Date;

public class EmailComm extends AbstractComm
{
	private EmailTrafficController emailTrafficController;
	
	public void start()
	{
		emailTrafficController = new EmailTrafficController(this);
		emailTrafficController.start();
	}

	public void stop()
	{
		emailTrafficController.stop();
	}
	
	public void sendMsg(Message msg)
	{
		  LOG.info("Send Message");
		  msg.getHeader().setSentDate(new Date());
		  emailTrafficController.sendMsg(msg);
	}   
}
