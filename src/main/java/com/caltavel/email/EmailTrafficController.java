/*
 * Sends queued messages as SMTP mail on a background thread and reports each outcome to the Comm
 * object it was built with. start creates and starts a Sender thread, and sendMsg then only
 * appends messages to that thread's outbox. The thread reads the account settings once, then polls
 * the outbox about every 50 ms and turns each EMAIL message into a multipart MIME message with its
 * body, any attachments and an embedded logo. For each dequeued message it fires SENDING and
 * reports a result through sendMsgResult, and it fires FINISHED_SENDING once the outbox is empty.
 */
package com.caltavel.email;

import com.caltavel.comm.Comm;
import com.caltavel.comm.event.CommEvent;
import com.caltavel.message.Body;
import com.caltavel.message.Message;
import com.caltavel.util.PropertyList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.URLDataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

public class EmailTrafficController
{
	protected static final Logger LOG = Logger.getLogger(EmailTrafficController.trafficControllerClass == null ? (EmailTrafficController.trafficControllerClass = loadClass("com.caltavel.email.EmailTrafficController")) : EmailTrafficController.trafficControllerClass);
	Comm commObj;;
	Sender sender;

	public EmailTrafficController(Comm commObj)
	{
		this.commObj = commObj;
	}

	/**
	 * start must have run first; before that sender is null and this call throws
	 * NullPointerException.
	 */
	public void sendMsg(Message msg)
	{
		sender.sendMsg(msg);
	}

	public void start()
	{
		sender = new Sender(this);
		sender.start();        
	} 

	/**
	 * Only sets a flag; the thread stops at its next check of the flag, after it has emptied the
	 * outbox.
	 */
	public void stop()
	{
		sender.halt();
	} 

	static class Sender extends Thread
	{
		/**
		 * Shared between callers of sendMsg and the thread; a Vector, so add and remove are
		 * synchronized. Messages are taken from index 0, first in first out.
		 */
		private List outbox;
		boolean halt;
		/**
		 * Message ID and sender of the message being processed; they label the result reported to
		 * Comm.
		 */
		String MSG_ID;
		String SENDER;
		URL logoFile;
		PropertyList defaultAcctInfo;

		private final EmailTrafficController controller;
		Sender(EmailTrafficController controller)
		{
			this.controller = controller;
			outbox = new Vector();
			halt = false;
			MSG_ID = null;
			SENDER = null;
		} 

		public void sendMsg(Message msg)
		{
			outbox.add(msg);
		} 

		public void halt()
		{
			halt = true;
		} 

