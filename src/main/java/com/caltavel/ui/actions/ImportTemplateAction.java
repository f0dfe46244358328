/*
 * Lets the user pick template files in a dialog and then imports them into a project concept while
 * a progress dialog is shown. actionPerformed or showDialog stores the chosen files in
 * templateFiles. importTemplates later reads that list and hands it to a fresh
 * ImportTemplateController. The controller runs the imports on a background thread started from
 * the progress dialog's opened callback. A template event listener drives the progress bar and
 * labels, and disposes the dialog after the last finish event. showDialog or setTemplateFiles must
 * run before importTemplates, or the list is null.
 */
package com.caltavel.ui.actions;

import com.caltavel.ImportTemplate;
import com.caltavel.components.template.TemplateEvent;
import com.caltavel.components.template.TemplateEventListener;
import com.caltavel.components.template.XMLTemplateGroup;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Project;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.ui.dialogs.ProgressDialog;
import com.caltavel.ui.util.Resources;
import com.caltavel.user.User;
import com.caltavel.util.Utilities;

import java.awt.Component;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * Action for choosing and loading templates.
 */
public class ImportTemplateAction extends AbstractAction {
    private static transient Logger LOG = Logger.getLogger(ImportTemplateAction.class);

    /**
     * Holds the last chosen template File objects. It is null until set, and becomes an empty list
     * after a cancelled dialog, so a later import only opens and closes the progress dialog.
     */
    private List templateFiles;

    /**
     * @param text
     * @param icon
     */
    public ImportTemplateAction(String text, Icon icon) {
        super(text, icon);
    }

    /**
     * @return the templateFiles
     */
    public List getTemplateFiles() {
        return this.templateFiles;
    }

    /**
     * @param templateFiles the templateFiles to set
     */
    public void setTemplateFiles(List templateFiles) {
        this.templateFiles = templateFiles;
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // Two kinds of source arrive here: a button press opens the chooser, while an
        // ImportTemplateResult event only stores its files and shows no dialog.
        Object source = e.getSource();
        if (source instanceof Component) {
            // action was performed
            if (source instanceof AbstractButton || source instanceof MenuItem) {
                // Passing null makes showDialog fall back to the template files from Resources,
                // and the true/false result is not used here.
                showDialog((Component) source, "Use A Template", null);
            }
        } else if (source instanceof ImportTemplate.ImportTemplateResult) {
            // result of template selection
            ImportTemplate.ImportTemplateResult importTemplateResult = (ImportTemplate.ImportTemplateResult) source;
            this.templateFiles = importTemplateResult.getTemplateFiles();
        }
    }

    /**
     * Show Import Template dialog with the specified templates
     */
    public boolean showDialog(Component parent, String title, List templateFiles) {
        // show dialog
        Frame frame = (Frame) SwingUtilities.windowForComponent(parent);
        // The parent's window is cast to Frame, so the parent component must sit inside a Frame
        // rather than in a dialog window.
        ImportTemplate.ImportTemplateResult result = ImportTemplate.showAsDialog(frame, title, (templateFiles != null) ? templateFiles
                : Resources.getInstance().getTemplateFiles());
        // A null result means nothing was chosen: the stored list is emptied rather than keeping
        // an earlier choice, and false tells the caller not to import.
        if (result == null) {
            this.setTemplateFiles(new ArrayList());
            return false;
        } else {
            this.setTemplateFiles(result.getTemplateFiles());
            return true;
        }
    }

    /**
     * Imports whatever the last dialog or setTemplateFiles left in templateFiles into
     * addToConcept, which must be a Project because the worker thread casts it.
     */
    public void importTemplates(DataAccess da, Concept addToConcept, User requester) {
        // import template
        LOG.debug("TEMPLATE FILE = " + this.getTemplateFiles());
        importTemplates(this.getTemplateFiles(), da, addToConcept, requester);
    }

    /**
     * Each call builds a new controller with its own template group and dialog, so two imports
     * share no progress state.
     */
    protected void importTemplates(List templates, DataAccess da, Concept addToConcept, User requester) {
        // create controller and import templates
        new ImportTemplateController(templates, addToConcept, da, requester).importTemplates();
    }

    /**
     * Helper class for template importing.
     */
    class ImportTemplateController {
        private List templatesFiles;

        private Concept addToConcept;

        private DataAccess da;

        private User requester;

        /**
         * Shared by the worker thread, the event listener and the empty-list path, and each of
         * them may dispose it.
         */
        private ProgressDialog pd;

        /**
         * Events are matched against this instance by identity, so only its own started and
         * finished events move the counters.
         */
        private XMLTemplateGroup template;

