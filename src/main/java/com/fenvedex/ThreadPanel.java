/*
 * Shows a list of tool threads above the log output of whichever thread is selected, in a vertical
 * split pane. addThread registers callbacks on each thread. On the Swing event thread, they
 * refresh its list row and the output view as the log changes, and they refresh the main window
 * when the thread finishes. The output list uses a model that reads log lines directly from the
 * selected thread and keeps a cached size, which syncWithThread reconciles with the log through
 * list events. Copy, delete and stop, along with the popup menu, act on the current selections
 * through ThreadActions.
 */
package com.fenvedex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ThreadPanel extends JPanel implements ObjectView
{
    // ---------------------------------------------------------------------------------------------

    private ExplorerWindow mainWindow;

    private JSplitPane splitPane;
    /**
     * Holds ToolThread elements; the actions and getSelectedThread cast its values to ToolThread.
     */
    private DefaultListModel threadListModel;
    private JList threadList;

    private OutputListModel outputModel;
    private JList outputList;

    private ObjectActions actions;

    private PopupListener popupListener;
    /**
     * Built lazily on the first call to getPopupMenu.
     */
    private RefreshingMenu popupMenu;

    // ---------------------------------------------------------------------------------------------

    public ThreadPanel(ExplorerWindow app)
    {
        this.splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

        this.threadListModel = new DefaultListModel();
        this.threadList = new JList(threadListModel);

        this.outputModel = new OutputListModel(this);
        this.outputList = new JList(outputModel);

        this.actions = new ThreadActions();
        this.popupListener = new PopupListener(this);

        setLayout(new BorderLayout());
        splitPane.setRequestFocusEnabled(false);
        add(splitPane, BorderLayout.CENTER);

        this.mainWindow = app;

        // A prototype value lets the list size its rows from one sample instead of measuring every
        // element.
        threadList.setPrototypeCellValue("dummy");

        JPanel threadPanel = new JPanel();
        threadPanel.setLayout(new BorderLayout());

        JLabel threadsLabel = new JLabel("Threads");
        threadsLabel.setBorder(ComponentBinder.getPaddedSunkenBorder());
        threadPanel.add(threadsLabel, BorderLayout.NORTH);

        threadPanel.add(new JScrollPane(threadList), BorderLayout.CENTER);

        splitPane.setTopComponent(threadPanel);

        threadList.setCellRenderer(new DefaultListCellRenderer()
        {
            private ImageIcon runningIcon = Util.loadIcon("running.gif");
            private ImageIcon stoppedIcon = Util.loadIcon("stopped.gif");

            public Component getListCellRendererComponent(JList list,
                                                                Object value,
                                                                int index,
                                                                boolean isSelected,
                                                                boolean cellHasFocus)
            {
                JLabel label = (JLabel) super.getListCellRendererComponent(
                    list, value, index, isSelected, cellHasFocus);

                // Only ToolThread values get an icon, chosen by isRunning each time the row is
                // painted; both icons are loaded once, when the renderer is created.
                if (value instanceof ToolThread)
                {
                    if (((ToolThread) value).isRunning())
                        label.setIcon(runningIcon);
                    else
                        label.setIcon(stoppedIcon);
                }

                return label;
            }
        });

        threadList.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // A new selection changes the log the model reads, so the model is resynced from
                // row 0, the old output selection is cleared, and the view scrolls to the top.
                outputModel.syncWithThread(false);
                outputList.getSelectionModel().clearSelection();
                outputList.ensureIndexIsVisible(0);
            }
        });

        outputList.setPrototypeCellValue("dummy");

        JPanel outputPanel = new JPanel();
        outputPanel.setLayout(new BorderLayout());

        JLabel outputLabel = new JLabel("Output");
        outputLabel.setBorder(ComponentBinder.getPaddedSunkenBorder());
        outputPanel.add(outputLabel, BorderLayout.NORTH);

        outputPanel.add(new JScrollPane(outputList), BorderLayout.CENTER);

        splitPane.setBottomComponent(outputPanel);

        addMouseListener(popupListener);
        threadList.addMouseListener(popupListener);
        outputList.addMouseListener(popupListener);

        // The divider starts 240 pixels from the top, which gives the thread section that height.
        splitPane.setDividerLocation(240);
        doLayout();

        app.addFocusListenerRecursive(this, true);
    }

    // ---------------------------------------------------------------------------------------------

    public void refresh()
    {
        updateCellHeight();
        doLayout();
    }

    public void applyFont()
    {
        updateCellHeight();

        ComponentRegistry style = AppContext.getInstance().getLeftTabsPanel();
        style.applyTo(threadList);
        style.applyTo(outputList);

        Font font = AppContext.getInstance().getLeftTabsPanel().getFont();
        ComponentBinder.applyFont(this, font);
    }

    private void updateCellHeight()
    {
        // Skipped when the window is not yet known or the frame has no graphics context, for
        // example before it is shown; the row heights then stay as they were.
        if (mainWindow != null)
        {
            Frame mainFrame = ExplorerWindow.getFrame();
            Graphics g = mainFrame.getGraphics();

            if (g != null)
            {
                Font font = AppContext.getInstance().getLeftTabsPanel().getFont();
                FontMetrics fm = g.getFontMetrics(font);
                // The row height is the font's line height plus two pixels; for example, a line
                // height of 15 gives 17-pixel rows in both lists.
                int cellHeight = fm.getHeight() + 2;

                threadList.setFixedCellHeight(cellHeight);
                outputList.setFixedCellHeight(cellHeight);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    public void addThread(ToolThread toolThread)
    {
        // Both callbacks move onto the Swing event thread with invokeLater before touching the
        // list models, because Swing models must be changed on that thread.
        toolThread.invokeOnLogChange(new Runnable()
        {
            public void run()
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    private int logCount = 0;

                    public void run()
                    {
                        // Setting the element to itself fires a change for that row, so its icon
                        // and text repaint. A thread already removed from the list has index -1
                        // and is skipped.
                        int index = threadListModel.indexOf(toolThread);

                        if (index >= 0)
                            threadListModel.set(index, toolThread);

                        // Only the thread being viewed updates the output list, which then scrolls
                        // to its last line.
                        if (getSelectedThread() == toolThread)
                        {
                            outputModel.syncWithThread(false);

                            outputList.ensureIndexIsVisible(outputModel.getSize() - 1);
                        }
                    }
                });
            }
        });

        toolThread.invokeOnFinish(new Runnable()
        {
            public void run()
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // When the thread finishes, the main window is refreshed on the event
                        // thread.
                        mainWindow.refresh(31);
                    }
                });
            }
        });

        // The new thread is appended and selected; through the selection listener, this points the
        // output list at its log.
        threadListModel.addElement(toolThread);
        threadList.setSelectedIndex(threadListModel.getSize() - 1);
    }

    public void clear()
    {
        // With the list empty there is no selected thread, so the sync drops every cached output
        // row.
        threadListModel.clear();
        outputModel.syncWithThread(false);
    }

    ToolThread getSelectedThread()
    {
        return (ToolThread) threadList.getSelectedValue();
    }

    // ---------------------------------------------------------------------------------------------

    class NoOpClipboardOwner implements ClipboardOwner
    {
        /**
         * Nothing is held that must be released when another program takes over the clipboard.
         */
        public void lostOwnership(Clipboard clipboard, Transferable contents)
        {
        }
    }

    /**
     * Actions the main window routes to this panel: copy works on the selected output lines, while
     * delete and stop work on the selected threads.
     */
    private class ThreadActions extends ObjectActions
    {
        public boolean canCut()
        {
            // Enabled only while this panel is the active view and at least one output line is
            // selected.
            return (mainWindow.getActiveView() == ThreadPanel.this) && (outputList.getSelectedIndex() >= 0);
        }

        public void copy()
        {
            ToolThread thread = getSelectedThread();
            if (thread == null)
                return;

            // Each selected line becomes its text plus a newline. If the total exceeds 16384
            // characters, the copy is refused with an error dialog rather than truncated; for
            // example, 400 lines of 50 characters make 20400 characters and are refused.
            StringBuffer buffer = new StringBuffer(4096);
            Object[] lines = outputList.getSelectedValues();

            for (int i=0; i<lines.length; i++)
            {
                buffer.append("" + lines[i] + "\n");
            }

            if (buffer.length() > 16384)
            {
                JOptionPane.showMessageDialog(
                    ExplorerWindow.getFrame(),
                    "Selected output is too large for Copy.",
                    "Output Copy Error",
                    JOptionPane.ERROR_MESSAGE);

                return;
            }

            Clipboard clipboard = getToolkit().getSystemClipboard();
            clipboard.setContents(new StringSelection(buffer.toString()), new NoOpClipboardOwner());
        }

        /**
         * True only when at least one thread is selected and none of them is running; a single
         * running thread disables delete for the whole selection.
         */
        public boolean canDelete()
        {
            Object[] objs = threadList.getSelectedValues();

            if ((objs == null) || (objs.length == 0))
                return false;

            for (int i=objs.length; --i>=0; )
            {
                ToolThread thread = (ToolThread) objs[i];

                if (thread.isRunning())
                    return false;
            }

            return true;
        }

        public void delete()
        {
            int[] indexes = threadList.getSelectedIndices();

            if ((indexes == null) || (indexes.length <= 0))
                return;

            // Indices are visited from highest to lowest, so removing a row never shifts the rows
            // still to be removed. Running threads are skipped and stay in the list.
            for (int i=indexes.length; --i>=0; )
            {
                int index = indexes[i];
                ToolThread thread = (ToolThread) threadListModel.get(index);

                if (!thread.isRunning())
                {
                    thread.terminate();
                    threadListModel.remove(index);
                }
            }

            // Adjust selection to a valid position

            int firstIndex = Math.min(indexes[0], threadListModel.size() - 1);

            // The new selection is the first previously selected index, clamped to the last
            // remaining row. For example, deleting rows 2 and 3 out of 4 leaves 2 rows, so row 1
            // is selected. With the list empty, the output view is emptied instead.
            if (firstIndex >= 0)
                threadList.setSelectedIndex(firstIndex);
            else
                outputModel.syncWithThread(false);
        }

        /**
         * True only when every selected thread is running, the opposite test to canDelete; an
         * empty selection gives false.
         */
        public boolean isMultiSelectable()
        {
            Object[] objs = threadList.getSelectedValues();

            if ((objs == null) || (objs.length == 0))
                return false;

            for (int i=objs.length; --i>=0; )
            {
                ToolThread thread = (ToolThread) objs[i];

                if (!thread.isRunning())
                    return false;
            }

            return true;
        }

        /**
         * After a yes/no confirmation, every selected thread is terminated, whether running or
         * not. Any answer other than yes, including closing the dialog, cancels.
         */
        public void onDetach()
        {
            int option = ComponentBinder.showConfirmDialog(
                ExplorerWindow.getFrame(),
                "Are you sure you want to stop the selected thread[s] ?",
                "Thread Stopping",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);

            if (option != JOptionPane.YES_OPTION)
                return;

            Object[] objs = threadList.getSelectedValues();

            for (int i=objs.length; --i>=0; )
            {
                ToolThread thread = (ToolThread) objs[i];
                thread.terminate();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    static class OutputListModel extends AbstractListModel
    {
        private final ThreadPanel owner;
        /**
         * Row count last announced to the list; getSize reports it rather than the live log size,
         * so the list sees only sizes it was told about through events.
         */
        int cachedSize;

        OutputListModel(ThreadPanel owner)
        {
            this.owner = owner;
        }

        public int getSize()
        {
            return cachedSize;
        }

        public Object getElementAt(int i)
        {
            // Reads directly from the selected thread's log, so a thread must be selected whenever
            // cachedSize is above zero.
            return owner.getSelectedThread().getLog().get(i);
        }

        void syncWithThread(boolean scrollToEnd)
        {
            final ToolThread thread = owner.getSelectedThread();

            if (thread != null)
            {
                int newSize = thread.getLog().size();

                // Marks every cached row as changed, or only the last row when scrollToEnd is
                // true, then announces an addition or removal covering the difference between the
                // old and new sizes.
                fireContentsChanged(owner.outputList, (scrollToEnd ? cachedSize - 1 : 0), cachedSize - 1);

                if (cachedSize < newSize)
                    fireIntervalAdded(owner.outputList, cachedSize, newSize);
                else if (newSize < cachedSize)
                    fireIntervalRemoved(owner.outputList, cachedSize, newSize);

                cachedSize = newSize;
            }
            else
            {
                // With no selected thread, every cached row is removed and the size drops to zero,
                // so getElementAt is never asked for rows that have no log.
                if (cachedSize > 0)
                    fireIntervalRemoved(owner.outputList, 0, cachedSize - 1);

                cachedSize = 0;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    static class PopupListener extends MouseAdapter
    {
        private final ThreadPanel owner;

        PopupListener(ThreadPanel owner)
        {
            this.owner = owner;
        }

        public void mousePressed(MouseEvent e)
        {
            // Either the platform popup trigger or a right-button (meta) press opens the menu. The
            // point is converted to screen coordinates and focus moves to the thread list before
            // the main window shows the menu.
            if (e.isPopupTrigger() || e.isMetaDown())
            {
                Point pt = e.getPoint();
                SwingUtilities.convertPointToScreen(pt, (Component) e.getSource());
                owner.threadList.requestFocus();
                owner.mainWindow.showPopupMenu(owner.getPopupMenu(), pt);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    public RefreshingMenu getPopupMenu()
    {
        // Built on first request from the shared actions of the explorer window instance, which
        // must already exist, and reused afterwards; the delete and copy items get labels specific
        // to this panel.
        if (popupMenu == null)
        {
            popupMenu = new RefreshingMenu("Roots", 0, null);

            popupMenu.addItem(ExplorerWindow.instance.startServerAction);
            popupMenu.addSeparator();
            popupMenu.addItem(ExplorerWindow.instance.uploadAction);
            popupMenu.addItem(ExplorerWindow.instance.downloadAction);
            popupMenu.addSeparator();
            popupMenu.addItem(ExplorerWindow.instance.rebuildExtentsAction);
            popupMenu.addItem(ExplorerWindow.instance.rebuildIndexesAction);
            popupMenu.addItem(ExplorerWindow.instance.startGarbageCollectorAction);
            popupMenu.addSeparator();
            popupMenu.addItem(ExplorerWindow.instance.stopThreadAction);
            popupMenu.addItem(ExplorerWindow.instance.deleteAction, "Delete Thread");
            popupMenu.addItem(ExplorerWindow.instance.copyAction, "Copy Selected Output");
        }

        return popupMenu;
    }

    public ObjectActions getActions()
    {
        return actions;
    }

    public void commit()
    {
        // Clears only the output selection; the thread selection is kept.
        outputList.getSelectionModel().clearSelection();
    }

    public void rollback()
    {
    }
    
    // ---------------------------------------------------------------------------------------------
    
}
