/*
 * Holds red, green and blue text fields that show the model's colour, and each model change
 * rewrites them. When Enter is pressed or a field loses focus, the three values and the model's
 * alpha build a new Color, which is written back to the model. A key filter keeps each field to
 * three digits plus the editing and navigation keys.
 */
package com.caltavel.ui.colorchooser;

import com.caltavel.ui.HorizontalFlowLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class RGBValues extends JPanel implements ChangeListener {
    static private int[]  acceptedNonChar = {KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_TAB, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_DELETE, KeyEvent.VK_ENTER};

    private ColorModel model;
    private ColorFieldPane redPane;
    private ColorFieldPane greenPane;
    private ColorFieldPane bluePane;

    static {
        Arrays.sort(acceptedNonChar);
    }

    public RGBValues (ColorModel model) {
        setLayout(new HorizontalFlowLayout());
        this.model = model;
        model.addChangeListener(this);
        redPane = new ColorFieldPane("Red");
        greenPane = new ColorFieldPane("Green");
        bluePane = new ColorFieldPane("Blue");

        add(redPane);
        add(greenPane);
        add(bluePane);
    }
    
    public void setColor(Color color) {
        model.setColor(color);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        Color color = model.getColor(); 
        redPane.setValue(color.getRed());
        greenPane.setValue(color.getGreen());
        bluePane.setValue(color.getBlue());
    }

    public void setColor() {
        // Alpha is scaled from 0..1 to 0..255, so 0.5 gives 127; setting the model then fires
        // stateChanged, which rewrites all three fields.
        Color color = new Color(redPane.getValue(), greenPane.getValue(), bluePane.getValue(), (int)(255 * model.getAlpha()));
        model.setColor(color);
        System.out.println("=== COLOR: " + color);
    }

    class ColorFieldPane extends JPanel {
        private JTextField field;
        private JLabel label;

        public ColorFieldPane(String title) {
            setLayout(new HorizontalFlowLayout());
            label = new JLabel(title + " ");
            field = new JTextField(3) {
                private int lastKeyCode;
                
                @Override
                protected void processKeyEvent(KeyEvent e) {
                   
                    // A digit gets through while the text is under three characters or a selection
                    // will be replaced. An out-of-range value is reset before anything else, and
                    // in that case the key is dropped.
                    if ((Character.isDigit(e.getKeyChar()) && ((getText().length() < 3 || !(getCaret().getMark() == getCaret().getDot()))))
                            || Arrays.binarySearch(acceptedNonChar, e.getKeyCode()) >= 0) {
                        if (ColorFieldPane.this.getValue() > 255) {
                            setText("255");
                        }
                        else if (ColorFieldPane.this.getValue() < 0) {
                            setText("0");
                        }
                        else {
                            super.processKeyEvent(e);
                        }
                    }
                    else if (e.getID() == KeyEvent.KEY_TYPED && Arrays.binarySearch(acceptedNonChar, lastKeyCode) >= 0) {
                        super.processKeyEvent(e);
                    }
                    lastKeyCode = e.getKeyCode();
                    // A value the key took outside 0..255 is clamped back into range.
                    if (ColorFieldPane.this.getValue() > 255) {
                        setText("255");
                    }
                    else if (ColorFieldPane.this.getValue() < 0) {
                        setText("0");
                    }
                }
            };

            field.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Writing the parsed value back tidies the text, so "007" becomes "7" and
                    // empty becomes "0", before the colour is rebuilt.
                    ColorFieldPane.this.setValue(ColorFieldPane.this.getValue());
                    setColor();
                }
            });

            field.addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    // Selecting everything lets a digit typed into a full field replace its value.
                    field.selectAll();
                }
                
                @Override
                public void focusLost(FocusEvent e) {
                    ColorFieldPane.this.setValue(ColorFieldPane.this.getValue());
                    setColor();
                }
            });

            field.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {

                    if (e.getClickCount() == 1) {
                        // place the caret at the clicked position
                        try {
                            // viewToModel maps the click point to a text offset, and any exception
                            // leaves the caret where it was.
                            field.setCaretPosition(field.viewToModel(e.getPoint()));
                        }
                        catch (Exception x) {
                        }
                    }
                }
            });

            Font font = new Font(label.getFont().getName(), Font.PLAIN, 11);
            label.setFont(font);
            field.setFont(font);
            add(label);
            add(field);
        }

        public void setValue(int value) {
            field.setText(String.valueOf(value));
        }
        
        public int getValue() {
            // An empty field reads as 0.
            return Integer.parseInt(field.getText().length() != 0 ?field.getText() : "0");
        }

        public void setLabel(String value) {
            label.setText(value);
        }
    }
}
