/*
 * Shows the draft and version lists of one document, switching a card layout between a titled
 * "versions" card and an "unavailable" hint card. Selection events feed the panel. It filters the
 * selection to documents, or children wrapping documents, that pass a permission check for the
 * local user, and shows a document only when exactly one remains. The document controller must be
 * set before any selection event, since the permission check reads the local user through it. The
 * title is truncated to the label's width and truncated again whenever the panel is resized.
 */
package com.caltavel;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.controllers.DocumentController;
import com.caltavel.ui.ConceptSelectionModel;
import com.caltavel.ui.event.ConceptSelectionEvent;
import com.caltavel.ui.event.ConceptSelectionListener;
import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.util.Utilities;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * Shows version history, and controls for versions.
 *  
 */
public class VersionsView extends JPanel implements ConceptSelectionListener {
    
    /** Log4j Category. */
    private static transient Logger LOG = Logger.getLogger(VersionsView.class);
    
    /**
     * Shown in the title label whenever no document is set.
     */
    private static String DEFAULT_TITLE = "No Document Selected!";

    /** The <code>DocumentSelectionFilter</code>. */
    private DocumentSelectionFilter docSelectionFilter;

    /** A panel to contain the two different cards, "no document" and "document versions" */
    private JPanel cardPane = new JPanel();
    
    /**
     * Switches between the cards registered as "versions" and "unavailable"; setDocument relies on
     * those names.
     */
    private CardLayout cards;
    
    /**
     * Current document, or null when there is none; the resize listener reads it to redo the
     * title.
     */
    private Document doc;

    private DocumentController docController;

    /**
     * Both lists are built from the same class, one in versions-list mode and one in drafts-list
     * mode, and appear under "Old Versions" and "From Team Members".
     */
    private DocumentVersionView versionsView;
    private DocumentVersionView draftsView;

    private JLabel titleLbl;

