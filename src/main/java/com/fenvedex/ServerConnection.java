/*
 * Opens a database on a server and carries out each store operation as one request and its reply.
 * A method starts a request with its type code, writes the arguments, and then call sends the
 * request and returns the reply buffer for the results. The URL chooses SSL or plain transport and
 * gives the address, the port (6136 when none is given) and the database path. The constructor
 * connects, sends OPEN with the path and the auto-creation flag, and keeps the returned store id.
 * The request methods are synchronized so that one request at a time is built and answered on the
 * shared JobRunner. Queries send no request and run in the PersistenceContext that is passed in.
 */
package com.fenvedex;

import com.fenvedex.jdo.PMF;
import com.fenvedex.jdo.QueryImpl;

import java.util.Collection;

/**
 * A database on the store's server, opened by an "objectdb://host[:port]/path" URL
 * ("objectdbs://" over SSL). Each call of the store interface is one request on the connection;
 * queries run in the client's PersistenceContext over the objects that the server sends.
 */
public final class ServerConnection implements StoreInterface {

    // Request types (1 is the login, 3 the close and 4 the check that ReplicatedConnection sends too)
    private static final int CLOSE = 3;
    /**
     * These are the type codes of the requests. Each method writes its arguments in the order that
     * the reply it reads expects.
     */
    private static final int NEXT_SEQUENCE = 5;
    private static final int GET_ATTRIBUTES = 6;
    private static final int GET_INDEX_NAMES = 7;
    private static final int GET_CLASS_NAMES = 8;
    private static final int GET_CLASS_BYTES = 9;
    private static final int GET_CLASS_BYTES_BY_NAME = 10;
    private static final int GET_CLASS_ID = 11;
    private static final int LOAD_OBJECT = 12;
    private static final int LOAD_OBJECTS = 13;
    private static final int LOAD_OBJECT_BY_NAME = 14;
    private static final int COMMIT = 15;
    private static final int GET_EXTENT = 16;
    private static final int TRY_LOCK = 17;
    private static final int SET_LOCK_PARAMETERS = 18;
    private static final int TRY_LOCK_NOW = 19;
    private static final int CLEAR_LOCK_TIMESTAMP = 20;
    private static final int UNLOCK_OBJECT = 21;
    private static final int UNLOCK_OBJECTS = 22;
    private static final int RELEASE_LOCKS = 23;
    private static final int BIND_NAME = 24;
    private static final int UNBIND_NAME = 25;
    private static final int WRITE_STORAGE = 26;
    private static final int OPEN = 30;

    /**
     * All requests go through this runner. call uses newRequest, sendRequest, readReply and
     * getInput in that order.
     */
    private final JobRunner client;
    private final String url;
    private final String userName;
    private final String password;
    private final String address;
    private final String port;
    private final SslSocketFactory sslFactory;
    /** The database's path on the server, which a server job names as its target. */
    final String host;
    /**
     * This is the id from the OPEN reply, which getId returns.
     */
    private long storeId;

    public static ServerConnection getInstance(String url, String userName, String password, PMF pmf) {
        return new ServerConnection(url, userName, password, pmf);
    }

