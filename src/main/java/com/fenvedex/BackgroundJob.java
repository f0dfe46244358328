/*
 * Runs one server-side operation on its own thread and streams the server's progress messages into
 * the shared log. The constructor copies the connection details and starts the thread at once.
 * run() opens a JobWorker, which sends one request holding host, operation and arguments. It then
 * keeps calling fetchNext until the server ends the job. m_status becomes 1 while running, 2 on
 * normal end, 3 on interruption and -1 on any other throwable, which is stored in m_error. The end
 * and log callbacks fire afterwards in every case, and cancel() asks the server to abort through
 * the same worker.
 */
package com.fenvedex;

import java.util.ArrayList;
import java.util.List;

public class BackgroundJob extends ToolThread implements Constants {

    private ServerConnection session;
    private String host;
    private boolean useSsl;
    private String operation;
    private String[] arguments;
    private JobWorker worker;
    
    BackgroundJob(ServerConnection session, String operation, String[] arguments, boolean useSsl) {
        this.session = session;
        this.host = session.host;
        this.operation = operation;
        this.useSsl = useSsl;
        // Null arguments become an empty array, so start() never gets a null array to write.
        this.arguments = (arguments != null ? arguments : new String[0]);
        // The thread starts inside the constructor, so every field must already be assigned here,
        // because run() reads them on the new thread.
        start();
    }
    
    public void run() {
        try {
            worker = new JobWorker(session, useSsl);
            m_status = 1;
            worker.start(host, operation, arguments);
            JobWorker bgJob = worker;
            ArrayList log = m_log;
            Runnable logInvoker = m_logInvoker;
            while (bgJob.fetchNext(log, logInvoker)) ;
        } catch (InterruptedException ex) {
            m_status = 3;
        } catch (Throwable th) {
            m_status = -1;
            m_error = th;
        } finally {
            // Only a run still at 1, one that neither failed nor was interrupted, moves to 2. The
            // callbacks below run for every outcome.
            if (m_status == 1) m_status = 2;
            if (m_endInvoker != null) m_endInvoker.run();
            if (m_logInvoker != null) m_logInvoker.run();
        }
    }
    
    public void cancel() {
        // The worker is assigned only inside run(), so a cancel that arrives before the thread has
        // built it does nothing.
        if (worker != null) {
            worker.abort();
        }
    }
    
    public String toString() {
        StringBuffer text = new StringBuffer();
        text.append("<").append(m_id).append("> ").append(operation);
        return text.toString();
    }


    private static final class JobWorker extends JobRunner {
        
        protected long startTime;
        
        public JobWorker(ServerConnection session, boolean useSsl) {
            super(session.getUserName(), session.getPassword());
            configure(1, session.getAddress(), session.getPort(), (useSsl ? session.getSslFactory() : null));
            timeout = 50;
        }
        
        /**
         * Writes request 64 with host, operation and the arguments in that order, then waits for
         * the first reply. The method is synchronized on the worker, as abort() is, so an abort
         * command cannot be sent in the middle of this request.
         */
        synchronized void start(String host, String operation, String[] arguments) {
            DataBuffer buf = newRequest(64);
            buf.writeString(host);
            buf.writeString(operation);
            buf.writeObjects(arguments);
            sendRequest();
            readReply();
        }
        
        public synchronized void abort() {
            sendCommand(65);
        }
        
        /**
         * Reply codes: 2 or higher carry a log line, 0 ends the job normally, 1 signals
         * interruption, and any negative code is an internal error. Reply 3 replaces the last log
         * line instead of adding a new one. For example, a log of [a, b] followed by reply 3 with
         * text c becomes [a, c].
         */
        boolean fetchNext(List log, Runnable logInvoker) throws InterruptedException {
            int reply = readReply();
            if (reply >= 2) {
                if (reply == 3) {
                    int size = log.size();
                    if (size > 0) log.remove(size - 1);
                }
                log.add(replyBuffer.readString());
                if (logInvoker != null) logInvoker.run();
                return true;
            } else if (reply == 1) {
                throw new InterruptedException();
            } else if (reply == 0) {
                return false;
            } else {
                throw Logger.newInternalException();
            }
        }
    }
}
