package com.caltavel.ui.inspector;

import com.caltavel.Confirmation;
import com.caltavel.Controller;
import com.caltavel.Model;
import com.caltavel.View;
import com.caltavel.concept.Document;
import com.caltavel.controllers.DocumentController;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.event.ModelUpdateEvent;
import com.caltavel.models.DocumentModel;
import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.swing.KFileIcon;
import com.caltavel.ui.util.Resources;
import com.caltavel.util.Utilities;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.MissingResourceException;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

// THIS CLASS MANAGES THE ACTION'S TO RETRIEVE AND UPDATE THE CONTENTS OF THE EXTERNAL
// INSPECTOR VIEW FROM THE MODEL.
// IT IMPLEMENTS THE VIEW AND OBSERVER INTERFACES.
public class DocVersioningInspector extends Inspector implements View, PropertyChangeListener
{
    private static transient Logger LOG = Logger.getLogger(
            DocVersioningInspector.class.getName());
    
    // PRIVATE CONTROLLER INSTANCE VAR.
    protected DocumentController controller;
    
    // KEEPS TRACK OF WHEN DATA NEEDS TO BE FETCHED FROM THE MODEL.
    protected boolean dataIsDirty = true;

    // THE CARD LAYOUT THAT ALLOWS DIFFERENT VIEWS TO BE DISPLAYED.
    protected CardLayout cardLayout;
    
    // THE MAIN VIEW.
    protected JPanel view;
    
    // DISPLAY THE COLLECTION TITLE.
    protected JLabel title;
    
    protected JLabel cvOwner;
    /**
     * SHOWS THE CURRENT VERSION NAME OR A STATUS MESSAGE. updateView COLOURS IT BLACK, RED, BLUE
     * OR GRAY DEPENDING ON WHICH CASE WAS HIT.
     */
    protected JLabel cvTitle;
    protected JLabel cvCreated;
    protected JLabel cvModified;
    
    // SHOWS A LIST OF FILES ASCCIATED WITH THE DOCUMENT FOR READ/WRITE ACCESS.
    protected JList drafts;
    
    // SHOWS A LIST OF DOCUMENTS THAT HAVE BEEN ARCHIVED AWAY AND CAN NOT BE USED FOR ANYTHING BUT READ ACCESS.
    protected JList versions;

    // THE BUTTON THAT CREATES A NEW DOCUMENT VERSION.
    protected JButton versionButton;
    
    // THE BUTTON THAT WILL DELETE THE SELECTED FILE FROM THE FILE LIST.
    protected JButton deleteButton;

    // BUTTON THAT WILL ROLL THE DOCUMENT BACK TO THE LAST AVAILABLE VERSION.
    protected JButton rollbackButton;

    // SYNCS WITH THE SELECTED VERSION TO THE DRAFT.
    protected JButton syncVersionButton;

    // BUTTON THAT SYNCS THE DRAFT WITH THE SYELECTED FILE.
    protected JButton syncDraftButton;

    // A FONT FOR STANDARD LABELS.
    protected Font defaultFont;
    
    // A FONT FOR MISSING DOCUMENTS.
    protected Font missingFont;
    
    // USED TO DETERMINE IF A USER OF THE DOCUMENT IS THE CURRENT OWNER, OTHERWISE MAKES DOCUMENTS DISABLED.
    protected boolean isWriteable;
    
    // STORES THE MODEL FOR THE DRAFTS.
    protected FileVersionModel draftsListModel;

    // STORES THE MODEL FOR THE COLLECTIONS OF VERSIONS.
    protected FileVersionModel versionsListModel;
    
    /**
     * THE CONTROLLER MAY BE NULL. IN THAT CASE NO OBSERVER IS REGISTERED AND buildInspector SHOWS
     * THE UNAVAILABLE CARD UNTIL setController SUPPLIES ONE.
     */
    public DocVersioningInspector(DocumentController controller)
    {
        // REFERENCE THE CONTROLLER
        this.controller = controller;

        // SET THE NAME OF THIS INSPECTOR
        this.setName("Versioning");

        // CREATE THE CARD LAYOUT AND ADD THE CONTENT VIEW
        cardLayout = new CardLayout();
        // THE LAYOUT MUST BE SET BEFORE ANY CARD IS ADDED SO EACH CARD IS REGISTERED UNDER ITS
        // NAME.
        this.setLayout(cardLayout);

        // CREATE THE UNAVAILABLE VIEW AND ADD IT TO THE CONTAINER
        JPanel emptView = getUnavailableView(null);
        // THE NAME IS SET ABOVE FIRST SO THE MESSAGE READS "Versioning Settings Not Available.".
        // THIS CARD IS ADDED BEFORE THE MAIN VIEW, SO CARDLAYOUT SHOWS IT UNTIL buildInspector
        // SWITCHES CARDS.
        this.add(emptView.getName(), emptView);

        // INITIALIZE THE VIEW
        initView();

        // ADD THIS AS AN OBSERVER TO THE MODEL
        if (controller != null)
        {
            // MODEL EVENTS ARRIVE THROUGH update(ModelUpdateEvent). setController REMOVES THIS
            // OBSERVER AGAIN BEFORE SWAPPING CONTROLLERS.
            controller.getModel().addObserver(this);
        }
    }
    
