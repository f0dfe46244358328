/*
 * Opens documents and apps with the macOS open command, passing the name as a separate argument.
 */
package com.caltavel.exec;

import java.net.URL;

public class ExecMacOSX extends BaseExec {

    public ExecMacOSX() {
        super();
    }

    public Process exec(String command) {
        return super.exec(command);
    }

    public Process execDocument(URL doc) {
    	String path = null;
		    // For file URLs only the path part is passed, so file:/Users/a/x.pdf opens
		    // /Users/a/x.pdf; other URLs are passed whole.
		    if( doc.getProtocol().equalsIgnoreCase("file")) {
		        path = doc.getFile();
		    }
		    else {
		        path = doc.toString();
		    }
	    return execDocument(path);
    }

    public Process execDocument(String doc) {
    	  return exec(new String[] {"open", doc});
      }
    
    public Process openApp (String name) {
        return exec(new String[] {"open", name});
    }
}
