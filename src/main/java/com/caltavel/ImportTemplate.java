/*
 * Lists template files in a sortable three-column table of name, contributor and modification
 * time, and shows the description of a single selected row below it. Each row is a TemplateNode
 * that reads its values lazily from a TemplateHeadersCache. There is one such cache per template
 * directory, backed by a TemplateHeaders.xml property list in that directory. When a file's
 * headers are missing there, they are read from the template file itself and stored. showAsDialog
 * wraps a new instance in a modal dialog, and its buttons and double-clicks set the shared static
 * result, which it returns once the dialog closes.
 */
package com.caltavel;

import com.caltavel.components.template.Template;
import com.caltavel.ui.KSortableTable;
import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.table.TableSorter;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

/**
 * This is a view that will list all of the Templates we know about, and allow
 * the user to pick one in order to create an IdeaPage.
 *
 */
public class ImportTemplate extends JPanel
{
    private static transient Logger LOG = Logger.getLogger(ImportTemplate.class);

    /** Creates a new ImportTemplate */
    public ImportTemplate()
    {
        // Build the GUI
        initComponents();
    }

    private void initComponents()
    {
        templateListingScrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        descriptionScrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        templatesTable = new KSortableTable();
        selectedTemplateDescriptionLabel = new JLabel();
        descriptionSelectedTemplateValue = new JTextArea();
        buttonsPanel = new JPanel();
        useTemplateButton = new JButton();
        cancelButton = new JButton();

        setLayout(new BorderLayout());

        JPanel tablePane = new JPanel(new BorderLayout());

        templateListingScrollPane.setToolTipText("Click on an entry in this list to see the description");
        templateTableModel = new TemplateTableModel();
        templatesTable.setModel(templateTableModel);

        templatesTable.getSelectionModel().addListSelectionListener(new DescriptionValueController());
        templateListingScrollPane.setViewportView(templatesTable);
        // Column 0 exists only after setModel, as JTable builds its columns from the model; it
        // gets 225 pixels of the 400 pixel wide viewport.
        templatesTable.getColumnModel().getColumn(0).setPreferredWidth(225);
        templatesTable.setRowHeight(18);
        templatesTable.setPreferredScrollableViewportSize(new Dimension(400, 200));

        tablePane.add(templateListingScrollPane, BorderLayout.CENTER);
        templateListingScrollPane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, KColor.COMPONENT_BORDER_COLOR));

        JPanel descriptionPane = new JPanel(new BorderLayout());

        selectedTemplateDescriptionLabel.setText("Description of selected Template:");
        selectedTemplateDescriptionLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        selectedTemplateDescriptionLabel.setFocusable(false);
        descriptionPane.add(selectedTemplateDescriptionLabel, BorderLayout.NORTH);

        descriptionSelectedTemplateValue.setEditable(false);
        descriptionSelectedTemplateValue.setToolTipText("Description of template, as provided by the Contributor");
        descriptionSelectedTemplateValue.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        descriptionSelectedTemplateValue.setLineWrap(true);
        descriptionSelectedTemplateValue.setWrapStyleWord(true);
        descriptionScrollPane.setViewportView(descriptionSelectedTemplateValue);
        descriptionPane.add(descriptionScrollPane, BorderLayout.CENTER);
        descriptionPane.setPreferredSize(new Dimension(400, 100));
        descriptionScrollPane.setPreferredSize(new Dimension(400, 100));
        descriptionScrollPane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1,
                        KColor.COMPONENT_BORDER_COLOR));

        buttonsPanel.setFocusable(false);
        buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        // Hidden by default, so an embedded ImportTemplate shows only the table and description;
        // showAsDialog makes it visible.
        buttonsPanel.setVisible(false);
        useTemplateButton.setText("Use this Template");
        useTemplateButton.setToolTipText("Use the selected Template to create a new set of Idea Pages, which will be located within your current Idea Page");
        cancelButton.setText("Cancel");
        // With the right-aligned FlowLayout the last button added sits rightmost: Cancel on most
        // systems, the action button on Mac OS X.
        if (! Utilities.isMacOSX())
        {
            buttonsPanel.add(useTemplateButton);
            buttonsPanel.add(cancelButton);
        }
        else
        {
            buttonsPanel.add(cancelButton);
            buttonsPanel.add(useTemplateButton);
        }

        JPanel templateInfoPane = new JPanel(new BorderLayout());

        templateInfoPane.add(tablePane, BorderLayout.CENTER);
        templateInfoPane.add(descriptionPane, BorderLayout.SOUTH);

        add(templateInfoPane, BorderLayout.CENTER);
        add(buttonsPanel, BorderLayout.SOUTH);
    }

    /**
     * Replaces every row; elements must be File objects, and null leaves the table empty.
     */
    public void setTemplateFiles(List templateFiles)
    {
        this.templateTableModel.setModel(templateFiles);
    }

    /**
     * Returns the model's live list of TemplateNode objects, not the File list given to
     * setTemplateFiles.
     */
    public List getTemplateFiles()
    {
        return templateTableModel.getModel();
    }

    class DescriptionValueController implements ListSelectionListener
    {
        public void valueChanged(ListSelectionEvent e)
        {
            // Ignore everything if we're in the middle of adusting the list selection
            if (!e.getValueIsAdjusting())
            {
                // Get the index of the selected template
                int[] rows = templatesTable.getSelectedRows();
                // Only exactly one selected row shows a description, and no selection or several
                // clear the text. The view row is mapped through the sorter before it indexes the
                // model.
                if (rows.length == 1)
                {
                	int row = templatesTable.convertSelectedRowToModel(rows[0]);
                	TemplateNode node = templateTableModel.getTemplateNode(row);
                	descriptionSelectedTemplateValue.setText(node.getDescription());
                }
                else
                {
                	descriptionSelectedTemplateValue.setText("");
                }
            }
        }
    }

    class TemplateTableModel extends AbstractTableModel
    {
        /**
         * One TemplateNode per file, in the order the files were given; the table's sorting only
         * reorders the view.
         */
        private List nodes = new ArrayList();

        public TemplateTableModel()
        {
        }

        /**
         * Announces removal of the old rows, then insertion of the new ones. For example, 3 rows
         * replaced by 5 fires a deletion of rows 0 to 2, then an insertion of rows 0 to 4.
         */
        public void setModel(List templateFiles)
        {
            // Captured before clearing so the deletion event covers exactly the rows the table
            // last showed.
            int oldSize = nodes.size();

            nodes.clear();
            if (templateFiles != null)
            {
                int size = templateFiles.size();
                for (int i = 0; i < size; i++)
                {
                    // A non-File element throws ClassCastException, leaving the nodes read so far
                    // in place without any table event.
                    File file = (File)templateFiles.get(i);
                    nodes.add(new TemplateNode(file));
                }
            }

            if (oldSize > 0)
            {
                fireTableRowsDeleted(0, oldSize - 1);
            }
            if (nodes.size() > 0)
            {
                fireTableRowsInserted(0, nodes.size() - 1);
            }
        }

        public List getModel()
        {
            return nodes;
        }

        public String getColumnName(int column)
        {
        	switch (column)
        	{
	        	case 0:
	        		return "Name of Template";
	        	case 1:
	        		return "Contributor";
	        	case 2:
	        		return "Last Modified";
	        	default:
	        		return "";
        	}
        }

        /**
         * Fixed at three, matching the names in getColumnName; any other column index gets an
         * empty name and value.
         */
        public int getColumnCount()
        {
            return 3;
        }

        public int getRowCount()
        {
            return nodes.size();
        }

        public TemplateNode getTemplateNode(int row)
        {
        	return (TemplateNode)nodes.get(row);
        }

        public Object getValueAt(int row, int column)
        {
            TemplateNode node = (TemplateNode)nodes.get(row);
            switch (column)
            {
	        	case 0:
	        		return node.getName();
	        	case 1:
	        		return node.getContributor();
	        	case 2:
	        		// Wrapped in CustomDateFormat for display; a template with no "modified"
	        		// header shows time 0.
	        		return new CustomDateFormat(new Date(node.getModified()));
	        	default:
	        		return "";
	        }
        }
    }

    public class TemplateNode
    {
    	/**
    	 * Cleared once a lookup finds no headers for the file, after which every getter returns
    	 * its default without reading the cache again.
    	 */
    	private boolean validTemplate = true;
    	private File templateFile;
        private long lastModified;
    	private String name;
    	private String description;
    	private String contributor;
    	private String type;
    	/**
    	 * -1 marks "not read yet", where the other cached fields use null.
    	 */
    	private long modified = -1;

        public TemplateNode(File templateFile)
        {
        	this.templateFile = templateFile;
        }

        public File getTemplateFile()
        {
            return templateFile;
        }

        /**
         * Each getter reads its header once and keeps it, because isDirty always returns false.
         * The keys are title, description, creator, modified and type, and missing values fall
         * back to fixed defaults such as "Missing Information" or "BAD TEMPLATE".
         */
        public String getName()
        {
        	if (isDirty() || name == null)
        	{
        		name = getHeaderValueFor("title", "Missing Information");
        	}
            return name;
        }

        public String getDescription()
        {
        	if (isDirty() || description == null)
        	{
        		description = getHeaderValueFor("description", "Missing Information");
        	}
            return description;
        }

        public String getContributor()
        {
        	if (isDirty() || contributor == null)
        	{
        		contributor = getHeaderValueFor("creator", "BAD TEMPLATE");
        	}
            return contributor;
        }

        public long getModified()
        {
        	if (isDirty() || modified == -1)
        	{
        		modified = getHeaderValueFor("modified", 0L);
        	}
            return modified;
        }

        public String getType()
        {
        	if (isDirty() || type == null)
        	{
        		type = getHeaderValueFor("type", "");
        	}
            return type;
        }

        /**
         * A header value present under this key must be a String, or the cast throws.
         */
        public String getHeaderValueFor(String key, String defaultValue)
        {
        	Object obj = getCachedHeaderValueFor(key);
        	if (obj != null)
        	{
        		return (String)obj;
        	}
        	return defaultValue;
        }

        /**
         * Numeric headers may be any Number and are converted with longValue; "modified" is stored
         * from the file's timestamp by updateCachedHeaders.
         */
        public long getHeaderValueFor(String key, long defaultValue)
        {
        	Object obj = getCachedHeaderValueFor(key);
        	if (obj != null)
        	{
        		return ((Number)obj).longValue();
        	}
        	return defaultValue;
        }

        /**
         * Headers are looked up by the template's file name alone, within the cache of its
         * directory.
         */
        public Object getCachedHeaderValueFor(String key)
        {
        	if (!validTemplate)
        	{
        		return null;
        	}
            // Look up the template's headers, reloading them from the template file when missing
            TemplateHeadersCache templateHeadersCache = getTemplateHeadersCacheFor(templateFile);
            Map headers = templateHeadersCache.getCachedHeaders(templateFile.getName());
            // isDirty is always false, so a reload happens only when the cache holds no non-empty
            // headers under this name.
            if (headers == null || isDirty())
            {
                templateHeadersCache.updateCachedHeaders(templateFile);
                headers = templateHeadersCache.getCachedHeaders(templateFile.getName());
            }
            lastModified = templateFile.lastModified();

	        // A null after the reload means the file yielded no headers, so the node is marked
	        // invalid and no later call retries.
	        if (headers != null)
	        {
	        	return headers.get(key);
	        }
	        else
	        {
	        	validTemplate = false;
	        	return null;
	        }
        }

        public boolean isDirty()
        {
            return false;
        }
    }

    /**
     * Keyed by the absolute path of a template's parent directory, so all templates in one
     * directory share one cache; the map holds its keys weakly.
     */
    private Map templateHeadersCaches = new WeakHashMap();

    /**
     * Returns the cache for the file's directory, creating it on first use over
     * TemplateHeaders.xml in that same directory; the file must have a parent directory.
     */
    public TemplateHeadersCache getTemplateHeadersCacheFor(File file)
    {
        Object obj = templateHeadersCaches.get(file.getParentFile().getAbsolutePath());
        if (obj != null)
        {
            return (TemplateHeadersCache)obj;
        }
        TemplateHeadersCache cache = new TemplateHeadersCache(new File(file.getParentFile().getAbsolutePath(), "TemplateHeaders.xml"));
        templateHeadersCaches.put(file.getParentFile().getAbsolutePath(), cache);
        return cache;
    }

    class TemplateHeadersCache
    {
        private Map EMPTY_MAP = new HashMap();

        private File headersFile;
        private PropertyList plist;

        public TemplateHeadersCache(File headersFile)
        {
            this.headersFile = headersFile;
            plist = new PropertyList(headersFile);
        }

        public Map getCachedHeaders(String id)
        {
            // Any empty result, including EMPTY_MAP itself, is reported as null, so callers treat
            // empty and missing headers the same way.
            Map headers = plist.get(id, EMPTY_MAP);
            if (!headers.isEmpty())
            {
                return headers;
            }

            return null;
        }

        protected void putHeaders(String id, Map headers)
        {
            plist.put(id, headers);
        }

        /**
         * Reads the headers from the template through Template.getTemplateFileHeaders and adds a
         * "modified" entry from the file's last-modified time, which feeds the Last Modified
         * column. It then stores them under the file name.
         */
        public void updateCachedHeaders(File template)
        {
            String id = template.getName();
            PropertyList headers = Template.getTemplateFileHeaders(template);
            headers.put("modified", template.lastModified());
            Map map = headers.getDataStore();
            putHeaders(id, map);
        }
    }

    private JScrollPane templateListingScrollPane;
    private KSortableTable templatesTable;
    private JLabel selectedTemplateDescriptionLabel;
    private JScrollPane descriptionScrollPane;
    private JTextArea descriptionSelectedTemplateValue;
    private JPanel buttonsPanel;
    private JButton useTemplateButton;
    private JButton cancelButton;

    private List templates;
    private TemplateTableModel templateTableModel;
    private TableSorter tableSorter;

    /**
     * Static, so all instances and dialogs share one result; showAsDialog writes it through an
     * instance reference and returns it after the dialog closes.
     */
    private static ImportTemplateResult result;

    /**
     * Collects the selected rows, mapped from view to model order, into a new result and stores it
     * as the shared result; with nothing selected the result holds an empty list.
     */
    public ImportTemplateResult getImportTemplateResult()
    {
        int[] rows = templatesTable.getSelectedRowsToModel();
        List templateNodes = new ArrayList();
        for (int i=0; i<rows.length; i++)
        {
            templateNodes.add(templateTableModel.getTemplateNode(rows[i]));
        }
        this.result = new ImportTemplateResult(templateNodes);
        return this.result;
    }

    public JTable getTemplatesTable()
    {
    	return templatesTable;
    }

    protected void rebuild()
    {
    }

    /**
     * Shows an ImportTemplate as a modal dialog centered on the screen.
     */
    public static ImportTemplateResult showAsDialog(Frame frame, String title, String actionBtnText, List templateFiles)
    {
        final ImportTemplate it = new ImportTemplate();
        // Clears any earlier outcome, so closing the dialog without either button returns null.
        it.result = null;
        it.buttonsPanel.setVisible(true);
        it.setTemplateFiles(templateFiles);
        it.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        final JDialog dialog = new JDialog(frame, title, true);
        dialog.getContentPane().add(it);
        // Enter triggers Cancel rather than the action button.
        dialog.getRootPane().setDefaultButton(it.cancelButton);
        if (actionBtnText != null)
    	{
	        it.useTemplateButton.setText(actionBtnText);
    	}
        it.useTemplateButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Every selected row, mapped to model order, goes into the result; with none
                // selected it holds an empty list rather than being null.
                int[] rows = it.templatesTable.getSelectedRowsToModel();
                List templateNodes = new ArrayList();
	            for (int i=0; i<rows.length; i++)
		        {
		            templateNodes.add(it.templateTableModel.getTemplateNode(rows[i]));
		        }
	            it.result = new ImportTemplateResult(templateNodes);
                dialog.dispose();
            }
        });

        it.cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                it.result = null;
            	dialog.dispose();
            }
        });

        it.templatesTable.addMouseListener(new MouseAdapter()
    	{
    		public void mouseClicked(MouseEvent e)
    		{
    			// True for click counts 2, 4 and so on, so a double-click picks the clicked row
    			// while a triple-click does not.
    			if (e.getClickCount() % 2 == 0)
    			{
                    int row = it.templatesTable.rowAtPointToModel(e.getPoint());
                    // A negative row means no row was under the pointer, and the dialog then stays
                    // open.
                    if (row > -1)
                    {
                        List templateNodes = new ArrayList();
                        templateNodes.add(it.templateTableModel.getTemplateNode(row));
        	            it.result = new ImportTemplateResult(templateNodes);
                        dialog.dispose();
                    }
                }
    		}
    	});

        // Determine initial bounds for the dialog
        dialog.setSize(new Dimension(550, 350));
        // Passing null centres the dialog on the screen, and its size stays fixed at 550 by 350.
        dialog.setLocationRelativeTo(null);
        dialog.setResizable(false);
        // show blocks until the modal dialog is disposed by a handler above or closed, so result
        // holds the outcome when it is read next.
        dialog.show();
        return result;
    }

    public static ImportTemplateResult showAsDialog(Frame frame, String title, List templateFiles)
    {
    	// Keeps the default "Use this Template" button label.
    	return showAsDialog(frame, title, null, templateFiles);
    }

    public static class ImportTemplateResult
    {
    	private List templateNodes;
    	public ImportTemplateResult(List templateNodes)
    	{
    		this.templateNodes = templateNodes;
    	}

        public List getSelectedTemplateNodes()
        {
        	return templateNodes;
        }

        /**
         * Builds a new list holding each node's template file, in the order of the nodes.
         */
        public List getTemplateFiles()
        {
            List list = new ArrayList();
            for (int i=0; i<templateNodes.size(); i++)
            {
                list.add(((TemplateNode)templateNodes.get(i)).getTemplateFile());
            }
            return list;
        }
    }
}
