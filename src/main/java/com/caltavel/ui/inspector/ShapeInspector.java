/*
 * Builds an inspector panel that edits the fill color, gradient, border color, border width and
 * shape type of the selected composites, and uses a CardLayout to switch between a hint card and
 * the editor card. updateData filters the selection into the shared data list. buildInspector then
 * creates the color chooser if it can, calls loadValues to copy the selection's common values into
 * the controls, and calls setView to pick the card. Each control's listener writes its value to
 * every item in data, repaints it and, unless the change is silent, fires a property change that
 * the listener given to the constructor receives. While loadValues sets the controls it holds
 * data_locked, so the listeners ignore those changes.
 */
package com.caltavel.ui.inspector;

import com.caltavel.ui.KComposite;
import com.caltavel.ui.KSelectionHandler;
import com.caltavel.ui.KShape;
import com.caltavel.ui.colorchooser.ColorChooser;
import com.caltavel.ui.colorchooser.ColorModel;
import com.caltavel.ui.swing.KBasicToggleButtonUI;
import com.caltavel.ui.swing.KBorderFactory;
import com.caltavel.ui.swing.KColorSwatchIcon;
import com.caltavel.ui.util.DefaultColors;
import com.caltavel.ui.util.Resources;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Implements KeyListener so the inspector, the border slider and the size combo box all share
 * keyPressed, which swaps the border size control.
 */
public class ShapeInspector extends AbstractSelectionInspector implements KeyListener {

	/**
	 * Loaded once when the class initialises and returned by getIcon.
	 */
	public static final ImageIcon shape22x22 = Resources.getInstance().getIconResource("shape22x22.png");
	private static final String name = "Shape";
	private JPanel view;
	private JPanel cPanel;
	private JPanel sPanel;
	private JLabel sidesLabel;
	/**
	 * Holds only KComposite objects whose shape properties are modifiable, because filterData
	 * removes everything else first; every listener casts its entries to KComposite.
	 */
	private List data = new ArrayList();
	private ColorSwatchPanel bgColorPanel;
	private ColorSwatchPanel bdColorPanel;
	private JComboBox sizeComb;

	private JSlider borderSlider;
	private JSlider transSlider;
	private JTextField tf;
	private JTextField sidesField;
	private JRadioButton fillRB;
	private JRadioButton gradRB;
	private JButton curColor;
	private JButton curColor2;
	private KColorSwatchIcon bgCurColorSwatchIcon;
	private KColorSwatchIcon bgCurColorSwatchIcon2;
	private KColorSwatchIcon bdCurColorSwatchIcon;

	/**
	 * True only while loadValues sets the controls; each control listener checks isDataLocked and
	 * returns early, so loading a selection neither writes values back to the shapes nor fires
	 * events.
	 */
	private boolean data_locked = false;

	private CardLayout cardLayout = new CardLayout();
	
	/**
	 * The card layout is set before any card is added, and createView must run before view is
	 * added as the "view" card. The "empty" card is added first, so CardLayout shows it until
	 * setView switches cards.
	 */
	public ShapeInspector(KSelectionHandler sh, PropertyChangeListener listener) {
		super(sh);

		setLayout(cardLayout);

		setName(name);
		addKeyListener(this);
		addPropertyChangeListener(listener);
		createView();
		setFocusable(true);

		add(getUnavailableView("<html><center><font color='#999999'>If you select some shapes on the page,"+
		"<br>you can change their appearance (font, shape, color, etc.)</font></center></html>"), "empty");
		add(view, "view");
	}

	/**
	 * Refills data in place instead of assigning a new list, because the listeners built in
	 * createView read this same list. The controls are refreshed only while the inspector is
	 * active.
	 */
	public void updateData(Collection newData) {
		data.clear();
		data.addAll(filterData(newData));
		if (isActive()) {
			buildInspector();
		}
	}

	/**
	 * Removes from the given collection, in place, every element that is not a KComposite or whose
	 * shape properties cannot be modified, and returns that same collection, so the caller's
	 * collection changes too. Looping over a toArray snapshot lets elements be removed without
	 * disturbing the loop.
	 */
	protected Collection filterData(Collection data) {
		Object[] obj = data.toArray();
		for (int i=0; i<obj.length; i++) {
			if (!(obj[i] instanceof KComposite)) {
				data.remove(obj[i]);
			}
			else {
				KComposite c = (KComposite)obj[i];
				if (!c.isShapePropertiesModifiable()) {
					data.remove(obj[i]);
				}
			}
		}
		return data;
	}
	
