package com.fenvedex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

/**
 * The main window of the explorer: menu bar, tool bar, the tabs of classes, query and tool
 * threads on the left, the desktop of object windows on the right and the status bar below.
 */
public final class ExplorerFrame extends JFrame
{
	private final ExplorerWindow explorer;

	private DesktopPane objectPanel;
	private Navigator statusBar;
	private JTabbedPane tabs;
	private ClassBrowserPanel classPanel;
	private QueryPanel queryPanel;
	private ThreadPanel threadPanel;
	private JToolBar toolBar;

	public ExplorerFrame(ExplorerWindow explorer)
	{
		super(ExplorerWindow.appTitle);
		this.explorer = explorer;
	}

	/**
	 * Builds the window. The desktop pane comes first, because the Window menu reads its actions.
	 */
	public void init()
	{
		// Swing then neither hides nor disposes the frame on close. The listener routes closing
		// through explorer.close, which can prompt to save and can cancel the exit.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				explorer.close();
			}
		});

		objectPanel = new DesktopPane();
		statusBar = new Navigator(" ");
		setJMenuBar(new MainMenuBar(true));

		toolBar = new JToolBar();
		toolBar.setFloatable(false);
		// Each null entry becomes a separator, not a button.
		ActionItem[] buttons = {
			explorer.openLocalAction, explorer.saveAction, null,
			explorer.cutAction, explorer.copyAction, explorer.pasteAction, explorer.deleteAction, null,
			explorer.focusSelectionAction, explorer.openTableWindowAction,
			explorer.openBrowserWindowAction, null,
			objectPanel.cascadeAction, objectPanel.tileHorizontalAction,
			objectPanel.tileVerticalAction, null,
			explorer.aboutAction
		};
		for (int i = 0; i < buttons.length; i++)
		{
			if (buttons[i] == null) toolBar.addSeparator();
			else toolBar.add(buttons[i].createButton());
		}

		classPanel = new ClassBrowserPanel(explorer);
		queryPanel = new QueryPanel(explorer);
		threadPanel = new ThreadPanel(explorer);
		tabs = new JTabbedPane();
		tabs.addTab("Classes", classPanel);
		tabs.addTab("Query", queryPanel);
		tabs.addTab("Threads", threadPanel);

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabs, objectPanel);
		split.setDividerLocation(300);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(statusBar, BorderLayout.SOUTH);

		// The window takes four fifths of the screen and is centred. For example, a 1920x1080
		// screen gives a 1536x864 window at (192, 108).
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		int w = screen.width * 4 / 5;
		int h = screen.height * 4 / 5;
		setBounds((screen.width - w) / 2, (screen.height - h) / 2, w, h);
		// This must come last, because refresh reads the panels and the tool bar built above.
		refresh(EditableTree.refreshAll);
	}

	public DesktopPane getObjectPanel()
	{
		return objectPanel;
	}

	public DesktopPane getViewContainer()
	{
		return objectPanel;
	}

	public Navigator getStatusBar()
	{
		return statusBar;
	}

	/**
	 * Shows a started tool thread in the thread view.
	 */
	public void attachThread(ToolThread thread)
	{
		threadPanel.addThread(thread);
		tabs.setSelectedComponent(threadPanel);
	}

	/**
	 * Refreshes the parts named by the reason flags (EditableTree): 1 the class list, 2 the query
	 * form, 4 the thread view, 8 the title and tool bar, 16 the object windows.
	 */
	public void refresh(int reason)
	{
		boolean open = explorer.isDatabaseOpen();
		if ((reason & EditableTree.REFRESH_CLASSES) != 0)
		{
			classPanel.refresh();
		}
		// The query form is refreshed only while a database is open.
		if ((reason & EditableTree.REFRESH_QUERY) != 0 && open)
		{
			queryPanel.refresh();
		}
		if ((reason & EditableTree.REFRESH_THREADS) != 0)
		{
			threadPanel.refresh();
		}
		if ((reason & EditableTree.REFRESH_TITLE) != 0)
		{
			String path = explorer.getPath();
			setTitle(path == null ? ExplorerWindow.appTitle
				: ExplorerWindow.appTitle + " - " + new File(path).getName());
		}
		if ((reason & EditableTree.REFRESH_VIEWS) != 0)
		{
			refreshViews();
		}
		// Tool bar buttons are re-evaluated on every call, whatever the reason flags, including 0.
		Component[] items = toolBar.getComponents();
		for (int i = items.length; i-- > 0;)
		{
			if (items[i] instanceof ActionButton) ((ActionButton) items[i]).refresh();
		}
	}

	public void refreshViews()
	{
		objectPanel.refreshAll();
	}
}
