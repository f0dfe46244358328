/*
 * Shows a date as three small numeric text fields, month, day and year, separated by slashes, each
 * turning editable when clicked or focused. A nested NumberTextField filters keys, keeps a min/max
 * range and pads values to a fixed width. Up/Down step a field within its range, Left/Right move
 * focus and Enter ends editing. Ending an edit reformats the field, rebuilds the date from the
 * three texts and notifies the single ActionListener. Month and year fields publish "value"
 * changes that recompute the day field's maximum, and a changed maximum can rewrite the day.
 */
package com.caltavel.ui;

import com.caltavel.ui.swing.KColor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class KEditableDateLabel extends JPanel {
	
	/**
	 * Base for getDate, which keeps its time of day; a time of 0 shows placeholders and null (no
	 * setDate yet) makes getDate return null.
	 */
	private Date date;	
	private NumberTextField month, day, year;
	private JLabel sepOne = new JLabel("/ "), sepTwo = new JLabel("/ ");
	private Border editingBorder = BorderFactory.createLineBorder(KColor.COMPONENT_BORDER_COLOR, 1);
    /**
     * One pixel on every side, the same thickness as editingBorder, so switching borders does not
     * resize a field.
     */
    private Border emptyBorder = BorderFactory.createEmptyBorder(1,1,1,1);
    /**
     * Only one listener is held; setActionListener replaces it.
     */
    private ActionListener action;
    
    /**
     * The date must be non-null because setLabels reads its time.
     */
    public KEditableDateLabel(Date date) {
    	this();
    	setDate(date);
    }

    /**
     * Leaves date null, so the fields keep their "mm", "dd" and "yyyy" texts until setDate is
     * called.
     */
    public KEditableDateLabel() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    	
        setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
        setOpaque(false);
        
        // Calendar.MONTH is 0-based, hence the +1 so the default lies in 1..12.
        this.month = new NumberTextField("mm", 2, 1, 12) {
			@Override public int getDefaultValue() { return Calendar.getInstance().get(Calendar.MONTH) + 1; }
		};
        // The maximum of 31 is narrowed later by the monthLength listener.
        this.day = new NumberTextField("dd", 2, 1, 31) {
			@Override public int getDefaultValue() { return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);	}
		};
		this.day.addPropertyChangeListener("maxValue", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				int newMaxValue = ((Integer)e.getNewValue()).intValue();
				int oldMaxValue = ((Integer)e.getOldValue()).intValue();
				// Clamps a day beyond the new maximum and follows a day sitting at the old one:
				// Jan 31 to a leap February gives 29, then March gives 31 because 29 was the old
				// maximum.
				if (day.getValue() > newMaxValue || day.getValue() == oldMaxValue) {
					day.setText(newMaxValue);
				}
			}
		});
		// A month or year change recomputes the day maximum. The month is made 0-based and day 1 is
		// used just to ask for the month's length. Any exception leaves the maximum unchanged,
		// including while year is still unassigned.
		PropertyChangeListener monthLength = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				try {
					GregorianCalendar cal = new GregorianCalendar(year.getValue(),month.getValue()-1,1);
					// Leap years are taken into account, so a leap-year February gives 29 and any
					// other February 28.
					int lastDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
					day.setMaxValue(lastDayOfMonth);
				} catch (Exception x) {}
			}
		};
		this.month.addPropertyChangeListener("value", monthLength);
        // The year range runs from five years before the current year to one hundred after it.
        this.year = new NumberTextField("yyyy", 4, Calendar.getInstance().get(Calendar.YEAR) - 5,
                            Calendar.getInstance().get(Calendar.YEAR) + (5*20)) {
			@Override public int getDefaultValue() { return Calendar.getInstance().get(Calendar.YEAR); }
		};
        this.year.addPropertyChangeListener("value", monthLength);
        // The first two digits of the current year replace the default "0" when
        // createFormattedValue pads a year shorter than four digits.
        this.year.setFormattedValuePrefix(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)).substring(0, 2));
        
        this.month.setBorder(this.emptyBorder);
        this.day.setBorder(this.emptyBorder);
        this.year.setBorder(this.emptyBorder);
        
        this.sepOne.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        this.sepTwo.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        
        this.month.setHorizontalAlignment(JTextField.CENTER);
        this.day.setHorizontalAlignment(JTextField.CENTER);
        this.year.setHorizontalAlignment(JTextField.CENTER);
        
        this.sepOne.setHorizontalAlignment(JTextField.LEFT);
        this.sepTwo.setHorizontalAlignment(JTextField.LEFT);
        
        this.month.setAlignmentX(LEFT_ALIGNMENT);
        this.day.setAlignmentX(LEFT_ALIGNMENT);
        this.year.setAlignmentX(LEFT_ALIGNMENT);
        
        this.sepOne.setAlignmentX(LEFT_ALIGNMENT);
        this.sepTwo.setAlignmentX(LEFT_ALIGNMENT);
        
        // null and -1 keep each component's font family and style, changing only the size.
        setComponentsFont(this.month, null, -1, 12);
        setComponentsFont(this.day, null, -1, 12);
        setComponentsFont(this.year, null, -1, 12);
        setComponentsFont(this.sepOne, null, -1, 12);
        setComponentsFont(this.sepTwo, null, -1, 12);
        
        this.month.setOpaque(false);
        this.day.setOpaque(false);
        this.year.setOpaque(false);
        
        // Minimum, preferred and maximum are set equal so BoxLayout neither stretches nor squeezes
        // the field.
        this.month.setPreferredSize(new Dimension(25, this.month.getPreferredSize().height));
        this.month.setMinimumSize(this.month.getPreferredSize());
        this.month.setMaximumSize(this.month.getPreferredSize());
        
        this.day.setPreferredSize(new Dimension(25, this.day.getPreferredSize().height));
        this.day.setMinimumSize(this.day.getPreferredSize());
        this.day.setMaximumSize(this.day.getPreferredSize());
        
        this.year.setPreferredSize(new Dimension(40, this.year.getPreferredSize().height));
        this.year.setMinimumSize(this.year.getPreferredSize());
        this.year.setMaximumSize(this.year.getPreferredSize());
        
        this.sepOne.setPreferredSize(new Dimension(10, this.year.getPreferredSize().height));
        this.sepOne.setMinimumSize(this.sepOne.getPreferredSize());
        this.sepOne.setMaximumSize(this.sepOne.getPreferredSize());
        this.sepTwo.setMinimumSize(this.sepTwo.getPreferredSize());
        this.sepTwo.setMaximumSize(this.sepTwo.getPreferredSize());
        
        add(this.month);
        add(this.sepOne);
        add(this.day);
        add(this.sepTwo);
        add(this.year);
        // The glue takes any extra width so the fields stay packed to the left.
        add(Box.createHorizontalGlue());
        
        
        // The same listener instances serve all three fields and act on the event source.
        MouseAdapter mAdapter = new LabelDatePartMouseListener();
       
        this.month.addMouseListener(mAdapter);
        this.day.addMouseListener(mAdapter);
        this.year.addMouseListener(mAdapter);
        
        FocusAdapter fAdapter = new EditorFocusListener();
        this.month.addFocusListener(fAdapter);
        this.day.addFocusListener(fAdapter);
        this.year.addFocusListener(fAdapter);
        
        KeyAdapter kAdapter = new EditorKeyListener();
        this.month.addKeyListener(kAdapter);
        this.day.addKeyListener(kAdapter);
        this.year.addKeyListener(kAdapter);
    }
    
    @Override
    public void setEnabled(boolean enabled) {
    	super.setEnabled(enabled);
    	// startEditing and stopEditing check the panel's own isEnabled, so a disabled panel
    	// ignores clicks and focus.
    	this.month.setEnabled(enabled); this.day.setEnabled(enabled); this.year.setEnabled(enabled);
    	this.sepOne.setEnabled(enabled); this.sepTwo.setEnabled(enabled);
    }
    
    /**
     * A null family or a style or size of -1 keeps the component's current value for that
     * attribute.
     */
    protected void setComponentsFont(Component c, String family, int style, int size) {
		String _family = ( family == null ) ? c.getFont().getFamily(): family;    	
			int _style = ( style == -1 ) ? c.getFont().getStyle() : style;
			int _size = ( size == -1 ) ? c.getFont().getSize() : size;
			c.setFont(new Font(_family, _style, _size));
    }
        
    public void setEditable(boolean editable) {
    	// startEditing sets editable to true and stopEditing to false, so this flag lasts only
    	// until the next edit cycle.
    	this.month.setEditable(editable);
    	this.day.setEditable(editable);
    	this.year.setEditable(editable);
    }
    
    
    class NumberTextField extends JTextField {
    	
    	private char acceptedChar[] = {'0','1','2','3','4','5','6','7','8','9'};
    	private int acceptedNonChar[] = {KeyEvent.VK_UP,KeyEvent.VK_DOWN,KeyEvent.VK_LEFT,KeyEvent.VK_RIGHT,KeyEvent.VK_TAB,KeyEvent.VK_BACK_SPACE,KeyEvent.VK_DELETE,KeyEvent.VK_ENTER};
    	/**
    	 * maxNumOfChar is only the padding width used by createFormattedValue; typing is not
    	 * limited to it.
    	 */
    	private int maxNumOfChar, minValue, maxValue;
    	private String formattedValuePrefix = "0";
    	/**
    	 * Key code of the previous event; for KEY_TYPED events it is VK_UNDEFINED.
    	 */
    	private int lastKeyCode;
    	
    	public NumberTextField(String text, int maxNumOfChar, int minValue, int maxValue) {
    		super(text);
    		this.maxNumOfChar = maxNumOfChar;
    		this.minValue = minValue;
    		this.maxValue = maxValue;
    		// Arrays.binarySearch in processKeyEvent needs sorted arrays.
    		Arrays.sort(this.acceptedChar);
    		Arrays.sort(this.acceptedNonChar);
    	}
    	
    	@Override protected void processKeyEvent(KeyEvent e) {
    		// Only digits and navigation/editing keys pass; a typed event right after
    		// an accepted navigation/editing key is let through as well.
    		if ( ( Arrays.binarySearch(this.acceptedNonChar, e.getKeyCode()) >= 0 ) ||
    				( Arrays.binarySearch(this.acceptedChar, e.getKeyChar()) >= 0 ) ) {
    			super.processKeyEvent(e);
    		} else if ( e.getID() == KeyEvent.KEY_TYPED &&
    				( Arrays.binarySearch(this.acceptedNonChar, this.lastKeyCode) >= 0 ) ) {
    			// E.g. after a KEY_PRESSED for Backspace, the next KEY_TYPED event passes even
    			// though its char is not a digit.
    			super.processKeyEvent(e);
    		}
    		
    		this.lastKeyCode = e.getKeyCode();
    	}
    	
    	public int getValue() {
    		try {
    			// "07" gives 7; a placeholder such as "mm", empty text or text with spaces falls
    			// back to getDefaultValue.
    			return Integer.valueOf(getText()).intValue();
    		} catch (Exception e) {
    			return getDefaultValue();
    		}
    	}
    	
    	public int getDefaultValue() {
    		// The month, day and year fields override this to return today's value for their part.
    		return this.minValue;
    	}
    	
    	@Override 
    	public void setText(String text) {
    		int old = getValue();
    		super.setText(text);
    		// Component.firePropertyChange skips equal ints, so reformatting "7" to "07" fires no
    		// "value" event.
    		firePropertyChange("value", old, getValue());
    	}
    	
    	public void setText(int value) {
    		setText(String.valueOf(value));
    	}
    	
    	public void setMinValue(int minValue) {
    		int old = this.minValue;
    		this.minValue = minValue;
    		firePropertyChange("minValue", old, minValue);
    	}
    	
    	public void setMaxValue(int maxValue) {
    		int old = this.maxValue;
    		this.maxValue = maxValue;
    		// The current text is not clamped here; the day field's "maxValue" listener does that.
    		firePropertyChange("maxValue", old, maxValue);
    	}
    	
    	public int getMaxValue() { return this.maxValue; }
    	
    	public int getMinValue() { return this.minValue; }
    	
    	public boolean acceptsValue(String value) { 
    	try {
    		// null or non-numeric text is caught and reported as not accepted.
    		return acceptsValue(Integer.valueOf(value.trim()).intValue());
    	} catch (Exception e) {
    		return false;
    	}
    	}
    	
    	public boolean acceptsValue(int value) {
    		// Both bounds are inclusive.
    		return value >= getMinValue() && value <= getMaxValue();
    	}
    	
    	public String getFormattedValuePrefix() { 
    	if (this.formattedValuePrefix == null || this.formattedValuePrefix.trim().length() == 0) return "0";
    		return this.formattedValuePrefix; 
    	}
    	
    	public void setFormattedValuePrefix(String formattedValuePrefix) { this.formattedValuePrefix = formattedValuePrefix; }
    	
    	/**
    	 * In-range values are padded to maxNumOfChar with the prefix: the day value 7 with width 2
    	 * and prefix "0" gives a difference of 1, so the loop runs once and yields "07".
    	 */
    	public String createFormattedValue(int value) {
    		String prefix = getFormattedValuePrefix();
    		if (acceptsValue(value)) {
    			int prefixLength = prefix.length();
    			String sValue = String.valueOf(value);
    			int length = sValue.length();
    			int lengthDifference = this.maxNumOfChar - length;
    			if (lengthDifference == 0) {
    				return sValue;
    			} else if (lengthDifference % prefixLength == 0) {
    				for (int i=0; i<lengthDifference; i+=prefixLength) {
    					sValue =  prefix + sValue;
    				}
    				return sValue;
    			} else if (lengthDifference < 0) {
    				return sValue.substring(lengthDifference);
    			} else {
    				int remainder = lengthDifference % prefixLength; 
    				String prfixStub = prefix.substring(0, remainder-1);
    				sValue = prfixStub + sValue;
    				return sValue;
    			}
    		} else {
    			// An out-of-range value is replaced by the default clamped into [min, max]; when
    			// min ≤ max that value is in range, so the recursion stops after one level, e.g.
    			// month 13 becomes the current month.
    			return String.valueOf(createFormattedValue(Math.max(getMinValue(), Math.min(getDefaultValue(), getMaxValue()))));
    		}
    	}
    }
    
    
    /**
     * Any unparsable text, such as a placeholder, returns the stored date unchanged; the stored
     * date itself is never updated here.
     */
    public Date getDate() {   	
    	String mValue = this.month.getText();
    	String dValue = this.day.getText();
    	String yValue = this.year.getText();
    	try {
    		Calendar cal = java.util.Calendar.getInstance();    		
    		cal.setTime(this.date);
    		int mInt = Integer.valueOf(mValue).intValue();
    		int dInt = Integer.valueOf(dValue).intValue();
    		int yInt = Integer.valueOf(yValue).intValue();
    		// Calendar resolves the set fields only at getTime, so the month, day, year order
    		// causes no intermediate roll-over.
    		cal.set(Calendar.MONTH, mInt-1);
    		cal.set(Calendar.DAY_OF_MONTH, dInt);
    		cal.set(Calendar.YEAR, yInt);
    		return cal.getTime();
    	} catch (Exception e) {
    		return this.date;
    	}
    }
    
    public void setActionListener(ActionListener action) {
    	this.action = action;
    }
        
    protected void fireActionEvent() {
    	if (this.action != null) {
    		// Id 0 and an empty command string; listeners only learn the source.
    		ActionEvent e = new ActionEvent(this, 0, "");
    		action.actionPerformed(e);
    	}
    }
    
    /**
     * time is in milliseconds since the epoch, as in java.util.Date.
     */
    public void setDate(long time) {
    	setDate(new Date(time));
    }
    
    public void setDate(Date date) {
    	this.date = date;
    	setLabels();
    }
    
    protected void setLabels() {
    	if (this.date.getTime() != 0) {
    		Calendar cal = Calendar.getInstance();
    		cal.setTime(this.date);
    		// Year goes first so the month's "value" event computes the day maximum with the new
    		// year; day goes last so its real value overwrites any clamp the listener made.
    		this.year.setText(year.createFormattedValue(cal.get(Calendar.YEAR)));
    		this.month.setText(month.createFormattedValue(cal.get(Calendar.MONTH)+1));
    		this.day.setText(day.createFormattedValue(cal.get(Calendar.DAY_OF_MONTH)));
    	} else {
    		this.month.setText("mm");
    		this.day.setText("dd");
    		this.year.setText("yyyy");
    	}
    }
    
    
    class LabelDatePartMouseListener extends MouseAdapter {
    	@Override public void mouseClicked(MouseEvent e) {
    		JTextField c = (JTextField) e.getSource();
    		// The source is cast to JTextField; the listener is only added to the three fields.
    		startEditing(c);
    	}
    }
    
    protected void stopEditing(JComponent comp) {
    	if (isEnabled()) {
    		NumberTextField c = (NumberTextField) comp;
    		c.setBorder(this.emptyBorder);
    		c.setOpaque(false);
    		int value = c.getValue();
    		// Text like "5" becomes "05"; unparsable text already turned into the default through
    		// getValue.
    		String formattedValue = c.createFormattedValue(value);
    		if (c.acceptsValue(formattedValue)) {
    			c.setText(formattedValue);
    		} else {
    			c.setText(c.createFormattedValue(c.getDefaultValue()));
    		}
			Date date = getDate();			
			System.out.println("DATE =" + (date != null ? Long.valueOf(date.getTime()) : null));
			// Fires on every commit with a real date, even if nothing changed; no event while no
			// date is set or the time is 0.
			if (date != null && date.getTime() != 0) {
				fireActionEvent();
			}
    		c.setEditable(false);
    	}
    }
    
    protected void startEditing(JComponent comp) {
    	if (isEnabled()) {
    		NumberTextField c = (NumberTextField) comp;
    		c.setEditable(true);
    		c.setBorder(this.editingBorder);
    		c.setOpaque(true);
    		// Placeholder or out-of-range text is replaced by today's part before selecting all,
    		// so typing overwrites it.
    		if (!c.acceptsValue(c.getText())) {
    			c.setText(c.createFormattedValue(c.getDefaultValue()));
    		}
    		c.selectAll();	
    	}
    }
    
    class EditorFocusListener extends FocusAdapter {
    	/**
    	 * Moving focus between fields, by Tab or by Left/Right, therefore commits the field being
    	 * left.
    	 */
    	@Override public void focusLost(FocusEvent e) {
    		stopEditing((JComponent)e.getSource());
    	}
    	
    	@Override public void focusGained(FocusEvent e) {
    		startEditing((JComponent)e.getSource());
    	}
    }
    
    class EditorKeyListener extends KeyAdapter {
    	
    	/**
    	 * Only keys that processKeyEvent passed reach this listener; all handled keys are in its
    	 * accepted list.
    	 */
    	@Override public void keyPressed(KeyEvent e) {
    		NumberTextField c = (NumberTextField) e.getSource();
    		c.getText();
    		int value = c.getValue();
    		int keyCode = e.getKeyCode();
    		if (keyCode == KeyEvent.VK_UP) {
    			value += 1;
    			// No wrap-around: Up on month 12 leaves 12, and the new text stays unpadded until
    			// stopEditing.
    			if (c.acceptsValue(value)) {
    				c.setText(value);
    			}
    		} else if (keyCode == KeyEvent.VK_DOWN) {
    			value -= 1;
    			if (c.acceptsValue(value)) {
        			c.setText(value);
        		}
    		}  else if (keyCode == KeyEvent.VK_LEFT) {
    			c.transferFocusBackward();
    		} else if (keyCode == KeyEvent.VK_RIGHT) {
    			c.transferFocus();
    		} else if (keyCode == KeyEvent.VK_ENTER) {
    			stopEditing((JComponent)e.getSource());
    			// Moving focus to the parent ends editing here without focusing a neighbouring
    			// field.
    			if (KEditableDateLabel.this.getParent() instanceof JComponent) {
    				((JComponent)KEditableDateLabel.this.getParent()).requestFocus();
    			}
    		}
    	}
    }
}
