/*
 * Moves messages between the Comm layer and the peer network in fixed 16384-byte packets. Outgoing
 * messages queued by sendMsg wait in the outbox until the NetworkBroadcaster thread splits each
 * one into chunks and sends every chunk to each recipient through the MessageSendListener.
 * Incoming packets handed to receiveMsg wait in the inbox until the NetworkReceiver thread parses
 * them: data packets are routed by message id to a per-message UnifierThread, which rebuilds the
 * message, passes it to Comm and replies with an ACK carrying a result code, while received ACKs
 * become Comm send results. Both queues are static, so all instances share them, and start must
 * run before either queue is drained.
 */
package com.caltavel.jxta;

import com.garretor.jxta.messenger.auto.MessageSendListener;
import com.caltavel.comm.Comm;
import com.caltavel.comm.JxtaComm;
import com.caltavel.comm.event.CommEvent;
import com.caltavel.message.Message;
import com.caltavel.message.chunking.MsgSplitter;
import com.caltavel.message.chunking.MsgUnifier;
import com.caltavel.util.Env;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.jxta.peergroup.PeerGroup;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.socket.JxtaMulticastSocket;

import org.apache.log4j.Logger;

/**
 * 
 * The NetworkTrafficController takes outgoing messages, breaks them into
 * packets/chunks using the MsgSplitter and sends them through the
 * MessageSendListener.  The NetworkTrafficController also collects the incoming
 * chunks with the MsgUnifier and hands unified messages to the Comm.
 *
 */
public class NetworkTrafficController implements NetworkTrafficListener {
	
	private Comm comm;
	/**
	 * Stays null after the one-argument constructor until setMessageSendListener is called; both
	 * packet sending and ACK sending go through it.
	 */
	private MessageSendListener msgSendListener;

	private static Logger LOG = Logger.getLogger(NetworkTrafficController.class);
	/**
	 * Every packet, data or ACK, is built in a buffer of this size.
	 */
	private static final int PACKET_SIZE = 16384;
	/**
	 * The packet size minus the 52-byte header (36-byte id plus four 4-byte ints): 16384 - 52 =
	 * 16332. Splitter and unifier both use it, so chunk i always starts at byte i*16332 of the
	 * message.
	 */
	private static final int PACKET_DATA_SIZE = 16332;
	/**
	 * Passed to both MsgSplitter and MsgUnifier, so sending and receiving ends split and join with
	 * the same encoding.
	 */
	private static final boolean ENCODE_WITH_BASE64 = false;
	
	/**
	 * Packet type codes, written as a 4-byte int at offset 36 right after the message id.
	 */
	private static final int SEND = 1;
	private static final int ACK  = 2;
	/**
	 * Result codes sent back in an ACK's last int; the negative values survive the round trip
	 * through IntToByteArray and ByteArrayToInt.
	 */
	private static final int SUCCESS 				= 0;
	private static final int ERROR					= -1;
	private static final int INCOMPLETE_MSG_ERROR 	= -2;
	private static final int OUT_OF_MEMORY_MSG_ERROR = -3;
	
	/**
	 * Vector's own synchronized methods guard single calls; the explicit synchronized blocks below
	 * guard the add and remove paths.
	 */
	protected static List outbox = new Vector();
	protected static List inbox = new Vector();

	private static PeerGroup netPeerGroup = null;
	private static PipeAdvertisement pipeAdv;

	private static JxtaMulticastSocket mcastSocket;

	private static final String FILENAME="mcastsocket.adv";
	
	/**
	 * Created by start and set to null by stop, so a null field means no running thread of that
	 * kind.
	 */
	private NetworkReceiver nr;
	private NetworkBroadcaster nb;

	public NetworkTrafficController(Comm comm) {
		this(comm, null);
	}
	
	public NetworkTrafficController(Comm comm, MessageSendListener msgSendListener) {
		this.comm = comm;
		this.msgSendListener = msgSendListener;
	}

	/**
	 * Starts the receiver and broadcaster threads if they are not running yet.
	 */
	public void start() {
		// Each thread is created only when its field is null, so repeated calls never start
		// duplicates, and a call after stop starts fresh threads.
		if (nr==null) {
			nr = new NetworkReceiver();
			nr.start();
		}
		if (nb==null) {
			nb = new NetworkBroadcaster();
			nb.start();
		}
	}
	
