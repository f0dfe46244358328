/*
 * Picks the Exec implementation once per JVM from the exact os.name value, falling back to
 * BaseExec for any name not in the map.
 */
package com.caltavel.exec;

import java.util.HashMap;
import java.util.Map;

public class ExecFactory {
    private static final String OS = System.getProperties().getProperty("os.name");
    private static final Exec DEFAULT_STRATEGY = new BaseExec();
    private static Map strategies = null;
    
    static {
        // Implementations are shared instances, so Windows NT, 2000 and XP all get the same
        // object.
        strategies = new HashMap();

        Exec win9x = new ExecWindows();
        strategies.put("Windows 95", win9x);
        strategies.put("Windows 98", win9x);

        Exec winnt = new ExecWindowsNT();
        strategies.put("Windows NT", winnt);
        strategies.put("Windows 2000", winnt);
        strategies.put("Windows XP", winnt);
        
        Exec unix = new ExecUnix();
        strategies.put("Linux", unix);
        strategies.put("SunOS", unix);

        Exec macOSX = new ExecMacOSX();
        strategies.put("Mac OS X", macOSX);
    }

    public static Exec getExec() {
        // The match is exact, so a name not listed, such as "Windows 10", gets the base strategy.
        return (strategies.containsKey(OS)) ? (Exec) strategies.get(OS) : DEFAULT_STRATEGY;
    }
}
