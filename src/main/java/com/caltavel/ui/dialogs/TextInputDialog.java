/*
 * Builds an undecorated dialog with a labeled text field drawn over a background image, a clear
 * button beside the field and a close button on the right. The constructor puts left, center and
 * right panels, made by overridable factory methods, into a titled panel whose UI delegate paints
 * the background first. The initial text works as a placeholder, kept in the field's
 * "disabledText" client property. Each activation of the window restores the placeholder when the
 * field is blank and starts a timer that fades it to white and then clears it. A key or mouse
 * press in the field clears it at once.
 */
package com.caltavel.ui.dialogs;

import com.caltavel.ui.KTitledPanel;
import com.caltavel.ui.laf.BasicTitledPanelUI;
import com.caltavel.ui.util.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TextInputDialog extends JDialog {
    /**
     * Images shared by all instances and loaded once. The background image's width and height also
     * set the dialog's preferred size, the side panels' height and the painted area.
     */
    private static ImageIcon image = Resources.getInstance().getIconResource("popwindowbackground.png");
    private static ImageIcon deleteON = Resources.getInstance().getIconResource("deleteoncolor.png");
    private static ImageIcon deleteOVER = Resources.getInstance().getIconResource("deleteovercolor.png");
    private static ImageIcon deletePRESS = Resources.getInstance().getIconResource("deletepresscolor.png");
    private static ImageIcon closeON = Resources.getInstance().getIconResource("deletereverseoncolor.png");

    /**
     * Image painted behind the panels. Replacing it changes only the picture, because painting
     * scales it to the size of the shared default image.
     */
    protected ImageIcon backgroundImage = image;

    private KTitledPanel titledPanel;
    protected JTextField textField;
    protected JLabel textLabel;
    private JPanel leftPanel;
    private JPanel centerPanel;
    private JPanel rightPanel;
    private JComponent left;
    private JComponent right;
    protected JButton deleteButton;
    protected JButton closeButton;
    private Popup helpWindow;
    private String helpMsg;
    /**
     * Key and exact modifier mask that call actionKeyPressed on release. The defaults are Enter
     * with no modifiers, so any extra modifier such as Shift stops the match.
     */
    protected int actionKey = KeyEvent.VK_ENTER;
    protected int modifierKeys = 0;

    /**
     * Drives the placeholder fade. A new timer replaces it on each activation, and the listeners
     * that clear the placeholder stop it.
     */
    private Timer textFieldDisolveTimer;
    /**
     * Created only when a non-blank help message is given, so the help popup can appear only in
     * that case. One timer shows the popup after 3 seconds, and the other hides it 5 seconds after
     * it appears.
     */
    private Timer helpShowTimer;
    private Timer helpHideTimer;

    public TextInputDialog (String label, String text, String helpMsg) {
        this (null, label, text, helpMsg);
    }

    public TextInputDialog (Frame frame, String label,  String text, String helpMsg) {
        super (frame);
        setUndecorated(true);
        addWindowListener (new WindowListener ());
        this.helpMsg = helpMsg;

        titledPanel = new KTitledPanel ();
        titledPanel.setUI (new TextFieldWindowUI());
        titledPanel.setPreferredSize(new Dimension (image.getIconWidth(), image.getIconHeight()));

        // The center panel is built first because it creates textField, which the listeners
        // registered below depend on.
        centerPanel = createCenterComponent (text);
        titledPanel.addCenterComponent (centerPanel);

        leftPanel = createLeftComponent (label);
        titledPanel.addLeftComponent (leftPanel);

        rightPanel = createRightComponent();
        titledPanel.addRightComponent (rightPanel);

        getContentPane().add (titledPanel, "Center");

        if (helpMsg != null && helpMsg.trim().length() != 0) {
            helpShowTimer = new Timer (3000, new HelpAction (HelpAction.SHOW));
            helpShowTimer.setRepeats(false);
            helpHideTimer = new Timer (5000, new HelpAction (HelpAction.HIDE));
            helpHideTimer.setRepeats (false);
        }

        // The same listener class is attached here to the dialog and, in createTextField, to the
        // field. Its JTextField source check means only presses inside the field clear the
        // placeholder.
        addMouseListener(new TextFieldMouseListener());
        // Keeps the clear button visible only while the field holds text.
        textField.getDocument().addDocumentListener(new TextFieldDcoumentistener ());

        // Repaints the content pane on activation so the background and panels are redrawn when
        // the window comes to the front.
        addWindowListener (new WindowAdapter ()  {
                public void windowActivated (WindowEvent e) {
                    getContentPane().repaint();
                }
            });
    }

    /**
     * Packs before positioning because calculateComponentLocation reads the child's current size.
     * Quadrant 3 with flipping lines up the dialog's right and top edges with the parent's.
     */
    public void show (Component parent) {
        pack();
        setLocation (calculateComponentLocation (parent, this, 3, true));
        show();
    }

    /**
     * Quadrant 0 falls to the default case, which places the child directly below the parent with
     * left edges aligned.
     */
    protected Point calculateComponentLocation (Component parent, Component child) {
        return calculateComponentLocation (parent, child, 0, false);
    }

    /**
     * Returns a screen position for the child relative to the parent, which must be showing on
     * screen. Quadrants 1 and 2 place it to the right of the parent (left when flipped), either
     * below or top-aligned. Quadrants 3 and 4 align its left edge with the parent's (right edge
     * when flipped), either top-aligned or below. For a parent at (100, 50) sized 200 by 30 and a
     * child 300 wide, quadrant 3 flipped gives x = 100 - 300 + 200 = 0 and y = 50.
     */
    protected Point calculateComponentLocation (Component parent, Component child,
        int quadrant, boolean flipChildXCord) {
        Point p = parent.getLocationOnScreen ();
        Dimension screenSize = getToolkit().getScreenSize();
        int x = p.x;
        int y = p.y + parent.getSize().height;

        int h = child.getSize ().height;
        int w = child.getSize ().width;

        switch(quadrant) {
        case 1:
            x = flipChildXCord ? x - w : x + parent.getSize ().width;
            y = p.y + parent.getSize ().height;
            break;

        case 2:
            x = flipChildXCord ? x - w : x + parent.getSize ().width;
            y = p.y;
            break;

        case 3:
            x = flipChildXCord ? x - w + parent.getSize ().width : p.x;
            y = p.y;
            break;

        case 4:
        default:
            x = flipChildXCord ? x - w + parent.getSize ().width : p.x;
            y = p.y + parent.getSize().height;
            break;
        }

        // If the child runs past the right screen edge, it is moved to end at the parent's left
        // edge; a negative x is clamped to 0. The vertical check works the same way and moves the
        // child above the parent.
        if (x + w > screenSize.width)
            x = p.x - w;
        else if (x < 0)
            x = 0;

        if (y + h > screenSize.height)
            y = p.y - h;
        else if (y < 0)
            y = 0;

        return new Point (x, y);
    }

    /**
     * Replaces any earlier extra component in the left panel's West slot. Passing null only
     * removes the old one.
     */
    public void addLeftComponent (JComponent component) {
        if (left != null)
            leftPanel.remove (left);
        left = component;
        if (left != null)
            leftPanel.add (component, BorderLayout.WEST);
    }

    /**
     * Replaces any earlier extra component and puts the new one in the center panel's East slot,
     * the slot the clear button was added to. Passing null only removes the old one.
     */
    public void addRightComponent (JComponent component) {
        if (right != null)
            centerPanel.remove (right);
        right = component;
        if (right != null)
            centerPanel.add (component, BorderLayout.EAST);
    }

    public String getText () {
        return (textField.getText ());
    }

    public void setText (String text) {
        textField.setText (text);
    }

    public void setLabel (String label) {
        textLabel.setText (label);
    }

    /**
     * Overrides the dialog's own method, so key listeners from callers receive the text field's
     * key events instead.
     */
    public void addKeyListener (KeyListener listener) {
        textField.addKeyListener (listener);
    }

    public void addDeleteActionListener (ActionListener listener) {
        deleteButton.addActionListener (listener);
    }

    public void addCloseActionListener (ActionListener listener) {
        closeButton.addActionListener (listener);
    }

    public void setBackgroundImage (ImageIcon image) {
        backgroundImage = image;
    }

    public void setCenterComponentBorder (Border border) {
        centerPanel.setBorder (border);
    }

    public void setLeftComponentBorder (Border border) {
        leftPanel.setBorder (border);
    }

    public void setRightComponentBorder (Border border) {
        rightPanel.setBorder (border);
    }

    /**
     * The button starts hidden; the document listener shows it once the field has text. It is not
     * focusable, so clicking it leaves focus in the field.
     */
    protected JButton createDeleteButton () {
        JButton button = new JButton (deleteON);
        button.setPressedIcon (deletePRESS);
        button.setRolloverIcon (deleteOVER);
        button.setRolloverEnabled (true);
        button.setBorderPainted (false);
        button.setMargin (new Insets (0, 0, 0, 0));
        button.setBorder (BorderFactory.createEmptyBorder (0, 0, 0, 0));
        button.setFocusable (false);
        button.setOpaque (false);
        button.setVisible (false);
        button.addActionListener (new DeleteButtonActionListener ());
        button.setToolTipText ("Clear text");
        return (button);
    }

    protected JPanel createLeftComponent (String label) {
        JPanel panel = new JPanel (new BorderLayout ());
        panel.setBorder (BorderFactory.createEmptyBorder (0, 0, 0, 0));
        // Gives the label column a fixed width of 120 pixels and the background image's height.
        panel.setPreferredSize (new Dimension (120, image.getIconHeight ()));
        panel.setOpaque (false);
        textLabel = createLabel (label);
        panel.add (textLabel);
        return (panel);
    }

    protected JPanel createCenterComponent (String text) {
        JPanel panel = new JPanel (new BorderLayout ());
        panel.setBorder (BorderFactory.createEmptyBorder (0, 0, 0, 0));
        panel.setOpaque (false);
        textField = createTextField (text);
        deleteButton = createDeleteButton ();
        panel.add (textField, "Center");
        panel.add (deleteButton, "East");
        return (panel);
    }

    protected JPanel createRightComponent() {
        JPanel panel = new JPanel(new BorderLayout());
        closeButton = new JButton (closeON);
        closeButton.setPressedIcon (deletePRESS);
        closeButton.setRolloverIcon (deleteOVER);
        closeButton.setRolloverEnabled (true);
        closeButton.setBorderPainted (false);
        closeButton.setMargin (new Insets (0, 0, 0, 0));
        closeButton.setBorder (BorderFactory.createEmptyBorder (0, 0, 0, 0));
        closeButton.setFocusable (false);
        closeButton.setOpaque (false);
        closeButton.addActionListener(new CloseButtonActionListener());
        closeButton.setToolTipText ("Close Window");

        panel.setBorder (BorderFactory.createEmptyBorder (1, 0, 0, 1));
        panel.add (closeButton, "North");

        // This border replaces the one set above, so the panel ends up with no border. The panel
        // has a fixed width of 14 pixels.
        panel.setBorder (BorderFactory.createEmptyBorder (0, 0, 0, 0));
        panel.setPreferredSize (new Dimension (14, image.getIconHeight ()));
        panel.setOpaque (false);
        return (panel);
    }

    protected JLabel createLabel (String text) {
        // Two trailing spaces keep the right-aligned label text away from the field.
        JLabel label = new JLabel (text + "  ");
        label.setHorizontalAlignment (JLabel.RIGHT);
        setFont (label, Font.BOLD, 14, null);
        label.setForeground (Color.WHITE);
        label.setOpaque (false);
        return (label);
    }

    protected JTextField createTextField (String text) {
        JTextField textField = new JTextField (text);
        // The initial text is kept as the placeholder. Listeners compare the field's text with it
        // to decide whether the placeholder is showing, so typed text equal to it also counts as
        // the placeholder.
        textField.putClientProperty ("disabledText", text);
        setFont (textField, Font.PLAIN, 12, new Color (75, 75, 75));
        textField.setBorder (BorderFactory.createEmptyBorder (0, 10, 0, 5));
        textField.setOpaque (false);
        textField.addMouseListener (new TextFieldMouseListener ());
        textField.addKeyListener (new TextFieldKeyListener ());
        return (textField);
    }

    /**
     * Clears the placeholder and sets black text, undoing the gray or faded color.
     */
    protected void resetTextFieldProps () {
        textField.setText ("");
        textField.setForeground (Color.black);
    }

    protected JComponent createHelpComponent() {
        JLabel help = new JLabel (helpMsg);
        setFont (help, Font.PLAIN, 11, null);
        help.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        return (help);
    }

    /**
     * Uses the Geneva font family; a null color means black.
     */
    protected void setFont (Component component, int style, int size, Color color) {
        component.setFont (new Font ("Geneva", style, size));
        component.setForeground (color != null ? color : Color.black);
    }

    /**
     * Shows the help message in a popup just below the text field, which must be showing on
     * screen. It then stops the show timer and starts the hide timer, which closes the popup after
     * 5 seconds.
     */
    protected void showHelp() {
        PopupFactory popupFactory = PopupFactory.getSharedInstance();
        Point p = textField.getLocationOnScreen();
        helpWindow = popupFactory.getPopup (textField, createHelpComponent(),
            p.x, p.y + textField.getHeight());
        helpWindow.show();
        helpShowTimer.stop();
        helpHideTimer.start();
    }

    /**
     * Does nothing when no popup is open or no help timers exist. Setting helpWindow to null lets
     * the next showHelp create a new popup.
     */
    protected void hideHelp() {
        if (helpWindow != null && helpHideTimer != null) {
            helpWindow.hide();
            helpHideTimer.stop();
            helpWindow = null;
        }
    }

    /**
     * Hook run when actionKey is released with exactly modifierKeys. It is empty here, so
     * subclasses supply the action.
     */
    protected void actionKeyPressed () {
    }

    class TextFieldWindowUI extends BasicTitledPanelUI  {
        protected JPanel createTopPanel (KTitledPanel pane) {
            JPanel panel = super.createTopPanel (pane);
            panel.setBorder (BorderFactory.createEmptyBorder(0, 0, 0, 0));
            panel.setOpaque (false);
            return (panel);
        }

        /**
         * Draws the background before the panels so they appear on top, scaled to the default
         * image's size.
         */
        public void paint (Graphics g, JComponent c) {
            g.drawImage (backgroundImage.getImage(), 0, 0,
                image.getIconWidth(), image.getIconHeight(), null);
            super.paint(g, c);
        }
    }

    class TextFieldMouseListener extends MouseAdapter {
        public void mousePressed (MouseEvent e) {
            if (textField.getText().equals (textField.getClientProperty("disabledText")) &&
                e.getSource() instanceof JTextField) {
                textFieldDisolveTimer.stop ();
                resetTextFieldProps ();
            }
        }
    }

    class TextFieldKeyListener extends KeyAdapter {
        /**
         * A key press while the placeholder shows stops the fade and clears the placeholder before
         * the typed character is inserted.
         */
        public void keyPressed (KeyEvent e)  {
            if (textField.getText().equals (textField.getClientProperty("disabledText"))) {
                textFieldDisolveTimer.stop ();
                resetTextFieldProps ();
            }
        }

        public void keyReleased (KeyEvent e) {
            // The modifiers must equal modifierKeys exactly. Otherwise Meta+V and Meta+C call
            // paste and copy directly on release.
            if (e.getKeyCode() == actionKey && e.getModifiers() == modifierKeys) {
                actionKeyPressed ();
            } else if ((e.getModifiers() & KeyEvent.META_MASK) == KeyEvent.META_MASK &&
                e.getKeyCode() == KeyEvent.VK_V) {
                textField.paste ();
            } else if ((e.getModifiers() & KeyEvent.META_MASK) == KeyEvent.META_MASK &&
                e.getKeyCode() == KeyEvent.VK_C) {
                textField.copy ();
            }
        }
    }

    class DeleteButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Setting empty text also fires the document listener, which hides the button as well.
            textField.setText ("");
            deleteButton.setVisible(false);
        }
    }

    class CloseButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Only hides the window and does not dispose it, so the same dialog can be shown
            // again.
            hide ();
        }
     }

    class WindowListener extends WindowAdapter {

        public void windowActivated (WindowEvent e) {
            // A blank field, including one holding only spaces, gets the placeholder back in gray
            // with the caret at its start.
            if (textField.getText().trim().length() == 0) {
                textField.setForeground (new Color (75, 75, 75));
                textField.setText ((String) textField.getClientProperty ("disabledText"));
                textField.setCaretPosition (0);
            }

            // Stops any running fade before a new timer replaces it, so the old fade does not keep
            // running alongside the new one.
            if (textFieldDisolveTimer != null)
                textFieldDisolveTimer.stop();

            if(textField.getText().equals (textField.getClientProperty("disabledText"))) {
                // The first tick comes after 2 seconds. Setting the delay after start changes only
                // the gap between later ticks, which becomes 75 ms.
                textFieldDisolveTimer = new Timer(2000, new FadeText());
                textFieldDisolveTimer.start();
                textFieldDisolveTimer.setDelay(75);
            }
        }

        public void windowDeactivated (WindowEvent e) {
        }
    }

    // Brightens the placeholder text step by step until it is white, then clears it.
    class FadeText implements ActionListener {
        Color color;

        /**
         * Starting from gray 75, each brighter call divides the components by 0.7: 75, 107, 152,
         * 217, then 255 (white), capped. The text reaches white after four ticks and is cleared on
         * the fifth.
         */
        public void actionPerformed (ActionEvent e) {
            color = textField.getForeground();
            if (color.equals (Color.white)) {
                textFieldDisolveTimer.stop();
                resetTextFieldProps ();
            } else {
                color = color.brighter ();
                textField.setForeground (color);
            }
        }
    }

    /**
     * Lets one ActionListener class serve both help timers, calling showHelp or hideHelp based on
     * the type given at construction. Any other type value does nothing.
     */
    class HelpAction implements ActionListener {
        public static final int HIDE = 0;
        public static final int SHOW = 1;

        private int type;

        public HelpAction (int type) {
            this.type = type;
        }

        public void actionPerformed (ActionEvent e) {
            switch (type) {
            case HIDE:
                hideHelp();
                break;

            case SHOW:
                showHelp();
                break;
            }
        }
    }

    class TextFieldDcoumentistener implements DocumentListener {
        public void changedUpdate (DocumentEvent e) {
            action ();
        }

        public void insertUpdate (DocumentEvent e) {
            action ();
        }

        public void removeUpdate (DocumentEvent e) {
            action ();
        }

        /**
         * The placeholder counts as text here, so the clear button is visible while the
         * placeholder is displayed.
         */
        public void action () {
            if (getText().length() == 0) {
                deleteButton.setVisible (false);
            } else {
                deleteButton.setVisible (true);
            }
        }
    }

    /**
     * Skips the default clearing of the background, so painting goes straight over what is already
     * drawn.
     */
    public void update (Graphics g) {
        paint (g);
    }
}
