package com.caltavel.im;

import com.caltavel.ui.swing.KColor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicTextFieldUI;

import org.apache.log4j.Logger;

/**
 * The panel where the user types IMSession messages to send.
 */
public class IMSendView extends JPanel 
{
	@SuppressWarnings("unused")
	private static transient Logger LOG = Logger.getLogger(IMSendView.class.getName());

// ====== Variables ======= //
    protected IMSession 	session;
    protected JTextField 	msgText;
    protected JButton 		sendMsgButton;


    // ====== Constructors ===== //
    /**
     * Creates IMSendView with no session.
     */
    public IMSendView() 
    {
    		this(null);
    }

    /**
     * Creates IMSendView; the view starts with the given session.
     *
     * @param imsession the IMSession to send messages to
     */
    public IMSendView(IMSession imsession) 
    {
		this.session = imsession;

		setLayout(new BorderLayout());
		setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, KColor.COMPONENT_BORDER_COLOR));

		msgText = new JTextField();
		msgText.setUI(new BasicTextFieldUI());
		msgText.addActionListener(new ActionListener() 
		{
		    public void actionPerformed(ActionEvent e)
		    {
		    		// Enter in the field goes through the button, so a disabled button also blocks
		    		// sending with Enter.
		    		sendMsgButton.doClick();
		    }
		});
		
		sendMsgButton = new JButton("Send");
		sendMsgButton.addActionListener(new ActionListener() 
		{
		    public void actionPerformed(ActionEvent e) 
		    {
				// Uses the session field as it is at click time.
				session.sendMsg(msgText.getText());
				msgText.setText("");
		    }
		});
		add(msgText, BorderLayout.CENTER);
		add(sendMsgButton, BorderLayout.EAST);
		// Must come after msgText and sendMsgButton exist, because setSession enables or disables
		// them. It applies the session passed to the constructor.
		setSession(imsession);
    }


    // ===== Property Methods ===== //
    /**
     * Returns the current session.
     *
     * @return the current session
     */
    public IMSession getSession() 
    {
		return session;
    }


    /**
     * Sets the IMSession for this view and notifies "session" property listeners.
     *
     * @param session the current session
     */
    public void setSession(IMSession session)
    {
		this.session = session;
		if (session == null) 
		{
		    msgText.setEnabled(false);
		    sendMsgButton.setEnabled(false);
		}
		else
		{
		    msgText.setEnabled(true);
		    sendMsgButton.setEnabled(true);
		    msgText.grabFocus();
		}
		// The old value is passed as null, so the event fires on every call, even when the session
		// is null, and listeners always receive the current session.
		firePropertyChange("session", null, session);
    }


    /**
     * Sets the text for this view to display.
     *
     * @param text the text
     */
    public void setText(String text) 
    {
		msgText.setText(text);
    }

    /**
     * Attempt to send a message
     *
     * @param text the text
     */
    public void sendMsg(String text) 
    {
		// Also clears this view's own field, even when the text came from another editor.
		session.sendMsg(text);
		msgText.setText("");
    }
    
    /**
     * Returns the text
     *
     * @return text the text
     */
    public String getText() 
    {
		return msgText.getText();
    }
}
