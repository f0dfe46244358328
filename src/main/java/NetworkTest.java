import com.caltavel.comm.Comm;
import com.caltavel.comm.CommFactory;
import com.caltavel.comm.JxtaComm;
import com.caltavel.comm.event.CommEvent;
import com.caltavel.comm.event.CommEventListener;
import com.caltavel.message.Message;
import com.caltavel.message.MessageManager;
import com.caltavel.message.MessageQueue;
import com.caltavel.message.MessageQueueFactory;
import com.caltavel.message.MessageQueueImpl;
import com.caltavel.message.security.SecurityFactory;
import com.caltavel.transmitter.TransmitEvent;
import com.caltavel.transmitter.TransmitEventListener;
import com.caltavel.transmitter.Transmitter;
import com.caltavel.transmitter.TransmitterFactory;
import com.caltavel.util.Env;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Class used to drive the test.
 *
 * This class will setup a Comm Layer Object and send and receive messages from
 * an another peer. 
 * 
 */
public class NetworkTest {

		private static Logger logger = Logger.getLogger(NetworkTest.class);
		private static Transmitter transmitter;
		
		public static int index = 0;

		/**
		 * The single presence thread. It is replaced only when absent or finished.
		 */
		public static MsgBroadcasterTest test;


		public static void main(String[] args) {

			StringBuffer logPropFilePath = new StringBuffer();
			logPropFilePath.append(System.getProperty("user.dir"));
			logPropFilePath.append(System.getProperty("file.separator"));
			logPropFilePath.append("log4j.properties");

			// Logging is configured from log4j.properties in the working directory.
			PropertyConfigurator.configure(logPropFilePath.toString());

			// Initialize environment
			Env.initialize(null, null);

			// Initialize user
			Env.initializeUser(null);

			JxtaNetworkTest();

		}

			
		public static void JxtaNetworkTest(){

			MessageQueueImpl msgQueue = new MessageQueueImpl();
			MessageManager messageManager = new MessageManager();
			messageManager.addMessageQueue(msgQueue);
			// The cast relies on the "JXTA" type yielding a JxtaComm.
			JxtaComm comm = (JxtaComm)CommFactory.createComm("JXTA");

			comm.addMessageQueue(msgQueue);
			comm.addCommEventListener(messageManager);

			comm.addCommEventListener(new CommEventListener() {
				public void commEventCallback(CommEvent e) {
					if (e.getType().equals("STARTED")) {
						System.out.println("================== NETWORK STARTED ==================");
					}else if (e.getType().equals("STOPPED")) {
						System.out.println("================== NETWORK FAILED ===================");
					}
				}
			});
			comm.start();
			
		}

		private void Config(String[] args) {

			String PEER = "Demo Peer";

			if( args != null ){
				// The first argument, if any, becomes the user id. Null or empty args keep "Demo
				// Peer".
				PEER = ( args.length > 0 ? args[0] : PEER );
			}

			System.setProperty( "com.caltavel.user.id", PEER );

		}

		public void run(){
			logger.info("---> Start NetworkTest <---");

			Comm commObj = CommFactory.createComm("JXTA");

			MessageQueue msgQueue = MessageQueueFactory.createMessageQueue();

			commObj.addMessageQueue(msgQueue);
			MessageManager msgManager = new MessageManager();
			msgManager.addMessageQueue(msgQueue);
			commObj.addCommEventListener(msgManager);
			// The broadcaster thread sends through this static transmitter.
			transmitter = TransmitterFactory.createTransmitter("SIMPLE", commObj);			

			logger.info("---> End NetworkTest <---");

		}
		
		/**
		 * enactPassword() - Sets the JXTA TLS principal and password as system
		 * properties for this session only.
		 */
		public static void enactPassword(){

			// These catches cover the exceptions System.setProperty can throw.
			try {
				System.setProperty("net.jxta.tls.principal", "demopeer");
				System.setProperty("net.jxta.tls.password", "PASSWORD_PLACEHOLDER"); 
			} catch (SecurityException se) {
				System.err.println("a security manager exists");
			} catch (NullPointerException npe) {
				System.err.println("key is null.");
			} catch (IllegalArgumentException iae) {
				System.err.println("key is empty.");
			}

		}

		/**
		 * startPresence() - Called to start a new thread that periodically sends
		 * a message, unless one is already running.
		 *
		 * @param pulse  The time to pause in between transmissions in miliseconds.
		 *
		 * @return  Whether the thread is running.
		 */
		public static boolean startPresence(int pulse){
			// A new thread starts only when none exists or the last one has ended. A running
			// thread keeps its current pulse. The return value can be false if the thread ended at
			// once.
			if(test == null || !test.isAlive()){
				test = new MsgBroadcasterTest();
				test.pulse = pulse;
				test.start();
			}

			return test.isAlive();
		}
		/**
		 * stopPresence() - Called to stop the thread from running.
		 *
		 * @return  Whether the thread is still running.
		 */
		public static boolean stopPresence(){
			// Setting halt only requests a stop. The thread still finishes its wait and a final
			// send, so this usually returns true.
			test.halt = true;

			return test.isAlive();
		}

		/**
		 * setPulse() - Called to change the pulse of the running thread.
		 *
		 * @param pulse  The time to pause in between transmissions in miliseconds.
		 *
		 * @return  Whether the thread was running and the pulse was changed.
		 */
		public static boolean setPulse(int pulse){
			if(test != null && test.isAlive()){
				test.pulse = pulse;
				return true;
			}

			return false;
		}

		// Test thread that transmits a message, waiting up to pulse milliseconds
		// between sends, until halt is set to 'true'.
		static class MsgBroadcasterTest extends Thread implements Runnable,
			TransmitEventListener{
			public boolean halt = false;
			public int pulse = 5000;

			public MsgBroadcasterTest() {

				// Setting halt on JVM shutdown lets the loop end. One hook is added for each
				// thread instance.
				Runtime.getRuntime().addShutdownHook(new Thread() {
					public void run() {
						halt = true;
					}
				});

			}

			public void transmitCallback(TransmitEvent event){

				// A successful transmission wakes the waiting thread early, so it need not sit out
				// the full pulse.
				if(event.getType().equals("SUCCESS")){
					synchronized (this) {
						notifyAll();
					}
				}

			}

			public void run() {

				while (!halt) {
					// Exceptions are swallowed so the loop keeps sending until halt is set.
					try {

						Message msg = null;
						msg = SecurityFactory.applyBasicSecurity(msg);
						transmitter.transmitMsg(msg);

						try {
							synchronized (this) {
								wait(pulse);
							}
						}
						catch (InterruptedException ie) {
						}
					}
					catch (Exception e) {
					}
				}

				// Send ending presence message to remote peers.
				try {
					// After halt, one last message is sent, with up to 30 seconds for it to
					// complete.
					Message msg = null;
					msg = SecurityFactory.applyBasicSecurity(msg);
					transmitter.transmitMsg(msg);

					try {
						synchronized (this) {
							wait(30000);
						}
					}
					catch (InterruptedException ie) {}
				}
				catch (Exception e) {
				}

			}

		}

}
