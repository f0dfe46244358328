/*
 * Opens a target, such as a URL, through a Unix browser, trying each candidate program in turn.
 * For each candidate, exec first asks an already running instance to open the target with a
 * remote-control argument. A Processor reads the child's stdout and stderr on two threads and
 * blocks until both streams end and the process exits. If the collected text contains the failure
 * marker, exec starts a new instance with the target as a plain argument.
 */
package com.caltavel.exec;

import java.io.IOException;
import java.io.InputStream;

public class ExecUnix extends BaseExec {
    private static final String[] DELEGATES = {"firefox", "mozilla"};
    /**
     * Text searched for in the child's combined output; finding it marks the remote-control
     * attempt as failed.
     */
    private static final String FAIL = "No running";

    
    private static class Processor {
    	  private final ExecUnix unix;
    	  private class DelegateMonitor extends Thread {
    	        private final Processor processor;
    	        private InputStream in = null;    	        
    	        
    	        DelegateMonitor(Processor processor, InputStream in) {
    	            this.processor = processor;
    	            this.in = in;
    	        }
    	        
    	        public void run() {
    	            byte[] b = new byte[1000];
    	            int c = -1;
    	            try {
    	                while( (c = in.read(b)) > 0) {
    	                    for( int i = 0; i < c; i++ ) {
    	                        // Each byte is masked to 0 to 255 and cast to a char, so output is
    	                        // read as single-byte characters.
    	                        processor.addResults(String.valueOf((char) (b[i] & 0xFF)));
    	                    }
    	                }
    	            }
    	            catch (IOException e) {}
    	            // Reached on end of stream or a read error, so the pending-stream count drops
    	            // either way.
    	            processor.isDone();
    	        }
    	    }
    	    private Process process = null;
    	    private StringBuffer results = new StringBuffer();
    	    private int count = 0;
    	    
    	    Processor(ExecUnix unix, Process p) {
    	        this.unix = unix;
    	        process = p;
    	        // One per stream started below; block waits until both monitors have called
    	        // isDone.
    	        count = 2;
    	        new DelegateMonitor(this, process.getInputStream()).start();
    	        new DelegateMonitor(this, process.getErrorStream()).start();
    	    }
    	    
    	    String getResults() {
    	        block();
    	        return results.toString();
    	    }
    	    
    	    void addResults(String results) {
    	        this.results.append(results);
    	    }
    	    
    	    /**
    	     * Waits until both streams end, then for process exit; an interrupt returns whatever
    	     * text has been collected so far.
    	     */
    	    private synchronized void block() {
    	        if( count > 0 ) {
    	            try {
    	                while( count > 0 ) wait();
    	                process.waitFor();
    	            }
    	            catch (InterruptedException e) {}
    	        }
    	    }
    	    
    	    synchronized void isDone() {
    	        --count;
    	        if( count <= 0 ) notify();
    	    }
    	  }

    
    public ExecUnix() {
        super();
    }

    public Process exec(String command) {
        Process process = null;
        Processor processor = null;
        boolean isValid = false;
        for (int i = 0; i < DELEGATES.length && !isValid; i++) {
            try {
                process = Runtime.getRuntime().exec(getRemoteCommand(DELEGATES[i], command));
                processor = new Processor(this, process);
                // Closing stdin means the child never waits for input from this side.
                process.getOutputStream().close();
            }
            catch (IOException e) {}
            if (processor != null) {
                // getResults blocks until the remote-control process has finished.
                isValid = processor.getResults().indexOf(FAIL) < 0;
            }
            
            if (!isValid) {
                try {
                    process = Runtime.getRuntime().exec(getCommand(DELEGATES[i], command));
                    processor = new Processor(this, process);
                    process.getOutputStream().close();
                    // The fallback counts as valid once it starts, without waiting for its output.
                    isValid = true;
                }
                catch (IOException e) {}
                if (processor != null && !isValid) {
                    isValid = processor.getResults().indexOf(FAIL) < 0;
                }
            }
        }
        // This is the last process started, or null if no exec call succeeded.
        return process;
    }

    private String[] getRemoteCommand(String agent, String s) {
        // For agent firefox and target x this builds firefox -remote openurl(x).
        return new String[] {agent, "-remote", "openurl(" + s + ")"};

    }
    
    private String[] getCommand(String agent, String s) {
        return new String[] {agent, s};
    }

    public Process openApp (String appName) {
        // The name is passed as a one-element array, so this uses the String[] overload and skips
        // the browser fallback above.
        return exec(new String[] {appName});
    }

}