	public boolean isOutboxEmpty() {
		return outbox.isEmpty();
	}
	
	public boolean isInboxEmpty() {
		return inbox.isEmpty();
	}
		
	/**
	 * A thread that was never started counts as stoppable; otherwise each thread's own canStop
	 * decides.
	 */
	public boolean canStop() {
		if ((nr!=null && !nr.canStop()) || (nb!=null && !nb.canStop())) return false;
		return true;
	}
		
	public void stop() {
		LOG.info("NETWORK TRAFFIC CONTROLLER STOPPING");
		// Only raises the halt flags; each thread finishes its current pass and leaves its loop at
		// the next check, and this method does not wait for that.
		nr.halt = true;
		nr = null;
		nb.halt = true;
		nb = null;
		LOG.info("NETWORK TRAFFIC CONTROLLER STOPPED");
	}
	
	public void setMessageSendListener(MessageSendListener msgSendListener) {
		this.msgSendListener = msgSendListener;
	}
	
	
	/**
	 * 
	 * @param myInt The integer to be added to the byte array
	 * @param buffer The byte array
	 * @param off The position in the byte array to add the integer
	 */
	public static void IntToByteArray (int myInt, byte[] buffer, int off)
	{
		// Writes big-endian, most significant byte first: 258 becomes 0, 0, 1, 2 at off..off+3.
		for (int i=0; i<4; i++)
		{
			buffer[off + (3 - i)] = (byte) ((myInt >> (8 * i)) & 0xff);
		}
	}

	
	/**
	 * 
	 * @param buffer The byte array
	 * @param offset The position in the byte array where the integer starts
	 * @return	The integer from the byte array
	 */
	 public static int ByteArrayToInt( byte[] buffer, int offset )
	 {
	     int n = 0;
	     // Reads the four bytes big-endian; the & 0x0FF stops sign extension, so 0,0,1,2 gives 256
	     // + 2 = 258 and four 0xFF bytes give -1.
	     for( int i=0; i<4; i++ )
	     {
	       n += ( buffer[ offset + i ] & 0x0FF ) << ( 8 * (3 - i ) );
	     }
	     return n;
	 }

	 
	 /**
	  * The session id is kept with the raw packet so the UnifierThread can address its ACK to the
	  * session that delivered the data.
	  */
	 public void receiveMsg(String sessionid, byte[] msg) {
		synchronized(inbox) {
			LOG.debug("SESSION ID: " + sessionid);
			inbox.add(new ChunkHolder(sessionid, msg));
		}
	 }
	 
	 /**
	  * Messages are sent in arrival order; NetworkBroadcaster checks the outbox every 200 ms.
	  */
	 public void sendMsg(Message msg) {
		synchronized(outbox) {
			LOG.debug("ADDED MESSAGE TO NETWORK OUTBOX: " + msg.getHeader().getMessageID());
			outbox.add(msg);
		}
	 }

	 protected boolean hasChunk() {
		 synchronized(inbox) {
			 return !inbox.isEmpty();
		 }
	 }

	 /**
	  * Removes from the front, giving FIFO order; remove(0) throws on an empty inbox, so hasChunk
	  * is checked first.
	  */
	 protected ChunkHolder getNextChunk() {
		 synchronized(inbox) {
			 return (ChunkHolder)inbox.remove(0);
		 }
	 }
	 
	 /**
	  * Tells Comm, through a SESSION_CLOSED event, that the given session has ended.
	  */
	 public void closed(String sessionID) {
		 dispatchCommEvent(new CommEvent(comm, "SESSION_CLOSED", sessionID));
	 }

	/**
	 * 
	 * UnifierThread holds an instance of a MsgUnifier and its id (message id),
	 * and sends an ACK once the message is complete or has failed.
	 *
	 */
	 class UnifierThread extends Thread {
		/**
		 * Milliseconds allowed without a new chunk before the message is abandoned; 120000 ms is
		 * two minutes.
		 */
		private int TIME_TO_DIE = 120000;
		private boolean halt = false;
		private MsgUnifier unifier;
		private String sessionid;
		private String id;
		
