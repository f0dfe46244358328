package com.fenvedex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * A client connection to the store's server for database work (remote databases, replication and
 * server jobs). It frames requests and replies as Connection2 does: a request is its length and
 * bytes, the request type first; a reply is a status, a length and bytes, and a negative status
 * carries the server's error message. Connecting logs in with the mode, user name and password.
 */
public class JobRunner {

    /** Request type of the login, sent on connecting. */
    private static final int LOGIN = 1;

    private final String userName;
    private final String password;
    private int mode;
    private String host;
    private int port;
    private SslSocketFactory factory;

    Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private DataBuffer request;
    protected DataBuffer replyBuffer;

    /** Seconds a reply may take before the read fails; 0 waits without limit. */
    protected int timeout = 60;

    public JobRunner(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    /** Sets the server to connect to; the connection opens with the first request. */
    public void configure(int mode, String host, String port, SslSocketFactory factory) {
        this.mode = mode;
        this.host = host;
        // A port that is not a number throws here, before any connection is tried.
        this.port = Integer.parseInt(port.trim());
        this.factory = factory;
    }

    /** Connects to the server and logs in. */
    public void connect(int mode, String host, String port, SslSocketFactory factory) {
        configure(mode, host, port, factory);
        open();
    }

    private void open() {
        try {
            // Without a factory, a plain unencrypted socket is used.
            socket = (factory != null) ? factory.createSocket2(host, port) : new Socket(host, port);
            // timeout is in seconds and read here only. A change applies from the next connection,
            // and 0 removes the limit.
            socket.setSoTimeout(timeout * 1000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        } catch (Exception e) {
            throw Logger.newUserException("Cannot connect to " + host + ":" + port, e);
        }
        // newRequest replaces the pending request with the login.
        DataBuffer login = newRequest(LOGIN);
        login.writeInt(mode);
        login.writeString(userName != null ? userName : "");
        login.writeString(password != null ? password : "");
        // The socket is set by now, so this does not call open again.
        sendRequest();
        // A failed login throws a user exception with the server's message.
        readReply();
    }

    /** Starts a new request of the given type; its arguments are written to the buffer. */
    public DataBuffer newRequest(int type) {
        request = new DataBuffer(64);
        request.writeInt(type);
        return request;
    }

    /** Sends a request that has no arguments. */
    public void sendCommand(int type) {
        newRequest(type);
        sendRequest();
    }

    /** Sends the started request, connecting first if no connection is open. */
    public void sendRequest() {
        // Kept in a local because open, called on first use, replaces request with the login
        // request.
        DataBuffer started = request;
        if (socket == null) open();
        try {
            // Framing: the length as an int, then that many request bytes.
            out.writeInt(started.getPosition());
            out.write(started.getBuffer(), 0, started.getPosition());
            out.flush();
        } catch (IOException e) {
            throw Logger.newDataStoreException("Error sending a request to " + host, e);
        }
    }

    /** Reads the next reply into the reply buffer and returns its status. */
    public int readReply() {
        int status;
        try {
            status = in.readInt();
            // The buffer is sized from the length the server sends. readFully then waits for all
            // of it or fails at end of stream.
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            replyBuffer = new DataBuffer(bytes, 0);
        } catch (IOException e) {
            throw Logger.newDataStoreException("Error reading a reply from " + host, e);
        }
        // On a negative status, the reply body is the server's error message.
        if (status < 0) throw Logger.newUserException(replyBuffer.readString());
        return status;
    }

    /** The reply buffer of the last reply. */
    public DataBuffer getInput() {
        return replyBuffer;
    }

    /** The stream that replies and, after a replication request, the updates arrive on. */
    public InputStream getInputStream() {
        return in;
    }

    public void disconnect() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            // closing anyway
        }
        // With socket null, the next sendRequest reconnects and logs in again.
        socket = null;
    }
}
