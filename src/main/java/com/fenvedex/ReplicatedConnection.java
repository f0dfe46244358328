/*
 * Store connection that mirrors a remote database over a socket. getInstance shares connections by
 * a key made of URL, user and password. It counts users in refCount and parks idle connections in
 * a pool, and dispose returns them there. The constructor connects, sends an open request and
 * starts a daemon thread. That thread reads length-prefixed update packets and applies each one
 * through refreshSchema. The lock and name-binding methods do nothing, and bindName always returns
 * true.
 */
package com.fenvedex;

import com.fenvedex.jdo.PMF;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.HashMap;

import javax.jdo.JDODataStoreException;

public final class ReplicatedConnection extends StoreManager implements Constants2
{
	/**
	 * Maps each connection key to its connection. getInstance and dispose guard it with the
	 * connectionPool lock.
	 */
	private static HashMap connectionsByKey = new HashMap(16, 0.5f);
	private static ConnectionPool connectionPool = new ConnectionPool();
	
	JobRunner client;
	private String connectionKey;

	public static ReplicatedConnection getInstance(
		String dbUrl, String userName, String password, PMF pmf, ClassLoader classLoader)
	{
		synchronized(connectionPool)
		{
			String key = buildKey(dbUrl, userName, password);
			ReplicatedConnection pooled = (ReplicatedConnection) connectionsByKey.get(key);

			if (pooled != null)
			{
				// A refCount of 0 means the connection is idle in the pool, so it is taken out
				// before being reused.
				if (pooled.refCount == 0)
				{
					connectionPool.remove(pooled);
				}

				// A connection that fails the round trip in isValid is removed and closed, and a
				// new one is built below.
				if (pooled.isValid())
				{
					pooled.refCount++;
					return pooled;
				}

				// getDatabaseName returns connectionKey, which equals key here, so this removes
				// the stale map entry.
				connectionsByKey.remove(pooled.getDatabaseName());
				pooled.close();
			}

			// dbUrl must contain '#': the text before it is the server URL and the text after it
			// is the database name. Without '#', indexOf gives -1 and substring throws.
			int pos = dbUrl.indexOf('#');
			String urlText = dbUrl.substring(0, pos);
			String fileName = dbUrl.substring(pos + 1);
			
			ReplicatedConnection db = new ReplicatedConnection(
				fileName, urlText, userName, password, pmf, classLoader);

			connectionsByKey.put(key, db);
			return db;
		}
	}

	public String getDatabaseName()
	{
		return connectionKey;
	}

