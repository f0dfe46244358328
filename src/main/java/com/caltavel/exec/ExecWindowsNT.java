/*
 * Same as the Windows 9x strategy, but the prefix is built on cmd.exe instead of command.com.
 */
package com.caltavel.exec;

public class ExecWindowsNT extends ExecWindows {
    private static final String COMMAND_PREFIX = "cmd.exe /c start ";

    public ExecWindowsNT() {
        super(ExecWindowsNT.COMMAND_PREFIX);
    }
}
