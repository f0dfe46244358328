/*
 * A file filter that accepts only entries File.isHidden reports as not hidden.
 */
package com.caltavel;

import java.io.File;
import java.io.FileFilter;

class NonHiddenFileFilter implements FileFilter {
	public boolean accept(File f) {
  	  return (!f.isHidden());
    }
  }
