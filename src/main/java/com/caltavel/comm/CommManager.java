/*
 * Keeps a process-wide Hashtable of Comm instances by name. add replaces any earlier entry, and
 * createComm builds an instance without registering it.
 */
package com.caltavel.comm;

import java.util.Hashtable;

public final class CommManager
{
	private static Hashtable commobjs = new Hashtable(1);

	public static void add(String name, Comm comm)
	{
		commobjs.put(name, comm);
	}
	
	public static Comm get(String name)
	{
		return (Comm)commobjs.get(name);
	}

	public static Comm createComm(String comm)
	{
		return CommFactory.createComm(comm);
	}
}
