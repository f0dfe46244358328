package com.caltavel.im;

import com.caltavel.MainWindowSplitPaneDividerUI;
import com.caltavel.ui.swing.KBasicSplitPaneUI;
import com.caltavel.ui.swing.KColor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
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
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicTextAreaUI;

/**
 * Popup window that displays incoming and outgoing instant messaging chats.
 */
public class IMDialog extends JDialog 
{

    // ====== Variables ====== //
    private JPanel              imView;
    private IMSessionsView      view;
    private IMSessionsViewChanger   viewChanger;
    private IMSendView          sendView;
    private JSplitPane          splitPane;
    private JSplitPane          mainSplitPane;
    private JComponent          buddiesView;
    private IMDialogSendView    dialogSendView;


    //====== Constructors ====== //
    /**
     * Creates a IMDialog with no controller.
     *
     * @param parent the JFrame this dialog is attached to
     */
    public IMDialog(JFrame parent) 
    {
    	// Passes nulls; each setter skips a null, so the dialog starts with empty panes until the
    	// setters are called again.
    	this(parent, null, null, null);
    }

    /**
     * Creates a IMDialog with a default controller for displaying and sending IMSession messages.
     *
     * @param parent the JFrame this dialog is attached to
     * @param v the sessions view
     * @param sv the send view
     * @param vc the sessions view changer
     */
    public IMDialog(JFrame parent, IMSessionsView v, IMSendView sv, IMSessionsViewChanger vc) 
    {
		// Title shown on the dialog.
		super(parent, "Conversations");

		// Main dialog object
		JPanel pane = new JPanel(new BorderLayout());
		pane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		setContentPane(pane);

		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setOneTouchExpandable(true);
		// setIMSessionsView moves the divider to the last location, so the first sessions view
		// opens with its divider at 300 pixels.
		splitPane.setLastDividerLocation(300);

		// The anonymous subclass only swaps in MainWindowSplitPaneDividerUI as the divider; the
		// same override is repeated for mainSplitPane.
		KBasicSplitPaneUI spui1 = new KBasicSplitPaneUI() {
		    public BasicSplitPaneDivider createDefaultDivider()
		    {
				return new MainWindowSplitPaneDividerUI(this);
		    }
		};
		splitPane.setUI(spui1);

		// imView must exist before setIMSessionsViewChanger, which adds the changer to it.
		imView = new JPanel(new BorderLayout());

		// Splits the conversation area from the buddy panel on its right
		mainSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		KBasicSplitPaneUI spui = new KBasicSplitPaneUI() {
		    public BasicSplitPaneDivider createDefaultDivider() 
		    {
				return new MainWindowSplitPaneDividerUI(this);
		    }
		};
		mainSplitPane.setUI(spui);
		
		mainSplitPane.setOneTouchExpandable(true);
		mainSplitPane.setLeftComponent(splitPane);
		// Sets the last location as well as the current one, because the setters and the
		// deactivation handler restore dividers from the last location.
		mainSplitPane.setLastDividerLocation(500);
		mainSplitPane.setDividerLocation(500);
		mainSplitPane.setBorder(BorderFactory.createLineBorder(KColor.COMPONENT_BORDER_COLOR));
		// The setters move mainSplitPane's divider, so they run once it exists.
		setIMSessionsView(v);
		setIMSendView(sv);
		setIMSessionsViewChanger(vc);

		imView.add(mainSplitPane, BorderLayout.CENTER);
		pane.add(imView, BorderLayout.CENTER);

		
		JPanel buttonPane = new JPanel();
		
		buttonPane.putClientProperty("useMainWindowBackground", "true");
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
		buttonPane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		
		// The glue takes up the spare width, so the Close button sits at the right edge.
		buttonPane.add(Box.createHorizontalGlue());
		
		JButton closeBtn = new JButton("Close");
		closeBtn.setOpaque(false);
		closeBtn.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e)
		    {
				// Dispatch the closing window event first so listeners can respond
				// before the window really closes
				IMDialog.this.dispatchEvent(new WindowEvent(IMDialog.this,
					WindowEvent.WINDOW_CLOSING) );
				
				// Dispatching WINDOW_CLOSING already reaches the windowClosing handler below,
				// which calls close(). This second call then only hides the dialog, because
				// sendView is by then null.
				IMDialog.this.close();
		    }
		});
		buttonPane.add(closeBtn);

		pane.add(buttonPane, BorderLayout.SOUTH);

		setSize(new Dimension(700, 500));
		setLocationRelativeTo(null);

		addWindowListener(new WindowAdapter() {
		    public void windowClosing(WindowEvent e) 
		    {
				// Closing from the window frame also copies the draft back and detaches the views.
				close();
		    }
		    
		    
		    // Stores the current dividers as the last locations, so the next setIMSessionsView or
		    // setIMSessionsViewChanger restores them.
		    public void windowDeactivated(WindowEvent e)
		    {
				// Remember the divider positions for when the dialog is shown again
				splitPane.setLastDividerLocation(splitPane.getDividerLocation());
				mainSplitPane.setLastDividerLocation(mainSplitPane.getDividerLocation());
		    }
		    
		    
		});
    }


    //====== Public Methods ====== //
    /**
     * Closes the dialog and wipes out any controlers that it was responsible for. This is called
     * by most of the action buttons on this dialog.
     */
    public void close() 
    {
		// Runs only while both views are attached. The multi-line draft goes back to the
		// IMSendView, whose field is a single-line JTextField, so newlines become spaces, e.g.
		// "hi\nthere" becomes "hi there".
		if ((dialogSendView != null) && (sendView != null)) 
		{
	        sendView.setText(dialogSendView.getText().replaceAll("\n", " "));
	        splitPane.setLastDividerLocation(splitPane.getDividerLocation());
	        mainSplitPane.setLastDividerLocation(mainSplitPane.getDividerLocation());
	        view = null;
	        viewChanger = null;
	        sendView = null;
	        if (dialogSendView != null)
	        {
	        	// Removes the "session" listener from the old send view and disables the editor.
	        	// The panel itself is kept and reused by the next setIMSendView.
	        	dialogSendView.setIMSendView(null);
	        }
		}
		
		// Hides rather than disposes, so the same dialog and its components can be shown again.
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
		if (v != null) 
		{
		    // In a vertical split the left component is the top pane.
		    splitPane.setLeftComponent(view);
		    splitPane.setDividerLocation(splitPane.getLastDividerLocation());
		    mainSplitPane.setDividerLocation(mainSplitPane.getLastDividerLocation());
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
		    // The editor panel is created and placed only once. Later calls rebind it to the new
		    // send view, and it stays in splitPane.
		    if (dialogSendView == null) 
		    {
				dialogSendView = new IMDialogSendView(sendView);
				splitPane.setRightComponent(dialogSendView);
		    }
		    else
		    {
		    	dialogSendView.setIMSendView(sendView);
		    }
		    // Carries the text already typed in the send view into the multi-line editor.
		    dialogSendView.setText(sendView.getText());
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
		    // BorderLayout keeps one component per region, so a later changer takes the place of
		    // the earlier one.
		    imView.add(vc, BorderLayout.NORTH);
		    mainSplitPane.setDividerLocation(mainSplitPane.getLastDividerLocation());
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
	// A zero minimum size lets the divider collapse the buddies view completely.
	buddiesView.setMinimumSize(new Dimension(0,0));
	mainSplitPane.setRightComponent(buddiesView);
    }


    /**
     * Multi-line editor that stands in for an IMSendView in this dialog and sends through it.
     */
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
			// A zero minimum size lets the vertical divider collapse this panel.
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
						// while there is no session. A plain Enter still inserts a newline.
						sendMsgButton.doClick();
				    }
				};
				msgText.getActionMap().put("send", send);
				msgText.getInputMap().put(
				    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK),
				    "send");
			}
			
			JScrollPane sp = new JScrollPane(msgText, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			sp.setBorder(BorderFactory.createLineBorder(KColor.COMPONENT_BORDER_COLOR));
			
			add(sp, BorderLayout.CENTER);
			
			JPanel buttonPane = new JPanel();
			buttonPane.add(Box.createHorizontalGlue());
			buttonPane.add(sendMsgButton);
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
			    // arrive through the "session" property.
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
	     * A single instance is kept, so removePropertyChangeListener gets the same object that was
	     * added. Field initializers run before the constructor body, so this is set before the
	     * constructor calls setIMSendView.
	     */
	    SessionChangeListener sessionChangeListener = new SessionChangeListener();
	    
	    
	    class SessionChangeListener implements PropertyChangeListener
	    {

	    	// If the session is null, disable send
	    	
			public void propertyChange(PropertyChangeEvent e) 
			{
				// The new value is the session that IMSendView.setSession received; null means no
				// session.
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

    
    /**
     * Returns an empty string until a send view has created the editor.
     */
    public String getText() 
    {
    		if (dialogSendView != null)
    			return dialogSendView.getText();
    		else
    			return "";
    }
}
