/*
 * Builds a Swing inspector panel that edits the text appearance (font family, size,
 * bold/italic/underline, alignment and foreground color) of the selected KComposite items.
 * updateData filters the incoming selection into the shared data list. buildInspector then creates
 * the color chooser if needed, loads the values the items share into the controls, and shows
 * either the editor view or a placeholder. Each control listener writes its change to every item
 * in data, repaints it and fires a property change to the listener given to the constructor. The
 * data_locked flag is set while loadValues pushes values into the controls, so the font and size
 * listeners do not write those values back to the items.
 */
package com.caltavel.ui.inspector;

import com.caltavel.ui.KComposite;
import com.caltavel.ui.KSelectionHandler;
import com.caltavel.ui.colorchooser.ColorChooser;
import com.caltavel.ui.colorchooser.ColorModel;
import com.caltavel.ui.swing.KBasicToggleButtonUI;
import com.caltavel.ui.swing.KBorderFactory;
import com.caltavel.ui.swing.KColorSwatchIcon;
import com.caltavel.ui.util.DefaultColors;
import com.caltavel.ui.util.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.StyleConstants;

public class TextInspector extends AbstractSelectionInspector
{
	/**
	 * Loaded once at class initialization through the shared Resources instance; text22x22 is
	 * returned by getIcon, and the others decorate the style and alignment toggle buttons.
	 */
	public static final ImageIcon text22x22 = Resources.getInstance().getIconResource("text22x22.png");
	public static final ImageIcon bold_icon = Resources.getInstance().getIconResource("bold.png");
	public static final ImageIcon italic_icon = Resources.getInstance().getIconResource("italic.png");
	public static final ImageIcon underline_icon = Resources.getInstance().getIconResource("underline.png");
	public static final ImageIcon text_align_left = Resources.getInstance().getIconResource("text_align_left.png");
	public static final ImageIcon text_align_center = Resources.getInstance().getIconResource("text_align_center.png");
	public static final ImageIcon text_align_right = Resources.getInstance().getIconResource("text_align_right.png");
	
	private static final String name = "Text";
	
	/**
	 * Built once by createView and kept; setView adds it back each time the selection is
	 * non-empty.
	 */
	private JPanel view;
	/**
	 * Holds the filtered selection; the listeners cast every element to KComposite, which holds
	 * because filterData drops anything else.
	 */
	private List data = new ArrayList();
	private ColorSwatchPanel fgColorPanel;
	/**
	 * Icon on the current-color button; loadValues gives it a null color when the selected items
	 * disagree on color.
	 */
	private KColorSwatchIcon fgCurColorSwatchIcon;
	private JComboBox fontCombo;
	private JComboBox styleCombo;
	private JComboBox sizeCombo;
	private JToggleButton boldButton;
	private JToggleButton italicButton;
	private JToggleButton underlineButton;
	private JToggleButton leftAlign;
	private JToggleButton centerAlign;
	private JToggleButton rightAlign;
	/**
	 * True only while loadValues sets the controls; the font and size listeners check it so a
	 * programmatic selection does not rewrite every item's font.
	 */
	private boolean data_locked = false;
	
	
	/**
	 * The listener receives the "font", "fgColor", "bold", "italic", "underline" and "alignment"
	 * events fired by the edit handlers; createView runs last so every control exists before
	 * updateData is first called.
	 */
	public TextInspector(KSelectionHandler sh, PropertyChangeListener listener)
	{	
		super(sh);
		setLayout(new BorderLayout());
		setName(name);
		addPropertyChangeListener(listener);
		createView();
	}
	
	public void updateData(Collection newData)
	{
		// The list is refilled in place; when the inspector is not active the controls are left as
		// they were until buildInspector is next called.
		data.clear();
		data.addAll(filterData(newData));
		if(isActive())
			buildInspector();
	}
	
	/**
	 * Removes every item that is not a KComposite with modifiable text properties.
	 */
	protected Collection filterData(Collection data)
	{			
		// Iterating over an array snapshot lets the loop remove elements from the collection
		// without disturbing the iteration; the argument itself is pruned and then returned.
		Object obj[] = data.toArray();
		for(int i = 0; i < obj.length; i++)
		{
			if(!(obj[i] instanceof KComposite))
			{
				data.remove(obj[i]);
			} else {
				KComposite c = (KComposite)obj[i];
				if(!c.isTextPropertiesModifiable())
					data.remove(obj[i]);
			}
		}
		return data;
	}
	
