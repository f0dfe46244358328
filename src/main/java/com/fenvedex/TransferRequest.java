/*
 * Copies one file to or from a server on its own thread. The constructor logs in, works out the
 * local target file and starts the thread. run() sends an upload or download request and then
 * streams the bytes, replacing a single progress line in the log after each chunk. The status
 * becomes 1 while running, 3 on cancel, -1 on error, and 2 when it ends otherwise. The end and log
 * callbacks run after the connection is closed.
 */
package com.fenvedex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class TransferRequest extends ToolThread implements Task {

    private Connection2 connection;
    private File file;
    private String remoteName;
    private boolean upload;
    private long fileLength;
    private boolean cancelled;

    private StringBuffer progressBuffer = new StringBuffer();

    /**
     * Creates a new FILE transfer request.
     */
    public TransferRequest(String username, String password, String host, String port,
                           String localName, String remoteFile, boolean upload, boolean ssl) {

        // Login to connection
        connection = new Connection2(host, port);
        // The login happens on the calling thread, so a failed connection comes out of the
        // constructor before any thread is started.
        connection.connect(2, username, password, ssl ? AppContext.getInstance().buildConnection() : null);

        // Init file field
        this.file = new File(localName);

        // Map directories to files
        if (!upload) {
            // A directory given for a download gets the remote file's name added; for example,
            // local "backups" with remote "data/x.db" becomes "backups/x.db".
            if (file.isDirectory()) {
                file = new File(file, new File(remoteFile).getName());
            }
            file = DatabaseFileFilter.resolveTarget(file);
        }

        // Init remote fields
        this.remoteName = remoteFile;
        // Every field is set before start(), because run() reads them on the new thread.
        this.upload = upload;

        // Start the async transfer
        start();
    }

    public void run() {
        try {

            // Log init
            m_status = 1;
            m_log.add(this.toString());
            m_log.add(getDirection() + " Start: " + new Date());

            if (upload) {

                // Upload a file to the server
                fileLength = file.length();
                // The upload header sends the remote name, the local file name and the byte count,
                // and waits for the server's reply before any file data is sent.
                DataBuffer request = connection.startRequest(66);
                request.writeString(remoteName);
                request.writeString(file.getName());
                request.writeLong(fileLength);
                connection.flush();
                connection.waitForReply();

                // Upload data
                sendFile();
            } else {

                // Download a file from the server
                connection.sendRequest(67, remoteName);
                connection.waitForReply();
                // The server sends the file length first; copyStream() uses it to check that every
                // byte arrived.
                fileLength = connection.getReplyBuffer().readLong();

                // Download data
                receiveFile();

            }
        } catch (InterruptedException ie) {
            // Transfer was cancelled
            m_status = 3;
        } catch (Throwable e) {
            // Report async exception
            this.m_status = -1;
            // The error is kept for callers and written to the log; the finally block still closes
            // the connection.
            this.m_error = e;
            writeExceptionToLog(e);
        } finally {

            m_log.add(getDirection() + " End: " + new Date());

            // Close transfer in any case
            if (m_status == 1) {
                // Only a transfer still marked as running is marked finished, so the cancelled and
                // error statuses stay.
                m_status = 2;
            }
            connection.close();

            if (m_endInvoker != null) {
                m_endInvoker.run();
            }
            if (m_logInvoker != null) {
                m_logInvoker.run();
            }
        }
    }

    public void cancel() {
        // Read after each chunk has been written, so cancelling stops at the next chunk, and the
        // connection is closed when run() ends.
        this.cancelled = true;
    }

    //--------------------------------------------------------------------------
    // Private implementation
    //--------------------------------------------------------------------------

    private String getDirection() {
        return upload ? "Upload" : "Download";
    }

    public String toString() {
        return "<"+m_id+"> " + (upload ? "Uploading " + file.getName() : "Downloading " + remoteName);
    }

    private void sendFile() throws IOException, InterruptedException {
        // copyStream() closes both streams, including the connection's output stream, when the
        // copy ends.
        copyStream(new FileInputStream(file), connection.getOutputStream(), fileLength);
    }

    private void receiveFile() throws IOException, InterruptedException {
        copyStream(connection.getInputStream(), new FileOutputStream(file), fileLength);
    }

    private void copyStream(InputStream input, OutputStream output, long length)
            throws IOException, InterruptedException {

        try {
            byte[] buf = new byte[4096];
            int read;
            long transfered = 0;
            int spareCounter = 0;

            // Write progress of 0
            long start = System.currentTimeMillis();
            // Adds one progress line, which the loop then overwrites, so the log holds a single
            // progress entry for each transfer.
            m_log.add(formatProgress(0, length, start));

            while ((read = input.read(buf)) != -1) {
                transfered += read;
                output.write(buf, 0, read);

                if (cancelled) throw new InterruptedException();

                // Yields briefly after an empty read and after every tenth chunk; an interrupt
                // during this sleep is ignored.
                if (read == 0 || ++spareCounter % 10 == 0) {
                    try {Thread.sleep(0, (read == 0) ? 100000 : 1);} catch (InterruptedException rethrow) {}
                }

                // Print progress
                String progress = formatProgress(transfered, length, start);
                m_log.set(m_log.size() - 1, progress);
                if (m_logInvoker != null) {
                    m_logInvoker.run();
                }
            }

            // Any difference from the announced length, more bytes or fewer, counts as a failed
            // transfer.
            if (transfered != length) {
                throw new IOException("File transfer failed");
            }
        } finally {
            try {input.close();} catch (Exception ignore) {}
            try {output.close();} catch (Exception ignore) {}
        }
    }

    /**
     * Example: 2,097,152 bytes in 2000 ms gives "Transferred 2048kb / ... (1024 kb / sec)", since
     * 1000*2097152/1024/2000 = 1024. An elapsed time of 0 shows a rate of 0 and avoids dividing by
     * zero.
     */
    private String formatProgress(long real, long total, long start) {
        StringBuffer buf = progressBuffer;
        buf.setLength(0);
        buf.append("Transferred ");
        buf.append(real/1024);
        buf.append("kb / ");
        buf.append(total/1024);
        buf.append("kb (");
        long period = System.currentTimeMillis() - start;
        buf.append(period==0?0:(1000L * real/ 1024 /period));
        buf.append("kb / sec)");
        return buf.toString();
    }
}
