/*
 * Swing panel for composing a JDO query. The user picks a candidate class, writes a filter and
 * fills four clause tabs, then runs the query; the result opens in a new object view, and an error
 * appears in the status line. executeQuery regenerates a Java snippet for the code tab, builds the
 * query with buildQuery and hands the result collection to the host window. While a bound text
 * field has focus, each edit or caret move rebuilds the suggestion list: updateSuggestions
 * compiles the text before the caret, and compileFilter fills the shared suggestions list that the
 * list model reads.
 */
package com.fenvedex;

import com.fenvedex.jdo.ExtentImpl;
import com.fenvedex.jdo.PMImpl;
import com.fenvedex.jdo.QueryImpl;
import com.fenvedex.jdo.QueryParsingException;
import com.fenvedex.jdo.QueryUnresolvedException;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.jdo.Query;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class QueryPanel extends JPanel implements ObjectView {

	/**
	 * Appended to the typed text so that its last word becomes an unknown identifier.
	 * compileFilter strips it off again and uses the rest as the prefix to complete.
	 */
	private static final String ASSISTANT_SUFFIX = "$query$assistant";
	private static final Color BACKGROUND_COLOR = new Color(224, 224, 224);

	ExplorerWindow host;

	// Query Panel
	private JLabel titleLabel = new JLabel("Query Form");
	private JComboBox classCombo = new JComboBox();
	private LabeledField classRow = new LabeledField(classCombo, "Class:", 50, BACKGROUND_COLOR);
	private JTextField filterField = new JTextField();
	private LabeledField filterRow = new LabeledField(filterField, "Filter:", 50, BACKGROUND_COLOR);
	private JTabbedPane clauseTabs = new JTabbedPane();
	private ValueTableModel parametersPanel = new ValueTableModel(this);
	private AttributeTableModel variablesPanel = new AttributeTableModel(this);
	private OrderingPanel orderingPanel = new OrderingPanel(this);
	private ImportsPanel importsPanel = new ImportsPanel(this);
	/**
	 * Same order as the clause tabs. refresh, resetForm and updateFonts loop over all four.
	 */
	private ClausePanel[] clausePanels = { parametersPanel, variablesPanel, orderingPanel, importsPanel };
	private JLabel statusLabel = new JLabel("");
	private JCheckBox ignoreCacheBox = new JCheckBox("Ignore cache");
	private JButton executeButton = new JButton("Execute");
	private JButton resetButton = new JButton("Reset");
	private JTabbedPane resultTabs = new JTabbedPane();
	CompletionList suggestionList = new CompletionList(this);
	private JTextArea codeArea = new JTextArea();

	/**
	 * Cleared and refilled by updateSuggestions. compileFilter and showDefaultSuggestions append
	 * to it, and the list model reads it directly, so the list shows whatever it currently holds.
	 */
	ArrayList suggestions = new ArrayList();
	/**
	 * Name of the bound field that has focus, set by bindField's focus listener and set to null
	 * when that field loses focus. While it is null, updateSuggestions does nothing and
	 * double-click insertion is ignored.
	 */
	String section;
	private ObjectActions executor = new QueryAction();

	/**
	 * Routes display-mode changes from the host into executeQuery, so picking a mode reruns the
	 * query in that mode.
	 */
	private class QueryAction extends ObjectActions {

		public boolean canBatchEdit() {
			return true;
		}

		public void setDisplayMode(int mode) {
			executeQuery(mode);
		}

	}

	public QueryPanel(ExplorerWindow host) {
		super(new BorderLayout());

		Color borderColor = new Color(102, 102, 102);
		Border outer = new FourColorBorder(borderColor, borderColor, Color.white, Color.white);
		setBorder(outer);

		// Title label

		titleLabel.setBorder(ComponentBinder.getPaddedSunkenBorder());
		add(titleLabel, BorderLayout.NORTH);
		this.host = host;

		// Content pane

		JPanel contentPane = new JPanel();
		contentPane.setBorder(BorderFactory.createEmptyBorder(12, 8, 12, 8));
		contentPane.setLayout(new BorderLayout());
		contentPane.setBackground(BACKGROUND_COLOR);
		add(contentPane, BorderLayout.CENTER);

		// Form panel

		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new StackLayout(8));
		leftPanel.setBackground(BACKGROUND_COLOR);
		contentPane.add(leftPanel, BorderLayout.NORTH);

		leftPanel.add(classRow);
		leftPanel.add(filterRow);
		classCombo.setMinimumSize(new Dimension(0, 0));
		filterField.setPreferredSize(classCombo.getPreferredSize());

		// The section name "filter" is what executeQuery compares with a parse error's section to
		// send focus back to this field.
		bindField(filterField, "filter");

		// Clauses tabbed pane

		clauseTabs.add("Parameters", parametersPanel);
		clauseTabs.add("Variables", variablesPanel);
		clauseTabs.add("Ordering", orderingPanel);
		clauseTabs.add("Imports", importsPanel);
		leftPanel.add(clauseTabs);

		// Button panel

		JPanel executePanel = new JPanel();
		executePanel.setBackground(BACKGROUND_COLOR);
		executePanel.setLayout(new BorderLayout(8, 8));
		executePanel.add(resetButton, BorderLayout.WEST);
		executePanel.add(ignoreCacheBox, BorderLayout.CENTER);
		executePanel.add(executeButton, BorderLayout.EAST);
		leftPanel.add(executePanel);

		// Status label

		statusLabel.setBorder(BorderFactory.createEmptyBorder(12, 0, 20, 0));
		statusLabel.setMinimumSize(new Dimension(0, 0));
		statusLabel.setPreferredSize(new Dimension(0, 20));
		statusLabel.setBackground(BACKGROUND_COLOR);
		statusLabel.setOpaque(true);
		leftPanel.add(statusLabel, BorderLayout.SOUTH);

		// Center panel

		JPanel rightPanel = new JPanel();
		rightPanel.setBackground(BACKGROUND_COLOR);
		rightPanel.setLayout(new BorderLayout());
		contentPane.add(rightPanel);

		// Assistant tabs

		contentPane.add(resultTabs);

		// Suggestion List

		suggestionList.setCellRenderer(new WindowListRenderer());
		// Clicks then leave focus in the text field. The double-click handler reads that field as
		// the focus owner and casts it to JTextField.
		suggestionList.setRequestFocusEnabled(false);
		resultTabs.add("Auto Completion", new JScrollPane(suggestionList));
		resultTabs.add("Code Generation", new JScrollPane(codeArea));

		// Event Listeners

		resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				resetForm();
			}
		});

		executeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				executeQuery(0);
			}
		});

		// Choosing another class clears every clause, the filter and the status line, then
		// rebuilds the suggestions for the new class.
		classCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				resetForm();
				updateSuggestions();
			}
		});

		suggestionList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Single clicks only move the selection. A double click inserts the selected
				// member into the focused field, and only while a bound field has focus.
				if (e.getClickCount() < 2) {
					return;
				}
				if (section != null) {
					ExplorerWindow app = host;
					JTextField field = (JTextField) ExplorerWindow.getFrame().getFocusOwner();
					MemberDescriptor suggestion = (MemberDescriptor) suggestionList.getSelectedValue();
					if (suggestion != null) {
						insertSuggestion(field, suggestion);
					}
				}
			}
		});

		// Finalize

		host.addFocusListenerRecursive(this, true);
		filterField.requestFocus();
	}

	// Query Execution

	private void executeQuery(int mode) {
		try {
			codeArea.setText(generateCode());
			long startTime = System.currentTimeMillis();
			Query query = buildQuery(false);
			query.setIgnoreCache(ignoreCacheBox.isSelected());
			// Parameter values are passed by position, in the order the parameters panel returns
			// them.
			Collection result = (Collection) query.executeWithArray(parametersPanel.getArguments());
			long elapsedTime = System.currentTimeMillis() - startTime;
			int resultSize = result.size();
			statusLabel.setForeground(Color.black);
			statusLabel.setText("Result Size: " + resultSize + "    Time: " + elapsedTime + " ms");
			// Marks this panel so the host can give focus back to it once the result view has
			// opened.
			host.setPendingFocus(this);
			host.openObjectView(result, "Query Results", mode, query);
			host.restorePendingFocus();
		}
		catch (Throwable e) {
			Logger.getRoot().logFatal(e);
			String message = e.getMessage();
			if (e instanceof QueryParsingException) {
				QueryParsingException parseError = (QueryParsingException) e;
				message = parseError.getShortMessage();
				String section = parseError.getSection();
				if ("filter".equals(section)) {
					filterField.requestFocus();
					if (parseError.getPosition() >= 0) {
						filterField.setCaretPosition(parseError.getPosition());
					}
				}
				else {
					for (int i = clauseTabs.getTabCount(); i-- > 0;) {
						if (clauseTabs.getTitleAt(i).equalsIgnoreCase(section)) {
							clauseTabs.setSelectedIndex(i);
							break;
						}
					}
				}
			}
			statusLabel.setForeground(Color.red);
			if (message == null || message.length() == 0) {
				message = e.getClass().getName();
			}
			statusLabel.setText(message);
		}
	}

	/**
	 * Each call makes a fresh query, and a clause is set only when its trimmed text is non-empty.
	 * With ignoreFilter true, the filter is the focused field's text cut at the caret, so
	 * completion compiles only what precedes the caret. For example, text "age > 3" with the caret
	 * at 3 gives "age".
	 */
	private QueryImpl buildQuery(boolean ignoreFilter) {
		PMImpl pm = (PMImpl) host.getDatabase().getPersistenceManager();
		QueryImpl query = (QueryImpl) pm.newQuery();
		
		// getSelectedItem() is null when the combo is empty or being refilled; no candidates are
		// set then.
		Object selected = classCombo.getSelectedItem();
		String classname = selected == null ? null : normalizeText(selected.toString());
		
		if (classname != null) {
			PersistenceContext db = host.getDatabase().getStore();
			boolean includeSubclass = AppContext.getInstance().isShowTable();
			query.setCandidates(new ExtentImpl(pm, db, null, classname, includeSubclass));
		}
		
		classname = normalizeText(importsPanel.getText());
		if (classname != null) {
			query.declareImports(classname);
		}
		
		classname = normalizeText(variablesPanel.getText());
		if (classname != null) {
			query.declareVariables(classname);
		}
		
		classname = normalizeText(parametersPanel.getText());
		if (classname != null) {
			query.declareParameters(classname);
		}
		
		String text;
		if (ignoreFilter) {
			// The focus owner is cast to JTextField, so this path expects a text field to hold
			// focus.
			JTextField focused = (JTextField) ExplorerWindow.getFrame().getFocusOwner();
			text = focused.getText();
			int pos = focused.getCaretPosition();
			text = text.substring(0, Math.min(text.length(), pos));
		}
		else {
			text = filterField.getText();
		}
	
		classname = normalizeText(text);
		if (classname != null) {
			query.setFilter(classname);
		}
		
		classname = normalizeText(orderingPanel.getText());
		if (classname != null) {
			query.setOrdering(classname);
		}
	
		return query;
	}

	/**
	 * Builds a Java snippet that mirrors the form: newQuery with the class's simple name, one call
	 * per non-empty clause, then the execute call and closeAll. Each parameter value is written as
	 * '_' plus the value. When TypeUtil.forName gives a nonzero type, the value is wrapped in new
	 * plus the simple class name of that type's default value. Up to three values use execute(a,
	 * b, c); four or more use executeWithArray(new Object[] {a, b, c, d}).
	 */
	private String generateCode() {
		String separator = System.getProperty("line.separator");
		StringBuffer code = new StringBuffer();

		String classname = normalizeText(classCombo.getSelectedItem().toString());
		String imports = normalizeText(importsPanel.getText());
		String parameters = normalizeText(parametersPanel.getText());
		String variables = normalizeText(variablesPanel.getText());
		String filter = normalizeText(filterField.getText());
		String ordering = normalizeText(orderingPanel.getText());
		String[] values = parametersPanel.getValues();
		String[] types = parametersPanel.getNames();

		code.append("Query query = pm.newQuery(");
		code.append(Util.getSimpleName(classname));
		code.append(".class);").append(separator);
		appendClause(code, "declareImports", imports, separator);
		appendClause(code, "declareParameters", parameters, separator);
		appendClause(code, "declareVariables", variables, separator);
		appendClause(code, "setFilter", filter, separator);
		appendClause(code, "setOrdering", ordering, separator);

		code.append("Collection results = (Collection)query.");
		// The brace opened here is closed below only in the matching case, values.length > 3.
		code.append(values.length <= 3 ? "execute(" : "executeWithArray(new Object[] {");
		if (values.length > 0) {
			for (int i = 0; i < values.length; i++) {
				if (i != 0) {
					code.append(", ");
				}
				int type = TypeUtil.forName(types[i], false);
				if (type != 0) {
					code.append("new ").append(Util.getSimpleName(TypeUtil.defaultValue(type).getClass().getName())).append('(');
				}
				code.append('_').append(values[i]);
				if (type != 0) {
					code.append(')');
				}
			}
			if (values.length > 3) {
				code.append("}");
			}
		}
		code.append(");").append(separator);
		code.append("// TODO: Use query results here").append(separator);
		code.append("query.closeAll();").append(separator);
		return code.toString();
	}

	private void appendClause(StringBuffer code, String method, String clause, String newline) {
		// A clause that normalizeText turned into null produces no call at all.
		if (clause == null) {
			return;
		}
		// Escapes double and single quotes with a backslash so the clause fits inside a Java
		// string literal, e.g. name == "x" becomes name == \"x\".
		clause = clause.replaceAll("\"", "\\\\\"").replaceAll("'", "\\\\'");
		code.append("query.").append(method).append("(\"");
		code.append(clause);
		code.append("\");").append(newline);
	}

	/**
	 * Returns null for null or blank text, which every caller treats as an absent clause.
	 * Otherwise the trimmed text goes through the application's encodeString.
	 */
	private static String normalizeText(String text) {
		if (text != null) {
			text = text.trim();
			if (text.length() > 0) {
				return AppContext.getInstance().encodeString(text);
			}
		}
		return null;
	}

	// Form Controller

	public void refresh() {
		// Only classes whose metadata reports an object id are offered, and the cast assumes every
		// returned entry is a ClassMeta.
		ClassMetaBase[] types = host.getDatabase().getMetadata().getAllClassInfos(false);
		classCombo.removeAllItems();
		for (int i = 0; i < types.length; i++) {
			if (((ClassMeta) types[i]).hasObjectId()) {
				classCombo.addItem(types[i]);
			}
		}
		// With no such class, the filter, clause panels, execute button and cache box are all
		// disabled; the reset button is left as it is.
		boolean enable = classCombo.getModel().getSize() != 0;
		filterField.setEnabled(enable);
		for (int i = clausePanels.length; i-- > 0;) {
			clausePanels[i].setEnabled(enable);
		}
		executeButton.setEnabled(enable);
		ignoreCacheBox.setEnabled(enable);
	}

	public void updateFonts() {
		ComponentRegistry format = AppContext.getInstance().getLeftTabsPanel();
		format.applyTo(filterField);
		format.applyTo(suggestionList);
		for (int i = clausePanels.length; i-- > 0;) {
			clausePanels[i].updateFonts();
		}
		Font font = AppContext.getInstance().getLeftTabsPanel().getFont();
		ComponentBinder.applyFont(this, font);
		suggestionList.setCellRenderer(new WindowListRenderer());
		statusLabel.setFont(statusLabel.getFont().deriveFont(Font.BOLD));
		codeArea.setFont(new Font("Monospaced", Font.PLAIN, font.getSize()));
	}

	// Auto Completion

	public void bindField(JTextField field, final String section) {

		field.getDocument().addDocumentListener(new DocumentChangeAdapter() {
			public void documentChanged() {
				updateSuggestions();
			}
		});

		field.addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent e) {
				updateSuggestions();
			}
		});

		field.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
				QueryPanel.this.section = null;
				suggestionList.setModel(new DefaultListModel());		
			}

			public void focusGained(FocusEvent e) {
				QueryPanel.this.section = section;
				updateSuggestions();
			}
		});

		for (int i = NAVIGATION_KEYS.length; i-- > 0;) {
			final int key = NAVIGATION_KEYS[i];
			ActionListener listener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// A synthetic KEY_PRESSED event goes straight to the list through
					// processEvent, which CompletionList makes public.
					suggestionList.processEvent(new KeyEvent(suggestionList, KeyEvent.KEY_PRESSED, 0, 0, key, (char) key));
				}
			};
			field.registerKeyboardAction(listener, KeyStroke.getKeyStroke(key, 0, false), JComponent.WHEN_FOCUSED);
		}
		ActionListener enterListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MemberDescriptor suggestion = (MemberDescriptor) suggestionList.getSelectedValue();
				if (suggestion != null) {
					insertSuggestion(field, suggestion);
				}
			}
		};

		field.registerKeyboardAction(enterListener, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), JComponent.WHEN_FOCUSED);
		field.registerKeyboardAction(enterListener, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_MASK, false), JComponent.WHEN_FOCUSED);
	}

	private static final int[] NAVIGATION_KEYS = { KeyEvent.VK_DOWN, KeyEvent.VK_UP, KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_PAGE_UP };

	/**
	 * Runs on every edit, caret move and focus gain of a bound field, and on each class change. It
	 * returns early while the panel is hidden, no bound field has focus or no database is open.
	 */
	public void updateSuggestions() {
		if (!isVisible() || section == null || !host.isDatabaseOpen()) {
			return;
		}
		MemberDescriptor suggestion = (MemberDescriptor) suggestionList.getSelectedValue();
		QueryImpl query = buildQuery(true);
		String text = query.getFilter();
		if (text == null) {
			text = "";
		}
		String unmodified = text;
		suggestions.clear();
		// In the ordering section a blank entry is added; insertSuggestion treats its empty name
		// as a jump back to the filter field.
		if ("ordering".equals(section)) {
			suggestions.add(new MemberDescriptor());
		}

		if (text.trim().length() == 0) {
			showDefaultSuggestions(selectedClass());
		}
		else {
			query.setFilter(text);
			// The text is first compiled as typed. If no trimmed tail of it compiles, the suffix
			// marks the last word as the prefix to complete: for "age > 3 && na", the unresolved
			// identifier becomes "na", and names for that prefix are collected.
			if (!compileWithFallback(query)) {
				query.setFilter(text + ASSISTANT_SUFFIX);
				compileWithFallback(query);
			}
		}
		Collections.sort(suggestions);

		suggestionList.setModel(new AbstractListModel() {
			public int getSize() {
				return suggestions.size();
			}
			public Object getElementAt(int index) {
				return suggestions.get(index);
			}
		});

		// The selection falls back to the first entry when the old one is gone or there was none.
		if (suggestionList.getModel().getSize() > 0) {
			if (suggestion != null) {
				suggestionList.setSelectedValue(suggestion, true);
			}
			if (suggestionList.getSelectedIndex() < 0) {
				suggestionList.setSelectedIndex(0);
			}
		}
	}

	/**
	 * Retries compilation after dropping the first word and the run of separators that follows it,
	 * until something compiles or nothing is left. For example, "a + b(" becomes "b("; if that
	 * also fails, the run after '(' reaches the end and false is returned. Text with no separator
	 * returns false after one failed try.
	 */
	private boolean compileWithFallback(QueryImpl query) {
		while (!compileFilter(query)) {
			// Remove first word and try again
			String filter = query.getFilter();
			int start, end = filter.length();
			// Find the first separator
			for (start = 0; start < end; ++start) {
				if (isSeparator(filter.charAt(start))) {
					break;
				}
			}
			while (start < end && isSeparator(filter.charAt(start))) {
				++start;
			}
			if (start == end) {
				return false;
			}
			filter = filter.substring(start);
			query.setFilter(filter);
		}
		return true;
	}

	/**
	 * On success, the root type adds its members with a null prefix. An unresolved identifier
	 * counts as success only when it carries the assistant suffix. Then parameters, variables and
	 * the enclosing type (or the selected class when there is none) add completions for the
	 * stripped prefix. Any other unresolved name or Throwable returns false, so the caller keeps
	 * trimming.
	 */
	private boolean compileFilter(QueryImpl query) {
		try {
			SessionManager db = host.getDatabase();
			Context ctx = new Context();
			ctx.compile(db.getConnection(), db.getStore(), query, true);
			ClassMetaBase rootType = ctx.getRoot().getType();
			if (rootType != null) {
				rootType.addMemberCompletions(null, suggestions, section);
			}
			return true;
		}
		catch (QueryUnresolvedException e) {
			String id = e.getIdentifier();
			if (id == null) {
				return false;
			}
			if (id.endsWith(ASSISTANT_SUFFIX)) {
				id = id.substring(0, id.length() - ASSISTANT_SUFFIX.length());
			}
			else {
				return false;
			}
			parametersPanel.addCompletions(id, suggestions);
			variablesPanel.addCompletions(id, suggestions);
			ClassMetaBase enclosing = e.getEnclosingType();
			if (enclosing != null) {
				enclosing.addMemberCompletions(id, suggestions, section);
			}
			else {
				ClassMeta classdef = selectedClass();
				classdef.addMemberCompletions(id, suggestions, section);
			}
			return true;
		}
		catch (Throwable e) {
			// Do nothing
		}
		return false;
	}

	private void showDefaultSuggestions(ClassMetaBase classdef) {
		if (classdef != null) {
			classdef.addMemberCompletions("", suggestions, section);
		}
		parametersPanel.addCompletions("", suggestions);
		variablesPanel.addCompletions("", suggestions);
	}

	/**
	 * '.', '!', ')' and quotes are not separators, so a dotted path such as a.b.c is dropped as
	 * one word.
	 */
	private boolean isSeparator(char ch) {
		switch (ch) {
		case ' ':
		case '%':
		case '&':
		case '(':
		case '*':
		case '+':
		case ',':
		case '-':
		case '/':
		case '<':
		case '=':
		case '>':
		case '|':
			return true;
		}
		return false;
	}

	/**
	 * An empty name is the ordering placeholder and only moves focus to the filter field. Any
	 * other suggestion is completed at the field's caret.
	 */
	final void insertSuggestion(JTextField field, MemberDescriptor suggestion) {

		if (suggestion.getName().length() == 0) {
			filterField.requestFocus();
		}
		else {
			suggestion.completeAtCaret(field);
		}
	}

	/**
	 * Lists the primitive names plus String, then the simple names of all persistent classes,
	 * including those that refresh leaves out of the combo for lacking an object id.
	 */
	public String[] getTypeNames() {
		int i;
		ArrayList result = new ArrayList();

		// Add primitive types: int, long, boolean, etc
		for (i = 0; i < PRIMITIVE_TYPES.length; ++i) {
			result.add(PRIMITIVE_TYPES[i]);
		}

		// Add the simple names of all persistent types

		ClassMetaBase[] types = host.getDatabase().getMetadata().getAllClassInfos(false);
		for (i = 0; i < types.length; ++i) {
			result.add(Util.getSimpleName(types[i].toString()));
		}

		return (String[]) result.toArray(new String[result.size()]);
	}

	private static String[] PRIMITIVE_TYPES = { "boolean", "byte", "char", "short", "int", "long", "float", "double", "String" };

	static class CompletionList extends JList {

		private final QueryPanel owner;

		CompletionList(QueryPanel host) {
			owner = host;
		}

		public void processEvent(AWTEvent e) {
			super.processEvent(e);
		}

	}

	/**
	 * Null when the combo is empty. The cast relies on refresh adding only ClassMeta items.
	 */
	public ClassMeta selectedClass() {
		return (ClassMeta) classCombo.getSelectedItem();
	}

	private void resetForm() {
		for (int i = clausePanels.length; i-- > 0;) {
			clausePanels[i].resetForm();
		}
		filterField.setText("");
		statusLabel.setText("");
		filterField.requestFocus();
		codeArea.setText("");
		clauseTabs.setSelectedIndex(0);
		resultTabs.setSelectedIndex(0);
	}

	public ObjectActions getActions() {
		return executor;
	}

	public void commit() {
		parametersPanel.clearSelection();
		variablesPanel.clearSelection();
		orderingPanel.clearSelection();
		orderingPanel.clearSelection();
		importsPanel.clearSelection();
	}

	public void rollback() {
	}

}