	public Icon getIcon()
	{
		return text22x22;
	}
	
	public void buildInspector()
	{
		// The chooser needs the window holding this panel, so it is only created on a build that
		// happens once the inspector has a parent; that window is cast to Dialog.
		if(colorChooser == null)
		{
			Component parent = getParent();
			if(parent != null)
			{
				Window parentWindow = SwingUtilities.windowForComponent(getParent()); 
				colorChooser = new ColorChooser((Dialog)parentWindow, colorModel);
				colorChooserController.setColorChooser(colorChooser);
			}
		}
		
		// With an empty selection the controls keep their previous values, since setView shows the
		// placeholder instead.
		if(data.size() > 0) 
			loadValues();
		
		setView();
	}
	
	public void uninstallChooserPanel()
	{
		// Only a visible chooser is disposed; the instance is kept, so a later buildInspector
		// reuses it rather than creating a new one.
		if(colorChooser != null)
		{
			if(colorChooser.isVisible())
				colorChooser.dispose();
		}
	}
	
	protected void setView()
	{					
		// Clears whichever child was shown before, placeholder or view, so exactly one of them is
		// added back below.
		removeAll();
		if(data == null || data.size() == 0)
		{
			add(getUnavailableView("<html><center><font color='#999999'>If you select an item on this page," +
					"<br>you can change the appearance" +
					"<br>of the item's label (font, color, etc.)</font></center></html>"), BorderLayout.CENTER);			
		} else {
			view.setSize(getSize());
			add(view, BorderLayout.CENTER);
		}
		// The children changed after the panel may already be displayed, so layout is redone and
		// the panel redrawn.
		validate();
		repaint();
	}
	
