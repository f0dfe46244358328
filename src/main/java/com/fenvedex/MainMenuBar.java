/*
 * Builds the explorer's menu bar from actions held by the ExplorerWindow singleton and by the
 * frame's view container, so both must exist before construction. File, Tools and Help are always
 * added, with Edit after File and Window after Tools when the optional menus are included. Two
 * menus fill themselves on selection: Recent Local Files from the local paths in AppSettings, and
 * Window through the view container. Each recent-file item reopens its path through
 * ExplorerWindow.openDatabase.
 */
package com.fenvedex;

import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JMenuBar;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * ExplorerWindow menu bar. A full bar also has the Edit and Window menus.
 */
public final class MainMenuBar extends JMenuBar
{
    /**
     * Menus appear left to right in the order added, so the optional menus sit between the fixed
     * ones.
     */
    public MainMenuBar(boolean full)
    {   add(createFileMenu());
        if (full)
        {   add(createEditMenu());
        }
        add(createToolsMenu());
        if (full)
        {   add(createWindowMenu());
        }
        add(createHelpMenu());
    }

    /**
     * The recent-files submenu starts empty here; its listener fills it every time it opens.
     */
    private RefreshingMenu createFileMenu()
    {   RefreshingMenu menu = new RefreshingMenu("File", KeyEvent.VK_F, getFont());
        menu.addItem(ExplorerWindow.instance.openLocalAction);
        menu.addItem(ExplorerWindow.instance.openRemoteAction);
        menu.addItem(ExplorerWindow.instance.refreshAction);
        menu.addItem(ExplorerWindow.instance.closeAction);
        menu.addSeparator();
        menu.addItem(ExplorerWindow.instance.saveAction);
        menu.addItem(ExplorerWindow.instance.saveAsAction);
        menu.addItem(ExplorerWindow.instance.discardAction);
        menu.addSeparator();
        menu.addItem(ExplorerWindow.instance.loadClassesAction);
        menu.addSeparator();
        menu.add(createRecentFilesMenu());
        menu.addSeparator();
        menu.addItem(ExplorerWindow.instance.exitAction);
        return menu;
    }

    /**
     * Uses the File menu's mnemonic constant; the empty icon and default margin match the Move
     * submenu.
     */
    private RefreshingMenu createRecentFilesMenu()
    {   RefreshingMenu menu = new RefreshingMenu("Recent Local Files", KeyEvent.VK_F, getFont());
        menu.addMenuListener(new RecentFilesListener());
        menu.setIcon(Util.getEmptyIcon());
        menu.setMargin(Margins.DEFAULT_MARGIN);
        return menu;
    }

    private class RecentFilesListener implements MenuListener
    {
        /**
         * Removes the previous items first so entries never pile up, then adds one item per stored
         * path in the order the settings return them.
         */
        public void menuSelected(MenuEvent evt)
        {   RefreshingMenu menu = (RefreshingMenu) evt.getSource();
            menu.removeAll();
            AppSettings settings = AppSettings.getInstance();
            ArrayList filenames = settings.getLocalPaths();
            for (int i = 0, n = filenames.size(); i < n; i++)
            {   String filename = (String) filenames.get(i);
                menu.addItem(new RecentFileItem(MainMenuBar.this, i, filename, shortcutForIndex(i)));
            }
        }
        public void menuDeselected(MenuEvent evt)
        {}
        public void menuCanceled(MenuEvent evt)
        {}
    }

    /**
     * Index 0 to 8 gives '1' to '9' (0x31 + i, so index 2 gives 0x33, which is '3'), index 9 gives
     * '0', and any higher index gives character 0.
     */
    private static char shortcutForIndex(int i)
    {   return (char) ((i <= 8) ? (0x31 + i) : (i == 9) ? 0x30: 0);
    }

    /**
     * Its label is the shortcut, a space and the path, so index 0 with path data.db reads "1
     * data.db"; the fifth constructor argument is "Open " plus the path.
     */
    private static class RecentFileItem extends ActionItem
    {
        private String fileName;
        private final MainMenuBar menuBar;
        RecentFileItem(MainMenuBar menu, int i, String filename, char shortcut)
        {   super(new StringBuffer().append(shortcut).append(' ').append(filename).toString(),
                        shortcut, null, null, new StringBuffer().append("Open ").append(filename).toString(), null);

            menuBar = menu;
            fileName = filename;
        }
        public void execute() {
            // Uses only the path stored at creation; the other arguments are fixed.
            ExplorerWindow.instance.openDatabase(fileName, false, null, null, false);
        }
    }

