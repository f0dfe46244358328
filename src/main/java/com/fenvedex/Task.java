package com.fenvedex;

/**
 * A tool run that the user can stop from the thread view.
 */
public interface Task {

    /** Asks the run to stop; it ends at its next check. */
    void cancel();
}
