/*
 * A modal dialog for picking one color, held in a shared ColorModel. A preview strip at the top
 * listens to that model, and the current chooser panel fills the centre above a Close button. Each
 * ColorChooserPanel gets a toggle button in a toolbar, which is hidden while there is only one
 * button. The first panel added is loaded at once, and pressing a button swaps in its panel.
 * Swapping uninstalls the old panel from this chooser and installs the new one, so only the loaded
 * panel is bound. Close raises a window-closing event, so window listeners such as
 * ColorChooserController's see it before the dialog hides.
 */
package com.caltavel.ui.colorchooser;

import com.caltavel.ui.swing.KAbstractButtonIcon;
import com.caltavel.ui.swing.KBasicToggleButtonUI;
import com.caltavel.ui.swing.KBorder;
import com.caltavel.ui.swing.KColor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class ColorChooser extends JDialog {

	private JToolBar toolbar;
	private JPanel displayPanel;
	private ButtonGroup toolbarButtonGroup;
	private ColorModel colorModel;
	private PreviewPanel previewPanel;
	private JPanel historyPanel;
	private ColorChooserPanel loadedPanel;
	/**
	 * Raw list of the chooser panels created in init; only the HSB panel is placed in it.
	 */
	private List colorPanels;

	public ColorChooser(Frame frame) {
		this(frame, new ColorModel());
	}

	public ColorChooser(Frame frame, ColorModel colorModel) {
		super(frame);
		init(colorModel);
	}
	
	public ColorChooser(Dialog dialog, ColorModel colorModel) {
		super(dialog);
		init(colorModel);
	}
	
	/**
	 * No owner is given here, so setLocationRelativeTo in init has a null owner to centre on.
	 */
	public ColorChooser(ColorModel colorModel) {
		init(colorModel);
	}
	
	/**
	 * All constructors run this once. setColorModel has to come before the HSB panel is built,
	 * because that panel is given this.colorModel, and the preview panel must exist before
	 * setColorModel registers it as a listener.
	 */
	public void init(ColorModel colorModel) {
		setModal(true);
		setResizable(true);
		setTitle("Colors");
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		
		toolbar = new JToolBar();
		// With one row and the column count left to the layout, every toggle button shares the
		// toolbar width in a single row.
		toolbar.setLayout(new GridLayout(1, 1, 0, 0));
		toolbar.setBorder(new KBorder(false, false, true, false, new Insets(0, 0, 1, 0)));

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(toolbar, BorderLayout.NORTH);

		// The size is set before centring so setLocationRelativeTo places the final 250 by 425
		// window.
		this.setSize(new Dimension(250, 425));
		this.setLocationRelativeTo(this.getOwner());

		toolbarButtonGroup = new ButtonGroup();

		displayPanel = new JPanel(new BorderLayout());
		displayPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 15, 0));

		JButton closeBtn = new JButton("Close");
		closeBtn.setOpaque(false);
		closeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Sends a closing event before hiding, so any window listener's windowClosing runs
				// even though the default close action only hides.
				dispatchEvent(new WindowEvent(ColorChooser.this, WindowEvent.WINDOW_CLOSING));
				ColorChooser.this.hide();
			}
		});
		JPanel buttonPane = new JPanel(new BorderLayout());
		buttonPane.add(closeBtn, BorderLayout.EAST);
		buttonPane.setBorder(BorderFactory.createEmptyBorder(15, 15, 0, 15));
		displayPanel.add(buttonPane, BorderLayout.SOUTH);
		getContentPane().add(displayPanel, BorderLayout.CENTER);

		previewPanel = new PreviewPanel();
		previewPanel.setPreferredSize(new Dimension(225, 32));
		displayPanel.add(previewPanel, BorderLayout.NORTH);
		
		setColorModel(colorModel);

		colorPanels = new ArrayList();
		ColorChooserPanel hsbPanel = new HSBChooserPanel(this.colorModel);
		new RGBChooserPanel();
		colorPanels.add(hsbPanel);
	
		createPanelToolBarButton(hsbPanel);
	}

	public void show() {
		super.show();
		// Repaints the content after showing so the preview and panel reflect any color set while
		// hidden.
		getContentPane().repaint();
	}
	
	public void setColorModel(ColorModel colorModel) {
		// On the first call from init there is no old model. On later calls the preview is
		// detached from the old model so it follows only the new one.
		if (this.colorModel != null) {
			this.colorModel.removeChangeListener(previewPanel);
		}
		this.colorModel = colorModel;
		this.colorModel.addChangeListener(previewPanel);
	}

	public ColorModel getColorSelectionModel() {
		return this.colorModel;
	}

	public Color getColor() {
		return colorModel.getColor();
	}

	public void setColor(Color color) {
		colorModel.setColor(color);
	}

	public void setColor(int red, int green, int blue) {
		setColor(new Color(red, green, blue));
	}
	
	public void setColor(int c) {
		// Unpacks a 0xRRGGBB int; for 0x3366CC this gives red 0x33 = 51, green 0x66 = 102 and blue
		// 0xCC = 204. Bits above 24 are dropped.
		setColor((c >> 16)&0xFF, (c >>8) & 0xFF, c & 0xFF);
	}
	
	public void createPanelToolBarButton(ColorChooserPanel panel) {
		JToggleButton toggleButton = null;
		if (panel.getToolbarIcon() != null) {
			toggleButton = new JToggleButton(panel.getToolbarIcon());
		} else {
			toggleButton = new JToggleButton(panel.getDisplayName());
		}
		// A preferred width of 0 leaves the width to the grid layout; only the height of 22
		// matters.
		toggleButton.setPreferredSize(new Dimension(0, 22));
		toggleButton.setSize(22, 22);
		toggleButton.setUI(new ToolBarButtonUI());
		toggleButton.addActionListener(new ToolBarButtonAction(panel));
		toolbarButtonGroup.add(toggleButton);
		toolbar.add(toggleButton);
		
		// A single panel needs no switching, so the toolbar appears only once a second button
		// exists.
		if (toolbarButtonGroup.getButtonCount() == 1) {
			toolbar.setVisible(false);
		} else {
			toolbar.setVisible(true);
		}
		
		// Load the first panel that is added
		if (loadedPanel == null) {
			// Marks this button as pressed in the group so it matches the panel loaded next.
			toolbarButtonGroup.setSelected(toggleButton.getModel(), true);
			loadColorChooserPanel(panel);
		}
	}	
	
	/**
	 * The index is a position among the toolbar components and must hold a JToggleButton. Toolbar
	 * visibility and the loaded panel are left unchanged.
	 */
	public void removePanelToolBarButton(int index) {
		JToggleButton button = (JToggleButton) toolbar.getComponent(index);
		toolbarButtonGroup.remove(button);
		toolbar.remove(index);
	}
	
	public void loadColorChooserPanel(ColorChooserPanel panel) {
		// The old panel is uninstalled before the new one is installed. Pressing the button of the
		// panel already shown passes the same panel, and uninstalling it first clears its chooser
		// so installChooserPanel does not throw.
		if (loadedPanel != null) {
			loadedPanel.uninstallChooserPanel(this);
			remove(loadedPanel);
		}
		this.loadedPanel = panel;
		this.setTitle(panel.getDisplayName());
		displayPanel.add(panel, BorderLayout.CENTER);
		// Lays out the new centre component before installChooserPanel builds and fills it.
		validate();
		panel.installChooserPanel(this);
	}
	
	
	/**
	 * Button action bound to one panel; pressing the button loads that panel into the dialog.
	 */
	public class ToolBarButtonAction extends AbstractAction {
		ColorChooserPanel panel;
		
		public ToolBarButtonAction(ColorChooserPanel panel) {
			this.panel = panel;
		}
		
		public void actionPerformed(ActionEvent event) {
			loadColorChooserPanel(this.panel);
		}
	}
	
	/**
	 * Paints each toolbar button's background with a ToolBarButtonIcon, and the empty paintFocus
	 * draws no focus mark.
	 */
	public class ToolBarButtonUI extends KBasicToggleButtonUI {
		ToolBarButtonIcon icon = new ToolBarButtonIcon();		
	
		protected void paintBackground(JComponent component, Graphics g) {					
			icon.paintIcon(component, g, 0, 0);
		}
		
		protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect, Rectangle textRect, Rectangle iconRect) {
			
		}
	}	
	
	public class ToolBarButtonIcon extends KAbstractButtonIcon {
		
		/**
		 * Starts at 0 by 0, so getIconWidth and getIconHeight return 0 until setIconSize is
		 * called.
		 */
		private Dimension size = new Dimension();
	
		public void setIconSize(Dimension size) {
			this.size = size;
		}
		
		public Dimension getIconSize() {
			return this.size;
		}
	
		public int getIconWidth() {
			return this.size.width;
		}
	
		public int getIconHeight() {
			return this.size.height;
		}
		
		public void paintPressedIcon(Component component, Graphics g, int x, int y) {
			// Pressed and selected use the same gradient, with its top color darker than the
			// enabled state's.
			GradientPaint paint = new GradientPaint(0, 0, KColor.TABLE_HEADER_CELL_COLOR_ONE.darker(), 0, component.getHeight(), KColor.TABLE_HEADER_CELL_COLOR_TWO);
			paint(component, g, paint, KColor.COMPONENT_BORDER_COLOR, KColor.TABLE_HEADER_CELL_COLOR_ONE);
		}	
	
		public void paintSelectedIcon(Component component, Graphics g, int x, int y) {
			GradientPaint paint = new GradientPaint(0, 0, KColor.TABLE_HEADER_CELL_COLOR_ONE.darker(), 0, component.getHeight(), KColor.TABLE_HEADER_CELL_COLOR_TWO);
			paint(component, g, paint, KColor.COMPONENT_BORDER_COLOR, KColor.TABLE_HEADER_CELL_COLOR_ONE);
		}	
		
		public void paintEnabledIcon(Component component, Graphics g, int x, int y) {
			GradientPaint paint = new GradientPaint(0, 0, KColor.TABLE_HEADER_CELL_COLOR_ONE, 0, component.getHeight(), KColor.TABLE_HEADER_CELL_COLOR_TWO);			
			paint(component, g, paint, KColor.COMPONENT_BORDER_COLOR, Color.white);						
		}
		
		public void paintRolloverIcon(Component component, Graphics g, int x, int y) {					
				
		}
		
		public void paintRolloverSelectedIcon(Component component, Graphics g, int x, int y) {				
				
		}
		
		/**
		 * Fills the whole component from its own origin. It then draws a border line down the
		 * rightmost column and a highlight along the top row from x 0 to width minus 2, which
		 * leaves the corner pixel to the border line.
		 */
		public void paint(Component component, Graphics g, Paint bg, Paint border, Paint highLight) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setPaint(bg);
			Rectangle rect = new Rectangle(component.getBounds());
			rect.setLocation(0, 0);
			g2.fill(rect);

			g2.setPaint(border);
			g2.drawLine(component.getWidth() - 1, 0, component.getWidth() - 1, component.getHeight());

			g2.setPaint(highLight);
			g2.drawLine(0, 0, component.getWidth() - 2, 0);		
		}
		
		public void paintDisabledIcon(Component component, Graphics g, int x, int y) {					
			// The disabled state starts its gradient lighter than the enabled one but keeps the
			// same border and white top line.
			GradientPaint paint = new GradientPaint(0, 0, KColor.TABLE_HEADER_CELL_COLOR_ONE.brighter(), 0, component.getHeight(), KColor.TABLE_HEADER_CELL_COLOR_TWO);
			paint(component, g, paint, KColor.COMPONENT_BORDER_COLOR, Color.white);
		}		
	}
}
