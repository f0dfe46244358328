/*
 * Builds a new Comm for the JXTA or EMAIL name and returns null for any other name; a null name
 * throws.
 */
package com.caltavel.comm;

public final class CommFactory
{
  public static Comm createComm(String comm)
  {
	if (comm.equals(Comm.JXTA)) {
      return new JxtaComm();
	} else if (comm.equals(Comm.EMAIL)) {
	  return new EmailComm();
    } else {
      return null;
    }
  }
}