		/**
		 * The unifier is built here, but the thread is started by NetworkReceiver when the first
		 * packet arrives.
		 */
		public UnifierThread(String sessionid, String id) {
			super("MsgUnifierThread - " + id);
			this.sessionid = sessionid;
			this.id = id;
			createUnifier();
		}
		
		public String getSessionID() {
			return sessionid;
		}
		
		/**
		 * NetworkReceiver calls this for every packet, so the ACK goes to the session that
		 * delivered the latest chunk.
		 */
		public void setSessionID(String sessionid) {
			this.sessionid = sessionid;
		}
		
		public String getID() {
			return id;
		}
		
		/**
		 * Any Throwable is logged and swallowed so one bad chunk cannot end the receiver loop; an
		 * incomplete message then runs into the timeout in run.
		 */
		public void addChunk(int totalBytes, int startingByte, int dataLen, byte[] data) {
			try {
				unifier.addChunk(totalBytes, startingByte, dataLen, data);
				LOG.info("Packet received [id=" + id + ", recived=" + unifier.getChunkCtRecived() + ", missing=" + unifier.getChunkCtMissing() + ", expecting=" + unifier.getChunkCt() + "]");
			} catch (Throwable t) {
				LOG.error(this.getName(), t);
			}
		}
		
		protected void createUnifier() {
			if (unifier==null){
				// Uses the same data size and encoding as the MsgSplitter in NetworkBroadcaster,
				// which the chunk offsets depend on.
				unifier = new MsgUnifier(PACKET_DATA_SIZE, ENCODE_WITH_BASE64, getID());
			}
		}
		
		/**
		 * ACK layout is id at 0, ACK type at 36, user id length at 40, user id bytes at 44 and
		 * result after them; with a 5-byte user id the result sits at 49. Any exception yields
		 * null, which sendAck treats as nothing to send.
		 */
		protected byte[] createACK(int result) {
			try{
				byte[] retBuf = new byte[PACKET_SIZE];
				System.arraycopy(id.getBytes(), 0, retBuf, 0, 36);
				String userid = Env.get("com.caltavel.user.public.id");
				IntToByteArray(ACK, retBuf, 36);
				int len = userid.getBytes().length;
				IntToByteArray(len, retBuf, 40);
				System.arraycopy(userid.getBytes(), 0, retBuf, 44, len);
				IntToByteArray(result, retBuf, 44+len);
				return retBuf;
			} catch (Exception e) {
				LOG.error("", e);
				return null;
			}
		}
		
		/**
		 * Sets halt first so the run loop ends even when sending fails; a failure is retried once
		 * on the alternate session if one is given, and a final failure is reported through
		 * sendMsgResult.
		 */
		protected void sendAck(byte[] ack, String alternateSessionId) {
			halt = true;
			if (ack==null) return;
			try {
				LOG.info("Sending ACK [msg-id=" + getID() + "]");
				msgSendListener.send(getSessionID(), "chunk", ack);
			} catch (Exception e) {
				if (alternateSessionId!=null) {
					LOG.warn("ACK message send failed 1st of 2 tries [message=" + e.getMessage() + ", stackTraceElement 0=" + e.getStackTrace()[0] + "]");
					try {
						msgSendListener.send(alternateSessionId, "chunk", ack);
					} catch (Exception e1) {						
						LOG.warn("ACK message send failed 2nd of 2 tries [message=" + e1.getMessage() + ", stackTraceElement 0=" + e1.getStackTrace()[0] + "]");
						sendMsgResult(false, alternateSessionId, "Unable to send ACK message.");
					}
				}
				else {
					LOG.warn("ACK message send failed [message=" + e.getMessage() + ", stackTraceElement 0=" + e.getStackTrace()[0] + "]");
					sendMsgResult(false, getSessionID(), "Unable to send ACK message.");
				}
			}
		}

		/**
		 * Ends the unifier with an ERROR result, which is still sent to the peer as an ACK.
		 */
		public void halt() {
			halt(ERROR);
		}

		/**
		 * Every stop path goes through here, so each finished or failed message produces at most
		 * one ACK attempt.
		 */
		public void halt(int result) {
			halt = true;
			byte[] ack = createACK(result);
			sendAck(ack, null);
		}

