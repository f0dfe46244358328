/*
 * Defines a Swing look and feel on top of Metal that swaps in its own UI delegate classes and then
 * overrides many of Metal's fonts, borders, icons, colours and sizes. Swing builds the defaults
 * through getDefaults, which runs initClassDefaults and initComponentDefaults. Each override here
 * calls super first, so its entries replace Metal's and every key it does not touch keeps Metal's
 * value. The Mac OS X check picks the font family once per table build. The first constructed
 * instance also registers the look and feel with UIManager.
 */
package com.caltavel.ui.swing;

import com.caltavel.ui.util.Resources;
import com.caltavel.ui.util.Utilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class CaltavelLookAndFeel extends MetalLookAndFeel {

    /**
     * Static, so it is shared by every instance; once set, later constructions skip registration
     * and UIManager's list gains only one "Caltavel" entry.
     */
    private static boolean isInstalled = false;

    public CaltavelLookAndFeel()
    {
        if (!isInstalled) {
            UIManager.installLookAndFeel(new UIManager.LookAndFeelInfo("Caltavel", "CaltavelLookAndFeel"));
            isInstalled = true;
        }
    }

    /**
     * Returning true on every platform lets UIManager.setLookAndFeel accept this look and feel
     * anywhere, since it refuses one that reports false.
     */
    @Override
    public boolean isSupportedLookAndFeel()
    {
        return true;
    }

    @Override
    public boolean isNativeLookAndFeel()
    {
        return false;
    }

    @Override
    public String getDescription()
    {
        return "Caltavel look and feel.";
    }

    @Override
    public String getID()
    {
        return "KLAF";
    }

    @Override
    public String getName()
    {
        return "Caltavel Look And Feel";
    }

    @Override
    protected void initClassDefaults(UIDefaults table) {
        // Metal's mapping goes in first; each putDefault below then replaces only its own key, and
        // any UI key not listed keeps the class super put there.
        super.initClassDefaults(table);
        putDefault(table, "ButtonUI");
        putDefault(table, "ToggleButtonUI");
        putDefault(table, "ComboBoxUI");
        putDefault(table, "SpinnerUI");
        putDefault(table, "TabbedPaneUI");
        putDefault(table, "TextFieldUI");
        putDefault(table, "PasswordFieldUI");
        putDefault(table, "EditorPaneUI");
        putDefault(table, "TextAreaUI");
        putDefault(table, "TextPaneUI");
        putDefault(table, "TreeUI");
        putDefault(table, "ToolBarUI");
        putDefault(table, "MenuBarUI");
        putDefault(table, "MenuUI");
        putDefault(table, "ScrollBarUI");
        putDefault(table, "RadioButtonUI");
        putDefault(table, "CheckBoxUI");
        putDefault(table, "CheckBoxMenuItemUI");
        putDefault(table, "PanelUI");
        putDefault(table, "MenuItemUI");
        putDefault(table, "ToolBarSeparatorUI");
        putDefault(table, "PopupMenuUI");
        putDefault(table, "PopupMenuSeparatorUI");
        putDefault(table, "SeparatorUI");
        putDefault(table, "ScrollPaneUI");
        putDefault(table, "ViewportUI");
        putDefault(table, "SplitPaneUI");
        putDefault(table, "LabelUI");
        putDefault(table, "TableUI");
        putDefault(table, "TableHeaderUI");
        putDefault(table, "SliderUI");
        putDefault(table, "ProgressBarUI");
        putDefault(table, "OptionPaneUI");
        putDefault(table, "ToolTipUI");
    }

    /**
     * Metal's Ocean theme puts its own MenuBarUI into the defaults after initClassDefaults ran, so
     * this look and feel's menu bar UI is put back over it.
     */
    @Override
    public UIDefaults getDefaults() {
        UIDefaults table = super.getDefaults();
        // Runs after super has finished building the table, so nothing written later in that build
        // can replace this entry again.
        putDefault(table, "MenuBarUI");
        return table;
    }

    /**
     * Maps a UI key to a class named "com.caltavel.ui.swing.KBasic" plus the key, e.g. "ButtonUI"
     * becomes "com.caltavel.ui.swing.KBasicButtonUI". UIDefaults loads that class by name when a
     * component asks for its UI, so each key passed here needs a class of exactly that name.
     */
    protected void putDefault(UIDefaults table, String uiKey) {
        try {
            String className = "com.caltavel.ui.swing."+"KBasic"+uiKey;
            table.put(uiKey, className);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Installs the fonts, borders, icons and colours of this look and feel.
     *
     * @param table the UIDefaults to initialize.
     */
    @Override
    protected void initComponentDefaults(UIDefaults table)
    {
        // Metal's component defaults must exist first; the puts below overwrite only the keys they
        // name.
        super.initComponentDefaults(table);

        Font b_font;
        Font labelBoldFont;
        Font editorPaneFont;
        Font menuItemBoldFont;
        Font toolBarButtonFont;
        Font mainToolBarFont;
        Font tableHeaderFont;

        // Every font below is plain style, whatever its variable name says; toolBarButtonFont is
        // the same object as labelBoldFont on both branches.
        boolean isPlatformMacOSX = Utilities.isOS("Mac OS X");
        if (isPlatformMacOSX) {
            b_font = new Font("Lucida Grande", Font.PLAIN, 13);
            labelBoldFont = new Font("Lucida Grande", Font.PLAIN, 12);
            editorPaneFont = new Font("Lucida Grande", Font.PLAIN, 12);
            menuItemBoldFont = new Font("Lucida Grande", Font.PLAIN, 14);
            new Font("Lucida Grande", Font.PLAIN, 20);
            toolBarButtonFont = labelBoldFont;
            mainToolBarFont = new Font("Lucida Grande", Font.PLAIN, 10);
            tableHeaderFont = new Font("Lucida Grande", Font.PLAIN, 11);
        }
        else {
            // Off Mac OS X the base size is 12 rather than 13; if a named family is not installed,
            // Java renders with its default Dialog family instead.
            b_font = new Font("MS Sans Serif", Font.PLAIN, 12);
            labelBoldFont = new Font("MS Sans Serif", Font.PLAIN, 12);
            editorPaneFont = b_font;
            menuItemBoldFont = b_font;
            new Font("MS Sans Serif", Font.PLAIN, 20);
            toolBarButtonFont = labelBoldFont;
            mainToolBarFont = new Font("MS Sans Serif", Font.PLAIN, 10);
            tableHeaderFont = new Font("Lucida Grande", Font.PLAIN, 11);
        }

        //---------------------- Scroll Bar --------------------//
        table.put("ScrollBar.width",
                  new Integer(15));
        // The thumb keeps at least this size even when the scrolled content is very long.
        table.put("ScrollBar.minimumThumbSize",
                  new Dimension(11, 15));

        //---------------------- CheckBox --------------------//
        table.put("CheckBox.font", b_font);
        // Check boxes use a 13x13 icon and radio buttons a 14x14 one.
        table.put("CheckBox.icon",
                  new KCheckBoxIcon(new Dimension(13, 13)));

        //---------------------- RadioButton --------------------//
        table.put("RadioButton.font", b_font);
        table.put("RadioButton.icon",
                  new KRadioButtonIcon(new Dimension(14, 14)));

        table.put("Button.font",
                  b_font);
        // An empty border only adds space, 5 px above and below and 18 px on each side of the
        // content, and draws nothing.
        table.put("Button.border",
                  BorderFactory.createEmptyBorder(5, 18, 5, 18));

        table.put("Panel.font",
                  b_font);

        /****************
         Menu
         *******************/
        table.put("MenuItem.font", menuItemBoldFont);
        table.put("MenuItem.border", KBorderFactory.getMenuItemBorder());
        table.put("MenuItem.selectionForeground", new Color(255, 255, 255));
        // Same 8x10 size as Menu.arrowIcon below, so plain items and submenus reserve the same
        // arrow width.
        table.put("MenuItem.arrowIcon", new KEmptyIcon(new Dimension(8, 10)));
        table.put("MenuItem.checkIcon", new KCheckBoxMenuItemIcon());
        table.put("MenuItem.textIconGap", new Integer(2));
        table.put("MenuItem.acceleratorForeground",Color.black);
        table.put("MenuItem.acceleratorSelectionForeground",Color.white);
        table.put("MenuItem.acceleratorFont", labelBoldFont);

        // UIDefaults keys are separate per component, so check box menu items need their own
        // copies of the menu item settings.
        table.put("CheckBoxMenuItem.font", menuItemBoldFont);
        table.put("CheckBoxMenuItem.border",KBorderFactory.getMenuItemBorder());
        table.put("CheckBoxMenuItem.selectionForeground", new Color(255, 255, 255));
        table.put("CheckBoxMenuItem.checkIcon", new KCheckBoxMenuItemIcon());
        table.put("CheckBoxMenuItem.textIconGap", new Integer(2));

        table.put("Menu.selectionForeground", new Color(255, 255, 255));
        table.put("Menu.foreground", Color.black);
        // Zero margin leaves all spacing around a menu to its border.
        table.put("Menu.margin", new Insets(0, 0, 0, 0));
        table.put("Menu.border",
                  KBorderFactory.getMenuItemBorder());
        table.put("Menu.font", menuItemBoldFont);
        table.put("Menu.arrowIcon",
                  new KArrowIcon(new Dimension(8, 10), 3, 8, new Color(90, 90, 90)));
        // Menus get an empty check icon, so nothing is drawn in the check column of a menu.
        table.put("Menu.checkIcon", KEmptyIcon.getIcon());
        table.put("Menu.textIconGap", new Integer(2));
        table.put("Menu.acceleratorFont", labelBoldFont);

        table.put("PopupMenu.border",
                  KBorderFactory.getPopupMenuBorder());

        /*****************
         ScrollPane
         *****************/
        table.put("ScrollPane.font",
                  b_font);

        /*****************
         SplitePane
         *****************/
        table.put("SplitPaneDivider.border",
                  KBorderFactory.createSplitPaneDividerBorder());

        /*****************
         Label
         *****************/
        table.put("Label.font",
                  labelBoldFont);

        /*****************
         Table
         *****************/

        table.put("selectionBackground",
        		  KColor.TABLE_ROW_SELECTED_COLOR);
        table.put("selectionForeground", Color.white);
        table.put("noFocusSelectionBackground",
        		  KColor.NO_FOCUS_SELECTED_COLOR);
        table.put("noFocusSelectionForeground",
        		  KColor.NO_FOCUS_SELECTED_FOREGROUND_COLOR);

        table.put("Table.font", labelBoldFont);
        table.put("Table.selectionForeground", Color.white);
        table.put("Table.selectionBackground", KColor.TABLE_ROW_SELECTED_COLOR);
        table.put("Table.noFocusSelectionBackground", KColor.NO_FOCUS_SELECTED_COLOR);
        table.put("Table.noFocusSelectionForeground", KColor.NO_FOCUS_SELECTED_FOREGROUND_COLOR);
        table.put("Table.focusCellForeground", Color.white);
        table.put("Table.gridColor", KColor.TABLE_GRID_COLOR);
        // The table's scroll pane border has zero insets and the focused cell gets an empty
        // border, so a focused cell shows no outline.
        table.put("Table.scrollPaneBorder", new KBorder(0, 0, 0, 0));
        table.put("Table.focusCellHighlightBorder", javax.swing.BorderFactory.
                  createEmptyBorder(0, 0, 0, 0));
        // The header font is Lucida Grande 11 on both branches of the platform check.
        table.put("TableHeader.font", tableHeaderFont);
        table.put("TableHeader.cellBorder",
                  KBorderFactory.createTableHeaderCellBorder());
        table.put("SplitPane.border",
                  KBorderFactory.createSplitPaneBorder());

        /******************
         Text
         *******************/
        table.put("TextField.font",
                  b_font);
        // Single-line fields take getTextEditorBorder, while multi-line text areas and panes take
        // getTextEditorPaneBorder.
        table.put("TextField.border",
                  KBorderFactory.getTextEditorBorder());
        // The colour 255,204,102 is used as selection background for text fields, password fields,
        // text areas, editor panes and formatted fields; text panes use
        // KColor.TEXT_HIGHLIGHT_COLOR instead.
        table.put("TextField.selectionBackground", new Color(255, 204, 102));
        table.put("PasswordField.font",
                  b_font);
        table.put("PasswordField.border",
                  KBorderFactory.getTextEditorBorder());
        table.put("PasswordField.selectionBackground",
                  new Color(255, 204, 102));
        table.put("TextArea.font",
                  editorPaneFont);
        table.put("TextArea.border",
                  KBorderFactory.getTextEditorPaneBorder());
        table.put("TextArea.selectionBackground", new Color(255, 204, 102));
        table.put("TextPane.font",
                  editorPaneFont);
        table.put("TextPane.border",
                  KBorderFactory.getTextEditorPaneBorder());
        table.put("TextPane.selectionBackground", KColor.TEXT_HIGHLIGHT_COLOR);

        table.put("EditorPane.font",
                  editorPaneFont);
        table.put("EditorPane.border",
                  KBorderFactory.getTextEditorPaneBorder());
        table.put("EditorPane.selectionBackground",
                  new Color(255, 204, 102));

        /******************

         * ToolBar
         *******************/

        table.put("ToolBar.border", KBorderFactory.createToolBarBorder());

        /*****************
         *
         * List
         *****************/
        table.put("List.cellRenderer",
                  new KDefaultListCellRenderer());
        table.put("List.focusCellHighlightBorder",
                  KBorderFactory.getListCellBorder());
        table.put("List.font",
                  b_font);
        table.put("List.selectionBackground",
                  KColor.TABLE_ROW_SELECTED_COLOR);
        table.put("List.selectionForeground", Color.white);

        /*****************
         *
         * ComboBox
         *****************/
        table.put("ComboBox.font", b_font);

        /*****************
         *
         *  ToggleButton
         *****************/
        table.put("ToggleButton.font",
                  b_font);
        table.put("ToggleButton.border",
                  KBorderFactory.getToggleButtonEmptyBorder());

        /************************
         *
         * FormattedTextField
         *********************/
        table.put("FormattedTextField.font", b_font);
        table.put("FormattedTextField.selectionBackground", new Color(255, 204, 102));
        // Formatted fields get a fresh KTextEditorBorder rather than the factory border used by
        // TextField.
        table.put("FormattedTextField.border",
                  new KTextEditorBorder());

        /*****************
         *Sliders
         *****************/
        table.put("Slider.background",
                  new Color(110, 110, 110));
        table.put("Slider.shadow", new Color(87, 87, 87));
        table.put("Slider.highlight", new Color(245, 245, 245));

        /*****************
         *Tabs
         *****************/
        table.put("TabbedPane.font", b_font);

        // Insets run top, left, bottom, right: the tab row starts 3 px from the top with 6 px on
        // each side, and each tab pads its label 1/5/2/5.
        table.put("TabbedPane.tabAreaInsets",
                  new Insets(3, 6, 0, 6));
        table.put("TabbedPane.tabInsets",
                  new Insets(1, 5, 2, 5));

        /*********************
         *Progress Bar
         **********************/
        table.put("ProgressBar.border",
                  KBorderFactory.getProgressBarBorder());
        table.put("ProgressBar.font", labelBoldFont);

        /********************
         * Tree
         * *******************/
        Resources.getInstance().getIconResource("folder16x18.png");

        table.put("Tree.font", labelBoldFont);

        // With true, expanding a tree node scrolls so that its new children come into view.
        table.put("Tree.scrollsOnExpand", new Boolean(true));

        /*****************
         *
         * Option Pane
         */
        table.put("OptionPane.font", b_font);
        // The message area has 15 px on every side and the button area 0 on top, so message and
        // buttons sit exactly 15 px apart.
        table.put("OptionPane.border",
                  new KBorder(0, 0, 0, 0));
        table.put("OptionPane.messageAreaBorder",
                  new KBorder(15, 15, 15, 15));
        table.put("OptionPane.buttonAreaBorder",
                  new KBorder(0, 15, 15, 15));

        // All four message types show the same image, fetched separately for each key.
        table.put("OptionPane.errorIcon",Resources.getInstance().getIconResource("caltavel.gif"));
        table.put("OptionPane.informationIcon",Resources.getInstance().getIconResource("caltavel.gif"));
        table.put("OptionPane.questionIcon",Resources.getInstance().getIconResource("caltavel.gif"));
        table.put("OptionPane.warningIcon",Resources.getInstance().getIconResource("caltavel.gif"));
        // Option pane dialogs are at least 400x125, and the input variant's area at least 200x100.
        table.put("OptionPane.minimumSize",new Dimension(400,125));
        table.put("OptionPane.minimumInputSize",new Dimension(200,100));

        // A value of 0 means the Yes, No and Cancel buttons get no keyboard mnemonic.
        table.put("OptionPane.yesButtonMnemonic","0");
        table.put("OptionPane.noButtonMnemonic","0");
        table.put("OptionPane.cancelButtonMnemonic","0");

        /******************
         * ToolTip
         */
        table.put("ToolTip.border",KBorderFactory.getToolTipBorder());
        table.put("ToolTip.font", labelBoldFont);
        // Tooltips draw black text on a pale yellow background.
        table.put("ToolTip.background",new Color(255,255,200));
        table.put("ToolTip.foreground",Color.black);

        /* Tree Table
         *
         */

        table.put("TreeHeaderRenderer.font", labelBoldFont);
        table.put("TreeHeaderRenderer.foreground",Color.black);
        table.put("TreeHeaderRenderer.shadow",KColor.TOOLBAR_TEXT_BUTTON_TEXT_SHADOW_COLOR);

        /*****************
         *
         * ToolBar Button
         */
        table.put("ToolBarButton.font", toolBarButtonFont);
        table.put("ToolBarButton.border", new KBorder(0, 0, 0, 0));
        table.put("ToolBarButton.margin", new Insets(0, 3, 0, 3));
        table.put("ToolBarButton.backgroundIcon",
                  KToolBarButtonBackgroundIcon.getIcon());
        table.put("ToolBarButton.iconTextGap", new Integer(2));
        table.put("ToolBarButton.foreground", KColor.TOOLBAR_TEXT_BUTTON_TEXT_COLOR);
        table.put("ToolBarButton.foregroundShadow",KColor.TOOLBAR_TEXT_BUTTON_TEXT_SHADOW_COLOR);

        // Main toolbar buttons use the 10 pt font, with no border insets and no margin.
        table.put("MainToolBarButton.font", mainToolBarFont);
        table.put("MainToolBarButton.border", new KBorder(0, 0, 0, 0));
        table.put("MainToolBarButton.margin", new Insets(0, 0, 0, 0));
        table.put("MainToolBarButton.iconTextGap", new Integer(2));
        table.put("MainToolBarButton.foreground",KColor.MAIN_TOOLBAR_BUTTON_TEXT_COLOR);
        table.put("MainToolBarButton.foregroundShadow",KColor.MAIN_TOOLBAR_BUTTON_TEXT_SHADOW_COLOR);


        table.put("Separator.foreground", KColor.COMPONENT_BORDER_COLOR);
        // The separator background is one Color.brighter step above its foreground colour.
        table.put("Separator.background", KColor.COMPONENT_BORDER_COLOR.brighter());
    }
}
