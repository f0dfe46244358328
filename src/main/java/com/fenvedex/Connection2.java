package com.fenvedex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A client connection to the store's server, for its file services (remote file browsing and
 * file transfer). A request is a DataBuffer sent as its length and bytes; the server answers
 * with a status (0 for success, otherwise followed by the error message) and a reply buffer.
 * After a transfer request the raw file bytes follow on the socket's streams.
 */
public final class Connection2 {

    /** Request type of the login, sent by connect. */
    private static final int LOGIN = 1;

    private final String host;
    private final int port;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private DataBuffer request;
    private DataBuffer reply;

    public Connection2(String host, String port) {
        this.host = host;
        // Surrounding spaces are allowed. A non-numeric port throws NumberFormatException here.
        this.port = Integer.parseInt(port.trim());
    }

    /**
     * Opens the connection (over SSL when a factory is given) and logs in with the mode, user
     * name and password.
     */
    public void connect(int mode, String username, String password, SslSocketFactory factory) {
        try {
            socket = (factory != null) ? factory.createSocket2(host, port) : new Socket(host, port);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        } catch (Exception e) {
            // Any failure while opening the socket or its streams becomes a user exception naming
            // host and port.
            throw Logger.newUserException("Cannot connect to " + host + ":" + port, e);
        }
        DataBuffer login = startRequest(LOGIN);
        login.writeInt(mode);
        // Null credentials are sent as empty strings.
        login.writeString(username != null ? username : "");
        login.writeString(password != null ? password : "");
        flush();
        // A refused login arrives as a failure status and is thrown from waitForReply.
        waitForReply();
    }

    /** Starts a new request of the given type; its arguments are written to the buffer. */
    public DataBuffer startRequest(int type) {
        // Each request replaces the previous buffer, so only the latest started request can be
        // flushed.
        request = new DataBuffer(64);
        request.writeInt(type);
        return request;
    }

    /** Sends a request with one string argument. */
    public void sendRequest(int type, String argument) {
        startRequest(type).writeString(argument);
        flush();
    }

    /** Sends the started request. */
    public void flush() {
        try {
            // The written part of the buffer ends at its position.
            out.writeInt(request.getPosition());
            out.write(request.getBuffer(), 0, request.getPosition());
            out.flush();
        } catch (IOException e) {
            throw Logger.newDataStoreException("Error sending a request to " + host, e);
        }
    }

    /** Reads the reply of the last request; a failure reply is thrown as an exception. */
    public void waitForReply() {
        try {
            int status = in.readInt();
            // The reply length comes before its bytes. A negative length fails with
            // NegativeArraySizeException.
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            // The reply is stored before the status check, so after a failure it holds the error
            // message.
            reply = new DataBuffer(bytes, 0);
            if (status != 0) {
                throw Logger.newUserException(reply.readString());
            }
        } catch (IOException e) {
            throw Logger.newDataStoreException("Error reading a reply from " + host, e);
        }
    }

    public DataBuffer getReplyBuffer() {
        return reply;
    }

    public InputStream getInputStream() throws IOException {
        // in and out wrap these same streams without buffering, so transfer bytes read here
        // interleave directly with the request and reply traffic.
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public void close() {
        try {
            // Errors while closing are ignored. The socket is cleared so close can be called
            // again; in and out are left set.
            if (socket != null) socket.close();
        } catch (IOException e) {
            // closing anyway
        }
        socket = null;
    }
}