		/**
		 * Polls every 50 ms; the loop ends on completion, on timeout or on any error, each case
		 * sending its own result code.
		 */
		public void run() {
			while (!halt) {
				try {
					try{sleep(50);} catch (Exception e) {}
					if (unifier.IsMsgComplete()) {
						try {
							Message msg = unifier.getMsg();
							LOG.info("Message Complete [sender=" + msg.getHeader().getSender() + "]");
							// The message is handed to Comm before the SUCCESS ACK goes out; a
							// failure in getMsg or delivery sends ERROR instead.
							addMsgToQueues(msg);
							halt(SUCCESS);
						} catch(Exception e) {
							halt(ERROR);
						}
					} else {
						if (unifier!=null) {
							long currentTime = Calendar.getInstance().getTimeInMillis();
							// With the last chunk added at time t, a check at t + 120001 ms
							// exceeds TIME_TO_DIE and sends INCOMPLETE_MSG_ERROR.
							if ((currentTime - unifier.getLastChunkAddedTime()) > TIME_TO_DIE) {
								LOG.warn("UnifierThread is stopping. [id=" + getID() + "]");
								halt(INCOMPLETE_MSG_ERROR);
							}
						}
					}
				} catch (OutOfMemoryError e) {
					// Caught before the general Throwable handler so the peer receives the
					// distinct out-of-memory code.
					LOG.error("", e);
					halt(OUT_OF_MEMORY_MSG_ERROR);
				} catch (Throwable t) {
					LOG.error("", t);
					halt(ERROR);
				}
			}
			// Dropping the finished thread from the receiver's map means a later packet with the
			// same id starts a new unifier.
			nr.removeUnifierThread(this);
		}
		
		/**
		 * Identity is the message id alone, matching the map key used by NetworkReceiver.
		 */
		public int hashCode() {
			return getID().hashCode();
		}
		
		public boolean equals(Object obj) {
			if (obj instanceof UnifierThread) {
				UnifierThread t = (UnifierThread) obj;
				return t.getID().equals(this.getID());
			}
			return false;
		}
	}
	 
	/**
	 * 
	 * NetworkReceiver takes incoming packets off the inbox.  Data packets are put into
	 * their respective UnifierThread instances and put back together after they have all been
	 * received; ACK packets are reported as message results.
	 *
	 */
	 class NetworkReceiver extends Thread implements Runnable {
		
		/**
		 * An 8 KB reserve that the OutOfMemoryError handler releases, leaving room to dispatch the
		 * event and log.
		 */
		private byte[] emergencyMem = new byte[8*1024]; 
		public boolean halt = false;
		/**
		 * True from the first chunk taken until the inbox is found empty; canStop refuses to stop
		 * while it is set.
		 */
		public boolean receiving = false;
		/**
		 * Built at the start of run, so canStop and removeUnifierThread rely on the thread having
		 * started.
		 */
		private Map unifierThreads;
		
		public NetworkReceiver() {
			super("Caltavel Network Receiver Thread");
		}
		
		public boolean canStop() {
			if (receiving) return false;
			if (unifierThreads.size()>0) return false;
			if (inbox.size()>0) return false;
			return true;
		}

		/**
		 * A miss is only logged as a warning; the map is left unchanged.
		 */
		public void removeUnifierThread(UnifierThread unifierThread) {
			Object result = unifierThreads.remove(unifierThread.getID());
			if (result != null) {
				LOG.debug("Removed UnifierThread [name=" + unifierThread.getName() + "]");
			} else {
				LOG.warn("Failed To Removed UnifierThread [name=" + unifierThread.getName() + "]");
			}
			LOG.debug("UnifierThreads [size = " + unifierThreads.size() +"]");
		}
		
