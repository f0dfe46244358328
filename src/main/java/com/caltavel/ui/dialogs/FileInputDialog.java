/*
 * Lets the user pick a file by searching an index of file names as they type, and lists the
 * matches in a table. Selecting or double-clicking rows, using the file browser, or typing a web
 * address hands files or a URL to the AddFile target and closes the dialog. One CardLayout swaps
 * the content between the search results, an index prompt, a wait pane and a finish pane. A second
 * CardLayout swaps the index button for a small progress bar. Events from the Index drive those
 * swaps and re-run the search, and searches are queued on the event thread through searchLater.
 * The table model reads its rows straight from the Search object, so every repaint sees that
 * object's current results.
 */
package com.caltavel.ui.dialogs;

import com.caltavel.search.Index;
import com.caltavel.search.IndexEvent;
import com.caltavel.search.IndexEventListener;
import com.caltavel.search.IndexUpdateThread;
import com.caltavel.search.Search;
import com.caltavel.ui.AddFile;
import com.caltavel.ui.swing.KFileIcon;
import com.caltavel.ui.VerticalFlowLayout;
import com.caltavel.ui.swing.KUtilities;
import com.caltavel.ui.util.Resources;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.TableHeaderUI;
import javax.swing.plaf.basic.BasicPanelUI;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Builds on TextSearchInputDialog, using its textField, searchButton, deleteButton, results window
 * and show/hide calls, and plugs in its own content through setSearchContainer.
 */
public class FileInputDialog extends TextSearchInputDialog {
	
	/**
	 * Each button's icons are loaded once for the class; the create methods use the ON, OVER,
	 * PRESS and OFF variants as the normal, rollover, pressed and disabled images.
	 */
	private final static Icon fileON = Resources.getInstance().getIconResource("filesoncolor.png");
	private final static Icon fileOVER = Resources.getInstance().getIconResource("filesovercolor.png");
	private final static Icon filePRESS = Resources.getInstance().getIconResource("filespresscolor.png");
	private final static Icon infoON = Resources.getInstance().getIconResource("infooncolor.png");
	private final static Icon infoOVER = Resources.getInstance().getIconResource("infoovercolor.png");
	private final static Icon infoPRESS = Resources.getInstance().getIconResource("infopresscolor.png");
	private final static Icon addON = Resources.getInstance().getIconResource("addonpshape.png");
	private final static Icon addPRESS = Resources.getInstance().getIconResource("addpresspshape.png");
	private final static Icon addOFF = Resources.getInstance().getIconResource("addoffpshape.png");
	private final static Icon indexON = Resources.getInstance().getIconResource("indexonpshape.png");
	private final static Icon indexPRESS = Resources.getInstance().getIconResource("indexpresspshape.png");

	/**
	 * Shared by search() and SearchResultsTableModel: whatever the last query left in it is what
	 * the table shows.
	 */
	private Search searcher;
	private Index indexer;
	private AddFile addFile;
	
	private JButton fileButton;
	private JButton addButton;
	
	private JScrollPane scrollPane;
	private JPanel bottomPanel;
	/**
	 * When true, every key release in the text field starts a search; when false, only
	 * actionKeyPressed or the search button do.
	 */
	private boolean dynamicSearch = true;
	/**
	 * Switches the content among the cards "search", "index", "wait" and "finish" added at the end
	 * of initComp.
	 */
	private CardLayout cardLayout = new CardLayout();
	private JPanel cards;
	private JLabel searchCountLabel;
	private JButton chooseFoldersButton;
	/**
	 * Flips indexButtonCardPane between the index button ("index") and the small progress pane
	 * ("wait").
	 */
	private CardLayout indexButtonCardLayout = new CardLayout();
	
	private SearchResultsTableModel resultModel;
	private JTable resultsTable;
	
	/**
	 * A single instance serves both the index button and chooseFoldersButton, so its
	 * IndexFileDialog is built once and shared; the action command tells the two buttons apart.
	 */
	private IndexSettingsButtonActionListener indexButtonAction;

	public FileInputDialog(Search searcher, Index indexer, AddFile addFile) {
		this(null, searcher, indexer, addFile);
	}
	
	/**
	 * The fields must be set before initComp, because initComp registers listeners on searcher and
	 * indexer. indexButtonCardPane is a field initializer, so it runs after super returns and is
	 * ready when initComp uses it.
	 */
	public FileInputDialog(Frame frame, Search searcher, Index indexer, AddFile addFile) {
		super(frame, "Add File", "Enter file name here.", null);
		this.searcher = searcher;
		this.indexer = indexer;
		this.addFile = addFile;
		initComp();
		// re-indexes the chosen folders as their files change; a daemon, so it never holds up quit
		IndexUpdateThread indexUpdater = new IndexUpdateThread(indexer);
		indexUpdater.setDaemon(true);
		indexUpdater.start();
	}
	
