/*
 * Base for a unit of work run through Runnable on a background owner. run calls the subclass's
 * execute, treats an InterruptedException as a normal end, and logs any other throwable as fatal
 * before handing it to fail. Cancellation is cooperative: cancel only sets a flag, which execute
 * must poll through checkpoint or checkCancelled to stop. Progress, status, messages and failures
 * reach the owner only while one is attached.
 */
package com.fenvedex;

// ******************************************************************************************
// ToolTask
// ******************************************************************************************

public abstract class ToolTask implements Runnable {

	///////////////////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////////////////

	private BackgroundThread owner;

	protected boolean cancelled;
	protected Throwable error;

	///////////////////////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////////////////////

	protected ToolTask() {
	}

	///////////////////////////////////////////////////////////////////////////
	// Public Methods
	///////////////////////////////////////////////////////////////////////////

	public final void attach(BackgroundThread owner) {
		this.owner = owner;
		// Clears any earlier cancel, so an attached task starts uncancelled.
		cancelled = false;
	}

	public final ToolThread getOwner() {
		return owner;
	}

	public final void cancel() {
		cancelled = true;
	}

	public String getName() {
		return getClass().getName();
	}

	public void run() {
		try {
			// An InterruptedException thrown from execute ends the task silently, whether a cancel
			// check raised it or something else did, and fail is not called.
			execute();
		} catch (InterruptedException e) {
			// Expected when cancelled
		} catch (Throwable e) {
			Logger.getRoot().logFatal(e);
			fail(e);
		}
	}

	public abstract void execute() throws Throwable;

	///////////////////////////////////////////////////////////////////////////
	// Progress and Status
	///////////////////////////////////////////////////////////////////////////

	public final void reportProgress(int percentage) {
		if (owner != null) {
			owner.reportProgress(percentage);
		}
	}

	public final void fail(Throwable error) {
		// The error is kept even with no owner, so subclasses can still read it.
		this.error = error;
		
		if (owner != null) {
			owner.fail(error);
		}
	}

	public void logMessage(String message) {
		if (owner != null) {
			owner.logMessage(message);
		}
	}
	
	public final void setStatus(String status){
		if(owner != null){
			owner.setStatus(status);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Cancellation Checks
	///////////////////////////////////////////////////////////////////////////

	public final void checkpoint() throws InterruptedException {
		if (cancelled) {
			throw new InterruptedException();
		}

		// Yields only when attached to an owner; a detached task just checks the flag.
		if (owner != null) {
			Thread.yield();
		}
	}

	public final void checkCancelled() throws InterruptedException {
		if (cancelled) {
			throw new InterruptedException();
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Public Methods
	///////////////////////////////////////////////////////////////////////////

	public String toString() {
		return getName();
	}

}