		public void run() {
			byte[] buffer = new byte[PACKET_SIZE];
			byte[] id = new byte[36];
			byte[] data = new byte[PACKET_DATA_SIZE];
			// Synchronized because each UnifierThread removes itself from its own thread while
			// this thread adds entries.
			unifierThreads = Collections.synchronizedMap(new HashMap());
			try{
				while (!halt) {
					try {
						try{sleep(50);} catch (Exception e) {}
						if (hasChunk()) {
							receiving = true;
							fireThreadActivityEvent("RECEIVING", receiving);
							ChunkHolder chunkHolder = getNextChunk();
							buffer = chunkHolder.getChunk();
							// The id is the first 36 bytes turned into a String with the platform
							// charset, the same way the sender's id bytes were produced.
							System.arraycopy(buffer,0,id,0,36);
							String ID = new String(id);
							int type = ByteArrayToInt(buffer, 36);
							switch (type) {
								case SEND:
									LOG.info("Process New Packet [inbox-size = " + inbox.size() + "]");
									int totalBytes = ByteArrayToInt(buffer,40);
									int startingByte = ByteArrayToInt(buffer,44);
									int dataLen = ByteArrayToInt(buffer,48);
									// Rejects lengths that would overrun either buffer: dataLen
									// 20000 exceeds 16332, and a 100-byte packet claiming 60 data
									// bytes fails because only 48 follow the header.
									if (dataLen < 0 || dataLen > data.length || dataLen > buffer.length - 52
											|| totalBytes < 0 || startingByte < 0) {
										LOG.warn("Discarding malformed packet [id=" + ID + "]");
										break;
									}
									// The first packet of a message id creates its UnifierThread;
									// later packets with that id reuse it.
									if (!unifierThreads.containsKey(ID)) {
										unifierThreads.put(ID, new UnifierThread(chunkHolder.getSessionID(), ID));
									}
									UnifierThread unifierThread = (UnifierThread)unifierThreads.get(ID);
									if (!unifierThread.isAlive()) unifierThread.start();
									unifierThread.setSessionID(chunkHolder.getSessionID());
									// The data array is reused for every packet, so only its first
									// dataLen bytes belong to this chunk.
									System.arraycopy(buffer,52,data,0,dataLen);
									unifierThread.addChunk(totalBytes, startingByte, dataLen, data);
									break;
								case ACK:
									int len = ByteArrayToInt(buffer, 40);
									// Checks that the claimed user id fits inside the packet
									// before copying it.
									if (len < 0 || len > buffer.length - 44) {
										LOG.warn("Discarding malformed ACK message [id=" + ID + "]");
										break;
									}
									byte[] b = new byte[len];
									System.arraycopy(buffer, 44, b, 0, len);
									String userid = new String(b);
									// Defaults to SUCCESS; if the packet ends before the result
									// field, the read throws, the exception is swallowed and
									// SUCCESS stands.
									int result = SUCCESS;
									try {
										result = ByteArrayToInt(buffer, 44+len);
									} catch (Exception e) {}
									LOG.info("ACK message received [sender=" + userid + ", id=" + ID + ", result=" + result + "]");
									// Credentials take the form "userid messageid", the same form
									// NetworkBroadcaster uses when reporting failed sends.
									sendMsgResult(result==SUCCESS, (userid + " " + ID), null);
									break;
								// Packets of any other type are dropped without a log entry.
								default:
									break;
							}
						} else {
							// The IDLE event fires only on the change from receiving, not on every
							// empty 50 ms poll.
							if (receiving) {
								receiving = false;
								fireThreadActivityEvent("IDLE", receiving);
							}
						}
					} catch (Exception e) {
						// Exceptions from one packet are printed and the loop goes on; Errors
						// reach the outer handlers, which end the thread.
						e.printStackTrace();
						receiving = false;
						fireThreadActivityEvent("IDLE", receiving);
					}
				}
			}  catch(OutOfMemoryError e) {
				emergencyMem = null;  // Let it be GC'd.
				// Tells Comm that this receiver has stopped for good, after the reserve block is
				// released.
				dispatchCommEvent(new CommEvent(comm, "UNABLE_TO_RECEIVE_MESSAGES", "", "", e.getMessage()));
				receiving = false;
				fireThreadActivityEvent("IDLE", receiving);
				LOG.error("", e);
           
			} catch (Throwable t) {
				receiving = false;
				dispatchCommEvent(new CommEvent(comm, "UNABLE_TO_RECEIVE_MESSAGES", "", "", t.getMessage()));
				fireThreadActivityEvent("IDLE", receiving);
				LOG.error("", t);
           
			}
			LOG.info("NETWORK RECIVER THREAD TERMINATED");
		}			
		