		public void run()
		{
			try
			{

				boolean sending = false;
				EmailAccount emailAccount = new EmailAccount();

				ClassLoader cl = this.getClass().getClassLoader();
				logoFile = cl.getResource("com/caltavel/ui/resources/images/logo.gif");

				// Settings are read once per thread start from the user properties, with the
				// built-in default account as the fallback, so later changes apply only after a
				// restart.
				emailAccount.setAccountInfo(PropertyList.forUser().get("com.caltavel.email.account", getDefaultEmailAccount()));
				
				while (!halt)
				{
					try
					{
						try
						{
							// Polling interval; an interrupt is ignored.
							sleep(50L);
						} 
						catch (Exception x)
						{;
						}
						while (!outbox.isEmpty())
						{
							sending = true;
							Message msg = (Message) outbox.remove(0);

							sendCommEvent(CommEvent.SENDING, msg);

							MSG_ID = msg.getHeader().getMessageID();
							SENDER = msg.getHeader().getSender();

							String msgType = msg.getHeader().getMessageType();
							if ("EMAIL".equals(msgType))
							{
								try
								{
									String host = emailAccount.smtp();

									String from =  emailAccount.nameWithEmailTag();

									// Only the first recipient is used; an empty array throws
									// here, and the catch below reports a failed send.
									String to = msg.getHeader().getRecipients()[0];

									String username =  emailAccount.username();
									String password =  emailAccount.password();

									String port = emailAccount.port();

									// These settings are written into the JVM-wide system
									// properties, so each send overwrites the values left by the
									// one before.
									Properties props = System.getProperties();

									props.put("mail.smtp.host", host);
									props.put("mail.smtp.port", port);

									Session session = null;
									// With authentication on, the session asks SMTPAuthenticator
									// for the username and password when the server requires a
									// login.
									if (emailAccount.authenticate())
									{
										props.put("mail.smtp.auth", "true");
										session = Session.getInstance(props, new SMTPAuthenticator(username,password));
									}
									else
									{
										props.put("mail.smtp.auth", "false");
										session = Session.getInstance(props);
									}

									MimeMessage message = new MimeMessage(session);
									message.setFrom(new InternetAddress(from));
									InternetAddress[] adr = InternetAddress.parse(to, false);
									message.setRecipients(javax.mail.Message.RecipientType.TO, adr);

									// Read for every message, so this setting can change between
									// sends without a restart.
									boolean ccSender = PropertyList.forUser().get("com.caltavel.message.email.cc.sender", false);
									if(ccSender)
									{
										message.addRecipient(javax.mail.Message.RecipientType.CC, new InternetAddress(from));
									}

									message.setSubject(msg.getHeader().getSubject());
									message.setSentDate(new Date());

									// Parts go in this order: the body, then the attachments, then
									// the logo, which the HTML body can reference by its
									// Content-ID, logo.
									MimeMultipart multipart = new MimeMultipart("related");
									// body type 10012 is HTML
									String contentType = (msg.getBody().getType() == Body.EMAIL_HTML ? "text/html" : "text/plain");
									multipart.addBodyPart(createContentPart(contentType, msg.getBody().getContent()));

									boolean hasAttachments = msg.hasAttachment();
									if (hasAttachments)
									{
										// Purpose of the loop code below is to accommodate link
										// attachments (.klink files) which are really links to local
										// documents on the user's system. We need to resolve the actual
										// paths of these documents and any explicit names set for the new
										// attachment(s) and send those as actual attachments.
										String[] paths = msg.getAttachment().getPath().split(";");

										// Each entry is path or path::name. For example,
										// a.klink::Report.pdf;notes.txt attaches the document
										// named inside a.klink as Report.pdf and attaches
										// notes.txt under its own file name.
										for (int i=0; i<paths.length; i++)
										{
											String[] pathParts = paths[i].split("::");

											// Resolve a link file to the path of the document it points to
											String path = resolvePath(pathParts[0]);
											LOG.debug("DOC PATH: "+path);
											// An empty link file makes resolvePath return null;
											// that entry is skipped with a warning and the rest of
											// the message is still sent.
											if (path!=null)
											{
												// resolvePath runs again on the resolved path, so a
												// link that points to another .klink file is
												// followed one step further.
												if (pathParts.length==2)
												{
													String name = pathParts[1];
													if (name!=null)
														multipart.addBodyPart(createAttachmentPart(resolvePath(path), name));
													else
														multipart.addBodyPart(createAttachmentPart(resolvePath(path)));
												}
												else
												{
													multipart.addBodyPart(createAttachmentPart(resolvePath(path)));
												}
											}
											else
											{
												LOG.warn("After resolving the document path the path is now null.");
											}
										}
									}

									multipart.addBodyPart(createEmbeddedImageLinkPart("logo", logoFile));

									message.setContent(multipart);

									message.saveChanges();

									// Any exception from building or delivering the message goes
									// to the catch and is reported as a failure with the same
									// sender and ID.
									Transport.send(message);

									controller.commObj.sendMsgResult(true, new String[] {SENDER, MSG_ID}, null);
								}
								catch (Exception x)
								{
									LOG.error("", x);
									controller.commObj.sendMsgResult(false, new String[] {SENDER, MSG_ID}, null);
								}
							}
							else
							{
								// Messages that are not email are not sent, but they still get a
								// failure result.
								LOG.error("The message type was not an EMAIL type [type=" + msgType + "]. The message was not sent.");
								controller.commObj.sendMsgResult(false, new String[] {SENDER, MSG_ID}, null);
							}
						}
						// Fired once per emptied batch rather than once per message, with the
						// thread as the event source.
						if (sending)
						{
							sending = false;
							sendCommEvent(CommEvent.FINISHED_SENDING, this);
						}

					}
					catch (Exception e)
					{
						LOG.error("", e);
					}
				}
			}
			catch (Exception xx)
			{
				LOG.error("", xx);;
			}
		}

