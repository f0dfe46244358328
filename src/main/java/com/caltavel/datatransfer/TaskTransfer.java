package com.caltavel.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.util.Collection;

/**
 * This is the DataFlavor for Caltavel Tasks.
 */

public class TaskTransfer extends ConceptTransfer {
  public TaskTransfer(Collection conceptList) {
    // Only the task list is offered. It is empty, and unsupported, when no concept has type 1005.
    super(conceptList, new DataFlavor[] { TASK_FLAVOR });
  }
}
