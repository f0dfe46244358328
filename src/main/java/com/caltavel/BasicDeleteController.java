/*
 * Deletes a selection of concepts one item per Swing timer tick, can show a modal progress dialog
 * while it works, and builds the confirmation text that describes what will be removed. delete()
 * asks confirm() and then either opens the ProgressDialog, whose windowOpened handler starts the
 * timer, or starts the timer itself. On each tick RemoveConceptTask calls removing() to advance
 * the dialog and then deletes one DeleteObject through a project or concept controller. When the
 * list runs out or cancelled is set, the task stops the timer and calls finished(), which lets the
 * dialog be closed and disposes it when disposeAfterDelete is set.
 */
package com.caltavel;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Project;
import com.caltavel.controllers.ConceptController;
import com.caltavel.controllers.DeleteController;
import com.caltavel.controllers.ProjectController;
import com.caltavel.models.ConceptModel;
import com.caltavel.models.ProjectModel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import org.apache.log4j.Logger;

public class BasicDeleteController extends DeleteController
{

  private static transient Logger LOG = Logger.getLogger(DeleteController.class);

  /**
   * Created in delete() or in the dialog's windowOpened handler, and stopped by RemoveConceptTask
   * when the run ends.
   */
  protected Timer timer;
  /**
   * One-based position shown in the progress label; removing() raises it after each label update.
   */
  private int counter = 1;
  /**
   * Created once by showProgress() and stays null when showProgressDialog is false, in which case
   * removing() and finished() do nothing.
   */
  private ProgressDialog progressDialog;
  private boolean disposeAfterDelete = true;
  private boolean askForConfirmation = true;
  private boolean showProgressDialog = true;

  /**
   * Set to 0 when confirmation is turned off.
   */
  private int result;

  public BasicDeleteController()
  {
    super();
  }

  public BasicDeleteController(DataServices ds)
  {
    super(ds);
  }

  public BasicDeleteController(DataServices ds, Concept parent, Concept concept)
  {
    super(ds, parent, concept);
  }

  public BasicDeleteController(DataServices ds, Concept parent, List concepts)
  {
    super(ds, parent, concepts);
  }

  public void delete()
  {
    // confirm() returns true here, so without an override the deletion always starts.
    if (confirm()) {
      // The modal dialog's show() blocks, so on this path the timer is started from the dialog's
      // windowOpened handler rather than here.
      if (this.showProgressDialog) {
        showProgress();
      } else {
        // Each 100 ms tick deletes one item on the event thread, so three items take three ticks
        // plus one more tick that stops the timer.
        this.timer = new Timer(100, new RemoveConceptTask());
        this.timer.start();
      }
    }
  }

  // Removes one item per timer tick, walking the list from the last item to the first.
  class RemoveConceptTask
    implements ActionListener
  {

    /**
     * Created on first use and reused for every later item whose parent is a project; disposed
     * when the run ends normally.
     */
    ProjectController pController;

    /**
     * Same lifetime as pController, used for items whose parent is not a project.
     */
    ConceptController cController;

    /**
     * Index of the next item in itemsToBeRemoved; it counts down and hides the outer counter
     * field.
     */
    int counter = 0;

    /**
     * The task runs while counter is above this, so index 0 is the last item deleted.
     */
    int min = -1;

    boolean started = false;

    public RemoveConceptTask() {
      // Starts at the last index: with 3 items the ticks delete indexes 2, 1 and 0.
      this.counter = (BasicDeleteController.this.numberOfItemsToDelete() - 1);
    }

    public void actionPerformed(ActionEvent e) {
      System.out.println("-------------------- REMOVE CONCEPT ---------------------");
      try {
        // starting() runs only on the first tick.
        if (!this.started) {
          BasicDeleteController.this.starting();
          this.started = true;
        }
        // A set cancelled flag ends the run at the next tick, and items already deleted stay
        // deleted.
        if ((this.counter > this.min) && (!BasicDeleteController.this.cancelled)) {
          BasicDeleteController.DeleteObject deleteObject = (BasicDeleteController.DeleteObject)BasicDeleteController.this.itemsToBeRemoved.get(this.counter);
          this.counter -= 1;
          // removing() runs before the delete, so the dialog label names the item being removed.
          BasicDeleteController.this.removing(deleteObject.getConcept());
          // The parent, not the item itself, decides which controller performs the delete.
          if (BasicDeleteController.this.isProject(deleteObject.getParent())) {
            if (this.pController == null) {
              this.pController = new ProjectController(new ProjectModel(BasicDeleteController.this.ds, null));
            }

            deleteObject.delete(this.pController);
          } else {
            if (this.cController == null) {
              this.cController = new ConceptController(new ConceptModel(BasicDeleteController.this.ds, null));
            }

            deleteObject.delete(this.cController);
          }
        } else {
          // Reached on the tick after index 0, or on the first tick after cancellation.
          BasicDeleteController.this.timer.stop();
          BasicDeleteController.this.finished();
          if (this.pController != null) this.pController.dispose();
          if (this.cController != null) this.cController.dispose();
        }
      } catch (Exception x) {
        // Any exception ends the whole run: the remaining items are left in place, and finished()
        // still lets the dialog close.
        BasicDeleteController.this.timer.stop();
        BasicDeleteController.this.finished();
        x.printStackTrace();
      }
    }
  }

