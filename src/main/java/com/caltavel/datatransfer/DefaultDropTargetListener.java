/*
 * Receives drops and imports the dragged data by kind; each import hook here only writes debug log
 * lines, so subclasses override them to act. drop checks acceptDrop, accepts the drop as a copy
 * and hands the Transferable to importData. importData walks the offered flavors in order and
 * sends the first recognised one to importFiles, importURL, importText, importConcepts or
 * importUsers. String drops are first tested for an http or https URL through
 * checkSyntaxOfStringForURL, isURL and getScheme.
 */
package com.caltavel.datatransfer;

import com.caltavel.concept.Concept;
import com.caltavel.user.User;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.net.URI;
import java.net.URL;
import java.util.List;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class DefaultDropTargetListener extends AbstractDropTargetListener
{
  /**
   * Messages are logged under the KTransferHandler category, not under this class.
   */
  private static transient Logger LOG = Logger.getLogger(KTransferHandler.class);

  public void importFiles(List files) {
    for (int i = 0; i < files.size(); i++) {
      LOG.debug("Dropped file " + i + " = " + files.get(i) + " (" + getClass().getName() + ")");
    }
  }

  public void importText(String text) {
    LOG.debug("String = " + text + " (" + getClass().getName() + ")");
  }

  public void importURL(URL url) {
    LOG.debug("Url = " + url + " (" + getClass().getName() + ")");
  }

  public void importConcepts(List concepts) {
    Concept c;

    for (int j = 0; j < concepts.size(); j++) {
      c = (Concept) concepts.get(j);
      LOG.debug(c.getTitle() + " (" + getClass().getName() + ")");
    }
  }

  public void importUsers(List users) {
    User user;

    for (int j = 0; j < users.size(); j++) {
      user = (User) users.get(j);
      LOG.debug(user.getFormattedName() + " (" + getClass().getName() + ")");
    }
  }

  /**
   * Drag and drop accept the same three flavors, so a drag offering only PERSON_FLAVOR is refused
   * here even though importData has a branch for it.
   */
  public boolean acceptDrag(DropTargetDragEvent e) { 
    return e.isDataFlavorSupported(ConceptTransfer.CONCEPT_FLAVOR) || 
    e.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || e.isDataFlavorSupported(DataFlavor.stringFlavor);
  }

  public boolean acceptDrop(DropTargetDropEvent e) {
    return e.isDataFlavorSupported(ConceptTransfer.CONCEPT_FLAVOR) || 
    e.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || e.isDataFlavorSupported(DataFlavor.stringFlavor);
  }
  
  public void drop(DropTargetDropEvent event)
  {
    // super.drop is called whether or not this listener accepted the drop.
    if (acceptDrop(event)) {
      setDropTargetDropEvent(event);
      // The drop is accepted only as a copy, and this happens before importData reads the data.
      event.acceptDrop(DnDConstants.ACTION_COPY);
      importData(getComponent(), event.getTransferable());
    }

    super.drop(event);
  }

  // --- importData ------------------------------------------------

  public boolean importData(JComponent c, Transferable tr) {
    try {
      DataFlavor[] flavors = tr.getTransferDataFlavors();
      int i;
      List files;
      
      // Flavors are tried in the order the Transferable lists them, and the first recognised one
      // decides the import. A ConceptTransfer lists CONCEPT_FLAVOR first, so its data arrive as
      // one concept list, while a DocumentTransfer lists DOCUMENT_FLAVOR ahead of the file list.
      for (i = 0; i < flavors.length; i++) {
        // --- Java File List ---
        if (flavors[i].isFlavorJavaFileListType()) {
          files = (List) tr.getTransferData(flavors[i]);
          importFiles(files);
          return true;

        // --- String ---
        } else if (DataFlavor.stringFlavor.equals(flavors[i])) {
          String string = (String) tr.getTransferData(DataFlavor.stringFlavor);
          String url = checkSyntaxOfStringForURL(string);
          
          if (url != null) {
            // A string whose first word is an http(s) URI becomes a URL; if new URL rejects it,
            // the whole string is imported as text instead.
            try { 
              importURL(new URL(url));
              return true;              
            } catch (Exception x) {
              importText(string);
              return true;
            }
          }
          
          importText(string);
          return true;
          
        // --- Concepts ---
        } else if (flavors[i].equals(ConceptTransfer.CONCEPT_FLAVOR)) {
          List concepts = (List) tr.getTransferData(flavors[i]);
          importConcepts(concepts);
          return true;
                    
        // --- Document ---
        } else if (flavors[i].equals(DocumentTransfer.DOCUMENT_FLAVOR)) {
          // DocumentTransfer.DOCUMENT_FLAVOR and TaskTransfer.TASK_FLAVOR are the constants
          // inherited from ConceptTransfer, so document and task lists reach the same
          // importConcepts hook as plain concepts.
          List concepts = (List) tr.getTransferData(flavors[i]);
          importConcepts(concepts);
          return true;
          
        // --- Tasks ---
        } else if (flavors[i].equals(TaskTransfer.TASK_FLAVOR)) {
          List concepts = (List) tr.getTransferData(flavors[i]);
          importConcepts(concepts);
          return true;
          
        // --- People ---
        } else if (flavors[i].equals(PersonTransfer.PERSON_FLAVOR)) {
          // Person lists go to importUsers, which casts each element to User.
          List users = (List) tr.getTransferData(flavors[i]);
          importUsers(users);
          return true;

        }
      }

      // No offered flavor matched, so nothing was imported.
      return false;
      
    } catch (Exception e) {
      // Any exception while reading or casting the data is printed and turns into a false result.
      e.printStackTrace();
      return false;
    }
  }

  // --- utility methods -----------------------------------------------
  
  public boolean isURL(String string) {
    String scheme = getScheme(string);
    if (scheme == null) return false;    
    return scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https");
  }
  
  public String checkSyntaxOfStringForURL(String string) {
    // Keep only the first line and its first word, then accept it if it is an http(s) URI.
    int firstPos = string.indexOf("\n");
    if (firstPos > 0) string = string.substring(0, firstPos);
    
    firstPos = string.indexOf(" ");
    if (firstPos > 0) string = string.substring(0, firstPos);
    
    if (isURL(string)) return string;
    else return null;
  }
    
  protected String getScheme(String string) {
    try {
      // A string that does not parse gives null instead of an exception, which isURL treats as not
      // a URL.
      URI uri = new URI(string);
      return uri.getScheme();
    } catch (Exception e) { return null; }
  }  
  
}