	public Icon getIcon() {
		return shape22x22;
	}

	/**
	 * The chooser can be created only once the inspector has a parent, because its owner window is
	 * found through that parent; until then colorChooser stays null and later calls try again.
	 * Values are loaded only for a non-empty selection, and the card is chosen afterwards.
	 */
	public void buildInspector() {
		if (colorChooser == null) {
			Component parent = getParent();
			if (parent != null) {
				Window parentWindow = SwingUtilities.windowForComponent(getParent());
				colorChooser = new ColorChooser((Dialog)parentWindow, colorModel);
				colorChooserController.setColorChooser(colorChooser);
			}
		}
		if (data.size() > 0) loadValues();
		setView();
	}

	public void uninstallChooserPanel() {
		if (colorChooser != null && colorChooser.isVisible()) {
			colorChooser.dispose();
		}
	}
	
	/**
	 * Shows the editor card, sized to the inspector, when data has at least one item, and the hint
	 * card otherwise.
	 */
	protected void setView() {
		if (data != null && data.size() != 0) {
			view.setSize(getSize());
			cardLayout.show(this, "view");
		}
		else cardLayout.show(this, "empty");
	}
	
	protected boolean isDataLocked() {
		return data_locked;
	}
	
	/**
	 * Each property is reduced to one common value across data: the first value read is kept, and
	 * any mismatch resets it to a marker meaning mixed. The marker is null for colors, -1 for
	 * width and type, and 0 for sides. A single item's values are read directly.
	 */
	protected void loadValues() {
		data_locked = true;
		int size = data.size();

		// load background color and gradient
		boolean gradient = false;
		boolean gradientRead = false;
		Color bc = null;
		Color bc2 = null;
		if (size > 1) {
			for(int i = 0; i < size; i++) {
				KComposite c = (KComposite) data.get(i);
				// A null color is not kept as the first value; the next item's color replaces it.
				// If two colors differ, the swatch is given null.
				if (bc == null) {
					bc = c.getBackgroundColor();
					
				} else if (!bc.equals(c.getBackgroundColor())) {
					bc = null;
					break;
				}
			}
			for(int i = 0; i < size; i++) {
				KComposite c = (KComposite) data.get(i);
				if (bc2 == null) {
					bc2 = c.getBackgroundColor(1);
					
				} else if (!bc2.equals(c.getBackgroundColor(1))) {
					bc2 = null;
					break;
				}
			}
			for(int i = 0; i < size; i++) {
				KComposite c = (KComposite) data.get(i);
				// gradientRead is needed because a false gradient is also a real first value, unlike
				// the null start used for the colours.
				if (!gradientRead) {
					gradient = c.hasGradient();
					gradientRead = true;
				} else if (gradient != c.hasGradient()) {
					gradient = false;
					break;
				}
			}
		} else if (size == 1) {
			KComposite c = (KComposite) data.get(0);
			bc = c.getBackgroundColor();
			bc2 = c.getBackgroundColor(1);
			if (c.hasGradient()) gradient = true;
		}
		bgCurColorSwatchIcon.setIconColor(bc);
		bgCurColorSwatchIcon2.setIconColor(bc2);

		// A mixed gradient ends as false, so mixed selections fall back to the fill layout, with
		// the swatch panel in place of the second-color button.
		if (gradient) {
			cPanel.remove(bgColorPanel);
			cPanel.add(curColor2);
			gradRB.setSelected(true);
		}
		else {
			cPanel.remove(curColor2);
			cPanel.add(bgColorPanel);
			fillRB.setSelected(true);
		}
		
		// load border color
		Color bdc = null;
		if (size > 1) {
			for(int i = 0; i < size; i++) {
				KComposite c = (KComposite) data.get(i);
				if (bdc == null) {
					bdc = c.getBorderColor();
					
				} else if (!bdc.equals(c.getBorderColor())) {
					bdc = null;
					break;
				}
			}
		} else if (size == 1) {
			KComposite c = (KComposite) data.get(0);
			bdc = c.getBorderColor();
		}
		bdCurColorSwatchIcon.setIconColor(bdc);
		
		// load border size
		float lineWidth = -1f;
		if (size > 1) {
			for(int i = 0; i < size; i++) {
				KComposite c = (KComposite) data.get(i);
				if (lineWidth < 0)
					lineWidth = ((BasicStroke)c.getBorderStroke()).getLineWidth();
				else if (lineWidth != ((BasicStroke)c.getBorderStroke()).getLineWidth()) {
					lineWidth = -1f;
					break;
				}

			}
		} else if (size == 1) {
			KComposite c = (KComposite) data.get(0);
			lineWidth = ((BasicStroke)c.getBorderStroke()).getLineWidth();
		}
		// A width of -1 means mixed. After clamping, the width is cast to a combo index: index 0
		// is the blank entry and 1 to 5 are "1 pt" to "5 pt". Widths 2 and 2 give index 2, widths
		// 1 and 3 give -1 and then 0, and 2.5 truncates to 2. setSelectedIndex fires the combo's
		// action listener, which returns early because data_locked is set.
		lineWidth = lineWidth < 0 ? 0 : lineWidth;
		sizeComb.setSelectedIndex((int)lineWidth);
		
		// load shape
		int shapeType = -1;
		int shapeSides = -1;
		// Only KShape items are compared; other composites are skipped, and if there are none the
		// type stays -1. A type mismatch ends the scan with type -1 and sides 0. A sides mismatch
		// only sets sides to 0 and keeps scanning, and sides then stays 0 unless a shape has 0
		// sides.
		if (size > 1) {
			int type = -1;
			int sides = -1;
			for(int i = 0; i < size; i++) {
				KComposite c = (KComposite) data.get(i);
				if (c instanceof KShape) {
					KShape shape = (KShape)c;
					if (type == -1)
						type = shape.getType();
					else if (type != shape.getType()) {
						type = -1;
						sides = 0;
						break;
					}
					if (sides == -1)
						sides = shape.getSides();
					else if (sides != shape.getSides()) {
						sides = 0;
					}
				}

			}
			shapeType = type;
			shapeSides = sides;
		} else if (size == 1) {
			KComposite c = (KComposite) data.get(0);
			if (c instanceof KShape) {
				KShape shape = (KShape)c;
				shapeType = shape.getType();
				shapeSides = shape.getSides();
			}
		}
		// Type -1 (mixed, or no shapes) and type 6 disable the shape buttons and the sides field.
		// Otherwise the matching button is selected, and the sides field is enabled only for type
		// 4, which is the type the Pentagon button sets.
		if (shapeType == -1 || shapeType == 6) {
			setShapeButtonEnabled(false);
		}
		else {
			setShapeButtonEnabled(true);
			shapeChangerButtonGroup.select(shapeType);
			sidesField.setText(String.valueOf(shapeSides));
			sidesField.setEnabled(shapeType == 4);
		}

		data_locked = false;
	}

