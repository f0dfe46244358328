/*
 * Serves a folder to loopback clients, one thread per connection. Each request is an int length
 * followed by a DataBuffer whose first int is the request type. A connection must log in with type
 * 1 first, and when no user was configured, any name and password pass. Each reply is a status (0
 * ok, -1 error), a length and the buffer. A failing request gets an error reply and the connection
 * stays open. Upload and download bytes follow their reply unframed, and the connection closes
 * after a download. Paths whose canonical form falls outside the root are refused.
 */
package com.fenvedex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * STAND-IN for the store's server, which no file of the project holds: it serves only the file
 * services the explorer's client (Connection2, RemoteFileSystem, TransferRequest) asks for -
 * login, listing, status, copy, move, delete, rename, upload and download - over the files of one
 * root folder, on 127.0.0.1. It does not serve remote databases: their requests (JobRunner,
 * ServerConnection, BackgroundJob) are answered with an error.
 * Start: java com.fenvedex.StoreServer PORT ROOT-FOLDER [USER PASSWORD]
 */
public final class StoreServer implements Runnable {

    private final ServerSocket serverSocket;
    private final File root;
    private final String user;
    private final String password;

    public StoreServer(int port, File root, String user, String password) throws IOException {
        this.serverSocket = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        this.root = root;
        this.user = user;
        this.password = password;
    }

    public static void main(String[] args) throws IOException {
        StoreServer server = new StoreServer(Integer.parseInt(args[0]), new File(args[1]),
            args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
        System.out.println("Store server (file services) on 127.0.0.1:" + server.getPort());
        server.run();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    /** Accepts connections until closed, each served on its own thread. */
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            boolean loggedIn = false;
            while (true) {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                DataBuffer request = new DataBuffer(bytes, 0);
                int type = request.readInt();
                DataBuffer reply = new DataBuffer(64);
                try {
                    if (type == 1) {
                        request.readInt(); // mode
                        String u = request.readString();
                        String p = request.readString();
                        if (user != null && !(user.equals(u) && password.equals(p)))
                            throw new IOException("Login failed for user '" + u + "'");
                        loggedIn = true;
                        send(out, 0, reply);
                    } else if (!loggedIn) {
                        throw new IOException("Not logged in");
                    } else if (!handle(type, request, reply, in, out)) {
                        return; // a download ends with the end of the stream
                    }
                } catch (IOException e) {
                    DataBuffer error = new DataBuffer(64);
                    error.writeString(e.getMessage());
                    send(out, -1, error);
                }
            }
        } catch (IOException e) {
            // the client closed the connection
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /** Serves one request; false when the connection ends with it. */
    private boolean handle(int type, DataBuffer request, DataBuffer reply, DataInputStream in,
            DataOutputStream out) throws IOException {
        switch (type) {
        case 52: // list the tree under a path
            writeTree(reply, request.readString());
            send(out, 0, reply);
            break;
        case 53:
        case 54: { // status of a file
            String path = request.readString();
            File f = local(path);
            if (!f.exists()) throw new IOException("File '" + path + "' not found");
            reply.writeString(path);
            reply.writeLong(f.isDirectory() ? -1 : f.length());
            reply.writeLong(f.lastModified());
            send(out, 0, reply);
            break;
        }
        case 55:
        case 56: { // copy or move files into a folder
            String[] sources = request.readStrings();
            String dest = request.readString();
            for (int i = 0; i < sources.length; i++) {
                File from = local(sources[i]);
                File to = new File(local(dest), from.getName());
                if (type == 56 && from.renameTo(to)) continue;
                copy(from, to);
                if (type == 56) delete(from);
            }
            writeTree(reply, dest);
            send(out, 0, reply);
            break;
        }
        case 57: { // delete files
            String[] paths = request.readStrings();
            for (int i = 0; i < paths.length; i++) delete(local(paths[i]));
            send(out, 0, reply);
            break;
        }
        case 58: { // rename a file
            File f = local(request.readString());
            if (!f.renameTo(new File(f.getParentFile(), request.readString())))
                throw new IOException("Cannot rename '" + f.getName() + "'");
            send(out, 0, reply);
            break;
        }
        case 66: { // upload: the bytes follow the reply
            File target = local(request.readString());
            String name = request.readString();
            long length = request.readLong();
            if (target.isDirectory()) target = new File(target, name);
            send(out, 0, reply);
            OutputStream file = new FileOutputStream(target);
            try {
                transfer(in, file, length);
            } finally {
                file.close();
            }
            break;
        }
        case 67: { // download: the bytes follow the reply
            File f = local(request.readString());
            if (!f.isFile()) throw new IOException("File '" + f.getName() + "' not found");
            reply.writeLong(f.length());
            send(out, 0, reply);
            InputStream file = new FileInputStream(f);
            try {
                transfer(file, out, f.length());
            } finally {
                file.close();
            }
            out.flush();
            return false;
        }
        default:
            throw new IOException("Unsupported request " + type);
        }
        return true;
    }

    private static void send(DataOutputStream out, int status, DataBuffer reply) throws IOException {
        out.writeInt(status);
        out.writeInt(reply.getPosition());
        out.write(reply.getBuffer(), 0, reply.getPosition());
        out.flush();
    }

    /** The paths under a folder, then their sizes and times (-1 size for a folder), last first. */
    private void writeTree(DataBuffer reply, String path) throws IOException {
        File dir = local(path);
        if (!dir.isDirectory()) throw new IOException("Folder '" + path + "' not found");
        ArrayList files = new ArrayList();
        collect(dir, files);
        String[] paths = new String[files.size()];
        for (int i = 0; i < paths.length; i++) paths[i] = remote((File) files.get(i));
        reply.writeObjects(paths);
        for (int i = paths.length; i-- > 0;) {
            File f = (File) files.get(i);
            reply.writeCompactLong(f.isDirectory() ? -1 : f.length());
        }
        for (int i = paths.length; i-- > 0;) {
            reply.writePackedLong(((File) files.get(i)).lastModified());
        }
    }

    private static void collect(File dir, ArrayList files) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (int i = 0; i < children.length; i++) {
            files.add(children[i]);
            if (children[i].isDirectory()) collect(children[i], files);
        }
    }

    private File local(String path) throws IOException {
        File f = new File(root, path.startsWith("/") ? path.substring(1) : path);
        if (!f.getCanonicalPath().startsWith(root.getCanonicalPath()))
            throw new IOException("Path '" + path + "' is outside the served folder");
        return f;
    }

    private String remote(File f) throws IOException {
        String path = f.getCanonicalPath().substring(root.getCanonicalPath().length());
        return path.replace(File.separatorChar, '/');
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdir();
            File[] children = from.listFiles();
            for (int i = 0; i < children.length; i++) copy(children[i], new File(to, children[i].getName()));
        } else {
            java.nio.file.Files.copy(from.toPath(), to.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void delete(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null) for (int i = 0; i < children.length; i++) delete(children[i]);
        if (!f.delete()) throw new IOException("Cannot delete '" + f.getName() + "'");
    }

    private static void transfer(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[4096];
        while (length > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
            if (n < 0) throw new IOException("Transfer ended early");
            out.write(buffer, 0, n);
            length -= n;
        }
    }
}