		public void fireThreadActivityEvent(String type, boolean isActive) {
			// Tags the activity event with the receiver thread's name.
			dispatchNetworkActivityEvent(this.getName(), type, isActive);
		}
		
	}
	 
	/**
	 * 
	 * NetworkBroadcaster takes messages off the outbox, breaks them up into
	 * packets and sends each packet to every recipient.
	 *
	 */
	 class NetworkBroadcaster extends Thread implements Runnable {
		
		private byte[] emergencyMem = new byte[8*1024];
		public boolean halt = false;
		public boolean sending = false;
		
		public NetworkBroadcaster() {
			super("Caltavel Network Broadcaster Thread");
		}
		
		/**
		 * Busy while a message is being sent or while anything is still queued in the outbox.
		 */
		public boolean canStop() {
			if (sending) return false;
			if (outbox.size()>0) return false;
			return true;
		}
		
		public void run() {
			try {
				byte[] buffer = new byte[PACKET_SIZE];
				while (!halt) {
					try {
						try {sleep(200);} catch (Exception e) {}

						if (!outbox.isEmpty()) {
							LOG.debug("------- NETWORK OUTBOX SIZE: " + outbox.size());
							sending = true;
							fireThreadActivityEvent("SENDING", sending);
							Message m = (Message)outbox.remove(0);
							// Each message gets its own splitter, disposed once all its chunks are
							// sent.
							MsgSplitter splitter = new MsgSplitter(PACKET_DATA_SIZE, ENCODE_WITH_BASE64);
							try {
								splitter.setMsg(m);
							} catch (IOException e) {
								LOG.error("Message split failed", e);
								sendMsgResult(false, null, "Unable to split message.");
							}
												
							// Packet header: message id (36 bytes), type, total bytes, chunk offset, chunk length
							String id = m.getHeader().getMessageID();
							// The id, type and total byte count stay the same for every chunk, so
							// they are written once per message.
							System.arraycopy(id.getBytes(),0,buffer,0,36);
							IntToByteArray(SEND, buffer, 36);
							IntToByteArray(splitter.getByteCt(), buffer, 40);
								
							LOG.debug("Sending msg [msg-id=" + m.getHeader().getMessageID() + ", subject=" + truncateText(m.getHeader().getSubject()) + ", type=" + m.getHeader().getMessageType() + "]");
							if (m.hasAttachment()) {
								LOG.debug("Sending msg [attchment=" + m.getAttachment().getPath() + "]");
							} else {
								LOG.debug("Sending msg [attchment=NONE]");
							}
							
							// One failure flag per recipient, kept for the whole message.
							boolean[] failed = new boolean[m.getHeader().getRecipients().length];
							for (int i=0; i<splitter.getChunkCt(); i++) {
								// The 200 ms pause before each chunk paces output: a three-chunk
								// message takes at least 600 ms.
								try {sleep(200);} catch (Exception se) {}
								
								LOG.debug("Sending packet " + (i+1) + " of " + splitter.getChunkCt() 
										+ "[packet-size=" + PACKET_SIZE + ", outbox size=" + outbox.size() + "]");
								
								// Chunk offset in the whole message: chunk i = 2 starts at 2 *
								// 16332 = 32664.
								IntToByteArray(i*PACKET_DATA_SIZE, buffer, 44);
								byte[] data = splitter.getChunk(i);
								IntToByteArray(data.length,buffer,48);
								System.arraycopy(data,0,buffer,52,data.length);
								// Zeroes the tail after a shorter chunk so bytes left from the
								// previous chunk are not sent; the full 16384-byte buffer always
								// goes out.
								for (int j=data.length+52; j<buffer.length; j++) buffer[j] = 0;
								String[] recipients = m.getHeader().getRecipients();
								int size = recipients.length;
								String recipient = null;
								for (int k=0; k<size; k++) {
									// A recipient that failed once gets no further chunks, so each
									// recipient gets at most one failure report per message.
									if (failed[k]) continue;
									recipient = recipients[k];										
									try{
										LOG.debug("Sending packet " + (i+1) + " to " + recipient);
										msgSendListener.send(recipient, "chunk", buffer);
									} catch (IOException e) {
										LOG.error("Packet send failed [message=" + e.getMessage() + ", stackTraceElement 0=" + e.getStackTrace()[0] + "]");
										sendMsgResult(false, (recipient + " " + id), "Unable to send packet.");
										failed[k] = true;
									} catch (NullPointerException npe) {
										LOG.debug("Packet send failed [message=" + npe.getMessage() + ", stackTraceElement 0=" + npe.getStackTrace()[0] + "]");
										sendMsgResult(false, (recipient + " " + id), "Failed to connect to peer [peer=" + recipient + "]");
										failed[k] = true;
									} catch (Exception e) {
										LOG.debug("Packet send failed [message=" + e.getMessage() + ", stackTraceElement 0=" + e.getStackTrace()[0] + "]");
										sendMsgResult(false, (recipient + " " + id), "Unable to send packet.");
										failed[k] = true;
									}
								}
							}
							// Releases the splitter once every chunk has gone to every recipient.
							splitter.dispose();
						} else {
							if (sending) {
								sending = false;
								fireThreadActivityEvent("IDLE", sending);
							}
						}
					}  catch (Throwable t) {
						LOG.error("", t);
						sending = false;
						fireThreadActivityEvent("IDLE", sending);
					}
				}
			}  catch(OutOfMemoryError e) {
				emergencyMem = null;  // Let it be GC'd.
				dispatchCommEvent(new CommEvent(comm, "UNABLE_TO_SEND_MESSAGES", "", "", e.getMessage()));
				sending = false;
				fireThreadActivityEvent("IDLE", sending);
				LOG.error("", e);
           
			} catch (Throwable t) {
				sending = false;
				dispatchCommEvent(new CommEvent(comm, "UNABLE_TO_SEND_MESSAGES", "", "", t.getMessage()));
				fireThreadActivityEvent("IDLE", sending);
				LOG.error("", t);
           
			}
            LOG.info("NETWORK SENDER THREAD TERMINATED");
		}
		
