/*
 * Runs one ToolTask on its own thread and tracks progress in m_status: 1 once the task is
 * attached, 2 after a normal end and -1 after a failure. start takes the task's lock so that a
 * task already owned by a thread is refused. run executes the task, then detaches it and fires the
 * end and log callbacks.
 */
package com.fenvedex;

import java.util.Date;

public class BackgroundThread extends ToolThread implements Constants
{
	protected ToolTask tool;
	protected long startedAt;

	public void start(ToolTask runnable)
	{
		synchronized(runnable)
		{
			if (runnable.getOwner() != null)
			{
				failWith(Logger.newUserException("Tool is already running"));
			}
			else	
			{
				runnable.attach(this);
				this.tool = runnable;
				m_status = 1;
			}
		}

		// The thread starts even when the task was refused. run then sees status -1 and skips the
		// task, but still logs the end and runs both callbacks.
		this.start();
	}

	public void run() 
	{
		try
		{
			if (m_status != 1) 
			{
				return;
			}
			
			writeToLog("Thread Started: " + new Date());
			tool.run();
		}
		catch (Throwable error)
		{
			this.failWith(error);
		}
		finally
		{
			writeToLog("Thread Ended: " + new Date());
			if (tool != null)
			{
				tool.attach(null);
			}
		
			// Only a normal end moves the status to 2. A failure recorded by failWith keeps -1.
			if (m_status == 1)
			{
				m_status = 2;
			}
			
			if (m_endInvoker != null)
			{
				m_endInvoker.run();
			}
			if (m_logInvoker != null)
			{
				m_logInvoker.run();
			}
		}
	}

	public final void halt()
	{
		// Only asks the task to cancel itself, so tool must already have been set by
		// start(ToolTask).
		tool.cancel();
	}

	public void writeToLog(String text)
	{
		super.writeToLog(text);
	}
 
	/* Replaces the last log message, so the last operation will be recorded only once */
	public void replaceLastLog(String text)
	{
		int lastIndex = m_log.size();
		if (lastIndex > 0)
		{
			m_log.remove(lastIndex - 1);
		}
		
		writeToLog(text);
	}

	public final void setStatus(int status)
	{
		this.m_status = status;
	}

	public final void failWith(Throwable e)
	{
		m_status = -1;
		m_error = e;
		writeExceptionToLog(e);
	}

	public String toString()
	{
		return "<" + m_id + "> " + tool.toString();
	}
}
