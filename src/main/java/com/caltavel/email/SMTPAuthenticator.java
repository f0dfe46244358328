/*
 * Gives javax.mail the login and password passed to the constructor whenever a session built with
 * it needs SMTP credentials.
 */
package com.caltavel.email;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class SMTPAuthenticator extends Authenticator
{
	String pass = "";
	String login = "";
	
	public SMTPAuthenticator(String login, String pass)
	{
		this.login = login;
		this.pass = pass;
	}
	
	public PasswordAuthentication getPasswordAuthentication()
	{
		return new PasswordAuthentication(login,pass);
	} 
}
