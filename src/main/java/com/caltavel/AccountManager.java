/*
 * Shows account-status messages at startup and runs a repeating verification reminder. The
 * constructor registers a listener on the account service's model: an event of type 1 starts a
 * Swing timer that shows a message every 10 seconds, and type 2 stops and clears it. welcome loads
 * account information on a new thread and shows one message chosen from the account's state, or an
 * error message when loading fails.
 */
package com.caltavel;

import com.caltavel.event.AccountServiceModelEvent;
import com.caltavel.event.AccountServiceModelListener;
import com.caltavel.util.PropertyList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Timer;

import org.apache.log4j.Logger;

public class AccountManager {
	private static transient Logger LOG = Logger.getLogger(AccountManager.class);
	
	
	private AccountService acctService;
	/**
	 * Shared by the listener's start and stop branches; null whenever no reminder is running.
	 */
	private Timer timer;
	
	public AccountManager(AccountService acctService) {
		this.acctService = acctService;
		
		acctService.getModel().setAccountServiceModelListener(new AccountServiceModelListener() {
			public void eventOccured(AccountServiceModelEvent e) {
				// type 1 starts the verification reminder, type 2 stops it
				if(e.getType() == 1) {
					// A Swing Timer repeats by default, so the message comes back every 10000 ms
					// until a type 2 event stops it.
					timer = new Timer(10000, new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							Confirmation.confirmMessage("Account Confimation", "Trying to verify the account.");
						}
					});
					timer.start();
				} else if (e.getType() == 2) {
					if (timer != null) {
						timer.stop();
					}
					timer = null;
				}
			}
		});
		
		
	}
	

	public void welcome() {

		// When testing-account is true in the application property list, no account check or
		// message happens; the default is false.
		if (!PropertyList.forApp().get("testing-account", false)) {
			// Runs off the calling thread while the account information loads; the load returns
			// its failure instead of throwing, with null meaning success.
			new Thread() {
				public void run() {
					Exception error = acctService.loadAccountInformation();
					if (error == null) {
						if (acctService.isInGoodStanding()) {
							// Trial is tested before member and then new, so an account matching
							// several states gets only the first matching message.
							if (acctService.isTrial()) {
								displayTrialMemberMsg(acctService.getNumberOfDaysLeftBeforeSubscriptionExpires());
							} else if (acctService.isMember()) {
								// The member greeting can be turned off: choosing the disable
								// option records that under the same key, so later runs skip it.
								if (Confirmation.isConfirmationEnabled("com.caltavel.accountservice.member.dialog")) {
									Confirmation.confirmMessageWithDisableOption("Welcome to Caltavel", "Welcome Caltavel Subscriber");
									if (Confirmation.isYesToAll()) {
										Confirmation.disableConfimation("com.caltavel.accountservice.member.dialog");
									}
								}
							} else if(acctService.isNew()){
								Confirmation.confirmMessage("Welcome to Caltavel", "Welcome New Caltavel Subscriber");

							} else if(acctService.isInGoodStanding()){
								Confirmation.confirmMessage("Welcome to Caltavel", "Welcome to Caltavel");

							}
						} else {
							displaySubscriptionHasLapsedMsg();
						}						
					} else {
						LOG.error("Account Manager Error: " + error);
						// An IOException is reported as a connection failure; any other error is
						// reported as a failed subscription validation.
						if (error instanceof IOException) {
							Confirmation.confirmMessage("Connection Problem", "Cannot connect to the Caltavel server; you will not be able to work online at this time.");							
						} else {
							Confirmation.confirmMessage("Subscription Validation Problem", "Your subscription couldn't be validated; you will not be able to work online at this time.\nPlease go to www.vendor.example/myaccount to check your subscription.");
						}
					}
				}
			}.start();
		}

	}

	private void displaySubscriptionHasLapsedMsg() {
		Confirmation.confirmMessage("Welcome to Caltavel", "Your Caltavel subscription has lapsed; you will not be able to work online at this time.\nPlease visit www.vendor.example/myaccount to renew your subscription.");
	}

	private void displayNetworkInoperableMsg() {
		
		Confirmation.confirmMessage("Caltavel Network Disabled", "You will not be able to go online until you have renewed your Caltavel subscription. Untile then, you will not be able to send or receive updates.");
		
	}

	private void displayTrialMemberMsg(int daysLeft) {
		Confirmation.confirmMessage("Welcome to Caltavel", "Your have " + daysLeft + " days left of your free trial." );
	}
}
