/*
 * A collapsible titled panel whose content is a word-wrapping JTextArea that is resized to show
 * all its text. setText, resizes of the text area and the preferred-size query all find the needed
 * height the same way: they measure the bottom of the document's last position with modelToView
 * and add bottomSpace. sizeToFit passes the current and needed heights to the inherited scrollTo,
 * while getPreferredSize follows the inherited height state. The text area stays unfocusable until
 * a mouse press or showing the content lets an editable area take focus.
 */
package com.caltavel.ui;

import com.caltavel.ui.laf.TitledPanelUI;
import com.caltavel.ui.laf.TitledTextAreaUI;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class KTitledTextArea extends KScrollUp {
    
    private JTextArea textArea;
    
    /**
     * Used twice, as the text area's bottom border inset and as padding added to the measured text
     * height, so the two stay equal.
     */
    private static final int bottomSpace = 10;      // leave a blank line at the bottom
    
    boolean  initialSizeToFitComplete = false;
    
    
    public KTitledTextArea() {
        this("", "");
    }
    
    public KTitledTextArea(String title, String text) {
        super(title, false);
        
        // getPreferredSize later casts ui to TitledPanelUI to reach the title bar, so the UI
        // installed here must be of that type.
        initUI(new TitledTextAreaUI());
        
        collapseButton.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setAnimated(false);
        
        textArea = new JTextArea(text);
        textArea.setBorder(BorderFactory.createEmptyBorder(3, 5, bottomSpace, 5));
        textArea.setEditable(true);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        // Starts unfocusable; the mouse listener and MyWrapper.showContent make it focusable only
        // when the area is editable.
        textArea.setFocusable(false);
        textArea.getDocument().addDocumentListener(createDocumentListener());
        textArea.addMouseListener(createTextAreaMouseListener());
        textArea.addComponentListener(createComponentListener());
        setContent(textArea);
        
        setScrollEffectType(1);
    }

    
    public boolean isEditable() {
        return textArea.isEditable();
    }
    
    public void setEditable(boolean editable) {
        textArea.setEditable(editable);
    }
    
    public void setFocusable(boolean focusable) {
        textArea.setFocusable(focusable);
    }
    
    public void grabFocus() {
        textArea.grabFocus();
    }
    
    public void setDragEnabled(boolean enabled) {
        textArea.setDragEnabled(enabled);
    }

    public void setTextForeground(Color c) {
        Color old = textArea.getForeground();
        textArea.setForeground(c);
        firePropertyChange("textForeground", old, c);
    }
    
    public void setText(String text) {
        String old  = getText();
        textArea.setText(text);
        // The panel is refit before the event; an unchanged text fires no "text" event, since
        // firePropertyChange drops equal old and new values.
        sizeToFit();
        firePropertyChange("text", old, getText());
    }
    
    public String getText() {
        return textArea.getText();
    }
    
    public void addDocumentListener(DocumentListener l) {
        textArea.getDocument().addDocumentListener(l);
    }
    
    public void removeDocumentListener(DocumentListener l) {
        textArea.getDocument().removeDocumentListener(l);
    }
    
    /**
     * Resizes the content so that the whole text plus the bottom space is visible.
     */
    protected void sizeToFit() {
        try {
            int pos = textArea.getDocument().getLength();
            // The rectangle for the position after the last character marks the bottom of the
            // text; it is null before the area has a size, and then nothing is resized.
            Rectangle rect = textArea.modelToView(pos);
            if (rect != null) {
                // Example: a last line at y=48 with height 16 needs 48+16+10=74 pixels; a
                // 90-pixel-high area gives a difference of 16 and calls scrollTo(90, 74).
                int needViewHeight = rect.y + rect.height + bottomSpace;
                int actualViewHeight = textArea.getHeight();
                
                int difference = Math.abs(actualViewHeight - needViewHeight);
                // Equal heights skip scrollTo, so a resize that already reached the needed height
                // triggers nothing further.
                if (difference != 0)
                    scrollTo(actualViewHeight, needViewHeight);
            }
        }
        catch (Exception x) {
            // A BadLocationException from modelToView is only printed and the size is left
            // unchanged.
            x.printStackTrace();
        }
    }
    
    public ComponentListener createComponentListener() {
        return new ComponentAdapter() {
            // A width change re-wraps the text and so changes the needed height, so the panel is
            // refit and laid out again.
            public void componentResized(ComponentEvent e) {
                System.out.println("--> TEXT AREA RESIZED");
                KTitledTextArea.this.sizeToFit();
                KTitledTextArea.this.doLayout();
            }
        };
    }
    
    public KeyListener createTextAreaKeyListener() {
        return new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
            }
            
            public void keyReleased(KeyEvent e) {
                KTitledTextArea.this.sizeToFit();
            }
        };
    }
    
    public MouseListener createTextAreaMouseListener() {
        return new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Only an editable area becomes focusable on a press; a read-only one stays
                // unfocusable.
                if (KTitledTextArea.this.textArea.isEditable()) {
                    KTitledTextArea.this.textArea.setFocusable(true);
                    KTitledTextArea.this.textArea.grabFocus();
                }
            }
        };
    }
    
    public FocusListener createTextAreaFocusListener() {
        return new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                KTitledTextArea.this.textArea.setFocusable(false);
            }
        };
    }
    
    public DocumentListener createDocumentListener() {
        return new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
            }
            
            public void insertUpdate(DocumentEvent e) {
                // The null old value means the event is always fired; the new value is the whole
                // text, not just the inserted part.
                firePropertyChange("insertedText", null, getText());
            }
            
            public void removeUpdate(DocumentEvent e) {
                firePropertyChange("removedText", null, getText());
            }
            
            public void updateData(String text) {
            }
        };
    }
    
    public Dimension getPreferredSize() {
        // Width is the larger of the content's and the title bar's preferred widths, e.g. 200 and
        // 150 give 200.
        Dimension dim = new Dimension(getContent().getPreferredSize());
        Dimension dim2  = ((TitledPanelUI) ui).getTitleBar().getPreferredSize();
        dim.width   = dim.width > dim2.width ? dim.width : dim2.width;
        
        // Height comes from currentHeight when it is set; otherwise an initViewState of 1 gives
        // the measured text height plus the title bar, and any other value gives the title bar
        // alone.
        if (currentHeight != -1)
            dim.height  = currentHeight;
        else if (initViewState == 1) {
            try {
                int pos = textArea.getDocument().getLength();
                Rectangle rect = textArea.modelToView(pos);
                if (rect != null) {
                    int needViewHeight = rect.y + rect.height + bottomSpace;
                    dim.height  = needViewHeight;
                }
            }
            catch (Exception x) {
                x.printStackTrace();
            }
            // If measuring fails, the content's preferred height is kept and the title bar height
            // is still added.
            dim.height  += dim2.height;
        }
        else
            dim.height  = dim2.height;

        return dim;
    }

    protected WrapperContainer createWrapper(Container c) {
        return new MyWrapper(c);
    }
    
    
    class MyWrapper   extends WrapperContainer {
        public MyWrapper(Container c) {
            super(c);
        }
        
        public void showContent() {
            super.showContent();
            
            // After the content is shown, an editable area becomes focusable and takes focus, as
            // it does on a mouse press.
            if (textArea.isEditable()) {
                textArea.setFocusable(true);
                textArea.grabFocus();
            }
        }
    }
}
