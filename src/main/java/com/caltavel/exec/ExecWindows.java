/*
 * Prefixes plain commands with a start command line for the Windows shell, and opens documents
 * through rundll32.
 */
package com.caltavel.exec;

import java.net.URL;

public class ExecWindows extends BaseExec {
    private static final String COMMAND_PREFIX = "command.com /c start ";
    private static final String RUNDLL = "rundll32";
    private static final String URL_HANDLER = "url.dll,FileProtocolHandler";
    private static final String DOCUMENT_HANDLER = "SHELL32.DLL,ShellExec_RunDLL";
    private String commandPrefix = COMMAND_PREFIX;

    public ExecWindows() {
        this(null);
    }
    
    public ExecWindows(String commandPrefix) {
        this.commandPrefix = (commandPrefix != null) ? commandPrefix : ExecWindows.COMMAND_PREFIX; 
    }

    /**
     * The prefix is added here, so inherited methods that call exec(String), such as execReader,
     * get it too.
     */
    public Process exec(String command) {
        return super.exec(getCommandPrefix() + command);
    }
    
    public int execValue(String command) {
        return super.execValue(getCommandPrefix() + command);
    }

    public Process execDocument(URL doc) {
        // The argument-array form of exec is not overridden, so rundll32 runs directly, with no
        // shell prefix.
        return exec(new String[] {RUNDLL, URL_HANDLER, doc.toString()});
    }
    
    public Process execDocument(String path) {
        // Paths are normalized first, turning slashes into backslashes before they reach the shell
        // handler.
        return exec(new String[] {RUNDLL, DOCUMENT_HANDLER, normalize(path)});
    }

    protected String getCommandPrefix() {
        return this.commandPrefix;
    }
}