		/**
		 * Tags the activity event with the broadcaster thread's name.
		 */
		public void fireThreadActivityEvent(String type, boolean isActive) {
			dispatchNetworkActivityEvent(this.getName(), type, isActive);
		}
		
	}
	
	/**
	 * Only the activity type, such as SENDING, RECEIVING or IDLE, goes into the CommEvent.
	 */
	protected void dispatchNetworkActivityEvent(String threadName, String type, boolean isActive) {
		dispatchCommEvent(new CommEvent(comm, type));
	}
	
	/**
	 * Casts comm to JxtaComm, so the Comm passed to the constructor must be a JxtaComm or every
	 * event dispatch throws ClassCastException.
	 */
	protected void dispatchCommEvent(CommEvent event) {
		((JxtaComm)comm).fireCommEventLater(event);
	}
	
	/**
	 * Forwards to Comm; credentials are either null, a bare session id, or "user message-id" as
	 * built by the threads.
	 */
	protected void sendMsgResult(boolean success, String userCredentials, String notes) {
		comm.sendMsgResult(success, userCredentials, notes);
	}
	
	/**
	 * Replaces newlines with spaces and cuts anything over 50 characters: a 60-character subject
	 * becomes its first 50 characters plus "...", 53 in all.
	 */
	protected String truncateText(String text) {
		text = text.replaceAll("\n", " ");
		if (text.length()>50) return (text.substring(0, 50)+"...");
		return text;
	}
	
	/**
	 * One lock shared by all UnifierThreads, so completed messages reach comm.receiveMsg one at a
	 * time.
	 */
	private Object addMsgToQueuesLock = new Object() {};

	protected void addMsgToQueues(Message msg) {
		synchronized (addMsgToQueuesLock) {
			// A null message is skipped without logging or delivery.
			if (msg!=null) {
				LOG.debug("Adding msg to queues [msg-id=" + msg.getHeader().getMessageID() + ", subject=" + truncateText(msg.getHeader().getSubject()) + ", body-type=" + msg.getBody().getType() + "]");
				comm.receiveMsg(msg);
			}
		}
	}
}
