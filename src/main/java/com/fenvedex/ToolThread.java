package com.fenvedex;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * A thread that runs one tool (extent or index builder, garbage collector, file transfer, server
 * job) and keeps its log lines for the explorer's thread view.
 * Status: 0 new, 1 running, 2 finished, 3 cancelled, -1 failed (m_error holds the cause).
 */
public class ToolThread extends Thread
{
	private static int nextId = 1;

	protected final int m_id;
	protected volatile int m_status;
	protected Throwable m_error;
	protected final ArrayList m_log = new ArrayList();
	protected Runnable m_logInvoker;
	protected Runnable m_endInvoker;

	public ToolThread()
	{
		// Ids are handed out under the class lock, so threads built concurrently never share one.
		synchronized (ToolThread.class)
		{
			m_id = nextId++;
		}
		// A daemon tool thread does not keep the JVM running on exit.
		setDaemon(true);
	}

	public boolean isRunning()
	{
		return m_status == 1;
	}

	public int getStatus()
	{
		return m_status;
	}

	public Throwable getError()
	{
		return m_error;
	}

	public ArrayList getLog()
	{
		return m_log;
	}

	public void invokeOnLogChange(Runnable invoker)
	{
		m_logInvoker = invoker;
	}

	public void invokeOnFinish(Runnable invoker)
	{
		m_endInvoker = invoker;
	}

	public void writeToLog(String text)
	{
		m_log.add(text);
		if (m_logInvoker != null)
		{
			// The listener runs on the thread that wrote the line.
			m_logInvoker.run();
		}
	}

	public void writeExceptionToLog(Throwable e)
	{
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		StringTokenizer lines = new StringTokenizer(trace.toString(), "\r\n");
		while (lines.hasMoreTokens())
		{
			writeToLog(lines.nextToken());
		}
	}

	public void logMessage(String message)
	{
		writeToLog(message);
	}

	/**
	 * A status line replaces the previous status line, so progress shows once.
	 */
	public void setStatus(String status)
	{
		int size = m_log.size();
		// Any last line beginning with two spaces counts as a status line, including ordinary text
		// that starts that way.
		if (size > 0 && ((String) m_log.get(size - 1)).startsWith("  "))
		{
			m_log.remove(size - 1);
		}
		writeToLog("  " + status);
	}

	public void reportProgress(int percentage)
	{
		setStatus(percentage + "% completed");
	}

	public void fail(Throwable error)
	{
		m_status = -1;
		m_error = error;
		writeExceptionToLog(error);
	}

	/**
	 * Asks the tool to stop; subclasses that run a cancellable task override this.
	 */
	public void cancel()
	{
		interrupt();
	}

	/**
	 * Stops the tool; a thread running a task stops the task (BackgroundThread).
	 */
	public void halt()
	{
		cancel();
	}

	/**
	 * Stops the thread from the thread view and waits shortly for it to end.
	 */
	public void terminate()
	{
		halt();
		try
		{
			join(2000);
		}
		catch (InterruptedException e)
		{
			// give up waiting
		}
		// After the 2000 ms wait, a thread still marked running is set to cancelled even if it has
		// not ended.
		if (m_status == 1)
		{
			m_status = 3;
		}
	}
}