    private ServerConnection(String url, String userName, String password, PMF pmf) {
        // If the text after the scheme is h:7000/a.odb, then host is /a.odb, address is h and port
        // is 7000. Without ":7000" the port would be 6136.
        boolean ssl = url.startsWith("objectdbs://");
        String hostPort = url.substring(ssl ? "objectdbs://".length() : "objectdb://".length());
        int pos = hostPort.indexOf('/');
        // A result of 0 means the text starts with '/', so there is no host. A result of -1 means
        // there is no path.
        if (pos <= 0) throw new IllegalArgumentException("Missing host or path");
        this.url = url;
        this.userName = userName;
        this.password = password;
        // The path keeps its leading '/'.
        this.host = hostPort.substring(pos);
        hostPort = hostPort.substring(0, pos);
        pos = hostPort.indexOf(':');
        this.address = pos >= 0 ? hostPort.substring(0, pos) : hostPort;
        // The port is kept as a string and passed to connect in that form.
        this.port = pos >= 0 ? hostPort.substring(pos + 1) : "6136";
        this.sslFactory = ssl ? pmf.getSSLManager() : null;
        this.client = new JobRunner(userName, password);
        // The connection must exist before the OPEN request is built on it.
        client.connect(1, address, port, sslFactory);
        DataBuffer request = client.newRequest(OPEN);
        request.writeString(host);
        request.writeBoolean(pmf.isAutoDatabaseCreationEnabled());
        // This sends the OPEN request built above and reads the store id from the start of the
        // reply.
        storeId = call().readLong();
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getAddress() {
        return address;
    }

    public String getPort() {
        return port;
    }

    /** The SSL socket factory of an "objectdbs://" connection, null for a plain one. */
    public SslSocketFactory getSslFactory() {
        return sslFactory;
    }

    /** Sends the started request and returns the reply. */
    private DataBuffer call() {
        // A request must already be started with newRequest and filled. The reply is read in full
        // before its buffer is returned.
        client.sendRequest();
        client.readReply();
        return client.getInput();
    }

    /**
     * This form is used for requests that carry no arguments after the type code.
     */
    private DataBuffer call(int type) {
        client.newRequest(type);
        return call();
    }

    private static byte[] readBytes(DataBuffer reply) {
        // A leading false in the reply gives null rather than an empty array.
        return reply.readBoolean() ? reply.readBytes() : null;
    }

    public void dispose() {
        close();
    }

    public synchronized void close() {
        // A null socket means the connection is already closed, so a second close does nothing.
        if (client.socket == null) return;
        try {
            // CLOSE is sent first. The finally block disconnects even if that request fails.
            call(CLOSE);
        } finally {
            client.disconnect();
        }
    }

    public String getPath() {
        return url;
    }

    public long getId() {
        return storeId;
    }

    public synchronized long nextSequence() {
        return call(NEXT_SEQUENCE).readLong();
    }

    public synchronized String[] getAttributes(String[] names) {
        // The names go out as one array, and the reply is read as a string array.
        client.newRequest(GET_ATTRIBUTES).writeObjects(names);
        return call().readStrings();
    }

    /** False: changes go to the server (only a replica, ReplicatedConnection, is read-only). */
    public boolean isTransactional() {
        return false;
    }

    /** None: the PersistenceContext makes a registry over this connection. */
    public ClassInfoRegistry getClassRegistry() {
        return null;
    }

    public synchronized String[] getIndexNames() {
        return call(GET_INDEX_NAMES).readStrings();
    }

    public synchronized String[] getClassNames() {
        return call(GET_CLASS_NAMES).readStrings();
    }

    public synchronized byte[] getClassBytes(int classId) {
        client.newRequest(GET_CLASS_BYTES).writeInt(classId);
        return readBytes(call());
    }

    public synchronized byte[] getClassBytes(String name) {
        client.newRequest(GET_CLASS_BYTES_BY_NAME).writeString(name);
        return readBytes(call());
    }

    public synchronized int getClassId(String name) {
        client.newRequest(GET_CLASS_ID).writeString(name);
        return call().readInt();
    }

    public synchronized byte[] loadObject(long objectId, int knownTypeId, int lockMode, long lockTimestamp) {
        DataBuffer request = client.newRequest(LOAD_OBJECT);
        request.writeLong(objectId);
        request.writeInt(knownTypeId);
        request.writeInt(lockMode);
        request.writeLong(lockTimestamp);
        return readBytes(call());
    }

    public synchronized byte[] loadObjects(long[] oids, int lockMode, long lockTimestamp) {
        DataBuffer request = client.newRequest(LOAD_OBJECTS);
        // The count comes first, then the ids, then the lock mode and the timestamp.
        request.writeSize(oids.length);
        for (int i = 0; i < oids.length; i++) request.writeLong(oids[i]);
        request.writeInt(lockMode);
        request.writeLong(lockTimestamp);
        return readBytes(call());
    }

    public synchronized byte[] loadObjectByName(String name, int lockMode, long lockTimestamp) {
        DataBuffer request = client.newRequest(LOAD_OBJECT_BY_NAME);
        request.writeString(name);
        request.writeInt(lockMode);
        request.writeLong(lockTimestamp);
        return readBytes(call());
    }

    /** Commits: the changes, the loads and the operations go to the server, which applies them. */
    public synchronized void refreshSchema(ChangeSet changes, PacketDecoder loads, OpTable ops, long txId) {
        // The changes, loads, operations and transaction id are written in this order. The reply
        // is awaited, but nothing is read from it.
        DataBuffer request = client.newRequest(COMMIT);
        changes.writeState(request);
        loads.writeState(request);
        ops.writeTo(request);
        request.writeLong(txId);
        call();
    }

    /** The ids and type ids of the extent, as the server lists them. */
    public synchronized QueryResultIterator getExtent(PersistenceContext guard, String className, boolean includeSubclasses) {
        DataBuffer request = client.newRequest(GET_EXTENT);
        request.writeString(className);
        request.writeBoolean(includeSubclasses);
        DataBuffer reply = call();
        // Because unordered is true, the ids are sorted and duplicates are dropped before the
        // first iteration. Because keepValues is true, each type id stays with its id.
        ResultSet ids = new ResultSet(true, true);
        // The reply holds a count and then that many id and type id pairs. A count of 0 gives an
        // empty extent.
        for (int count = reply.readInt(); count-- > 0;) ids.add(reply.readLong(), reply.readInt());
        return new ExtentCursor(ids);
    }

    public Collection executeQuery(PersistenceContext guard, QueryImpl query, Object params) {
        // This sends nothing to the server; the query runs in the client's context.
        return guard.executeCompiledQuery(query, params);
    }

    public synchronized void tryLock(long oid, int lockMode, long txId) {
        DataBuffer request = client.newRequest(TRY_LOCK);
        request.writeLong(oid);
        request.writeInt(lockMode);
        request.writeLong(txId);
        call();
    }

    public synchronized void setLockParameters(int lockMode, long lockTimestamp) {
        DataBuffer request = client.newRequest(SET_LOCK_PARAMETERS);
        request.writeInt(lockMode);
        request.writeLong(lockTimestamp);
        call();
    }

    public synchronized void tryLock(long oid) {
        // Only the object id is sent, with no lock mode and no transaction id.
        client.newRequest(TRY_LOCK_NOW).writeLong(oid);
        call();
    }

    public synchronized void clearLockTimestamp() {
        call(CLEAR_LOCK_TIMESTAMP);
    }

    public synchronized void unlockObject(long oid, int lockMode, long txId) {
        DataBuffer request = client.newRequest(UNLOCK_OBJECT);
        request.writeLong(oid);
        request.writeInt(lockMode);
        request.writeLong(txId);
        call();
    }

    public synchronized void unlockObjects(long[] oids, int length, int lockMode, long txId) {
        DataBuffer request = client.newRequest(UNLOCK_OBJECTS);
        // Only the first length ids are sent, so the array can be longer than the part in use.
        request.writeSize(length);
        for (int i = 0; i < length; i++) request.writeLong(oids[i]);
        request.writeInt(lockMode);
        request.writeLong(txId);
        call();
    }

    public synchronized void releaseLocks(long txId) {
        client.newRequest(RELEASE_LOCKS).writeLong(txId);
        call();
    }

    public synchronized boolean bindName(String name, boolean shouldExist, long oid) {
        DataBuffer request = client.newRequest(BIND_NAME);
        request.writeString(name);
        request.writeBoolean(shouldExist);
        request.writeLong(oid);
        // The boolean result comes from the reply.
        return call().readBoolean();
    }

    public synchronized void unbindName(String name, long oid) {
        DataBuffer request = client.newRequest(UNBIND_NAME);
        request.writeString(name);
        request.writeLong(oid);
        call();
    }

    /** A tool runs on the server as a job of its own connection. */
    public ToolThread startTool(String name, String[] args) {
        // The last argument tells the job whether this connection uses SSL.
        BackgroundJob job = new BackgroundJob(this, name, args, sslFactory != null);
        // The job's name is the tool name with an "ODB-" prefix.
        job.setName("ODB-" + name);
        return job;
    }

    public synchronized void writeStorage(String path) {
        // Only the path is sent; the reply is awaited without being read.
        client.newRequest(WRITE_STORAGE).writeString(path);
        call();
    }
}
