package com.caltavel.im;

import com.caltavel.ui.swing.KColor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicTextAreaUI;

/**
 * Popup window that displays incoming and outgoing instant messaging chats.
 */
public class IMDialogV2 extends JDialog 
{

    // ====== Variables ====== //
    private JPanel              imView;
    private IMSessionsView      view;
    private IMSessionsViewChanger   viewChanger;
    private IMSendView          sendView;
    private JComponent          buddiesView;
    private JList 				sessionMembersList;
    private JLabel				participantsLabel;
    private JButton 			participantsAddBtn;

    private IMDialogSendView    dialogSendView;


    //====== Constructors ====== //
    /**
     * Creates a IMDialogV2 with no controller.
     *
     * @param parent the JFrame this dialog is attached to
     */
    public IMDialogV2(JFrame parent) 
    {
    		// Passes nulls; each setter skips a null, so the panes start empty.
    		this(parent, null, null, null);
    }

    /**
     * Creates a IMDialogV2 with a default controller for displaying and sending IMSession messages.
     *
     * @param parent the JFrame this dialog is attached to
     * @param v the sessions view
     * @param sv the send view
     * @param vc the sessions view changer
     */
    public IMDialogV2(JFrame parent, IMSessionsView v, IMSendView sv, IMSessionsViewChanger vc) 
    {
		super(parent, "Conversations");

		// Main dialog object
		JPanel pane = new JPanel(new BorderLayout());
		// A 5-pixel margin on the left and right only.
		pane.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		setContentPane(pane);

		imView = new JPanel(new BorderLayout());
		// Lines on the top, left and bottom only. The participants pane draws the top, bottom and
		// right, so together they outline both sides of the split.
		imView.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, KColor.COMPONENT_BORDER_COLOR));
		// imView must exist before these setters add components to it.
		setIMSessionsView(v);
		setIMSendView(sv);
		setIMSessionsViewChanger(vc);
	
		pane.add(imView, BorderLayout.CENTER);

		JPanel buttonPane = new JPanel();
		
		    buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
		    buttonPane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
	
		buttonPane.add(Box.createHorizontalGlue());
	
		JButton closeBtn = new JButton("Close");
		closeBtn.setOpaque(false);
		closeBtn.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) 
		    {
				// Dispatch the closing window event first so listeners can respond
				// before the window really closes
				IMDialogV2.this.dispatchEvent(new WindowEvent(IMDialogV2.this,
					WindowEvent.WINDOW_CLOSING) );
				
				IMDialogV2.this.close();
		    }
		});
		buttonPane.add(closeBtn);

		pane.add(buttonPane, BorderLayout.SOUTH);

		sessionMembersList = new JList();
		
		JPanel participantsPane = new JPanel(new BorderLayout());
		participantsPane.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 1, KColor.COMPONENT_BORDER_COLOR));

		JScrollPane sessionMembersListScrollPane = new JScrollPane(sessionMembersList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// Height 0 leaves the height to the layout; only the 200-pixel width matters.
		sessionMembersListScrollPane.setPreferredSize(new Dimension(200,0));
		participantsPane.add(sessionMembersListScrollPane, BorderLayout.CENTER);

		sessionMembersListScrollPane.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, KColor.COMPONENT_BORDER_COLOR));

		JPanel participantsButtonPane = new JPanel();
		participantsButtonPane.setLayout(new BoxLayout(participantsButtonPane, BoxLayout.X_AXIS));
		
		participantsButtonPane.add(Box.createHorizontalGlue());
		participantsAddBtn = new JButton("Invite");
		participantsButtonPane.add(participantsAddBtn);
		
		participantsPane.add(participantsButtonPane, BorderLayout.SOUTH);

		JPanel participantsTitlePane = new JPanel();
		participantsTitlePane.setLayout(new BoxLayout(participantsTitlePane, BoxLayout.X_AXIS));
		participantsLabel = new JLabel("Participants: ",SwingConstants.LEFT);
		participantsTitlePane.add(participantsLabel);
		participantsTitlePane.add(Box.createHorizontalGlue());
		participantsPane.add(participantsTitlePane, BorderLayout.NORTH);
		
		// A component has only one parent, so imView moves from the content pane into the split
		// pane. The split pane then takes over the CENTER slot.
		JSplitPane sp = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, imView, participantsPane );
		sp.setOneTouchExpandable( true );
		// The conversation side gets 300 of the 475-pixel dialog width; the participants list gets
		// the rest, less the borders and the divider.
		sp.setDividerLocation( 300 );
		pane.add(sp, BorderLayout.CENTER);
		
		setSize(new Dimension(475, 375));
		setLocationRelativeTo(null);
		
    }


    //====== Public Methods ====== //
    /**
     * Closes the dialog and wipes out any controlers that it was responsible for. This is called
     * by most of the action buttons on this dialog.
     */
    public void close() 
    {
		if ((dialogSendView != null) && (sendView != null)) 
		{
	        sendView.setText(dialogSendView.getText().replaceAll("\n", " "));
	        view = null;
	        viewChanger = null;
	        sendView = null;
	        if (dialogSendView != null)
	        {
	        	dialogSendView.setIMSendView(null);
	        }
		}
		
		// Hides rather than disposes, so the dialog can be shown again.
		hide();
    }


    /**
     * Sets the IMSessionsView component to use in this dialog.
     *
     * @param v a JComponent object to use as the IMSessionsView
     * @see #setIMSessionsViewChanger
     * @see #setIMSendView
     */
    public void setIMSessionsView(IMSessionsView v) 
    {
		this.view = v;
		if (view != null) 
		{
		    // A later call puts the new view in CENTER, in place of the old one.
		    imView.add(view, BorderLayout.CENTER);
		}
    }


    /**
     * Sets the IMSendView component to use in this dialog.
     *
     * @param sv a JComponent object to use as the IMSendView
     * @see #setIMSessionsViewChanger
     * @see #setIMSessionsView
     */
    public void setIMSendView(IMSendView sv) 
    {
		this.sendView = sv;
		if (sendView != null) 
		{
			// The IMSendView itself sits under the conversation, so its own single-line field and
			// Send button are used.
			imView.add(sendView, BorderLayout.SOUTH);
		}
    }


    /**
     * Sets the IMSessionsViewChanger component to use in this dialog.
     *
     * @param vc a JComponent object to use as the IMSessionsViewChanger component
     * @see #setIMSessionsView
     * @see #setIMSendView
     */
    public void setIMSessionsViewChanger(IMSessionsViewChanger vc)
    {
		this.viewChanger = vc;
		if (vc != null) 
		{
		    // Placed on the content pane, above both the conversation and the participants.
		    getContentPane().add(vc, BorderLayout.NORTH);
		}
    }


    /**
     * Sets the IMBuddiesView component to use in this dialog.
     *
     * @param buddiesView a JComponent object to use as the IMBuddiesView component
     */
    public void setIMBuddiesView(JComponent buddiesView)
    {
    		this.buddiesView = buddiesView;
    }


    class IMDialogSendView extends JPanel 
    {
	    protected JTextArea msgText;
	    protected JButton sendMsgButton;
	    protected IMSendView sendView;
	
	    /**
	     * Creates a IMDialogSendView and registers the controller to use.
	     */
	    public IMDialogSendView(IMSendView sv) 
	    {
			setLayout(new BorderLayout());
			// A zero minimum size lets a split divider collapse this panel.
			setMinimumSize(new Dimension(0,0));
	
			msgText = new JTextArea();
			msgText.setUI(new BasicTextAreaUI());
			msgText.setLineWrap(true);
			msgText.setWrapStyleWord(true);
			
			{
				sendMsgButton = new JButton("Send");
				sendMsgButton.addActionListener(new ActionListener() {
				    public void actionPerformed(ActionEvent e) 
				    {
						if (sendView != null) 
						{ 
						    // The draft is cleared only after it was handed to the send view.
						    sendView.sendMsg(msgText.getText());
						    msgText.setText("");
						}
				    }
				});
	
				// Shift+Enter sends the message
				Action send = new AbstractAction() {
				    public void actionPerformed(ActionEvent e) 
				    {
						// doClick does nothing on a disabled button, so Shift+Enter cannot send
						// without a session.
						sendMsgButton.doClick();
				    }
				};
				msgText.getActionMap().put("send", send);
				msgText.getInputMap().put(
				    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK),
				    "send");
			}
			
			add(new JScrollPane(msgText, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
			
			JPanel buttonPane = new JPanel();
			buttonPane.add(sendMsgButton);
			buttonPane.add(Box.createHorizontalGlue());
			add(buttonPane, BorderLayout.SOUTH);
	
			setIMSendView(sv);
	    }
	
	
	    /**
	     * Sets the text to display in the text field.
	     *
	     * @param text a String object
	     */
	    public void setText(String text) 
	    {
			msgText.setText(text);
	    }
	
	
	    /**
	     * Returns the text that's currently displayed in the edit box.
	     *
	     * @return a String object
	     */
	    public String getText() 
	    {
			return msgText.getText();
	    }
	
	
	    /**
	     * Sets the current IMSendView controller.
	     *
	     * @param sv a JComponent object to set as the IMSendView controller
	     */
	   public void setIMSendView(IMSendView sv) 
	    {
			// Detaches from the previous send view unless the same view is set again.
			if ((sv == null) || (sendView != sv)) 
			{
			    if (sendView != null) 
			    {
			        sendView.removePropertyChangeListener("session", sessionChangeListener);
					msgText.setEnabled(false);
					sendMsgButton.setEnabled(false);
			    }
			}
			sendView = sv;
			if (sendView != null) 
			{
			    sendView.addPropertyChangeListener("session", sessionChangeListener);
			    // The initial enabled state follows the view's current session; later changes
			    // arrive through "session".
			    if (sendView.getSession() == null) 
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
			}
	    }

	    
	    /**
	     * Kept in a field so that removal gets the same object that was added. It is set before
	     * the constructor body runs.
	     */
	    SessionChangeListener sessionChangeListener = new SessionChangeListener();
	    
	    
	    class SessionChangeListener implements PropertyChangeListener
	    {

	    	// If the session is null, disable send
	    	
			public void propertyChange(PropertyChangeEvent e) 
			{
				// The new value is the session that IMSendView.setSession received.
				Object session = e.getNewValue();
				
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
			}
	    }
    }

    
    public String getText() 
    {
    		// Returns an empty string while no editor exists.
    		if (dialogSendView != null)
    			return dialogSendView.getText();
    		else
    			return "";
    }
}