		protected void sendCommEvent(String type, Object msg)
		{
			// The event source is the given object: the message for SENDING and the thread for
			// FINISHED_SENDING.
			controller.commObj.fireCommEvent(new CommEvent(msg, type));
		}

		public BodyPart createContentPart(String type, String content) throws MessagingException
		{
			BodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setContent(content, type);
			return messageBodyPart;
		}

		public BodyPart createAttachmentPart(String file) throws MessagingException
		{
			// The name defaults to the last path element; /docs/report.pdf becomes report.pdf.
			return createAttachmentPart(file, getNameOfFile(file));
		}  

		public BodyPart createAttachmentPart(String file, String name) throws MessagingException
		{
			BodyPart messageBodyPart = new MimeBodyPart();
			DataSource source = new FileDataSource(file);
			messageBodyPart.setDataHandler(new DataHandler(source));
			messageBodyPart.setFileName(name);
			return messageBodyPart;
		}  

		public BodyPart createEmbeddedImageLinkPart(String tag, String filename) throws MessagingException
		{
			BodyPart messageBodyPart = new MimeBodyPart();
			DataSource source = new FileDataSource (filename);
			messageBodyPart.setDataHandler(new DataHandler(source));
			messageBodyPart.setHeader("Content-ID", tag);
			return messageBodyPart;
		}

		public BodyPart createEmbeddedImageLinkPart(String tag, URL filename) throws MessagingException
		{
			BodyPart messageBodyPart = new MimeBodyPart();
			DataSource source = new URLDataSource (filename);
			messageBodyPart.setDataHandler(new DataHandler(source));
			messageBodyPart.setHeader("Content-ID", tag);
			return messageBodyPart;
		}  

		/**
         * Returns true if the path represents a special Caltavel file whose
         * content is the actual path of a file on the user's system. For
         * example, if the path is "/a/b/link.klink", the path of the local
         * file can be found in link.klink.
         */
		public boolean isLink(String path)
		{
			return path.endsWith(".klink");
		} 

		/**
         * Returns the real path of a file. If the path ends with .klink,
         * then its content is the actual path of the file and that will be
         * returned. Otherwise, the method simply returns the path.
         */
		public String resolvePath(String path)
		{
			if (isLink(path))
			{
				try
				{
					// Only the first line of the link file is read. If reading fails, the link
					// path itself is returned and the .klink file is attached as is.
					BufferedReader in = new BufferedReader(new FileReader(path));
					String str = in.readLine();
					in.close();
					return str;
				} 
				catch (IOException e)
				{
					LOG.error("Error trying to resolve the document path", e);
					return path;
				}
			}
			else
			{
				return path;
			}
		} 

		public String getNameOfFile(String filename)
		{
			File file = new File(filename);
			return file.getName();
		} 

		public PropertyList getDefaultEmailAccount()
		{
			// Built once per Sender and used only when the user properties have no account entry.
			// The password goes in as bytes, which matches how EmailAccount reads a password when
			// the encrypted flag is absent.
			if (defaultAcctInfo == null)
			{
				defaultAcctInfo = new PropertyList();

				defaultAcctInfo.put("smtp", "smtp.mailer.example");
				defaultAcctInfo.put("name", "Project Update");
				defaultAcctInfo.put("email", "notify@mailer.example");
				defaultAcctInfo.put("username", "notify@mailer.example");
				defaultAcctInfo.put("password", "PASSWORD_PLACEHOLDER".getBytes());
				defaultAcctInfo.put("authenticate", true);
			}

			return defaultAcctInfo;
		} 
	} 
	static Class trafficControllerClass;
	static Class loadClass(String className) 
	{
		try
		{
			return Class.forName(className);
		} 
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}  
}