    public VersionsView() {
        
        setLayout(new BorderLayout());

        cards = new CardLayout();
        cardPane.setLayout(cards);
        add(cardPane, BorderLayout.CENTER);
        
        titleLbl = new JLabel(DEFAULT_TITLE, SwingConstants.CENTER);
        titleLbl.setFont(new Font(titleLbl.getFont().getName(), Font.BOLD, 14));
        titleLbl.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        versionsView = new DocumentVersionView(DocumentVersionView.VERSIONS_LIST, null);
        versionsView.setPreferredSize(getPreferredSize());
 
        draftsView = new DocumentVersionView(DocumentVersionView.DRAFTS_LIST, null);
        draftsView.setPreferredSize(getPreferredSize());

        JPanel versionsPane = new JPanel();
        versionsPane.setLayout(new BorderLayout());
        versionsPane.setBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, KColor.COMPONENT_BORDER_COLOR));
        JLabel vLbl = new JLabel("Old Versions", SwingConstants.CENTER);
        vLbl.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        versionsPane.add(vLbl, BorderLayout.NORTH);
        versionsPane.add(versionsView, BorderLayout.CENTER);

        JPanel draftsPane = new JPanel();
        draftsPane.setLayout(new BorderLayout());
        draftsPane.setBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, KColor.COMPONENT_BORDER_COLOR));
        JLabel dLbl = new JLabel("From Team Members", SwingConstants.CENTER);
        dLbl.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        draftsPane.add(dLbl, BorderLayout.NORTH);
        draftsPane.add(draftsView, BorderLayout.CENTER);

        JPanel versionPane = new JPanel();
        versionPane.setLayout(new BoxLayout(versionPane, BoxLayout.Y_AXIS));
        // Drafts are stacked above old versions.
        versionPane.add(draftsPane);
        versionPane.add(versionsPane);

        JPanel versionsPanes = new JPanel(new BorderLayout());
        versionsPanes.add(titleLbl, BorderLayout.NORTH);
        versionsPanes.add(versionPane, BorderLayout.CENTER);
        
        cardPane.add(versionsPanes, "versions");

        JPanel unavailableView = new JPanel();
        unavailableView.setLayout(new BorderLayout());
        JLabel label = new JLabel(
            "<html><center><font color='#999999'>If you select a document on this page,<br>you can manage its versions, including<br>those from your team members.</font></center></html>",
            SwingConstants.CENTER);
        label.setEnabled(false);
        unavailableView.add(label, BorderLayout.CENTER);
        
        cardPane.add(unavailableView, "unavailable");
        
        versionsView.setPreferredSize(getPreferredSize());
        draftsView.setPreferredSize(getPreferredSize());
        
        // Truncation depends on the label's current width, which is 0 before layout, so the title
        // is recomputed on every resize.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                if (doc != null) {
                    setTitle(doc.getTitle());
                } else {
                    setTitle(DEFAULT_TITLE);
                }
            }
        });
    }

    /**
     * Hands the same controller to both lists; selectionChanged also depends on it being set.
     */
    public void setDocumentController(DocumentController docController) {
        this.docController = docController;
        versionsView.setDocumentController(docController);
        draftsView.setDocumentController(docController);
    }

    /**
     * Passing null clears both lists, restores the default title and flips to the hint card.
     */
    public void setDocument(Document doc) {
        this.doc = doc;
        versionsView.setDocument(doc);
        draftsView.setDocument(doc);

        if (doc != null) {
            setTitle(doc.getTitle());
            cards.show(cardPane, "versions");
        }
        else {
            setTitle(DEFAULT_TITLE);
            cards.show(cardPane, "unavailable");
        }
    }
    
    protected void setTitle(String title) {
        // The usable width is the label width less its border insets; with the 5-pixel empty
        // border, a 200-pixel label leaves 190 pixels for the text.
        Insets insets = titleLbl.getBorder().getBorderInsets(titleLbl);
        titleLbl.setText(Utilities.truncateString(
            title, titleLbl.getWidth() - insets.left - insets.right, 1, titleLbl.getFontMetrics(titleLbl.getFont())));
    }

    public void selectionChanged(ConceptSelectionEvent e) {
        // Adjusting events are ignored so the panel updates once per completed selection.
        if (!e.isValueAdjusting()) {
            List selections = e.getSelectionModel().getSelected(getDocumentSelectionFilter());

            for (int i = 0; i < selections.size(); i++) {
                // Items failing permission check 2 for the local user are dropped. The index steps
                // back after each removal so that the item shifted into its place is checked too.
                if (!((Concept) selections.get(i)).checkPermission(
                		docController.getDocumentModel().getLocalUser().getID(), 2)) {
                    selections.remove(i);
                    i--;
                }
            }

            Concept c = null;
            Document doc = null;

            // Zero or several remaining items leave the document null, which shows the hint card.
            if (selections.size() == 1) {
                c = (Concept) selections.get(0);
                // A child of type 1004 is unwrapped to the concept it holds, and only a concept of
                // type 1002 is taken as the document.
                if (c.getType() == 1004) {
                    c = ((Child) c).getConcept();
                }
                if (c.getType() == 1002) {
                    doc = (Document) c;
                }
            }

            setDocument(doc);
        }
    }

    protected ConceptSelectionModel.SelectionFilter getDocumentSelectionFilter() {
        // Created on first use, then reused for every selection event.
        if (docSelectionFilter == null) {
            docSelectionFilter = new DocumentSelectionFilter();
        }
        return docSelectionFilter;
    }

    /**
     * Accepts concepts of type 1002, and children of type 1004 whose wrapped concept has type
     * 1002.
     */
    class DocumentSelectionFilter implements ConceptSelectionModel.SelectionFilter {
        public boolean accept(Concept c) {
            if (c.getType() == 1004) {
                return (((Child) c).getConcept().getType() == 1002);
            }
            else {
                return (c.getType() == 1002);
            }
        }
    }

}