	/**
	 * Shows the values shared by all selected items; differing values are shown as unset.
	 */
	protected void loadValues()
	{
		// An empty string, false, -1 and null mark "no common value"; the empty strings match the
		// blank first entries of the font and size combos, so a mixed selection shows a blank
		// choice.
		String theFont = "";
		String theSize = "";	
		boolean bold = false, boldRead = false;
		boolean italic = false, italicRead = false;
		boolean underline = false, underlineRead = false;
		int alignment = -1;
		Color theColor = null;
		KComposite c = null;
		
		// Each property gets its own pass that takes the first item's value and stops at the first
		// mismatch, e.g. fonts Arial, Arial, Serif give "Arial" after two items and then "" with a
		// break at the third.
		if(data.size() > 1)
		{
			for(int i = 0; i < data.size(); i++)
			{
				c = (KComposite)data.get(i);								
				if(theFont.equals(""))
				{
					theFont = c.getFont().getName();
				} else {
					if(!theFont.equals(c.getFont().getName()))
					{
						theFont = "";
						break;
					}
				}	
			}
			for(int i = 0; i < data.size(); i++)
			{
				c = (KComposite)data.get(i);								
				// Booleans need a separate read flag because false is a real value; a mismatch
				// collapses to false, so the toggle shows unselected.
				if(!boldRead)
				{
					boldRead = true;
					bold = c.fontIsBold;
				} else {
					if(bold != c.fontIsBold)
					{
						bold = false;
						break;
					}
				}				
			}
			for(int i = 0; i < data.size(); i++)
			{
				c = (KComposite)data.get(i);								
				if(!italicRead)
				{
					italicRead = true;
					italic = c.fontIsItalic;
				} else {
					if(italic != c.fontIsItalic)
					{
						italic = false;
						break;
					}
				}
			}
			for(int i = 0; i < data.size(); i++)
			{
				c = (KComposite)data.get(i);								
				if(!underlineRead)
				{
					underlineRead = true;
					underline = c.fontIsUnderline;
				} else {
					if(underline != c.fontIsUnderline)
					{
						underline = false;
						break;
					}
				}
			}
			for(int i = 0; i < data.size(); i++)
			{
				c = (KComposite)data.get(i);								
				// Sizes are compared as strings so the result can be given straight to the size
				// combo; e.g. sizes 12, 12, 14 end as "" and the combo shows blank.
				if(theSize.equals(""))
				{
					theSize = String.valueOf(c.getFont().getSize());
				} else {
					if(!theSize.equals(String.valueOf(c.getFont().getSize())))
					{						
						theSize = "";
						break;
					}
				}
			}
			for(int i = 0; i < data.size(); i++)
			{
				c = (KComposite)data.get(i);								
				// Null also means "not read yet", so if the first item's color is null the next
				// item's color becomes the starting value.
				if(theColor == null)
				{
					theColor = c.getForegroundColor();
				} else {
					if(!theColor.equals(c.getForegroundColor()))
					{						
						theColor = null;
						break;
					}
				}
			}
			for(int i = 0; i < data.size(); i++)
			{
				c = (KComposite)data.get(i);								
				// -1 is the sentinel here, and it lies outside the StyleConstants alignment
				// values.
				if(alignment == -1)
					alignment = c.getTextAlignment();
				else {
					if(alignment != c.getTextAlignment())
					{						
						alignment = -1;
						break;
					}
				}
			}
		} else if(data.size() == 1)
		{
			// A single item is read directly with no comparison, so every control reflects that
			// item.
			c = (KComposite)data.get(0);
			theFont = c.getFont().getName();
			theSize = String.valueOf(c.getFont().getSize());
			theColor = c.getForegroundColor();
			bold = c.fontIsBold;
			italic = c.fontIsItalic;
			underline = c.fontIsUnderline;
			alignment = c.getTextAlignment();
		}
		
		// avoid passing back through the data model
		data_locked = true; 
		
		// if multiple items or only 1 object is selected 
		fontCombo.setSelectedItem(theFont);
		// JToggleButton.setSelected does not fire ActionEvents, so the style and alignment
		// handlers stay quiet here; setSelectedItem on the combos does fire them, which is why
		// data_locked guards those listeners.
		boldButton.setSelected(bold);
		italicButton.setSelected(italic);
		underlineButton.setSelected(underline);        
		sizeCombo.setSelectedItem(theSize);
		fgCurColorSwatchIcon.setIconColor(theColor);
		// With alignment -1 or any other value no button is selected here, so the button group
		// keeps whatever was selected before.
		if(alignment == StyleConstants.ALIGN_LEFT)
			leftAlign.setSelected(true);
		else if(alignment == StyleConstants.ALIGN_CENTER)
			centerAlign.setSelected(true);
		else if(alignment == StyleConstants.ALIGN_RIGHT)
			rightAlign.setSelected(true);	
		
		data_locked = false;
	}
	
	
	protected void setCompositeForegroundColor(Color color)
	{
		setCompositeForegroundColor(color, false);
	}
	
	/**
	 * When silent is true the items are still recolored and repainted, but no "fgColor" event is
	 * fired.
	 */
	protected void setCompositeForegroundColor(Color color, boolean silent)
	{
		KComposite c = null;		
		for(int i = 0; i < data.size(); i++)
		{
			c = (KComposite)data.get(i);				
			c.setForegroundColor(color);
			c.repaint();
		}		
		if(!silent) firePropertyChange("fgColor", null, color);
	}
	
	private void createView()
	{
		// Only the font properties view and the color view are added, in that order.
		view = new JPanel();
		view.add(getFontPropertiesView());
		view.add(getFontColorView());		
	}
	
