/*
 * Controls application exit. shutdown first asks about unsent email updates, then quits at once if
 * the network and messaging services can stop. Otherwise it asks the user to wait or quit now;
 * waiting opens WaitToShutDownDialog, whose thread polls every 500 ms and quits when both services
 * can stop. quit disposes the services, deletes the temporary directory and exits the JVM unless
 * restart has set the restarting flag. While a wait dialog exists, further shutdown calls only
 * bring it to the front.
 */
package com.caltavel;

import com.caltavel.event.NetworkListener;
import com.caltavel.im.IMSessionsManager;
import com.caltavel.message.event.MessageListener;
import com.caltavel.ui.swing.KCircularProgressBar;
import com.caltavel.ui.ui;
import com.caltavel.util.Env;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Shutdownable;
import com.caltavel.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class ApplicationShutdownController implements ShutdownController {
	
    private static transient Logger LOG = Logger.getLogger(ApplicationShutdownController.class);
	private Application application;
	private IMSessionsManager imSessionsManager;
	
	/**
	 * Set by restart so the next quit disposes everything but skips System.exit, then clears
	 * itself.
	 */
	boolean restarting = false;
	private Frame shutdownDilaogParent;

	public ApplicationShutdownController (Application application, IMSessionsManager imSessionsManager, Frame shutdownDilaogParent) {
		this.application = application;
		this.imSessionsManager = imSessionsManager;
		this.shutdownDilaogParent = shutdownDilaogParent;
		GlobalKeyListener.getInstance().addKeyListener(new KeyAdapter() {
			int step;
				{
					this.step = 10;
				}
			
			@Override
			public void keyPressed(KeyEvent e) {
				// Only key presses with Meta or Control held together with Alt get past this
				// check.
				if (!(e.isMetaDown() || e.isControlDown()) || !(e.isAltDown()))
					return;

				if (e.getKeyCode() == KeyEvent.VK_P) {
				}
			}
		});
	}
	
	public boolean shutdown(Shutdownable shutdownable) {
		shutdownable.shutdown();
		return true;
	}
	

	WaitToShutDownDialog waitToShutDownDialog = null;
	public void shutdown() {
		
		// A non-null dialog means shutdown is already waiting, so a repeated request only raises
		// that dialog.
		if (waitToShutDownDialog != null){
			waitToShutDownDialog.toFront();
			return;
		}
		
		//Unsent email updates check
		EmailNotificationShutdownController ensc = new EmailNotificationShutdownController(this.application);
		// A false result means the user chose not to close while email updates are unsent.
		if (!ensc.shutdown())
			return; // -> don't quit
		
		if (application.getNetwork().canStop() && application.getMessaging().canStop()) {
			System.out.println("CAN QUIT");
			quit();
		}else{
			System.out.println("CAN NOT QUIT");
			Confirmation.OptionPaneButtonModel wait = new Confirmation.OptionPaneButtonModel("Shutdown when finished",0);
			Confirmation.OptionPaneButtonModel now = new Confirmation.OptionPaneButtonModel("Shutdown now",1);
			Confirmation.OptionPaneButtonModel[] model = null;
			// Only the button order changes by platform; "Shutdown when finished" stays the
			// default either way.
			if (Utilities.isMacOSX())
				model =  new Confirmation.OptionPaneButtonModel[]{wait,now};
			else
				model = new Confirmation.OptionPaneButtonModel[]{now,wait};
			int result = Confirmation.confirmMessage(
					"Application Busy",
					"There are still messages that need to be sent, received or created; would you like to wait until this finishes?",
					model,
					wait,
					wait);
			
			LOG.info(result == 0 ? "Waiting to shutdown" : "Not waiting to shutdown");
			
			// Result 0 is the wait button and 1 is shutdown now; any other result leaves the
			// application running. The services are checked again because they may have finished
			// while the question was open.
			if (result == 0){
				if (application.getNetwork().canStop() && application.getMessaging().canStop()){
					quit();
				}else{
					waitToShutDownDialog = new WaitToShutDownDialog(shutdownDilaogParent);
				}
			}else if (result == 1){
					quit();
			}
		}
	}
	
	public void quit() {
		System.out.println("-- ShutdownController Start Shutdown--");
		if (System.getProperty("testing")!=null)
			PropertyList.forApp().remove("testing-account");
		
		imSessionsManager.dispose();
		application.getComponents().dispose();
		application.getNetwork().dispose();
		application.getMessaging().dispose();	    
		
		try {
			// A failed delete is logged and does not stop the shutdown.
			Utilities.recursiveDelete(new File(Env.get("com.caltavel.temp.home")));
		}
		catch (Exception x) {
			LOG.error("",x);
		}
		
		System.out.println("-- ShutdownController End Shutdown--");
		if (!this.restarting) {
			System.out.println("bye");
			System.exit(0);
		} else {
			System.out.println("restart");
			this.restarting = false;
		}
	}
	
	public void restart() {
		this.restarting=true;
		ui.restart();
	}
	

	class WaitToShutDownDialog extends JDialog {
		
		private JButton cancel;
		private JButton shutdown;
		/**
		 * Volatile because the buttons set it on the event thread while the polling thread reads
		 * it.
		 */
		private volatile boolean stop;
		NetworkListener networkListener;
		MessageListener messageListener;
		
		public WaitToShutDownDialog(Frame parent){
			super(parent,"Waiting to shutdown");
			JPanel pane = new JPanel(new BorderLayout());
			pane.setBorder(BorderFactory.createEmptyBorder(15,15,15,15));
			JPanel progressIndicatorPane = new JPanel();
			
			KCircularProgressBar pbar = new KCircularProgressBar();
			pbar.setIndeterminate(true);
			progressIndicatorPane.add(pbar);
			pane.add(progressIndicatorPane, BorderLayout.WEST);
			
			pane.add(new JLabel("Caltavel will shutdown when it finishes dealing with its messages.  Waiting...",JLabel.LEFT),BorderLayout.CENTER);
			
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
			buttonPane.setBorder(BorderFactory.createEmptyBorder(15,0,0,0));
			
			cancel = new JButton(new AbstractAction("Cancel"){
				public void actionPerformed(ActionEvent e) {
					stop = true;
					application.getNetwork().removeNetworkListener(networkListener);
					dispose();
					// Clearing the field lets a later shutdown request start the checks over.
					waitToShutDownDialog = null;
				}
			});
			
			shutdown = new JButton(new AbstractAction("Shutdown Now"){
				public void actionPerformed(ActionEvent e) {
					stop = true;
					application.getNetwork().removeNetworkListener(networkListener);
					dispose();
					quit();
				}
			});

			 buttonPane.add(Box.createHorizontalGlue());

			 if (Utilities.isMacOSX()){
				buttonPane.add(cancel);
				buttonPane.add(shutdown);
			}else{
				buttonPane.add(shutdown);
				buttonPane.add(cancel);
			}	

			pane.add(buttonPane,BorderLayout.SOUTH);
			setContentPane(pane);
			
			createListeners();

			setSize(350,125);
			// The window close button is ignored, so only Cancel or Shutdown Now ends the wait.
			setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			setLocationRelativeTo(null);
			setFocusableWindowState(false);
			setResizable(false);
			show();
		}
		
		protected void createListeners(){
			// Poll the network and messaging services until both can stop
			new Thread(){
				@Override
				public void run(){
					// Exceptions, including an interrupted sleep, are ignored and the poll
					// continues until stop is set.
					while(!stop){
						try{
							sleep(500);
							if (application.getNetwork().canStop() && application.getMessaging().canStop()){
								System.out.println("WILL QUIT NOW");
								// On the event thread, where a Cancel pressed meanwhile has set stop
								SwingUtilities.invokeAndWait(new Runnable(){
									public void run(){
										// Checked again on the event thread, because Cancel may
										// have been pressed after the services were checked.
										// Clicking Shutdown Now sets stop, which ends the loop.
										if (stop)
											return;
										cancel.setEnabled(false);
										shutdown.doClick();
									}
								});
							}
						}catch(Exception e){
							//ignored
						}
						
					}
				}
			}.start();
		}
		
	}

	class EmailNotificationShutdownController implements Shutdownable {
		private Application app;
		
		public EmailNotificationShutdownController(Application app){
			this.app = app;
		}

		public boolean shutdown() {
			// With no outbox messages waiting to be sent, closing goes ahead without asking;
			// otherwise only answer 0 allows it.
			boolean result =  app.getMessaging().nonCaltavelOutboxMessagesNeedToBeSent();
			if (result){
				int answer = Confirmation.confirmMessage("Email Updates", "There are email updates that haven't yet been sent. Would you still like to close Caltavel?", Confirmation.YES_NO_OPTIONS);
				if(answer == 0){
					return true;
				} else {
					return false;
				}
			}else{
				return true;
			}
		}			
	}		

}