    /**
     * BUILDS THE MAIN CARD AND STORES ITS WIDGETS IN FIELDS. LIST CONTENTS AND BUTTON STATES ARE
     * FILLED IN LATER BY updateView.
     */
    public void initView()
    {
        view = new JPanel();
        view.setName("view");
        view.setLayout(new BorderLayout());
        view.setBorder(BorderFactory.createEmptyBorder(15,15,15,15));
        
        JPanel labels = new JPanel();
        labels.setLayout(new BoxLayout(labels,BoxLayout.Y_AXIS));
        
        JPanel titlePanel = new JPanel();
        ((FlowLayout)titlePanel.getLayout()).setAlignment(FlowLayout.LEFT);
        ((FlowLayout)titlePanel.getLayout()).setHgap(0);
        ((FlowLayout)titlePanel.getLayout()).setVgap(0);
        titlePanel.setBorder(BorderFactory.createEmptyBorder(0,0,10,0));

        title = new JLabel("title", SwingConstants.LEFT);
        // BOTH FONTS KEEP THE LABEL'S FONT FAMILY AT SIZE 14. updateView SWAPS TO missingFont WHEN
        // THE DOCUMENT FILE CANNOT BE FOUND.
        defaultFont = new Font(title.getFont().getName(), Font.BOLD, 14);
        missingFont = new Font(title.getFont().getName(), Font.BOLD | Font.ITALIC, 14);
        title.setFont(defaultFont);
        titlePanel.add(title);
        
        labels.add(titlePanel);

        JPanel cvTitles = new JPanel();
        cvTitles.setLayout(new GridLayout(2,1));
        cvTitles.setBorder(BorderFactory.createEmptyBorder(0,0,10,0));

        JLabel cvLabel = new JLabel("Current Version:");
        cvTitle = new JLabel("unknown");
        cvTitle.setFont(new Font(cvTitle.getFont().getName(), Font.BOLD, cvTitle.getFont().getSize()));
        
        cvTitles.add(cvLabel);
        cvTitles.add(cvTitle);
        labels.add(cvTitles);

        // INITIALIZE A PANEL FOR THE CURRENT VERSION PROPERTIES
        JPanel cvProperties = new JPanel();
        cvProperties.setLayout(new GridLayout(1,2));
        cvProperties.setBorder(BorderFactory.createEmptyBorder(0,0,10,0));
        
        // CREATE A COLUMN TO HOLD THE FILE LISTS.
        JPanel lists = new JPanel();
        lists.setLayout(new BoxLayout(lists, BoxLayout.Y_AXIS));
        
        // CREATE A CONTROLLER FOR OPENING A FILE WHEN A VERSION OR DRAFT IS DOUBLE CLICKED.
        OpenFileController openFileController = new OpenFileController();
        
        // CREATE A LABEL TO INDICATE THAT DRAFTS ARE EDITABLE.
        JLabel draftsLabel = new JLabel("Current Versions:");
        // AN X ALIGNMENT OF 0.5 CENTRES THE LABEL IN THE VERTICAL BOXLAYOUT COLUMN.
        draftsLabel.setAlignmentX(0.5f);
        
        // CREATE A LABEL TO INDICATE THAT VERSIONS ARE NOT EDITABLE.
        JLabel versionsLabel = new JLabel("Old Versions:");
        versionsLabel.setAlignmentX(0.5f);

        // CREATE THE DRAFT CODE COMPONENTS FIRST.
        // CREATE THE MODEL FOR THE FILES.
        draftsListModel = new FileVersionModel();
        
        // CREATE THE LIST AND SET THE MODEL, MODE AND FOCUS CONTROLLER.
        drafts = new JList(draftsListModel);
        // SINGLE SELECTION GUARANTEES getSelectedValue NAMES THE ONE FILE THAT A SYNC ACTS ON.
        drafts.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // THE COMMAND STRING MUST MATCH THE ACTION COMMAND OF syncDraftButton, OR enableSyncButton
        // IGNORES IT.
        drafts.addFocusListener(new FocusController("syncdraft"));
        drafts.addMouseListener(openFileController );
        
        // ADD THE SELECTION LISTENER AND RENDERER.
        drafts.setCellRenderer(new ListCellRenderer());
        // USES THE SAME COMMAND AS THE FOCUS LISTENER, SO BOTH FOCUS AND SELECTION TOGGLE THE SAME
        // BUTTON.
        drafts.addListSelectionListener(new ListSelectionController("syncdraft"));
        
        // CREATE THE SCROLL PANE CONTAINING THE COLLECTION.
        JScrollPane draftsScrollPane = new JScrollPane(drafts, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // THE CLIENT PROPERTY IS READ WHEN THE UI DELEGATE IS INSTALLED, SO updateUI IS CALLED
        // RIGHT AFTER IT TO APPLY IT.
        draftsScrollPane.putClientProperty("ScrollPane.smallScrollBars", "true");
        draftsScrollPane.updateUI();
        draftsScrollPane.setBorder(BorderFactory.createLineBorder(KColor.COMPONENT_BORDER_COLOR));

        // CREATE THE ACTION CONTROLLER THAT CONTROLS EVENTS SENT FROM BUTTONS ON THIS COMPONENT.
        ButtonActionController actionController = new ButtonActionController();
        
        // CREATE THE BUTTON PANE FOR THE CONTROL AND DELETE BUTTONS FOR THE DRAFTS.
        JPanel draftsButtonPanel = new JPanel();
        ((FlowLayout)draftsButtonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
        ((FlowLayout)draftsButtonPanel.getLayout()).setVgap(5);
        ((FlowLayout)draftsButtonPanel.getLayout()).setHgap(0);
        
        // CREATE THE DELETE BUTTON.
        deleteButton = new JButton("Delete");
        deleteButton.putClientProperty("Button.small", "true");
        deleteButton.updateUI();
        deleteButton.addActionListener(actionController );
        deleteButton.setActionCommand("delete");
        // THE BUTTONS MUST NOT TAKE FOCUS. IF A LIST LOST FOCUS TO A CLICKED BUTTON,
        // FocusController.focusLost WOULD DISABLE THE SYNC BUTTON BEING PRESSED.
        deleteButton.setFocusable(false);
        deleteButton.setAlignmentX(JButton.RIGHT_ALIGNMENT);
        
        // CREATE THE DRAFTS SYNC BUTTON.
        syncDraftButton = new JButton("Use This");
        syncDraftButton.putClientProperty("Button.small", "true");
        syncDraftButton.updateUI();
        syncDraftButton.addActionListener(actionController);
        syncDraftButton.setActionCommand("syncdraft");
        syncDraftButton.setFocusable(false);
        // STAYS DISABLED UNTIL A DRAFT IS SELECTED. THE SYNC ACTION READS THE SELECTION WITHOUT A
        // NULL CHECK.
        syncDraftButton.setEnabled(false);

        // ADD THE SYNC AND DELETE BUTTON TO THE BUTTON PANEL.
        draftsButtonPanel.add(syncDraftButton);
        draftsButtonPanel.add(deleteButton );
        
        // CREATE THE MODEL FOR THE VERSIONS.
        versionsListModel = new FileVersionModel();
        
        // CREATE THE LIST AND SET THE MODEL, MODE AND FOCUS CONTROLLER.
        versions = new JList(versionsListModel);
        versions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        versions.addFocusListener(new FocusController("syncversion"));
        versions.addMouseListener(openFileController);
        
        // ADD THE SELECTION LISTENER AND RENDERER.
        versions.setCellRenderer(new ListCellRenderer());
        versions.addListSelectionListener(new ListSelectionController("syncversion"));
        
        // CREATE THE SCROLL PANE CONTAINING THE FILES LIST.
        JScrollPane versionsScrollPane = new JScrollPane(versions, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        versionsScrollPane.putClientProperty("ScrollPane.smallScrollBars", "true");
        versionsScrollPane.updateUI();
        versionsScrollPane.setBorder(BorderFactory.createLineBorder(KColor.COMPONENT_BORDER_COLOR));

        // CREATE THE BUTTON PANE FOR THE CONTROL BUTTONS FOR VERSIONED DOCUMENTS.
        JPanel versionsButtonPanel = new JPanel();
        ((FlowLayout)versionsButtonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
        ((FlowLayout)versionsButtonPanel.getLayout()).setVgap(5);
        ((FlowLayout)versionsButtonPanel.getLayout()).setHgap(0);
        
        // CREATE THE VERSION BUTTON.
        versionButton = new JButton("Version");
        versionButton.putClientProperty("Button.small", "true");
        versionButton.updateUI();
        versionButton.addActionListener(actionController );
        versionButton.setActionCommand("version");
        versionButton.setFocusable(false);

        // CREATE THE ROLLBACK BUTTON.
        rollbackButton = new JButton("Rollback");
        rollbackButton.putClientProperty("Button.small", "true");
        rollbackButton.updateUI();
        rollbackButton.addActionListener(actionController );
        rollbackButton.setActionCommand("rollback");
        rollbackButton.setFocusable(false);
        
        // CREATE THE VERSION SYNC BUTTON.
        syncVersionButton = new JButton("Use This");
        syncVersionButton.putClientProperty("Button.small", "true");
        syncVersionButton.updateUI();
        syncVersionButton.addActionListener(actionController);
        syncVersionButton.setActionCommand("syncversion");
        syncVersionButton.setFocusable(false);
        // LIKE THE DRAFT SYNC BUTTON, THIS IS ENABLED ONLY WHILE A VERSION IS SELECTED.
        syncVersionButton.setEnabled(false);

        // ADD THE SYNC, ROLLBACK AND VERSION BUTTON TO THE BUTTON PANEL.
        versionsButtonPanel.add(syncVersionButton);
        versionsButtonPanel.add(rollbackButton);
        versionsButtonPanel.add(versionButton);
        
        // STORE THE FILE LISTS AND THEIR BUTTON PANELS IN THE LISTS PANEL.
        lists.add(draftsLabel);
        lists.add(draftsScrollPane);
        lists.add(draftsButtonPanel);
        // A 5 PIXEL GAP SEPARATES THE DRAFT SECTION FROM THE OLD VERSIONS SECTION.
        lists.add(Box.createVerticalStrut(5));
        lists.add(versionsLabel);
        lists.add(versionsScrollPane);
        lists.add(versionsButtonPanel);
        
        view.add(labels, BorderLayout.NORTH);
        view.add(lists, BorderLayout.CENTER);
        
        // ADD THIS VIEW TO THE CARD LAYOUT.
        this.add(view.getName(), view);
    }


    // CONTROLLER ACCESSOR.
    public Controller getController() {
        return controller;
    }

    // MODEL ACCESSOR.
    public Model getModel() {
        // NEEDS A NON-NULL CONTROLLER.
        return controller.getModel();
    }
    
    // SET A NEW CONTROLLER REFERENCE AND INITIALIZE THE MODEL/CONTROLLER STATE
    public void setController(Controller controller) {        
        // DETACHES FROM THE OLD MODEL FIRST, SO EVENTS FROM A PREVIOUS DOCUMENT NEVER REACH THIS
        // VIEW.
        if (this.controller != null) {
            this.controller.getModel().removeObserver(this);
        }
        
        this.controller = (DocumentController) controller;

        if (this.controller != null) {
            this.controller.getModel().addObserver(this);

            // PERFORM VIEW INITIALIZATION
            setDataIsDirty(true);
            // THE DIRTY FLAG IS SET FIRST, OTHERWISE update WOULD SKIP THE RELOAD.
            update();
        }
    }
    
    // SET A NEW MODEL REFERENCE AND INITIALIZE THE MODEL/CONTROLLER STATE
    public void setModel(Model model)
    {        
        if (controller != null) {
            controller.getModel().removeObserver(this);
        }
        
        if (controller != null) controller.setModel(model);

        if (controller != null) {
            controller.getModel().addObserver(this);
        }
    }
    
    // UPDATE ALL DATA IN THE VIEW FROM THE MODEL
    public void update() {
        // THE FLAG IS CLEARED BEFORE RELOADING, SO REPEATED buildInspector CALLS RELOAD ONLY AFTER
        // SOMETHING MARKS THE DATA DIRTY AGAIN.
        if (dataIsDirty) {
            setDataIsDirty(false);
            updateView();
        }
    }
    
    public void update(ModelUpdateEvent e)
    {
        // ALL OTHER EVENT TYPES ARE IGNORED. AN INACTIVE INSPECTOR ONLY RECORDS THE DIRTY FLAG AND
        // RELOADS WHEN setIsActive(true) CALLS buildInspector.
        switch (e.getType())
        {
            case DataAccessConstants.CHANGE_DOCUMENT:
                LOG.debug("------- DOC VERSIONING INSPECTOR CHANGE_DOCUMENT -------");
                setDataIsDirty(true);
                // IF THIS INSPECTOR IS ACTIVE REFRESH THE DATA
                if (this.isActive()) this.buildInspector();
                break;

            case DataAccessConstants.REMOVE_DOCUMENT:
                LOG.debug("------- DOC VERSIONING INSPECTOR REMOVE_DOCUMENT -------");
                setDataIsDirty(true);
                // IF THIS INSPECTOR IS ACTIVE REFRESH THE DATA
                if (this.isActive()) this.buildInspector();
                break;

            default:
                break;
        }
    }

    public Icon getIcon()
    {
        return Resources.getInstance().getIconResource("filesoncolor.png");
    }
    
    public void buildInspector()
    {
        LOG.debug("Controller is null [" + (controller == null) + "], Document is null [" + (controller == null || ((DocumentModel)controller.getModel()).getConcept() == null) + "]");
        // THE CARD NAME MUST EQUAL Inspector.NOT_AVAILABLE_MSG, BECAUSE THAT IS THE NAME GIVEN TO
        // THE UNAVAILABLE VIEW. THE MAIN VIEW IS SHOWN ONLY AFTER update HAS FILLED IT.
        if (controller == null || ((DocumentModel)controller.getModel()).getConcept() == null)
            cardLayout.show(this, NOT_AVAILABLE_MSG);
        else
        {
            update();
            cardLayout.show(this, view.getName());
        }
    }

    protected void setDataIsDirty(boolean isDirty)
    {
        dataIsDirty = isDirty;
    }
    
    // THIS METHOD IS INHERITED BUT NOT USED.
    public void updateData(Collection newData) {}
    
    /**
     * ONLY THE BOOLEAN RESULT IS CHECKED. A FAILURE SHOWS A DIALOG WITH NO PARENT COMPONENT AND
     * LEAVES THE LISTS UNCHANGED.
     */
    protected void syncDraftWithFile(File f)
    {
        if (!controller.updateDraftToFile(f))
            JOptionPane.showMessageDialog(null, "Was unable to update your version with the selected file. If your version is open close it and try again.", "Unable to update draft", JOptionPane.ERROR_MESSAGE );
    }
    
    protected void enableSyncButton(String syncCmd, boolean enabled)
    {
        // ANY OTHER COMMAND STRING IS IGNORED SILENTLY.
        if ("syncversion".equals(syncCmd))
            syncVersionButton.setEnabled(enabled);
        else if ("syncdraft".equals(syncCmd))
            syncDraftButton.setEnabled(enabled);
    }

    /**
     * THE NEW VALUE MUST BE A Document OR NULL; ANY OTHER TYPE FAILS THE CAST. THE DIRTY FLAG
     * MAKES THE NEXT buildInspector RELOAD EVEN WHEN THE INSPECTOR IS INACTIVE NOW.
     */
    public void propertyChange(PropertyChangeEvent e) {
        LOG.debug("--> DOC VERSION INSPECTOR PROPERTY CHANGE <--");
        // UPDATE THE MODEL.
        Document doc = ((Document)e.getNewValue());
        controller.setConcept(doc);
        setDataIsDirty(true);

        // IF THIS INSPECTOR IS ACTIVE REFRESH THE DATA
        if (this.isActive()) buildInspector();
    }
    
    // HELPER METHOD FOR SETTING UP THE UI FOR THE CURRENT ARRANGEMENT.
    protected void updateView()
    {
        LOG.debug("--> LOAD DOC VERSION VIEW <--");
        DocumentModel model = (DocumentModel)controller.getModel();
        Document doc = model.getDocument();
        
        // LOAD THE TITLE AND VERSION.
        boolean exists = true;
        // URL DOCUMENTS ARE ALWAYS TREATED AS EXISTING. ONLY LOCAL PATHS ARE RESOLVED AND CHECKED
        // ON DISK.
        if (!(doc.isURL()))
            exists = Utilities.resolveLink(doc.getDocumentPath()).exists();
        
        title.setText(doc.getTitle() + " ");

        // THIS DEFAULT SURVIVES ONLY FOR AN EXISTING, NON-VERSIONABLE DOCUMENT. A VERSIONABLE
        // DOCUMENT OVERWRITES IT BELOW EVEN WHEN THE FILE IS MISSING.
        String versionTitle = "Does not support versioning.";
        if (!exists)
        {
            versionTitle = "Missing file.";
            title.setForeground(Color.RED);
            title.setFont(missingFont);
        }
        else
        {
            title.setForeground(Color.BLACK);
            title.setFont(defaultFont);
        }
                
        // GRAY MARKS A NON-VERSIONABLE DOCUMENT. BLACK, RED AND BLUE MARK THE THREE OUTCOMES OF
        // THE VERSION LOOKUP.
        if (model.isVersionable())
        {
            try
            {
                // TRIGGERS A MISSING RESOURCE EXCEPTION IF A COPY DOES NOT EXIST.
                versionTitle = model.getCurrentVersion().getName();
                cvTitle.setForeground(Color.black);
            }
            catch (MissingResourceException e)
            {
                versionTitle = "The current version is missing.";
                cvTitle.setForeground(Color.red);
            }
            catch (NullPointerException ne)
            {
                // ANY NULL POINTER RAISED DURING THE VERSION LOOKUP IS REPORTED AS "NO AVAILABLE
                // VERSIONS".
                versionTitle = "There aren't any available versions.";
                cvTitle.setForeground(Color.blue);
            }
        }
        else
            cvTitle.setForeground(Color.gray);
        
        cvTitle.setText(versionTitle);

        // FETCH THE DRAFTS AND VERSIONS COLLECTIONS
        draftsListModel.setFiles(model.getDraftFiles());
        // BOTH LISTS ARE REPLACED IN FULL ON EVERY RELOAD. setFiles NEEDS A NON-NULL ARRAY.
        versionsListModel.setFiles(model.getVersionFiles());

        // TEST TO SEE IF THIS DOCUMENT BELONGS TO THE CURRENT USER.
        isWriteable = model.isOwner();
        
        drafts.setEnabled(true);
        versions.setEnabled(true);
        
        // IF THE DOCUMENT IS WRITEABLE AND VERSIONABLE THEN ENABLE THE VERSIONING BUTTON. DISABLE
        // IT OTHERWISE.
        if (isWriteable && model.isVersionable())
        {
            versionButton.setEnabled(true);
            // ROLLBACK NEEDS AN EARLIER VERSION. FOR EXAMPLE, AT VERSION 2 IT IS ENABLED AND AT
            // VERSION 1 IT IS NOT.
            if (model.getCurrentVersionNumber() > 1)
                rollbackButton.setEnabled(true);
            else
                rollbackButton.setEnabled(false);
            
            // SCROLL TO THE VERY BOTTOM: HACK
            Rectangle bounds = drafts.getBounds();
            // MOVES THE RECTANGLE DOWN BY ITS OWN HEIGHT, SO SCROLLING IT INTO VIEW BRINGS THE
            // LAST ENTRIES OF EACH LIST INTO SIGHT.
            bounds.setLocation(bounds.x, (int)(bounds.y+bounds.getHeight()));
            drafts.scrollRectToVisible(bounds);
            bounds = versions.getBounds();
            bounds.setLocation(bounds.x, (int)(bounds.y+bounds.getHeight()));
            versions.scrollRectToVisible(bounds);
        }
        else
        {
            versionButton.setEnabled(false);
            rollbackButton.setEnabled(false);
        }
        
        // NO DOCUMENT IS SELECTED. DISABLE BUTTONS THAT WORK FOR SELECTED FILES.
        deleteButton.setEnabled(false);
    }

    // THIS MODEL MANAGES A LIST OF FILES INTERNALLY BUT DISPLAYS AS FILENODES.
    protected class FileVersionModel extends AbstractListModel
    {
        /**
         * HOLDS FileNode WRAPPERS, NOT FILES. THE RENDERER AND THE ACTIONS CAST ELEMENTS BACK TO
         * FileNode.
         */
        private List fileNodes = new ArrayList();

        public FileVersionModel()
        {
        }

        // REQUIRED METHOD, RETURN THE NUMBER OF NODES IN THE LIST.
        public int getSize()
        {
            return fileNodes.size();
        }

        // REQUIRED METHOD, RETURN THE FILE NODE AT THE REQUESTED INDEX.
        public Object getElementAt(int index)
        {
            return fileNodes.get(index);
        }
        
        // STORES A FILE AS A FILE NODE IN THE LIST.
        public void setFiles(File[] files)
        {
            // CLEAR THE LIST OF EXISTING ITEMS
            int oldSize = fileNodes.size();
            // THE OLD SIZE IS SAVED BEFORE CLEARING SO THE REMOVAL EVENT CAN COVER THE PREVIOUS
            // ROWS. AN EMPTY ARRAY LEAVES THE LIST EMPTY.
            fileNodes.clear();

            // ADD THE FILES TO THE LIST
            for (int i = 0, size = files.length; i < size; i++)
            {
                fileNodes.add(new FileNode(files[i]));
            }

            // REMOVAL IS FIRED BEFORE ADDITION, SO THE JLIST DROPS THE OLD ROWS BEFORE IT LAYS OUT
            // THE NEW ONES.
            fireIntervalRemoved(this, 0, oldSize);
            fireIntervalAdded(this, 0, fileNodes.size());
        }

        public class FileNode
        {
            private File file;

            public FileNode(File file)
            {
                this.file = file;
            }

            public File getFile()
            {
                return file;
            }
            
            // THE STRING RETURNED HERE WILL BE DIPLAYED BY THE LIST
            public String toString()
            {
                // ONLY THE FILE NAME IS SHOWN. FILES WITH THE SAME NAME IN DIFFERENT FOLDERS LOOK
                // IDENTICAL IN THE LIST.
                return file.getName();
            }
        }
    }

    // CUSTOM CELL RENDERER.
    protected class ListCellRenderer extends DefaultListCellRenderer
    {
        private Icon icon;
        private Font font;
        private Font cvFont;
        
        public ListCellRenderer()
        {
            icon = new KFileIcon(new Dimension(12,14));
            font = new Font(getFont().getName(), getFont().getStyle(), 11);
            cvFont = new Font(getFont().getName(), Font.BOLD | Font.ITALIC, 11);
        }
        
        /**
         * THE CALL TO super SETS TEXT, COLOURS AND ICON FIRST. THE ICON AND FONT ARE SET
         * AFTERWARDS SO THEY OVERRIDE THOSE DEFAULTS.
         */
        public Component getListCellRendererComponent(final JList list, Object value, int item, boolean isSelected, boolean cellHasFocus)
        {
            Component c = super.getListCellRendererComponent(list, value, item, isSelected, cellHasFocus);
            
            File file = getFile(value);
            if (file != null)
            {
                // THE LINK IS RESOLVED FIRST SO THE ICON MATCHES THE TARGET FILE TYPE. A NULL FILE
                // KEEPS WHATEVER ICON super SET.
                setIcon(com.caltavel.ui.util.Utilities.getFileIcon(Utilities.resolveLink(file.getAbsolutePath())));
            }
            
            // EVERY ROW USES THE SAME 11 POINT FONT IN THE INHERITED STYLE.
            setFont(font);
            
            return c;
        }
        
        protected File getFile(Object value)
        {
           // EVERY LIST VALUE MUST BE A FileNode. ANY OTHER VALUE FAILS THE CAST.
           return ((FileVersionModel.FileNode)value).getFile();
        }
    }

    protected class ButtonActionController implements ActionListener
    {
        /**
         * DISPATCHES ON THE ACTION COMMAND SET ON EACH BUTTON. COMMANDS WITH NO BRANCH HERE DO
         * NOTHING.
         */
        public void actionPerformed(ActionEvent e)
        {
            String cmd = e.getActionCommand();
            if ("version".equals(cmd))
            {
                System.out.println("--> VERSION <--");
                controller.version();
            }
            else if ("rollback".equals(cmd))
            {
                System.out.println("--> ROLLBACK <--");
                try
                {
                    // A MissingResourceException IS ONLY PRINTED. THE USER GETS NO DIALOG AND THE
                    // VIEW IS NOT REFRESHED HERE.
                    controller.rollback();
                }
                catch (MissingResourceException x)
                {
                    x.printStackTrace();
                }
            }
            else if ("syncversion".equals(cmd))
            {
                int result = Confirmation.confirmSyncDraft("Are you sure you want to replace your current version with the selected version?");

                if (result == JOptionPane.YES_OPTION)
                {
                    // BOTH SYNC COMMANDS REPLACE THE DRAFT THROUGH syncDraftWithFile. THEY RELY ON
                    // THE BUTTON BEING ENABLED ONLY WHILE A ROW IS SELECTED, BECAUSE A NULL NODE
                    // WOULD THROW HERE.
                    FileVersionModel.FileNode node = (FileVersionModel.FileNode)versions.getSelectedValue();
                    syncDraftWithFile(node.getFile());
                }
            }
            else if ("syncdraft".equals(cmd))
            {
                int result = Confirmation.confirmSyncDraft("Are you sure you want to replace your current version with the selected version?");

                if (result == JOptionPane.YES_OPTION)
                {
                    FileVersionModel.FileNode node = (FileVersionModel.FileNode)drafts.getSelectedValue();
                    syncDraftWithFile(node.getFile());
                }
            }
        }
    }
    
    // TRACK FOCUS ON THE FILE LISTS.
    protected class FocusController extends FocusAdapter
    {
        private String syncCmd;
        
        public FocusController(String syncCmd)
        {
            super();
            this.syncCmd = syncCmd;
        }
        
        /**
         * ON REGAINING FOCUS THE SYNC BUTTON IS RE-ENABLED IF A ROW IS STILL SELECTED, SINCE
         * focusLost TURNED IT OFF.
         */
        public void focusGained(FocusEvent e)
        {
            JList list = (JList)e.getSource();
            list.setSelectionBackground(UIManager.getColor("selectionBackground"));
            list.setSelectionForeground(UIManager.getColor("selectionForeground"));
            enableButton(list);
        }

        /**
         * FOCUS LEAVING THE LIST ALWAYS DISABLES ITS SYNC BUTTON, EVEN IF A ROW STAYS SELECTED.
         */
        public void focusLost(FocusEvent e)
        {
            // RESTORE THE COLOR OF THE LIST
            JList list = (JList)e.getSource();
            list.setSelectionBackground(UIManager.getColor("noFocusSelectionBackground"));
            list.setSelectionForeground(UIManager.getColor("noFocusSelectionForeground"));

            // DISABLE THE SYNC BUTTON
            enableSyncButton(syncCmd, false);
        }
        
        protected void enableButton( JList list )
        {
            // ENABLE THE APPROPRIATE BUTTONS.
            int selRow = list.getSelectedIndex();
            if (selRow > -1)
                enableSyncButton(syncCmd, true);
            else
                enableSyncButton(syncCmd, false);
        }
    }

    // ENABLE THE SYNC BUTTON DEPENDING ON THE SELECTED ITEM.
    protected class ListSelectionController implements ListSelectionListener
    {
        private String syncCmd;
        
        public ListSelectionController(String syncCmd)
        {
            this.syncCmd = syncCmd;
        }
        
        public void valueChanged( ListSelectionEvent e )
        {
            // EVENTS FIRED WHILE THE SELECTION IS STILL CHANGING, SUCH AS DURING A DRAG, ARE
            // SKIPPED. THE BUTTON IS UPDATED ONCE THE SELECTION SETTLES.
            if (!e.getValueIsAdjusting())
            {
                enableButton((JList)e.getSource());
            }
        }
        
        protected void enableButton( JList list )
        {
            // THE SYNC BUTTON IS ONLY ENABLED WHILE AN ITEM IS SELECTED.
            int selRow = list.getSelectedIndex();
            if (selRow > -1)
                enableSyncButton(syncCmd, true);
            else
                enableSyncButton(syncCmd, false);
        }
    }
    
    // OPEN THE SELECTED FILE WHEN IT IS DOUBLE CLICKED.
    protected class OpenFileController extends MouseAdapter
    {
        public void mousePressed(MouseEvent e)
        {
            // ON A DOUBLE CLICK THE FIRST PRESS HAS ALREADY SELECTED THE ROW, SO THE SELECTED
            // VALUE IS THE CLICKED FILE.
            if (e.getClickCount() == 2)
            {
                JList list = (JList)e.getSource();
                // A DOUBLE CLICK ON EMPTY SPACE WITH NOTHING SELECTED GIVES NULL AND IS IGNORED.
                FileVersionModel.FileNode node = (FileVersionModel.FileNode)list.getSelectedValue();
                if (node != null)
                {
                    // OPEN THE FILE BASED ON WHETHER IT IS A DRAFT INTERNAL LIST OR A VERSION FILES LIST.
                    int result = controller.openVersionOrDraft(node.getFile());
                    // A NON-ZERO RESULT IS ONLY LOGGED TO THE CONSOLE. NOTHING IS SHOWN TO THE
                    // USER.
                    if (result != 0)
                    {
                        System.out.println("--> OPEN FILE RETURN A NON-ZERO RESULT [" + result + "]");
                    }
                }
            }
        }
    }
}