	protected void initComp() {
		// Listeners are registered before any search or indexing starts, so no early event is
		// missed.
		searcher.addSearchListener(new SearchListener());
		indexer.addIndexListener(new IndexListener());
		
		addSearchActionListener(new SearchButtonActionListener());
		
		resultModel = new SearchResultsTableModel();
		
		searchCountLabel = new JLabel();
		// The client property holds the fixed prefix, so each count update rebuilds the text from
		// it, e.g. 12 hits gives "Total matches: 12".
		searchCountLabel.putClientProperty("text", "Total matches: ");
		searchCountLabel.setText((String) searchCountLabel.getClientProperty("text") + 0);
		setFont(searchCountLabel, Font.PLAIN, 10, new Color(75,75,75));
		searchCountLabel.setBorder(BorderFactory.createEmptyBorder(2,5,1,2));

		// Custom table header ui that paints nothing
	    TableHeaderUI headerUI = new TableHeaderUI() {
	        public void paint(Graphics g, JComponent c) { }
	    };
	    // The header is kept but draws nothing; column 0's header value is set once, from the
	    // initial count text.
	    JTableHeader header = new JTableHeader();
	    header.setUI(headerUI);
		resultsTable = new JTable(resultModel);
		resultsTable.setTableHeader(header);
		resultsTable.setFocusable(false);
		resultsTable.addMouseListener(new ResultTableMouseListener());
		resultsTable.getSelectionModel().addListSelectionListener(new ResultTableSelectionListener());
		// The editor replaces the static info image with a live button; it is reachable because
		// the model marks column 0 as editable.
		resultsTable.getColumnModel().getColumn(0).setCellRenderer(new ColumnOneRenderer());
		resultsTable.getColumnModel().getColumn(0).setCellEditor(new ColumnOneEditor());
		resultsTable.setRowHeight(20);
		scrollPane = new JScrollPane(resultsTable);
		scrollPane.setFocusable(false);
		scrollPane.getVerticalScrollBar().setFocusable(false);
		resultsTable.getColumnModel().getColumn(0).setHeaderValue(searchCountLabel.getText());
		
		/*
		 * Create button pane to hold add and index buttons
		 */
		bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY,1));
		
		JPanel leftButtonPane = new JPanel(new BorderLayout());
		JCheckBox addComment = new JCheckBox("Add comment");
		addComment.setFocusable(false);
		addComment.setEnabled(false);
		addComment.setSelected(true);
		addComment.setToolTipText("Add a comment to the file before adding");
		setFont(addComment, Font.PLAIN, 10, new Color(75,75,75));
		addComment.setFocusable(false);
		addComment.setVerticalAlignment(SwingConstants.CENTER);
		JPanel commentPanel = new JPanel();
		commentPanel.setBorder(BorderFactory.createEmptyBorder(4,0,0,0));
		commentPanel.add(addComment);
		bottomPanel.add(commentPanel, BorderLayout.WEST);
		
		indexButtonAction = new IndexSettingsButtonActionListener();
		JPanel buttonPane = new JPanel();
		
		// Shown in the button row while indexing runs; indeterminate because no progress amount is
		// reported.
		final JProgressBar pbar1 = new JProgressBar();
		pbar1.setFocusable(false);
		pbar1.setPreferredSize(new Dimension(70,12));
		pbar1.setIndeterminate(true);
		
		final JLabel pbarLabel1 = new JLabel("Indexing ");
		pbarLabel1.setFocusable(false);
		setFont(pbarLabel1, Font.PLAIN, 10, new Color(75,75,75));

		final JPanel waitPane1 = new JPanel();
		waitPane1.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		waitPane1.add(pbarLabel1);
		waitPane1.add(pbar1);
		
		// These card names must match the ones IndexListener passes to indexButtonCardLayout.
		indexButtonCardPane.add(createIndexButton(),"index");
		indexButtonCardPane.add(waitPane1,"wait");
		buttonPane.add(indexButtonCardPane);
		buttonPane.add(createAddButton());
		bottomPanel.add(buttonPane, BorderLayout.EAST);
		
		// search card: count label, results and bottom panel
		JPanel searchPane = new JPanel(new BorderLayout());
		searchPane.add(searchCountLabel,BorderLayout.NORTH);
		searchPane.add(scrollPane,BorderLayout.CENTER);
		searchPane.add(bottomPanel,BorderLayout.SOUTH);
		
		// Prompt card shown when no index exists yet; it explains the need to index and offers
		// chooseFoldersButton.
		JPanel indexPane = new JPanel(new VerticalFlowLayout());
		JLabel indexTitle = new JLabel("Caltavel Search");
		indexTitle.setFocusable(false);
		setFont(indexTitle, Font.PLAIN, 16, new Color(75,75,75));
		indexTitle.setBorder(BorderFactory.createEmptyBorder(20,50,10,50));
		
		JTextArea indexLabel = new JTextArea("In order to use the searching capabilities in Caltavel you must first index your " +
				"folders. Press the \"Choose Folders\" button below to choose the folders to index.");
		setFont(indexLabel, Font.PLAIN, 12, new Color(75,75,75));
		indexLabel.setBorder(BorderFactory.createEmptyBorder(0,50,20,50));
		indexLabel.setEditable(false);
		indexLabel.setFocusable(false);
		indexLabel.setLineWrap(true);
		indexLabel.setWrapStyleWord(true);
		indexLabel.setAlignmentX(0.5f);
		indexLabel.setAlignmentY(0.5f);
		indexLabel.setOpaque(false);
		
		chooseFoldersButton = new JButton("Choose Folders");
		chooseFoldersButton.addActionListener(indexButtonAction);
		chooseFoldersButton.setFocusable(false);
		// The "choose" command makes the shared listener open the folder dialog and then, if
		// folders exist, relabel this button.
		chooseFoldersButton.setActionCommand("choose");
		
		JPanel cbp = new JPanel();
		cbp.add(chooseFoldersButton);
		
		
		indexPane.add(indexTitle);
		indexPane.add(indexLabel);
		indexPane.add(cbp);
		
		// Full-size wait card "wait", with the same indeterminate bar at a larger font.
		final JProgressBar pbar = new JProgressBar();
		pbar.setIndeterminate(true);
		final JLabel pbarLabel = new JLabel("Indexing ");
		setFont(pbarLabel, Font.PLAIN, 14, new Color(75,75,75));

		final JPanel waitPane = new JPanel();
		waitPane.setBorder(BorderFactory.createEmptyBorder(100,50,50,50));
		waitPane.add(pbarLabel);
		waitPane.add(pbar);
		
		final JLabel finishedLabel = new JLabel("Finished indexing.");
		setFont(finishedLabel, Font.PLAIN, 18, new Color(75,75,75));
		final JPanel finishPane = new JPanel();
		finishPane.setBorder(BorderFactory.createEmptyBorder(100,50,50,50));
		finishPane.add(finishedLabel);
		
		
		// "search" is added first, so the CardLayout shows it until another card is chosen.
		cards = new JPanel(cardLayout);
		cards.add(searchPane,"search");
		cards.add(indexPane,"index");
		cards.add(waitPane,"wait");
		cards.add(finishPane,"finish");
		// Hands the card panel to the base class as the body of its results window.
		setSearchContainer(cards);
		
		// Registered through the base class; searches run on key release when dynamicSearch is on.
		addKeyListener(new TextFieldKeyListener());
	}
	
	/**
	 * Lays out the text row: search button on the left, text field in the middle, delete and file
	 * buttons on the right. It assigns the base class fields textField, searchButton and
	 * deleteButton.
	 */
	protected JPanel createCenterComponent(String text) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		panel.setOpaque(false);
		textField = createTextField(text);
		panel.add(textField, BorderLayout.CENTER);
		searchButton = createSearchButton();
		panel.add(searchButton, BorderLayout.WEST);
		deleteButton = createDeleteButton();
		JPanel panel2 = new JPanel(new BorderLayout());
		panel2.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		panel2.setOpaque(false);
		fileButton = createFileButton();
		panel2.add(deleteButton, BorderLayout.WEST);
		panel2.add(fileButton, BorderLayout.EAST);
		panel.add(panel2, BorderLayout.EAST);
		return panel;
	}
	
	/**
	 * No action command is set, so a click never matches "index" or "choose": it always shows the
	 * settings dialog and never relabels chooseFoldersButton.
	 */
	protected JButton createIndexButton() {
	    JButton button = new JButton(indexON);
	    button.setVerticalAlignment(SwingConstants.CENTER);
	    button.setHorizontalAlignment(SwingConstants.RIGHT);
	    button.setPressedIcon(indexPRESS);
	    button.setBorderPainted(false);
	    button.setMargin(new Insets(0, 0, 0, 0));
	    button.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
	    button.setFocusable(false);
	    button.setOpaque(false);
	    button.addActionListener(indexButtonAction);
	    button.setToolTipText("Show Index Settings");
	    return button;
	}
	
	/**
	 * Starts disabled; ResultTableSelectionListener enables it when rows are selected. It is kept
	 * in addButton for that purpose.
	 */
	protected JButton createAddButton() {
	    JButton button = new JButton(addON);
	    button.setVerticalAlignment(SwingConstants.CENTER);
	    button.setPressedIcon(addPRESS);
	    button.setDisabledIcon(addOFF);
	    button.setBorderPainted(false);
	    button.setMargin(new Insets(0, 0, 0, 0));
	    button.setBorder(BorderFactory.createEmptyBorder(3,0,0,0));
	    button.setFocusable(false);
	    button.setOpaque(false);
	    button.setEnabled(false);
	    button.addActionListener(new AddButtonActionListener());
	    button.setToolTipText("Add selected file");
	    this.addButton = button;
	    return button;
	}
	
	/**
	 * Opens the AWT FileDialog through FileButtonActionListener; a rollover icon gives hover
	 * feedback.
	 */
	protected JButton createFileButton() {
	    JButton button = new JButton(fileON);
	    button.setVerticalAlignment(SwingConstants.CENTER);
	    button.setPressedIcon(filePRESS);
	    button.setRolloverIcon(fileOVER);
	    button.setRolloverEnabled(true);
	    button.setBorderPainted(false);
	    button.setMargin(new Insets(0, 0, 0, 0));
	    button.setBorder(BorderFactory.createEmptyBorder(0,2,0,0));
	    button.setFocusable(false);
	    button.setOpaque(false);
	    button.addActionListener(new FileButtonActionListener());
	    button.setToolTipText("Show a file browser");
	    return button;
	}
	
	public void setDynamicSearch(boolean dynamicSearch) {
		this.dynamicSearch = dynamicSearch;
	}
	
	protected void setFont(Component component, int style, int size, Color color) {
		component.setFont(new Font("Geneva", style, size));
		component.setForeground(color);
	}
	
	/**
	 * Turns each selected row into a File through the model's path column (2), which the table
	 * itself never displays. With no selection nothing happens. With exactly one file, its name is
	 * echoed into the text field before the dialog hides.
	 */
	protected void addFile() {
		int[] selRow = resultsTable.getSelectedRows();
		if (selRow.length > 0) {
			File[] files = new File[selRow.length];
			for (int i = 0; i < files.length; i++) {
				files[i] = new File((String) resultModel.getValueAt(selRow[i],2));
			}
			this.addFile.add(files);
			if (selRow.length == 1) {
				setText(files[0].getName());
			}
			hide();
		}
	}
	
	/**
	 * AWT FileDialog.show blocks until the user chooses or cancels, so the directory and file are
	 * read only after the choice is made. A second click while the dialog is showing hides it
	 * instead.
	 */
	class FileButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			FileDialog fDialog = getFileDialog();
			if (!fDialog.isVisible()) {
				fDialog.show();
				String directory = fDialog.getDirectory();
				String file = fDialog.getFile();
				System.out.println("--> FIlE="+file+", DIRECTORY="+directory);
				// no file is returned when the dialog was cancelled
				if (file != null) {
					File f = new File(directory, file);
					// A path that no longer exists is ignored and the dialog stays open.
					if (f.exists()) {
						addFile.add(f);
						setText("");
						hide();
					}
				}
			} else {
				fDialog.hide();
			}
		}
	}
	
	protected FileDialog fileDialog;
	/**
	 * Created on first use and reused after that. The window holding this component is cast to
	 * Frame, so it must be a Frame or null.
	 */
	protected FileDialog getFileDialog() {
		if (fileDialog == null) {
			fileDialog = new FileDialog((Frame) SwingUtilities.windowForComponent(this), "Select A File");
		}
		return fileDialog;
	}
	
	class ResultTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// Even click counts add the selection: 2 and 4 add it, while 1 and 3 do not.
			if (e.getClickCount() % 2 == 0) {
				addFile();
			}
		}
	}
	
	class AddButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			addFile();
		}
	}
	
	class IndexSettingsButtonActionListener implements ActionListener {

		IndexFileDialog indexFileDialog;
		
		public void actionPerformed(ActionEvent e) {
			// Built on the first click with the indexed files known at that moment, then reused on
			// every later click.
			if (indexFileDialog == null) {
				indexFileDialog = new IndexFileDialog(
						indexer.getIndexedFiles(), FileInputDialog.this);
				// place the settings dialog relative to this one
				indexFileDialog.setLocationRelativeTo(FileInputDialog.this);
			}
			// folders were already chosen, so just index now
			if (e.getActionCommand().equals("index")) {
				File[] files = indexFileDialog.getSelectedFiles();
				// Indexing runs off the event thread so the UI keeps painting; IndexListener
				// reacts to the progress events.
				new IndexerThread(files).start();
				
			} else {
				indexFileDialog.show();
				// indexNow and getSelectedFiles are read as soon as show returns.
				if (indexFileDialog.indexNow()) {
					new IndexerThread(indexFileDialog.getSelectedFiles()).start();
				} else {
					// toggle index now
					if (e.getActionCommand().equals("choose")) {
						// Once folders exist, the prompt button becomes "Index Now" with the
						// command "index", so the next click indexes at once without reopening the
						// dialog.
						if (indexer.getIndexedFiles().size() > 0) {
							chooseFoldersButton.setText("Index Now");
							chooseFoldersButton.setActionCommand("index");									
						} else {
							chooseFoldersButton.setText("Choose Folders");
							chooseFoldersButton.setActionCommand("choose");									
						}
					}
				}
			}
		}
		/**
		 * One thread per request; it only passes the chosen folders to indexer.index.
		 */
		class IndexerThread extends Thread {
			File[] files;
			public IndexerThread(File[] files) {
				this.files = files;
			}
			public void run() {
				indexer.index(files);
			}
		}
	}
	
	class SearchButtonActionListener implements ActionListener {
		/**
		 * Works as a toggle: if results are visible it hides them; otherwise it searches when an
		 * index exists, or shows the index prompt when none does.
		 */
		public void actionPerformed(ActionEvent e) {
			if (hasIndex()) {
				if (!resultsAreVisible()) {
					searchRequest();
				} else {
					hideSearchResults();
				}
			} else {
				if (!resultsAreVisible()) {
					showIndexPane();
				} else {
					hideSearchResults();
				}
			}
		}
	}
	
	protected boolean hasIndex() {
		return searcher.hasIndex();
	}
	
	/**
	 * Resets the prompt button to "choose" each time, then shows the index card inside the results
	 * window.
	 */
	protected void showIndexPane() {
		chooseFoldersButton.setText("Choose Folders");
		chooseFoldersButton.setActionCommand("choose");
		cardLayout.show(cards,"index");
		showSearchResults();
	}
	
	protected void search(String text) {
		// The placeholder text kept in the "disabledText" client property counts as an empty
		// query.
		if (text.equals((String) textField.getClientProperty("disabledText"))) {
			text = "";
		}
		// Searches are queued on the event thread by searchLater, so the dialog may have closed by
		// the time this runs; a hidden dialog is left alone.
		if (isVisible()) {
			text = text.trim();
			try {
				if (text.length() > 0) {
					// join the words with AND, the last one matched as a prefix
					text = text.replaceAll(" ", " AND ") + "*";
					// Only the "name" field is searched; the count shown comes from
					// searcher.length once the search returns.
					searcher.search(text, "name");
					searchCountLabel.setText((String) searchCountLabel.getClientProperty("text") + searcher.length());
					showSearchResults();
				} else {
					// An empty query clears the results and shows a count of 0 instead of
					// searching.
					searcher.reset();
					searchCountLabel.setText((String) searchCountLabel.getClientProperty("text") + 0);
					showSearchResults();					
				}
			} catch (Exception e) {
				// A failing query, such as one the search cannot parse, leaves the results empty.
				searcher.reset();
			}
			// The selection is cleared before the refresh because row indices now refer to
			// different results; the scroll position then returns to the top.
			resultsTable.clearSelection();
			resultModel.fireTableDataChanged();
			scrollPane.getVerticalScrollBar().setValue(0);
		}
	}
	
	protected void actionKeyPressed() {
		String text = getText().trim();
		if (text.startsWith("http") || text.startsWith("https") || text.startsWith("www")) {
			try {
				if (text.startsWith("www")) {
					text = "http://" + text;
				}
				addFile.add(new URL(text));
			} catch(Exception x) {
				x.printStackTrace();
			}
		} else {
			searchRequest();
		}
	}
	
	protected void searchRequest() {
		// Every search trigger goes through this gate, so without an index the prompt card is
		// shown instead.
		if (hasIndex()) {
			searchLater();
		} else {
			showIndexPane();
		}
	}
	
	/**
	 * Searching is queued on the event thread for each request, so many quick key releases run
	 * their searches one after another, each ending with a table refresh.
	 */
	protected void searchLater() {
		SwingUtilities.invokeLater(new Runnable () {
			public void run() {
				// getText is read when the queued task runs, so it uses the text current at that
				// moment, not at the key release.
				search(getText());
			}
		});
	}
	
	class TextFieldKeyListener extends KeyAdapter {
		/**
		 * Key presses are ignored; searching happens on key release.
		 */
		public void keyPressed(KeyEvent e) {
		}
		public void keyReleased(KeyEvent e) {
			// Each release queues its own search, including releases of keys that do not change
			// the text.
			if (dynamicSearch) {
				searchRequest();
			}
		}
	}
	
	class ResultTableSelectionListener implements ListSelectionListener{
	    public void valueChanged(ListSelectionEvent e) {
	        // Enable the add button for a selection or an http(s) URL, disable it for unparsable text
	    		ListSelectionModel lsm = (ListSelectionModel) e.getSource();
	        // Only a URL parse failure disables the button; a parsable non-http URL with an empty
	        // selection leaves it as it was.
	        if (!lsm.isSelectionEmpty()) {
	        	addButton.setEnabled(true);
	        } else {
	        		try {
					URL url = new URL(getText().trim());
					if (url.getProtocol().equals("http") || 
							url.getProtocol().equals("https")) {
			        	addButton.setEnabled(true);
					}
	        		} catch(Exception x) {
		        	addButton.setEnabled(false);
	        		}
	        }
	    }
	}
	
	// *** event listener ***
	
	class SearchListener implements IndexEventListener {
		public void indexEvent(IndexEvent e) {
			// Search events are only printed; the switch acts on no type.
			System.out.println(e.getMsg());
			switch (e.getType()) {
				default :
					break;
			}
		}
	}
	
	
	/**
	 * Declared down here but initialized with the other fields, before the constructor body, so
	 * initComp can fill it.
	 */
	private JPanel indexButtonCardPane = new JPanel(indexButtonCardLayout);
	
	class IndexListener implements IndexEventListener {
		/**
		 * STARTED shows the search card and swaps the index button for the progress pane. STOPPED
		 * swaps it back and re-runs the search. INDEXING re-runs the search so results grow while
		 * indexing continues.
		 */
		public void indexEvent(IndexEvent e) {
			String text = getText().trim();
			switch (e.getType()) {
				case IndexEvent.STARTED :
					cardLayout.show(cards, "search");
					indexButtonCardLayout.show(indexButtonCardPane, "wait");
					
					break;
				case IndexEvent.STOPPED :
					indexButtonCardLayout.show(indexButtonCardPane, "index");
					searchRequest();
					break;
				case IndexEvent.INDEXING :
					searchRequest();
					break;
			}
		}
	}
	