  /**
   * Builds the confirmation sentence for one concept after unwrapping a type 1004 Child to the
   * concept it holds. Types 1006 and 1003 get fixed wording; projects and types 1002 and 1005 add
   * the itemCount() total when it is above zero. For example, a project whose selection holds 2
   * remarks, 1 task and 3 children gives "Delete the selected <type> and 6 enclosed or associated
   * items?", where <type> comes from c.typeToString().
   */
  protected String typeToString(Concept c)
  {
    int items = 0;
    StringBuffer msg = new StringBuffer();
    if (c.getType() == 1004) {
      c = ((Child)c).getConcept();
    }
    if (c.getType() == 1006) {
      msg.append("Delete the selected Note");
    }
    else if (c.getType() == 1003) {
      msg.append("Delete the selected Line");
    }
    else
    {
      // The count covers every concept from getConcepts(), not only c.
      items = itemCount(getConcepts());
      msg.append("Delete the selected ");
      if (isProject(c)) {
        // An empty project is named with the word "empty" and gets no count.
        if (items == 0) {
          msg.append("empty " + c.typeToString());
        }
        else {
          msg.append(c.typeToString());
          msg.append(" and ");
          msg.append(itemCount(getConcepts()));
          msg.append(" enclosed or associated items?");
        }
      }
      else if (c.getType() == 1002) {
        if (items == 0) {
          msg.append(c.typeToString());
        }
        else {
          msg.append(c.typeToString());
          msg.append(" and ");
          msg.append(itemCount(getConcepts()));
          msg.append(" associated items?");
        }
      }
      else if (c.getType() == 1005) {
        if (items == 0) {
          msg.append(c.typeToString());
        }
        else {
          msg.append(c.typeToString());
          msg.append(" and ");
          msg.append(itemCount(getConcepts()));
          msg.append(" follow-up tasks?");
        }
      }
      else
      {
        msg.append(c.typeToString());
      }
    }return msg.toString();
  }

  /**
   * Builds the sentence for a multi-item selection by tallying the concepts from getConcepts()
   * into five categories; a selection of one uses the single-concept wording instead. Types
   * outside these categories are neither counted nor named.
   */
  protected String typeToString(List concepts)
  {
    int size = getConcepts().size();
    if (size == 1) {
      return typeToString((Concept)getConcepts().get(0));
    }
    int projects = 0;
    int docs = 0;
    int remarks = 0;
    int relationships = 0;
    int tasks = 0;
    for (int i = 0; i < size; i++) {
      Concept c = (Concept)getConcepts().get(i);
      if (c.getType() == 1004) {
        c = ((Child)c).getConcept();
      }
      if (isProject(c)) {
        projects++;
      }
      else if (c.getType() == 1002) {
        docs++;
      }
      else if (c.getType() == 1006) {
        remarks++;
      }
      else if (c.getType() == 1003) {
        relationships++;
      }
      else if (c.getType() == 1005) {
        tasks++;
      }
    }
    StringBuffer msg = new StringBuffer();
    msg.append("Delete the selected ");
    // Becomes "," after the first nonzero category so that later categories are separated; for
    // example, 2 projects and 1 note give "Delete the selected 2 projects, 1 note and N enclosed
    // or associated items?".
    String comma = "";
    msg.append(projects > 0 ? projects + (projects > 1 ? " projects" : " project") : "");
    comma = ((comma.length() == 0) && (projects > 0)) ? "," : comma;
    msg.append(docs > 0 ? comma + " " + docs + (docs > 1 ? " documents" : " document") : "");
    comma = ((comma.length() == 0) && (docs > 0)) ? "," : comma;
    msg.append(remarks > 0 ? comma + " " + remarks + (remarks > 1 ? " notes" : " note") : "");
    comma = ((comma.length() == 0) && (remarks > 0)) ? "," : comma;
    msg.append(tasks > 0 ? comma + " " + tasks + (tasks > 1 ? " tasks" : " task") : "");
    comma = ((comma.length() == 0) && (tasks > 0)) ? "," : comma;
    msg.append(relationships > 0 ? comma + " " + relationships + (relationships > 1 ? " lines" : " line") : "");
    // The enclosed-items tail is added only when the selection holds projects or documents, so a
    // selection of notes and lines gets just the list.
    if ((projects > 0) || (docs > 0)) {
      msg.append(" and ");
      msg.append(itemCount(getConcepts()));
      msg.append(" enclosed or associated items?");
    }
    return msg.toString();
  }