	/**
	 * Walks every button registered in the group, including the hidden one added for type -1.
	 */
	protected void setShapeButtonEnabled(boolean enabled) {
		sidesField.setEnabled(enabled);
		shapeLabel.setEnabled(enabled);

		for (Enumeration enu=shapeChangerButtonGroup.getElements();enu.hasMoreElements(); ) {
			AbstractButton button = (AbstractButton)enu.nextElement();
			button.setEnabled(enabled);
		}
	}
	
	protected void setCompositeBorderColor(Color color) {
		setCompositeBorderColor(color, false);
	}
	/**
	 * With silent true the color is still applied and repainted, but no borderColor event is
	 * fired. Because the old value passed is null, a non-silent call fires even when the color has
	 * not changed; the two background setters below behave the same way.
	 */
	protected void setCompositeBorderColor(Color color, boolean silent) {
		for(int i = 0; i < data.size(); i++){
			KComposite c = (KComposite) data.get(i);
			c.setBorderColor(color);
			c.repaint();
		}
		if (!silent)
			firePropertyChange("borderColor", null, color);
	}

	protected void setCompositeBackgroundColor(Color color) {
		setCompositeBackgroundColor(color, false);
	}
	protected void setCompositeBackgroundColor(Color color, boolean silent) {
		for(int i = 0; i < data.size(); i++){
			KComposite c = (KComposite) data.get(i);
			c.setBackgroundColor(color);
			c.repaint();
		}
		if (!silent)
			firePropertyChange("bgColor", null, color);
	}