//COLUMN ONE
	
	private final static Icon fileIcon = new KFileIcon(new Dimension(14,16));
	/**
	 * ImageIcon(String) loads from a file path, so this path is resolved against the working
	 * directory.
	 */
	private final static Icon folderIcon = new ImageIcon("resources/folder16x18.png");
	
	protected Icon getRowIcon(String path) {
		// Anything that is not a regular file, including a path that no longer exists, gets the
		// folder icon.
		File f = new File(path);
		if (f.isFile()) {
			return fileIcon;
		}
		return folderIcon;
	}
	
	/**
	 * One panel is reused for every cell, and its icon and text are overwritten on each call; the
	 * info icon on the right is a static image here.
	 */
	class ColumnOneRenderer implements TableCellRenderer {
		JPanel panel;
		JLabel icon, label = new JLabel();
		JLabel fileIcon = new JLabel();
		public ColumnOneRenderer() {
			panel = new JPanel(new BorderLayout());
			panel.setBackground(Color.WHITE);
			icon = new JLabel(infoON);
			icon.setVerticalAlignment(SwingConstants.CENTER);
			icon.setBorder(BorderFactory.createEmptyBorder(8,5,8,5));
			icon.setFocusable(false);
			icon.setOpaque(false);
			panel.add(icon, BorderLayout.EAST);
			label.setBorder(BorderFactory.createEmptyBorder(0,5,0,0));
			panel.add(label, BorderLayout.CENTER);
			fileIcon.setVerticalAlignment(SwingConstants.CENTER);
			fileIcon.setBorder(BorderFactory.createEmptyBorder(0,2,0,0));
			fileIcon.setFocusable(false);
			fileIcon.setOpaque(false);
			panel.add(fileIcon, BorderLayout.WEST);
			panel.setUI(new BasicPanelUI());
		}
		public Component getTableCellRendererComponent(JTable table, 
			Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// KUtilities sets the panel's alternating row background, and selection colors go to
			// the label.
			KUtilities.setCellRendererComponentAlternatingBackgroundColor(panel, row, isSelected);
			if (isSelected) {
				label.setBackground(table.getSelectionBackground());
				label.setForeground(table.getSelectionForeground());
			} else {
				label.setBackground(table.getBackground());
				label.setForeground(table.getForeground());
			}
			// The icon depends on the hidden path column, so it is read from the model by index
			// instead of from value.
			String path = (String) resultModel.getValueAt(row,2);
			fileIcon.setIcon(getRowIcon(path));
			label.setText((String) value);
				return panel;
		}
	}
	
	/**
	 * AbstractCellEditor accepts any event as a start to editing, so one click on a row swaps in
	 * this panel with its working info button.
	 */
	class ColumnOneEditor extends AbstractCellEditor implements TableCellEditor {
		JPanel panel;
		JButton button;
		JLabel label = new JLabel();
		JLabel fileIcon = new JLabel();
		InfoDisplayPanel infoDisplayPanel;
		public ColumnOneEditor() {
			panel = new JPanel(new BorderLayout());
			panel.setBackground(Color.WHITE);
			button = new JButton(infoON);
			button.setVerticalAlignment(SwingConstants.CENTER);
			button.setPressedIcon(infoPRESS);
			button.setRolloverIcon(infoOVER);
			button.setRolloverEnabled(true);
			button.setBorderPainted(false);
			button.setBorder(BorderFactory.createEmptyBorder(8,5,8,5));
			button.setFocusable(false);
			button.setOpaque(false);
			infoDisplayPanel = new InfoDisplayPanel();
			button.addActionListener(infoDisplayPanel);
			button.setToolTipText("Show info");
			panel.add(button, BorderLayout.EAST);
			label.setBorder(BorderFactory.createEmptyBorder(0,5,0,0));
			panel.add(label, BorderLayout.CENTER);
			fileIcon.setVerticalAlignment(SwingConstants.CENTER);
			fileIcon.setBorder(BorderFactory.createEmptyBorder(0,2,0,0));
			fileIcon.setFocusable(false);
			fileIcon.setOpaque(false);
			panel.add(fileIcon, BorderLayout.WEST);
			panel.setUI(new BasicPanelUI());
		}
		public Object getCellEditorValue() {
			// AbstractTableModel ignores setValueAt, so returning null changes no data when
			// editing stops.
			return null;
		}
		public Component getTableCellEditorComponent(JTable table, 
			Object value, boolean isSelected, int row, int column) {
			// The cell being edited is always drawn as selected.
			KUtilities.setCellRendererComponentAlternatingBackgroundColor(panel, row, true);
			label.setBackground(table.getSelectionBackground());
			label.setForeground(table.getSelectionForeground());
			String path = (String) resultModel.getValueAt(row,2);
			fileIcon.setIcon(getRowIcon(path));
			label.setText((String) value);
			return panel;
		}
	}
	
	/**
	 * Builds one undecorated info window when the editor is created, then refills it on each info
	 * button click with the selected file's name, modification date and path.
	 */
	class InfoDisplayPanel implements ActionListener {
		
		JWindow infoWindow;
		JPanel panel;
		JLabel nameLabel = new JLabel("Name:");
		JLabel pathLabel = new JLabel("Location:");
		JLabel dateLabel = new JLabel("Modified:");
		JTextArea name = new JTextArea();
		JTextArea path = new JTextArea();
		JLabel date = new JLabel();
		
		public InfoDisplayPanel() {
			panel = new JPanel(new VerticalFlowLayout());
			panel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			panel.setBackground(Color.WHITE);
			setFont(nameLabel, Font.BOLD,12,new Color(255,127,0));
			setFont(pathLabel, Font.BOLD,12,new Color(255,127,0));
			setFont(dateLabel, Font.BOLD,12,new Color(255,127,0));
			setFont(name, Font.PLAIN,10,new Color(75,75,75));
			setFont(path, Font.PLAIN,10,new Color(75,75,75));
			name.setBorder(BorderFactory.createEmptyBorder(3,5,3,0));
			path.setBorder(BorderFactory.createEmptyBorder(3,5,3,0));
			name.setEditable(false);
			name.setOpaque(false);
			path.setEditable(false);
			path.setOpaque(false);
			name.setLineWrap(true);
			path.setLineWrap(true);
			name.setWrapStyleWord(true);
			path.setWrapStyleWord(true);
			// getWidth here is the enclosing dialog's width at the time this panel is built.
			name.setPreferredSize(new Dimension(getWidth(), 30));
			path.setPreferredSize(new Dimension(getWidth(), 45));
			setFont(date, Font.PLAIN,10,new Color(75,75,75));
			date.setBorder(BorderFactory.createEmptyBorder(3,5,3,0));
			date.setOpaque(false);
			date.setVerticalAlignment(SwingConstants.CENTER);
			JPanel nameAndDatePanel = new JPanel(new BorderLayout());
			nameAndDatePanel.setBackground(Color.WHITE);
			nameAndDatePanel.add(nameLabel,BorderLayout.WEST);
			JPanel datePanel = new JPanel(new BorderLayout());
			datePanel.setBackground(Color.WHITE);
			datePanel.add(dateLabel,BorderLayout.WEST);
			datePanel.add(date,BorderLayout.EAST);
			nameAndDatePanel.add(datePanel,BorderLayout.EAST);
			panel.add(nameAndDatePanel);
			panel.add(name);
			panel.add(pathLabel);
			panel.add(path);
			// Owned by the base class results window so it stacks with that window.
			infoWindow = new JWindow(searchResultWindow);
			infoWindow.addFocusListener(new InfoPanelFocusListener());
		}
		
		public void actionPerformed(ActionEvent e) {
			if (!infoWindow.isVisible()) {
				// Uses the table's selected row, which the click on the editor button has just
				// set.
				String fPath = (String) resultModel.getValueAt(resultsTable.getSelectedRow(),2);
				File f = new File(fPath);
				name.setText(f.getName());
				// File.lastModified returns 0 for a missing file, so such a file shows the epoch
				// date.
				date.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(f.lastModified())));
				path.setText(f.getPath());
				path.setToolTipText(f.getPath());
				// The window is as wide as the dialog and as tall as the panel's preferred height.
				panel.setPreferredSize(new Dimension(getWidth(), (int) panel.getPreferredSize().getHeight()));
				infoWindow.setContentPane(panel);
				infoWindow.setSize(new Dimension(getWidth(), (int) panel.getPreferredSize().getHeight()));
				infoWindow.setLocation(calculateComponentLocation((Component) e.getSource(), infoWindow));
				infoWindow.show();
				panel.repaint();
				// Focus goes to the window so that losing it later fires InfoPanelFocusListener
				// and closes it.
				infoWindow.requestFocus();
			}
		}
		/**
		 * Calls from InfoPanelFocusListener resolve to this method, not to the dialog's hide,
		 * because this is the nearest enclosing class that declares it.
		 */
		public void hide() {
			if (infoWindow != null) {
				infoWindow.hide();
			}
		}
		
		class InfoPanelFocusListener extends FocusAdapter {
			public void focusLost(FocusEvent e) {
				Component oppositeComp = e.getOppositeComponent();
				hide();
				// Returns focus to the text field so typing goes on where it stopped.
				textField.requestFocus();
			}
		}
	}
	
