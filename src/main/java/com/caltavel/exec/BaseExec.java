/*
 * Runs commands and opens documents through Runtime.exec, for any platform without a more specific
 * subclass.
 */
package com.caltavel.exec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

class BaseExec implements Exec {
    public BaseExec() {
    }

    /**
     * Returns null instead of throwing when the process cannot be started, so callers must check
     * for null.
     */
    public Process exec(String command) {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(command);
        }
        catch (IOException e) {}
        return p;
    }
    
    public Process exec(String[] cmds) {
    	Process p = null;
    	try {
    		p = Runtime.getRuntime().exec(cmds);
    	}
    	catch (IOException e) {}
    	return p;
    }

    /**
     * Blocks until the process ends and returns its exit code, or -1 when it could not be started.
     */
    public int execValue(String command) {
        Process p = exec(command);
        if (p != null) {
            try {
                p.waitFor();
            } catch (InterruptedException e) {}
        }
        return (p != null) ? p.exitValue() : -1;
    }

    /**
     * Returns a reader on the process's standard output without waiting for it to end; the
     * exitValue probe throws while it runs, and that exception is ignored.
     */
    public BufferedReader execReader(String command) {
        Process p = exec(command);
        if (p != null) {
            try {
                p.exitValue();
            } catch (IllegalThreadStateException e) {}
        }
        return (p != null) ? new BufferedReader(new InputStreamReader(p.getInputStream())) : null;
    }

    public Process execDocument(URL doc) {
        return exec(doc.toString());
    }

    public Process execDocument(String doc) {
        return exec(doc.toString());
    }
    
    /**
     * Opening an app by name is not supported here and returns null; ExecMacOSX overrides it.
     */
    public Process openApp(String appName) {
    	return null;
    }

    /**
     * A string that does not start with http: or file: has each backslash doubled and each slash
     * turned into a backslash; for example, C:\a/b becomes C:\\a\b. URLs are returned unchanged.
     */
    public static String normalize(String path) {
        if ((!path.startsWith("http:")) && (!path.startsWith("file:"))) {
            System.out.println("PATH IS NOT A URL");
            String tempPath = path;
            tempPath = tempPath.replaceAll("\\\\", "\\\\\\\\");
            tempPath = tempPath.replaceAll("/", "\\\\");
            System.out.println("normalized path= " + tempPath);
            return tempPath;
        }
        else System.out.println("PATH IS A URL");
        return path;
    }
}