	public synchronized boolean isValid()
	{
		try
		{
			// Any RuntimeException during this command round trip marks the connection invalid.
			client.sendCommand(4);
			client.readReply();
			return true;
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	public ReplicatedConnection(String name, String url, String userName, String password, 
		PMF pmf, ClassLoader classLoader)
	{
		super(name, name, classLoader, true, false, true);

		this.client = new JobRunner(userName, password);
		// Rebuilds the same key that getInstance used, so close and stale-entry removal can find
		// the map entry.
		this.connectionKey = buildKey(url + "#" + name, userName, password);

		if (url.startsWith("objectdb://"))
		{
			// Open a network connection:

			String hostPort = url.substring("objectdb://".length());
			
			// The path starts at the first '/', and a slash at index 0 or no slash at all is
			// rejected. For example, "h:7000/db" gives host "h", port "7000" and path "/db".
			int startPos = hostPort.indexOf('/');
			if (startPos <= 0)
			{
				throw new IllegalArgumentException("Missing host or path");				
			}
			
			String path = hostPort.substring(startPos);
			hostPort = hostPort.substring(0, startPos);
			
			String host;
			String port;
			
			startPos = hostPort.indexOf(':');
			if (startPos >= 0)
			{
				port = hostPort.substring(startPos + 1);
				host = hostPort.substring(0, startPos);
			}
			else
			{
				host = hostPort;
				// With no ':' in the text, port 6136 is used.
				port = "6136";
			}
			
			client.connect(1, host, port, null);
			// The open request carries the path, the auto-create flag and the current time. The
			// first long of the reply becomes storeId, which is passed with every applied update.
			DataBuffer request = client.newRequest(31);
			request.writeString(path);
			request.writeBoolean(pmf.isAutoDatabaseCreationEnabled());
			request.writeLong(System.currentTimeMillis());

			client.sendRequest();
			client.readReply();

			storeId = client.getInput().readLong();
			client.getInput().readBoolean();

			// A timeout of 0 makes reads block without limit, so the update thread can wait any
			// length of time between updates.
			try { client.socket.setSoTimeout(0); } catch (SocketException e) {
				throw Logger.newDataStoreException("Replication Error", e);
			}
			
			// The reader shares the client's input stream, so no other reads may use this socket
			// after this point.
			UpdateReader updates = new UpdateReader(this, client.getInputStream());

			// Start a thread that receives the replication updates:
			updates.start();
		}
		else if (url.startsWith("objectdbs://"))
		{
			throw Logger.newUserException("SSL is not supported for replication");
		}
		else
		{
			throw new IllegalArgumentException("Unsupported protocol");
		}
	}

	private static class UpdateReader extends Thread
	{
		DataInputStream input;
		private final ReplicatedConnection connection;

		UpdateReader(ReplicatedConnection connection, final InputStream input)
		{
			this.connection = connection;
			this.input = new DataInputStream(input);
			
			this.setName("Replication Update");
			// Daemon, so this thread does not keep the JVM running.
			this.setDaemon(true);
		}

		public void run()
		{
			try
			{
				// These decoders and buffers are created once and reused for every update.
				ChangeSet changeSet = new ChangeSet();
				OpTable opTable = new OpTable();
				DataBuffer data = new DataBuffer(4096);
				PacketDecoder ops = new PacketDecoder(data, changeSet);
				DataBuffer updates = new DataBuffer(20000);

				while (true)
				{
					// Each update is a 4-byte length followed by that many bytes. A negative
					// length ends the thread with an error.
					int updateLength = input.readInt();
					if (updateLength < 0)
					{
						throw new IOException("Invalid update length: " + updateLength);
					}
					
					readUpdate(updates, updateLength);
					updates.setPosition(0);

					changeSet.readState(updates);
					ops.readState(updates);
					opTable.readFrom(updates);

					connection.refreshSchema(changeSet, ops, opTable, connection.storeId);
					Thread.yield();
				}
			}
			catch (IOException e)
			{
				// Also reached through EOFException when the server closes the stream, which ends
				// the loop.
				throw Logger.newDataStoreException("Replication Error", e);
			}
			finally
			{
				try { input.close(); }
				catch (Exception e) { }
			}
		}

		/**
		 * Reads an update of the given length into the buffer, growing the
		 * buffer only as the update data actually arrives.
		 */
		private void readUpdate(DataBuffer updates, int updateLength) throws IOException
		{
			// For example, with a 20000-byte buffer and a 50000-byte update: read 20000, grow to
			// 40000, read 20000, grow to min(80000, 50000)=50000, then read the last 10000. The
			// larger buffer is kept for later updates.
			byte[] buffer = updates.getBuffer();
			int read = 0;
			while (read < updateLength)
			{
				if (read == buffer.length)
				{
					// max with 1 lets an empty buffer grow, and the long arithmetic keeps the
					// doubling from overflowing int.
					int newLength = (int) Math.min(Math.max(2L * buffer.length, 1L), (long) updateLength);
					byte[] newBuffer = new byte[newLength];
					System.arraycopy(buffer, 0, newBuffer, 0, read);
					buffer = newBuffer;
					updates.useArray(buffer);
				}
				int count = Math.min(buffer.length, updateLength) - read;
				input.readFully(buffer, read, count);
				read += count;
			}
		}
	}

	public void dispose()
	{
		synchronized(connectionPool)
		{
			// The last user parks the connection in the pool, where getInstance can reclaim it,
			// instead of closing it.
			if (--refCount > 0)
			{
				return;
			}
		
			connectionPool.add(this);
		}
	}
	
	public synchronized void close()
	{
		super.close();

		try
		{
			if (client.socket != null)
			{
				try
				{
					// The finally block disconnects even if this exchange fails. A
					// JDODataStoreException is ignored so that the map entry is still removed.
					client.sendCommand(3);
					client.readReply();
				}
				finally
				{
					client.disconnect();
				}
			}
		}
		catch (JDODataStoreException e)
		{
		}

		connectionsByKey.remove(getDatabaseName());
	}

	/*********/

	public static String buildKey(String connectionUrl, String userName, String password)
	{
		return connectionUrl + " " + userName + " " + password;
	}

	/*********/

	public boolean isTransactional()
	{
		return true;
	}

	/**
	 * Lock handling has no effect on this store, so every lock call returns at once.
	 */
	public void tryLock(long objectId, int timeout, long secondObjectId)
	{
	}

	public void setLockParameters(int lockLevel, long scanFrequency)
	{
	}

	public void tryLock(long objectId)
	{
	}

	public void clearLockTimestamp()
	{
	}

	public void unlockObject(long objectId, int version, long timestamp)
	{
	}

	public void unlockObjects(long[] objectIds, int pos, int len, long timestamp)
	{
	}

	public void releaseLocks(long thread)
	{
	}

	public boolean bindName(String name, boolean force, long objectId)
	{
		// Always reports the name as bound, without storing it.
		return true;
	}

	public void unbindName(String name, long objectId)
	{
	}
}