	protected void setCompositeBackgroundColor2(Color color) {
		setCompositeBackgroundColor2(color, false);
	}
	protected void setCompositeBackgroundColor2(Color color, boolean silent) {
		for(int i = 0; i < data.size(); i++){
			KComposite c = (KComposite) data.get(i);
			c.setBackgroundColor(1, color);
			c.repaint();
		}
		if (!silent)
			firePropertyChange("bgColor2", null, color);
	}

	/**
	 * Fires no event itself; the radio listener fires the gradient event after calling this.
	 */
	protected void setCompositeGradient(boolean b) {
		for(int i = 0; i < data.size(); i++){
			KComposite c = (KComposite) data.get(i);
			c.setGradient(b);
			c.repaint();
		}
	}
	
	private void createView() {
		
		view = new JPanel();
		view.add(getFillView());
		view.add(getBorderView());
		view.add(getShapeView());
		
	}

	private JPanel getFillView() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		JLabel title = new JLabel("Background Color");

		JPanel rPanel = new JPanel();
		rPanel.setPreferredSize(new Dimension(190, 25));
		((FlowLayout)rPanel.getLayout()).setAlignment(FlowLayout.LEFT);
		ButtonGroup group = new ButtonGroup();
		fillRB = new JRadioButton("fill");
		gradRB = new JRadioButton("gradient");
		fillRB.setSelected(true);
		fillRB.setFont(new Font(fillRB.getFont().getFamily(), fillRB.getFont().getStyle(), 11));
		gradRB.setFont(new Font(gradRB.getFont().getFamily(), gradRB.getFont().getStyle(), 11));
		fillRB.setPreferredSize(new Dimension(40, 25));
		gradRB.setPreferredSize(new Dimension(100, 25));
		fillRB.setActionCommand("fill");
		gradRB.setActionCommand("gradient");
		group.add(fillRB);
		group.add(gradRB);
		rPanel.add(fillRB);
		rPanel.add(gradRB);

		// Both radio buttons share this listener and branch on the action command. After children
		// are removed from and added to cPanel, validate and repaint are needed for the new layout
		// to show. Fill shows the swatch panel; gradient shows the second-color button beside the
		// first one.
		ActionListener radioAction = new ActionListener() { 
			public void actionPerformed(ActionEvent e) { 
				if (isDataLocked()) return;
				JRadioButton r = (JRadioButton) e.getSource();
				if (r.getActionCommand().equals("fill")) {
					setCompositeGradient(false);
					cPanel.remove(curColor2);
					cPanel.add(bgColorPanel);
					cPanel.validate();
					cPanel.repaint();
					firePropertyChange("gradient", null, new Boolean(false));
				}
				else {
					setCompositeGradient(true);
					cPanel.remove(bgColorPanel);
					cPanel.add(curColor2);
					cPanel.validate();
					cPanel.repaint();
					firePropertyChange("gradient", null, new Boolean(true));
				}
			}
		};
		fillRB.addActionListener(radioAction);
		gradRB.addActionListener(radioAction);

		// Both current-color buttons send their clicks to the shared controller, which tells them
		// apart by action command. These strings must match the ones
		// ColorChooserController.setColor tests.
		bgCurColorSwatchIcon = new KColorSwatchIcon(null, new Dimension(30, 30));
		curColor = new JButton(bgCurColorSwatchIcon);
		curColor.setBorder(new EmptyBorder(5, 5, 5, 5));
		curColor.setUI(new KBasicToggleButtonUI());
		curColor.setActionCommand("background");
		curColor.addActionListener(colorChooserController);

		bgCurColorSwatchIcon2 = new KColorSwatchIcon(null, new Dimension(30, 30));
		curColor2 = new JButton(bgCurColorSwatchIcon2);
		curColor2.setBorder(new EmptyBorder(5, 5, 5, 5));
		curColor2.setUI(new KBasicToggleButtonUI());
		curColor2.setActionCommand("background2");
		curColor2.addActionListener(colorChooserController);
		
