/*
 * Operations for starting processes and opening documents or apps, with one implementation for
 * each platform.
 */
package com.caltavel.exec;

import java.io.BufferedReader;
import java.net.URL;

public interface Exec {
    public Process exec(String command);
    public Process exec(String[] cmds);
    public int execValue(String command);
    public BufferedReader execReader(String command);
    public Process execDocument(URL doc);
    public Process execDocument(String doc);
    public Process openApp(String appName);
}