        /**
         * Create new instance.
         * @param templatesFiles the template files to add.
         * @param addToConcept the concept to add to.
         * @param da the <code>DataAccess</code>.
         * @param requester the <code>User</code>.
         */
        public ImportTemplateController(List templatesFiles, Concept addToConcept, DataAccess da, User requester) {
            this.templatesFiles = templatesFiles;
            this.addToConcept = addToConcept;
            this.da = da;
            this.requester = requester;
        }

        /**
         * Imports the templates into the concept.
         */
        public void importTemplates() {
            // Created before the dialog and the listener because both anonymous classes read this
            // field.
            this.template = new XMLTemplateGroup();

            // open progress dialog
            this.pd = new ProgressDialog(null, "Templates", "Creating selected templates") {
                public void opened() {
                    // The dialog cannot be closed; it goes away only through the dispose call in
                    // the finish handler, or below when there is nothing to import.
                    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE); // can't close dialog under any circumstances
                    new Thread() { // do on separate thread so that this opened method can return immediately
                        public void run() {
                            // with nothing to import no finish event fires, so close the dialog here
                            if (templatesFiles.isEmpty()) {
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        pd.dispose();
                                    }
                                });
                                return;
                            }
                            // add template to project
                            for (int i = 0; i < templatesFiles.size(); i++) {
                                // Entries must be File objects; any other type fails this cast on
                                // the worker thread.
                                File templateFile = (File) templatesFiles.get(i);
                                LOG.debug("Template File = " + templateFile);
                                // Imports run one after another in list order on this worker
                                // thread, not on the event thread.
                                template.importTemplate(templateFile, da, (Project) addToConcept, requester);
                            }

                            // select the last added child
                            Concept addedConcept = 
                                ((Project) addToConcept).getChildren().get(((Project) addToConcept).getChildren().size() - 1);
                            // The newest child, taken as the last entry of the project's child
                            // list, is selected once every file has been imported.
                            if (addedConcept != null) {
                                da.select().concept(addedConcept);
                            }
                        }
                    }.start();
                }
            };

            // listen for template events to show progress
            template.addTemplateEventListener(new TemplateEventListener() {
                // One-based number of the template now being built; it advances on each finished
                // event and appears in the progress label.
                int templatesBuilt = 1;
                int templatesToBuild = templatesFiles.size();

                public void templateEvent(TemplateEvent e) {
                    final TemplateEvent event = e;
                    final int type = e.getType();

                    switch (type) {
                    case 0: // started
                        if (e.getSource() == template) {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    // The building and assembling steps each add 1, so the bar's
                                    // maximum is twice the group's size; for example, size 5 gives
                                    // a maximum of 10. A size of 0 switches the bar to
                                    // indeterminate.
                                    int size = template.size() * 2;
                                    if (size == 0) {
                                        pd.setIndeterminate(true);
                                    } else {
                                        pd.setMax(size);
                                    }
                                    LOG.debug("STARTED [templates-to-build=" + templatesToBuild + ", size = " + size + "]");
                                }
                            });
                        }
                        break;

                    case 2: // building a concept
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                pd.incrementProgress(1);
                                Concept c = event.getConcept();
                                // Concepts of type 1003 still advance the bar but leave the
                                // previous label in place, and titles are cut to 30 characters.
                                if ((c != null) && (c.getType() != 1003)) {
                                    // With three templates, the second one shows "( Template 2 of
                                    // 3) Creating: " followed by the title, while a single
                                    // template drops the counter.
                                    String label =
                                        (templatesToBuild == 1) ? "Creating: " : "( Template " + templatesBuilt + " of "
                                            + templatesToBuild + ") Creating: ";
                                    pd.setLabel(label + Utilities.truncateString(c.getTitle(), 30));
                                }
                            }
                        });
                        break;

                    case 3: // assembling a concept
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                pd.incrementProgress(1);
                                Concept c = event.getConcept();
                                if ((c != null) && (c.getType() != 1003)) {
                                    String label =
                                        (templatesToBuild == 1) ? "Assembling: " : "( Template " + templatesBuilt + " of "
                                            + templatesToBuild + ") Assembling: ";
                                    pd.setLabel(label + Utilities.truncateString(c.getTitle(), 30));
                                }
                            }
                        });
                        break;

                    case 4: // finished
                        if (e.getSource() == template) {
                            // With three files, the first two finished events raise templatesBuilt
                            // to 2 and 3, and the third, seeing 3 >= 3, disposes the dialog on
                            // whatever thread fired the event.
                            if (templatesBuilt >= templatesToBuild) {
                                pd.dispose();
                            } else {
                                templatesBuilt += 1;
                            }

                            LOG.debug("FINSIHED: [templates-built=" + templatesBuilt + "]");
                        }
                        break;
                    }
                }
            });

            // show progress dialog
            pd.setIndeterminate(false);
            // The listener is registered before the dialog is shown, so no worker event is missed;
            // the worker itself starts only once opened() is called.
            pd.show();
        }
    }
}