  /**
   * Sums each selected concept's remarks and tasks, plus the children and documents of projects.
   * Only these direct lists are counted: a project with 1 remark, 2 children and 1 document,
   * together with a document that has 1 task, gives 5.
   */
  protected int itemCount(List concepts) {
    int size = getConcepts().size();
    int items = 0;
    for (int i = 0; i < size; i++) {
      Concept c = (Concept)getConcepts().get(i);
      if (c.getType() == 1004) {
        c = ((Child)c).getConcept();
      }
      items += c.getRemarks().size();
      items += c.getTasks().size();
      if (isProject(c)) {
        Project p = (Project)c;
        items += p.getChildren().size();
        items += p.getDocuments().size();
      }
    }
    return items;
  }

  protected boolean isProject(Concept c) {
    return c instanceof Project;
  }

  protected String createMsg(List concepts)
  {
    return typeToString(concepts);
  }

  protected String createMsg()
  {
    // A single item gets no number in the question.
    if (numberOfItemsToDelete() == 1) {
      return "Are you sure you want to delete the selected?";
    }
    return "Are you sure you want to delete the selected " + numberOfItemsToDelete() + " items?";
  }

  public boolean confirm()
  {
    // Returning true makes delete() proceed at once; the method is public and not final, so an
    // override can ask the user instead.
    return true;
  }

  public void disposeAfterDelete(boolean disposeAfterDelete)
  {
    this.disposeAfterDelete = disposeAfterDelete;
  }

  public void askForConfirmation(boolean askForConfirmation)
  {
    this.askForConfirmation = askForConfirmation;
    // Turning confirmation off sets result to 0; turning it back on leaves result as it was.
    if (!askForConfirmation)
      this.result = 0;
  }

  public void showProgressDialog(boolean showProgressDialog)
  {
    this.showProgressDialog = showProgressDialog;
  }

  public void starting()
  {
  }

  /**
   * Advances the progress dialog by one item, or does nothing when there is no dialog. The label
   * reads like "2 of 5: <text>", and the bar, whose maximum is the item count, moves one step.
   */
  public void removing(Concept concept)
  {
    if (this.progressDialog != null) {
      if (!this.progressDialog.isVisible()) {
        // Shows the dialog again if it has been hidden before updating it.
        this.progressDialog.show();
      }
      this.progressDialog.setLabel(this.counter + " of " + numberOfItemsToDelete() + ": " + getText(concept));

      this.progressDialog.incrementProgress(1);

      this.progressDialog.repaint();
      this.counter += 1;
    }
  }

  /**
   * The dialog is disposed only when disposeAfterDelete is set. Otherwise it stays open and the
   * user may close it.
   */
  public void finished() {
    if (this.progressDialog != null) {
      // 2 is DISPOSE_ON_CLOSE, which replaces the DO_NOTHING_ON_CLOSE set for the run, so the user
      // can now close a dialog that was kept open.
      this.progressDialog.setDefaultCloseOperation(2);

      if (this.disposeAfterDelete) this.progressDialog.dispose();
    }
  }

  public void showProgress()
  {
    if (this.progressDialog == null) {
      // A determinate bar from 0 to the number of items, so one step per removing() call fills it
      // exactly.
      this.progressDialog = new ProgressDialog("Deleting", "", false, 0, numberOfItemsToDelete());

      // Blocks until the dialog closes because it is modal; the timer keeps firing because Swing
      // goes on dispatching events during a modal show.
      this.progressDialog.show();
    }
  }

  /**
   * Modal, fixed-size window with a label above a progress bar; the user cannot close it until
   * finished() changes its close operation.
   */
  class ProgressDialog extends JDialog
  {
    private JProgressBar pbar = new JProgressBar();

    private JLabel label;

    public ProgressDialog(String title, String label, boolean indeterminate, int min, int max) {
      this.pbar.setIndeterminate(indeterminate);
      this.pbar.setMinimum(min);
      this.pbar.setMaximum(max);
      this.label = new JLabel(label);
      setTitle(title);
      setResizable(false);
      setModal(true);
      // 0 is DO_NOTHING_ON_CLOSE, so the window cannot be closed while items are still being
      // deleted.
      setDefaultCloseOperation(0);

      JPanel pane = new JPanel(new BorderLayout());
      pane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

      pane.add(this.pbar, "South");
      pane.add(this.label, "North");

      setContentPane(pane);

      setSize(300, 100);
      // Passing null centers the dialog on the screen.
      setLocationRelativeTo(null);
      // The dialog is modal, so the deletion is started once it has opened.
      addWindowListener(new WindowAdapter() {
        public void windowOpened(WindowEvent e) {
          BasicDeleteController.this.timer = new Timer(100, new RemoveConceptTask());
          BasicDeleteController.this.timer.start();
        }
      });
    }

    public JProgressBar getProgressBar() {
      return this.pbar;
    }

    /**
     * Adds to the bar's current value; JProgressBar keeps that value within its minimum and
     * maximum.
     */
    public void incrementProgress(int value) {
      this.pbar.setValue(this.pbar.getValue() + value);
    }

    public void setLabel(String text) {
      this.label.setText(text);
    }
  }
}