    private RefreshingMenu createEditMenu() {
        RefreshingMenu menu = new RefreshingMenu("Edit", KeyEvent.VK_E, getFont());
        menu.addItem(ExplorerWindow.instance.cutAction);
        menu.addItem(ExplorerWindow.instance.copyAction);
        menu.addItem(ExplorerWindow.instance.pasteAction);
        menu.addItem(ExplorerWindow.instance.deleteAction);
        menu.addItem(ExplorerWindow.instance.renameAction);
        menu.addSeparator();
        menu.addItem(ExplorerWindow.instance.editMultiLineAction);
        menu.addItem(ExplorerWindow.instance.setReferenceAction);
        menu.addSeparator();
        menu.addItem(ExplorerWindow.instance.createRootAction);
        menu.addItem(ExplorerWindow.instance.constructObjectsAction);
        menu.addItem(ExplorerWindow.instance.addToAction);
        menu.add(createMoveMenu());
        return menu;
    }

    private RefreshingMenu createMoveMenu() {
        RefreshingMenu menu = new RefreshingMenu("Move ElementFactory", 118, getFont());
        menu.setIcon(Util.getEmptyIcon());
        menu.setMargin(Margins.DEFAULT_MARGIN);
        menu.addItem(ExplorerWindow.instance.moveToTopAction);
        menu.addItem(ExplorerWindow.instance.moveBackwardAction);
        menu.addItem(ExplorerWindow.instance.moveForwardAction);
        menu.addItem(ExplorerWindow.instance.moveToBottomAction);
        menu.addItem(ExplorerWindow.instance.moveToPositionAction);
        return menu;
    }

    private RefreshingMenu createToolsMenu()
    {   RefreshingMenu menu = new RefreshingMenu("Tools", KeyEvent.VK_T, getFont());
        menu.addItem(ExplorerWindow.instance.exportXmlAction);
        menu.addItem(ExplorerWindow.instance.importXmlAction);
        menu.addSeparator();
        menu.addItem(ExplorerWindow.instance.startServerAction);
        menu.addItem(ExplorerWindow.instance.uploadAction);
        menu.addItem(ExplorerWindow.instance.downloadAction);
        menu.addSeparator();
        menu.addItem(ExplorerWindow.instance.rebuildExtentsAction);
        menu.addItem(ExplorerWindow.instance.rebuildIndexesAction);
        menu.addItem(ExplorerWindow.instance.startGarbageCollectorAction);
        menu.addItem(ExplorerWindow.instance.stopThreadAction);
        menu.addSeparator();
        menu.addItem(ExplorerWindow.instance.optionsAction);
        return menu;
    }

    /**
     * Fixed actions come first, then the container's arrange, close-all and windows actions. The
     * listener hands the menu to populateWindowMenu on each selection.
     */
    private RefreshingMenu createWindowMenu()
    {   RefreshingMenu menu = new RefreshingMenu("Window", KeyEvent.VK_W, getFont());
        menu.addMenuListener(new WindowMenuListener());
        menu.addItem(ExplorerWindow.instance.focusSelectionAction);
        menu.addItem(ExplorerWindow.instance.openBrowserWindowAction);
        menu.addItem(ExplorerWindow.instance.openTableWindowAction);
        menu.addSeparator();

        ExplorerWindow app = ExplorerWindow.instance;
        ExplorerFrame frame = ExplorerWindow.getFrame();
        DesktopPane container = frame.getViewContainer();
        menu.addItem(container.cascadeAction);
        menu.addItem(container.tileHorizontalAction);
        menu.addItem(container.tileVerticalAction);
        menu.addItem(container.closeAllAction);

        menu.addSeparator();
        menu.addItem(container.windowsAction);

        return menu;
    }

    private class WindowMenuListener implements MenuListener
    {
        /**
         * Looks up the view container again on every selection rather than keeping the one used at
         * construction.
         */
        public void menuSelected(MenuEvent event)
        {   DesktopPane viewContainer = ExplorerWindow.instance.getViewContainer();
            RefreshingMenu menu = (RefreshingMenu) event.getSource();
            viewContainer.populateWindowMenu(menu);
        }
        public void menuDeselected(MenuEvent event)
        {}
        public void menuCanceled(MenuEvent event)
        {}
    }

    private RefreshingMenu createHelpMenu()
    {   RefreshingMenu menu = new RefreshingMenu("Help", KeyEvent.VK_H, getFont());
        menu.addItem(ExplorerWindow.instance.aboutAction);
        return menu;
    }
}