	private JPanel getFontPropertiesView()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		JLabel fontLabel = new JLabel("Font");
		fontLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
		fontCombo = new JComboBox(getFontFamilyNames());
		fontCombo.setPreferredSize(new Dimension(140, 21));		
		fontCombo.setFont(new Font(fontCombo.getFont().getFamily(), fontCombo.getFont().getStyle(), 10));
		fontCombo.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent event) { 				
				// Read from the model before the model is replaced below.
				String selectedFont = (String)fontCombo.getModel().getSelectedItem();
				// Only the write to the items is guarded; the list reload below runs even while
				// loadValues holds data_locked.
				if(!data_locked) setFonts(selectedFont);				
				fontCombo.removeAllItems();
				// A fresh DefaultComboBoxModel selects its first entry, the blank one, so the
				// previous choice is put back on the next line.
				fontCombo.setModel(new DefaultComboBoxModel(getFontFamilyNames()));// reload the list of available fonts
				fontCombo.setSelectedItem(selectedFont);
			} 
		});
		
		JLabel sizeLabel = new JLabel("Size");
		sizeLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
		// The blank first entry lets loadValues show mixed sizes; selecting it applies nothing to
		// the items.
		String[] sizes = {"", "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72"};		
		sizeCombo = new JComboBox(sizes);
		sizeCombo.setPreferredSize(new Dimension(50, 21));
		sizeCombo.setFont(new Font(sizeCombo.getFont().getFamily(), sizeCombo.getFont().getStyle(), 10));
		sizeCombo.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent event) { 				
				if(!data_locked)
				{
					String selectedSize = (String)sizeCombo.getModel().getSelectedItem();				
					// Any other entry is one of the fixed numeric strings above, so the parse
					// always succeeds.
					if(!selectedSize.equals(""))
						setFontSizes(Integer.parseInt(selectedSize));
				}					
			} 
		});
		
		JPanel fPanel = new JPanel(new BorderLayout());
		fPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		JPanel fPanel_left = new JPanel(new BorderLayout());
		JPanel fPanel_right = new JPanel(new BorderLayout());
		fPanel_left.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 5));
		fPanel_right.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
		fPanel_left.add(fontLabel, BorderLayout.NORTH);
		fPanel_left.add(fontCombo, BorderLayout.CENTER);
		fPanel_right.add(sizeLabel, BorderLayout.NORTH);
		fPanel_right.add(sizeCombo, BorderLayout.CENTER);
		fPanel.add(fPanel_left, BorderLayout.WEST);		
		fPanel.add(fPanel_right, BorderLayout.EAST);
		
		//
		// Style and Alignment Section
		//
		JLabel styleLabel = new JLabel("Font Style");
		JLabel alignLabel = new JLabel("Text Alignment");
		JPanel fPanel2 = new JPanel(new BorderLayout());
		fPanel2.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		JPanel fPanel2_left = new JPanel(new BorderLayout());
		JPanel fPanel2_right = new JPanel(new BorderLayout());
		fPanel2_left.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 5));
		fPanel2_right.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
		fPanel2_left.add(styleLabel, BorderLayout.NORTH);
		fPanel2_left.add(getStylesPanel(), BorderLayout.CENTER);
		fPanel2_right.add(alignLabel, BorderLayout.NORTH);
		fPanel2_right.add(getTextAlignmenPanel(), BorderLayout.CENTER);
		fPanel2.add(fPanel2_left, BorderLayout.WEST);
		fPanel2.add(fPanel2_right, BorderLayout.EAST);
		
		panel.add(fPanel, BorderLayout.NORTH);
		panel.add(fPanel2, BorderLayout.SOUTH);		
		return panel;
	}
	
	private JPanel getFontColorView()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		JLabel title = new JLabel("Font Color");					
		// Starts with no color until loadValues sets the color of the selection.
		fgCurColorSwatchIcon = new KColorSwatchIcon(null, new Dimension(30, 30));		
		final JButton curColor = new JButton(fgCurColorSwatchIcon);		
		curColor.setBorder(new EmptyBorder(5, 5, 5, 5));
		curColor.setUI(new KBasicToggleButtonUI());
		// The shared controller handles clicks on the current-color button.
		curColor.addActionListener(colorChooserController);
		fgColorPanel = new ColorSwatchPanel(DefaultColors.getColors());
		// When a swatch is picked, the controller is pointed at this button, its action command
		// and the swatch icon before the new color is passed in, so setColor acts on this target.
		fgColorPanel.addPropertyChangeListener("selectedColor", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) { 			
				colorChooserController.update();
				Color color = (Color)e.getNewValue();		
				colorChooserController.setComponent(curColor);				
				colorChooserController.setAction(curColor.getActionCommand());
				colorChooserController.setColorSwatchIcon(fgCurColorSwatchIcon);
				colorChooserController.setColor(color);				
			}
		});			
		panel.add(title, BorderLayout.NORTH);
		JPanel cPanel = new JPanel();
		cPanel.setBorder(KBorderFactory.getPanelBorder());		
		cPanel.add(curColor);
		cPanel.add(fgColorPanel);
		panel.add(cPanel, BorderLayout.CENTER);
		return panel;
	}
	
	private JPanel getExtraOptionsView()
	{
		JPanel panel = new JPanel();
		panel.setPreferredSize(new Dimension(200, 50));
		JCheckBox checkBox = new JCheckBox("Auto resize text");
		checkBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				JCheckBox cb = (JCheckBox)e.getSource();
				((KComposite)data.get(0)).setAutoTextResize(cb.isSelected());
			}
		});		
		panel.add(checkBox);		
		return panel;
	}
	
	private JPanel getStylesPanel()
	{		
		boldButton = new JToggleButton(bold_icon);
		italicButton = new JToggleButton(italic_icon);
		underlineButton = new JToggleButton(underline_icon);
		boldButton.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		italicButton.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		underlineButton.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		boldButton.setActionCommand("bold");
		italicButton.setActionCommand("italic");
		underlineButton.setActionCommand("underline");
		
		// One UI instance is shared by all three style buttons.
		KBasicToggleButtonUI toggleUI = new KBasicToggleButtonUI();
		boldButton.setUI(toggleUI);
		italicButton.setUI(toggleUI);
		underlineButton.setUI(toggleUI);
		
		// One listener serves all three buttons: the action command picks the StyleConstants
		// attribute and the event name, and the button's state after the click picks add or
		// remove. E.g. clicking an unselected bold button fires "bold" true and adds Bold to every
		// item.
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {				
				JToggleButton b = (JToggleButton)event.getSource();
				if(b.isSelected())
				{
					Object style = null;
					KComposite c = null;
					String command = b.getActionCommand();
					if(command.equals("bold")) {
						style = StyleConstants.Bold;
						firePropertyChange("bold", null, new Boolean(true));
					} else if(command.equals("italic")) {	
						style = StyleConstants.Italic;
						firePropertyChange("italic", null, new Boolean(true));
					} else if(command.equals("underline")) {	
						style = StyleConstants.Underline;
						firePropertyChange("underline", null, new Boolean(true));
					}
					for(int i = 0; i < data.size(); i++)
					{
						c = (KComposite)data.get(i);								
						c.addStyle(style);
						c.repaint();
					}
				} else {
					Object style = null;
					KComposite c = null;
					String command = b.getActionCommand();
					if(command.equals("bold")) {
						style = StyleConstants.Bold;
						firePropertyChange("bold", null, new Boolean(false));
					} else if(command.equals("italic")) {	
						style = StyleConstants.Italic;
						firePropertyChange("italic", null, new Boolean(false));
					} else if(command.equals("underline")) {	
						style = StyleConstants.Underline;
						firePropertyChange("underline", null, new Boolean(false));
					}
					for(int i = 0; i < data.size(); i++)
					{
						c = (KComposite)data.get(i);								
						c.removeStyle(style);
						c.repaint();
					}
				}
			}
		};
		
		boldButton.addActionListener(actionListener);
		italicButton.addActionListener(actionListener);
		underlineButton.addActionListener(actionListener);		
		JPanel aPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		aPanel.setPreferredSize(new Dimension(90, 40));
		aPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
		aPanel.add(boldButton);
		aPanel.add(italicButton);
		aPanel.add(underlineButton);
		return aPanel;
	}
	
	private JPanel getTextAlignmenPanel()
	{
		// The group keeps at most one alignment button selected; clicking the selected one leaves
		// it selected.
		ButtonGroup bGroup = new ButtonGroup();
		leftAlign = new JToggleButton(text_align_left);
		centerAlign = new JToggleButton(text_align_center);
		rightAlign = new JToggleButton(text_align_right);
		bGroup.add(leftAlign);
		bGroup.add(centerAlign);
		bGroup.add(rightAlign);
		
		leftAlign.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		centerAlign.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		rightAlign.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		
		leftAlign.setActionCommand("left");
		centerAlign.setActionCommand("center");
		rightAlign.setActionCommand("right");
		
		KBasicToggleButtonUI toggleUI = new KBasicToggleButtonUI();
		leftAlign.setUI(toggleUI);
		centerAlign.setUI(toggleUI);
		rightAlign.setUI(toggleUI);
		
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {				
				JToggleButton b = (JToggleButton)event.getSource();				
				int alignment = -1;
				KComposite c = null;					
				String command = b.getActionCommand();
				// 0 = left, 1 = center, 2 = right
				if(command.equals("left")) {
					alignment = StyleConstants.ALIGN_LEFT;
				} else if(command.equals("center")) {	
					alignment = StyleConstants.ALIGN_CENTER;
				} else if(command.equals("right")) {	
					alignment = StyleConstants.ALIGN_RIGHT;
				}
				// The "alignment" event is fired inside the loop, once per item, so three selected
				// items give three events with the same value; an empty selection gives none.
				for(int i = 0; i < data.size(); i++)
				{
					c = (KComposite)data.get(i);
					c.setTextAlignment(alignment);					
					firePropertyChange("alignment", null, new Integer(alignment));
					c.repaint();
				}
			}
		};
		
		leftAlign.addActionListener(actionListener);
		centerAlign.addActionListener(actionListener);
		rightAlign.addActionListener(actionListener);		
		JPanel aPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		aPanel.setPreferredSize(new Dimension(90, 40));
		aPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
		aPanel.add(leftAlign);
		aPanel.add(centerAlign);
		aPanel.add(rightAlign);
		return aPanel;
	}
	
	private String[] getFontFamilyNames()
	{
		// A blank entry is put in front of the system family names, so N installed families yield
		// an array of N + 1.
		String[] allFonts = 
			GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		String[] allFonts_with_blank = new String[allFonts.length + 1];
		allFonts_with_blank[0] = ""; // first item should be blank
		
		for(int i = 0; i < allFonts.length; i++)
			allFonts_with_blank[i + 1] = allFonts[i];
		return allFonts_with_blank;
	}
	
	private void setFonts(String fontName)
	{
		KComposite c = null;
		Font f = null;
		if(fontName.equals(""))
		{
			// The blank choice resets each item's font and fires no "font" event.
			for(int i = 0; i < data.size(); i++)
			{
				c = (KComposite)data.get(i);				
				c.setFont(null); // revert to default font
				c.updateBounds();
				c.repaint();
			}
		} else {			
			for(int i = 0; i < data.size(); i++)
			{
				c = (KComposite)data.get(i);
				// Each item keeps its own size and its family is replaced; the style argument is
				// always PLAIN.
				f = new Font(fontName, Font.PLAIN, c.getFont().getSize());				
				c.setFont(f);
				c.updateBounds();
				c.repaint();
			}		
			// Carries the last font built, so with several items it reflects only the last item's
			// size.
			firePropertyChange("font", null, f);
		}
	}
	
	private void setFontSizes(int size)
	{
		KComposite c = null;
		Font f = null;
		for(int i = 0; i < data.size(); i++)
		{
			c = (KComposite)data.get(i);
			// Keeps each item's family and sets the size; e.g. Arial 10 and Serif 14 with size 18
			// become Arial 18 and Serif 18, and the event carries Serif 18.
			f = new Font(c.getFont().getName(), Font.PLAIN, size);				
			c.setFont(f);
			c.updateBounds();
			c.repaint();
		}		
		firePropertyChange("font", null, f);		
	}
	
	/**
	 * Shared by the chooser created in buildInspector and by the controller's setColor, which
	 * reads the chosen color from it.
	 */
	private ColorModel colorModel = new com.caltavel.ui.colorchooser.ColorModel();
	private ColorChooser colorChooser;
	private ColorChooserController colorChooserController = new ColorChooserController();
	
	/**
	 * Overrides setColor to read the color from the shared model, update the swatch icon and its
	 * component, and recolor every selected item.
	 */
	class ColorChooserController extends com.caltavel.ui.colorchooser.ColorChooserController {
		protected void setColor() {
			Color color = colorModel.getColor();
			icon.setIconColor(color);
			component.repaint();
			setCompositeForegroundColor(color, isSilent); // set the attribute on the selected items
			// isDirty ends equal to isSilent, so it is true exactly when the color was applied
			// without firing "fgColor".
			isDirty = isSilent;
		}		
	}
}