//RESULT TABLE MODEL
	
	class SearchResultsTableModel extends AbstractTableModel {
		
		/**
		 * No rows are stored here: the count is read from searcher each time, and
		 * fireTableDataChanged after a search makes the table read it again.
		 */
		public int getRowCount() {
			return searcher.length();
		}

		public int getColumnCount() {
			// Only the name column is shown; columns 1 and 2 are reached only by direct getValueAt
			// calls, as in addFile and the renderers.
			return 1;
		}
		
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex == 0;
		}
		
		public Class getColumnClass(int column) {
			switch(column) {
				case 0 : return String.class;
				case 1 : return Date.class;
				case 2 : return String.class;
			}
			return Object.class;
		}

		public String getColumnName(int column) {
			switch(column) {
				case 0 : return "Name";
				case 1 : return "Modified";
				case 2 : return "Location";
			}
			return "";
		}
		
		public Object getValueAt(int row, int column) {
			// Rows past the current count read as "" rather than querying searcher; the check
			// covers only the upper bound.
			if (row < getRowCount()) {
				switch(column) {
					case 0 : return searcher.get(row,"name");
					case 1 : try {
							// The modified value is parsed with the default DateFormat; text that
							// does not parse is returned as the raw string. Both branches return,
							// so control never falls through to case 2.
							return DateFormat.getInstance().parse(searcher.get(row,"modified"));
						} catch(Exception e) {
							return searcher.get(row,"modified");
						}
					case 2 : return searcher.get(row,"path");
				}
			}
			return "";
		}
		
	}

}