		bgColorPanel = new ColorSwatchPanel(DefaultColors.getColors());
		// Picking a swatch points the shared controller at the background button, its action
		// command and its icon before passing the color on. Because the target is set on each
		// pick, one controller can also serve the border swatches.
		bgColorPanel.addPropertyChangeListener("selectedColor", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				colorChooserController.update();
				Color color = (Color)e.getNewValue();
				colorChooserController.setComponent(curColor);
				colorChooserController.setAction(curColor.getActionCommand());
				colorChooserController.setColorSwatchIcon(bgCurColorSwatchIcon);
				colorChooserController.setColor(color);
			}
		});
		
		cPanel = new JPanel();
		((FlowLayout)cPanel.getLayout()).setAlignment(FlowLayout.LEFT);
		cPanel.setPreferredSize(new Dimension(200, 55));
		cPanel.setBorder(KBorderFactory.getPanelBorder());
		cPanel.add(curColor);
		cPanel.add(bgColorPanel);
		
		panel.add(title, BorderLayout.NORTH);
		panel.add(rPanel, BorderLayout.CENTER);
		panel.add(cPanel, BorderLayout.SOUTH);
		
		return panel;
	}
	
	private JPanel getBorderView() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		JLabel title = new JLabel("Border Color and Size");
		
		bdCurColorSwatchIcon = new KColorSwatchIcon(null, new Dimension(30, 30));
		final JButton curBorderColor = new JButton(bdCurColorSwatchIcon);
		curBorderColor.setActionCommand("border");
		curBorderColor.setBorder(new EmptyBorder(5, 5, 5, 5));
		curBorderColor.setUI(new KBasicToggleButtonUI());
		curBorderColor.addActionListener(colorChooserController);

		bdColorPanel = new ColorSwatchPanel(DefaultColors.getColors());
		bdColorPanel.addPropertyChangeListener("selectedColor", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				colorChooserController.update();
				Color color = (Color)e.getNewValue();
				colorChooserController.setComponent(curBorderColor);
				colorChooserController.setAction(curBorderColor.getActionCommand());
				colorChooserController.setColorSwatchIcon(bdCurColorSwatchIcon);
				colorChooserController.setColor(color);
			}
		});
		
		// The slider is created but not placed in sPanel; only the combo box is shown until the
		// inspector's keyPressed swaps them.
		borderSlider = new JSlider(0, 5);
		borderSlider.setMajorTickSpacing(1);
		borderSlider.setPaintTicks(true);
		borderSlider.setPaintLabels(true);
		borderSlider.setSnapToTicks(true);
		borderSlider.setPreferredSize(new Dimension(195, 38));
		// Builds one stroke from the slider's integer value and sets it on every item.
		borderSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (isDataLocked()) return;
				float size = new Float(borderSlider.getValue()).floatValue();
				Stroke stroke = new BasicStroke(size);
				for(int i = 0; i < data.size(); i++) {
					KComposite c = (KComposite) data.get(i);
					c.setBorderStroke(stroke);
					c.repaint();
				}
				firePropertyChange("borderStroke", null, stroke);
			}
		});
		borderSlider.addKeyListener(this);
		
		// The blank first entry is what loadValues selects for a mixed width. Choosing it splits
		// into one token and is ignored; "3 pt" splits into "3" and "pt" and applies a stroke of
		// width 3.0.
		sizeComb = new JComboBox(new Object[] {"", "1 pt", "2 pt", "3 pt", "4 pt", "5 pt"});
		sizeComb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (isDataLocked()) return;
				String s = (String)sizeComb.getModel().getSelectedItem();
				String[] ss = s.split(" ");
				if (ss.length > 1) {
					float size = new Float(ss[0]).floatValue();
					Stroke stroke = new BasicStroke(size);
					for(int i = 0; i < data.size(); i++) {
						KComposite c = (KComposite) data.get(i);
						c.setBorderStroke(stroke);
						c.repaint();
					}
					firePropertyChange("borderStroke", null, stroke);
				}
			}
		});
		sizeComb.addKeyListener(this);
		sizeComb.setPreferredSize(new Dimension(75, 21));
		sizeComb.setFont(new Font(sizeComb.getFont().getFamily(), sizeComb.getFont().getStyle(), 10));
		
		panel.add(title, BorderLayout.NORTH);
		// A local panel, separate from the cPanel field used by the fill view.
		JPanel cPanel = new JPanel();
		cPanel.add(curBorderColor);
		cPanel.add(bdColorPanel);
		panel.add(cPanel, BorderLayout.CENTER);
		
		sPanel = new JPanel();
		sPanel.setPreferredSize(new Dimension(200, 42));
		sPanel.setBorder(KBorderFactory.getPanelBorder());
		((FlowLayout)sPanel.getLayout()).setAlignment(FlowLayout.LEFT);
		sPanel.add(sizeComb);
		panel.add(sPanel, BorderLayout.SOUTH);
		return panel;
	}

	/**
	 * Maps each shape type, stored as a string key, to its button, so loadValues can select a
	 * button by type.
	 */
	protected class ShapeChangerButtonGroup extends ButtonGroup {
		
		protected Map buttons = new HashMap();

		public ShapeChangerButtonGroup() {
			//このボタンは表示されないが、何も選択されていない状態をつくるのに便利なので使う
			add(-1, new JToggleButton());
		}
		
		/**
		 * Adds the button to the group.
		 * @param shapeType 
		 * @param button 
		 */
		public void add(int shapeType, AbstractButton button) {
			super.add(button);
			buttons.put(String.valueOf(shapeType), button);
		}
		
		/**
		 * Does nothing for an unregistered type. ButtonGroup.setSelected clears the previously
		 * selected button, so selecting -1 leaves none of the visible buttons selected.
		 */
		public void select(int shapeType) {
			AbstractButton button = (AbstractButton)buttons.get(String.valueOf(shapeType)); 
			if (button != null) {
				super.setSelected(button.getModel(), true);
			}
		}
	}
	
	ShapeChangerButtonGroup shapeChangerButtonGroup = new ShapeChangerButtonGroup();
	JToggleButton[] shapeButtons = null;
	
	JLabel shapeLabel;
	
	private JPanel getShapeView() {
		JPanel panel = new JPanel();
		((FlowLayout)panel.getLayout()).setAlignment(FlowLayout.LEFT);
		shapeLabel = new JLabel("Shape Manager");
		String[] shapeList = new String[] {
				"Rectangle",
				"Rounded Rectangle",
				"Triangle",
				"Ellipse",
				"Pentagon",
				"Diamond"};
		
		ImageIcon[] iconList = new ImageIcon[] {
				Resources.getInstance().getIconResource("shapeRect_label.png"),
				Resources.getInstance().getIconResource("shapeRRect_label.png"),
				Resources.getInstance().getIconResource("shapeTriangle_label.png"),
				Resources.getInstance().getIconResource("shapeEllipse_label.png"),
				Resources.getInstance().getIconResource("shapePolygon_label.png"),
				Resources.getInstance().getIconResource("shapeDiamond_label.png")
		};
			
		// Maps the button's action command to a type number equal to its index in shapeList, with
		// 0 (Rectangle) as the default. It sets that type on every KShape in data and fires one
		// shape event per shape. The sides controls are disabled first and enabled again only for
		// Pentagon.
		ActionListener al = new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				if (isDataLocked()) return;
				String shapeText = e.getActionCommand();
				int shape = 0;

				sidesLabel.setEnabled(false);
				sidesField.setEnabled(false);
				
				for(int i = 0; i < data.size(); i++){
					if (data.get(i) instanceof KShape) {
		                if (shapeText.equals("Rounded Rectangle")) {
		                	shape = 1;
		                } else if (shapeText.equals("Ellipse")) {
		                	shape = 3;
		                } else if (shapeText.equals("Triangle")) {
		                	shape = 2;
		                } else if (shapeText.equals("Diamond")) {
		                	shape = 5;
		                } else if (shapeText.equals("Pentagon")) {
		                	shape = 4;
		                	sidesLabel.setEnabled(true);
		                	sidesField.setEnabled(true);
		                }
						((KShape)data.get(i)).setType(shape);
				        firePropertyChange("shape", null, new  Integer(shape));
					}
				}
			}
		};
		
		JPanel bPanel = new JPanel();
		bPanel.setPreferredSize(new Dimension(150, 70));
		((FlowLayout)bPanel.getLayout()).setAlignment(FlowLayout.LEFT);
		shapeButtons = new JToggleButton[shapeList.length];
		// Each button is registered under its index, which must match the type numbers set by the
		// listener above and passed to select in loadValues.
		for (int i=0; i<shapeList.length; i++) {
			//イメージのサイズを指定
  	    	Image scaledImage = iconList[i].getImage().getScaledInstance(15, 15 , Image.SCALE_SMOOTH);
			shapeButtons[i] = new JToggleButton(new ImageIcon(scaledImage));
			shapeButtons[i].setActionCommand(shapeList[i]);
			shapeButtons[i].addActionListener(al);
			shapeChangerButtonGroup.add(i, shapeButtons[i]);
			bPanel.add(shapeButtons[i]);
		}

		JPanel sidesPane = new JPanel();
		((FlowLayout)sidesPane.getLayout()).setAlignment(FlowLayout.LEFT);
		sidesLabel = new JLabel("number of sides", SwingConstants.RIGHT);
		sidesField = new JTextField(2);
		sidesField.setText("5");
		sidesField.addKeyListener(new KeyAdapter() {
			public void keyPressed (KeyEvent e) {
				if (isDataLocked()) return;
				char c = e.getKeyChar();
				// On Enter the entry is raised to at least 5 and written back to the field before
				// it is applied, so typing 3 gives 5. An entry that is not a number is ignored.
				if (c == KeyEvent.VK_ENTER) {
					int sides;
					try {
						sides = Integer.parseInt(sidesField.getText());
					} catch (NumberFormatException ex) {
						return;
					}
					sides = sides < 5 ? 5 : sides;
					sidesField.setText(String.valueOf(sides));
					for(int i = 0; i < data.size(); i++){
						if (data.get(i) instanceof KShape) {
							KShape poly = (KShape)data.get(i);
							poly.setSides(sides);
							poly.repaint();
						}
					}
					firePropertyChange("sides", null, new Integer(sides));
				}
				// allow at most two digits unless text is selected
				else if (sidesField.getText().length() >= 2
						&& !(
					c == KeyEvent.VK_DELETE || 
					c == KeyEvent.VK_BACK_SPACE) &&
					(sidesField.getSelectedText() == null || sidesField.getSelectedText().length() <= 0)){
					e.consume();
				}
				else if (!(c == KeyEvent.VK_DELETE || 
		 				c == KeyEvent.VK_BACK_SPACE ||
		 				c == KeyEvent.VK_TAB ||
		 				Character.isDigit(c))) {
					e.consume();
				}
			}
		});
		// loadValues enables sidesField for type 4, and a Pentagon click enables both the field
		// and its label.
		sidesLabel.setEnabled(false);
		sidesField.setEnabled(false);
		
		sidesPane.add(sidesLabel);
		sidesPane.add(sidesField);
		
		JPanel c = new JPanel(new BorderLayout());
		c.add(shapeLabel, BorderLayout.NORTH);
		c.add(bPanel, BorderLayout.CENTER);
		c.add(sidesPane, BorderLayout.SOUTH);
		
		panel.add(c);
		panel.setPreferredSize(new Dimension(200, 160));
		return panel;
	}

	/**
	 * Shared by the inspector, the slider and the combo box. An uppercase 'A' swaps the slider and
	 * the combo box in sPanel, choosing which to show by whether the slider is showing. sPanel and
	 * its parent are validated because the two controls have different preferred sizes.
	 */
	public void keyPressed (KeyEvent e) {
		requestFocus();
		if (e.getKeyChar() == 'A') {
			if (borderSlider.isShowing()) {
				sPanel.remove(borderSlider);
				sPanel.add(sizeComb);
			}
			else {
				sPanel.remove(sizeComb);
				sPanel.add(borderSlider);
			}
			sPanel.validate();
			sPanel.repaint();
			sPanel.getParent().validate();
			sPanel.getParent().repaint();
		}
	}

	public void keyReleased (KeyEvent e) {}
	public void keyTyped (KeyEvent e) {}

	/**
	 * The shared model that buildInspector hands to the chooser when it creates it.
	 */
	private ColorModel colorModel = new ColorModel();
	private ColorChooser colorChooser;

	private ColorChooserController colorChooserController = new ColorChooserController();
	
	/**
	 * Reads the chooser's current color, shows it on the icon and button the controller was last
	 * pointed at, then applies it to data according to the action string. An action other than the
	 * three below updates only the icon. isDirty ends up equal to isSilent, so it is true exactly
	 * after a silent update.
	 */
	class ColorChooserController extends com.caltavel.ui.colorchooser.ColorChooserController {
		protected void setColor() {
			System.out.println("SET COLOR");
			Color color = colorChooser.getColorSelectionModel().getColor();
			icon.setIconColor(color);
			component.repaint();
			if (action.equals("background")) {
				setCompositeBackgroundColor(color, isSilent);
			}
			else if (action.equals("background2")) {
				setCompositeBackgroundColor2(color, isSilent);
			}
			else if (action.equals("border")) {
				setCompositeBorderColor(color, isSilent);
			}
			isDirty = isSilent;
		}
	}
}
