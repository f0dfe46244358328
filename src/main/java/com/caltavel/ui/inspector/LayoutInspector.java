/*
 * Offers alignment, spacing and grid controls for the current selection, working only on selected
 * KComposite items that report themselves as layoutable. updateData filters the incoming selection
 * into data and, when active, calls setView. setView shows either a placeholder or the control
 * panel built once by createView. Every button sends its action command to actionPerformed, which
 * moves items by changing their offsets. Each item's on-page edge is taken as offset + position +
 * 10, and every setOffset call subtracts the same position and 10, so they cancel. The grid
 * controls pass straight through to the selection handler.
 */
package com.caltavel.ui.inspector;

import com.caltavel.ui.KComposite;
import com.caltavel.ui.KSelectionHandler;
import com.caltavel.ui.swing.KBasicToggleButtonUI;
import com.caltavel.ui.util.Resources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class LayoutInspector extends AbstractSelectionInspector implements ActionListener {

	public static final ImageIcon layout22x22 = Resources.getInstance().getIconResource("layout22x22.png");
	public static final ImageIcon align_left = Resources.getInstance().getIconResource("align_left.png");
	public static final ImageIcon align_center = Resources.getInstance().getIconResource("align_center.png");
	public static final ImageIcon align_right = Resources.getInstance().getIconResource("align_right.png");
	public static final ImageIcon align_top = Resources.getInstance().getIconResource("align_top.png");
	public static final ImageIcon align_middle = Resources.getInstance().getIconResource("align_middle.png");
	public static final ImageIcon align_bottom = Resources.getInstance().getIconResource("align_bottom.png");
	public static final ImageIcon dist_h = Resources.getInstance().getIconResource("dist_horizontal.png");
	public static final ImageIcon dist_v = Resources.getInstance().getIconResource("dist_vertical.png");

	private static final String name = "Layout";

	private JPanel view;
	/**
	 * Filtered selection acted on by the buttons; the distribute commands also reorder it in place
	 * by position.
	 */
	private List data = new ArrayList();
	/**
	 * Spacing fields for horizontal (tf1) and vertical (tf2) distribution.
	 */
	private JTextField tf1, tf2;

	public LayoutInspector(KSelectionHandler sh) {
		super(sh);
		setLayout(new BorderLayout());
		setName(name);
		
		// Initialize Components
		this.createView();
	}
	
	/**
	 * Clears and refills the list rather than replacing it, so data is never null. When inactive,
	 * the view is left as it is until buildInspector runs.
	 */
	public void updateData(Collection data) {
		this.data.clear();
		this.data.addAll(filterData(data));
		if(isActive()) buildInspector();
	}
	
	/**
	 * Removes the non-matching elements from the passed collection itself and returns that same
	 * collection. It iterates over an array copy so removal does not disturb the loop.
	 */
	protected Collection filterData(Collection data) {
		Object[] obj = data.toArray();
		for(int i=0; i<obj.length; i++) {
			if(!(obj[i] instanceof KComposite)) {
				data.remove(obj[i]);
			} else {
				KComposite c = (KComposite)obj[i];
				if(!c.isComponentLayoutable()) {
					data.remove(obj[i]);
				}
			}
		}
		return data;
	}
	
	public Icon getIcon() { return layout22x22; }
	
	public void buildInspector() {
		setView();
	}
	
	/**
	 * All children are removed first, so either the placeholder or the single reused view is
	 * present, never both.
	 */
	protected void setView() {		
		removeAll();
		if(data == null || data.size() == 0) {
			add(getUnavailableView("<html><center><font color='#999999'>If you select several items on the page,<br>you can align them together.</font></center></html>"), BorderLayout.CENTER);
		} else {
			// Sizes the reused view to the inspector's current size before adding it.
			view.setSize(getSize());
			add(view, BorderLayout.CENTER);
		}
		validate();
		repaint();
	}
	
	/**
	 * Built once at construction; later rebuilds only re-add this same panel, so control state
	 * such as the spacing text survives.
	 */
	private void createView() {
		view = new JPanel();
		view.add(getHAlignView());
		view.add(getVAlignView());
		view.add(getDistributeView());
		view.add(getSnapView());
	}


	private JPanel getHAlignView() {
		JPanel panel = new JPanel(new BorderLayout());
		JLabel title = new JLabel("Horizontal Alignment");
		JPanel bPanel = new JPanel();
		bPanel.setPreferredSize(new Dimension(200,50));
		((FlowLayout)bPanel.getLayout()).setAlignment(FlowLayout.LEFT);
	    JButton leftBtn = new JButton(align_left);
	    JButton centerBtn = new JButton(align_center);
	    JButton rightBtn = new JButton(align_right);
	    leftBtn.setUI(new KBasicToggleButtonUI());
	    centerBtn.setUI(new KBasicToggleButtonUI());
	    rightBtn.setUI(new KBasicToggleButtonUI());
	    leftBtn.setBorder(new EmptyBorder(10,10,10,10));
	    centerBtn.setBorder(new EmptyBorder(10,10,10,10));
	    rightBtn.setBorder(new EmptyBorder(10,10,10,10));
	    leftBtn.setActionCommand("left");
	    centerBtn.setActionCommand("center");
	    rightBtn.setActionCommand("right");
	    leftBtn.addActionListener(this);
	    centerBtn.addActionListener(this);
	    rightBtn.addActionListener(this);
	    bPanel.add(leftBtn);
	    bPanel.add(centerBtn);
	    bPanel.add(rightBtn);
	    
	    panel.add(title, BorderLayout.NORTH);
	    panel.add(bPanel, BorderLayout.SOUTH);
		return panel;
	}
	
	private JPanel getVAlignView() {
		JPanel panel = new JPanel(new BorderLayout());
		JLabel title = new JLabel("Vertical Alignment");
		JPanel bPanel = new JPanel();
		((FlowLayout)bPanel.getLayout()).setAlignment(FlowLayout.LEFT);
		bPanel.setPreferredSize(new Dimension(200, 40));
		JButton topBtn = new JButton(align_top);
		JButton middleBtn = new JButton(align_middle);
		JButton bottomBtn = new JButton(align_bottom);
		topBtn.setUI(new KBasicToggleButtonUI());
		middleBtn.setUI(new KBasicToggleButtonUI());
		bottomBtn.setUI(new KBasicToggleButtonUI());
		topBtn.setBorder(new EmptyBorder(10,10,10,10));
		middleBtn.setBorder(new EmptyBorder(10,10,10,10));
		bottomBtn.setBorder(new EmptyBorder(10,10,10,10));
		topBtn.setActionCommand("top");
		middleBtn.setActionCommand("middle");
		bottomBtn.setActionCommand("bottom");
		topBtn.addActionListener(this);
		middleBtn.addActionListener(this);
		bottomBtn.addActionListener(this);
		bPanel.add(topBtn);
		bPanel.add(middleBtn);
		bPanel.add(bottomBtn);
		panel.add(title, BorderLayout.NORTH);
	    panel.add(bPanel, BorderLayout.SOUTH);
		return panel;
	}

	private JPanel getDistributeView() {
		JPanel panel = new JPanel(new BorderLayout());
		JLabel title = new JLabel("Distribute");
		JPanel p1 = new JPanel();
		p1.setPreferredSize(new Dimension(200,40));
		((FlowLayout)p1.getLayout()).setAlignment(FlowLayout.LEFT);
		JPanel p2 = new JPanel();
		p2.setPreferredSize(new Dimension(200,40));
		((FlowLayout)p2.getLayout()).setAlignment(FlowLayout.LEFT);
		// Typed-key filter shared by both spacing fields. Once a field holds two characters and
		// nothing is selected, every character but backspace and delete is consumed. Otherwise
		// characters other than digits, backspace, delete and tab are consumed. With a selection
		// present, a digit passes and can replace the selected text.
		KeyAdapter keyAdapter = new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				JTextField tf = (JTextField)e.getSource();
		    	char c = e.getKeyChar();
		        if (c == '\n') {
		        	if(tf.getText().equals("")) {
		        		
		        	} else {
		        		
		        	}
		        } else if(tf.getText().length() >= 2 &&
		    			c != KeyEvent.VK_BACK_SPACE &&
		    			c != KeyEvent.VK_DELETE &&
		    			(tf.getSelectedText() == null || tf.getSelectedText().length() <= 0)) {
		    		e.consume(); // at most two characters
		    	} else if ((c != KeyEvent.VK_BACK_SPACE) &&
		                   (c != KeyEvent.VK_DELETE) &&
		                   (c != KeyEvent.VK_TAB) &&
		                   (!Character.isDigit(c))) {
		            e.consume(); // digits only
		            return;
		        }
			}
		};
	    JLabel l1 = new JLabel("pixels ");
	    JLabel l2 = new JLabel("pixels ");
	    JButton hdBtn = new JButton(dist_h);
	    JButton vdBtn = new JButton(dist_v);
	    hdBtn.setUI(new KBasicToggleButtonUI());
	    vdBtn.setUI(new KBasicToggleButtonUI());
	    hdBtn.setBorder(new EmptyBorder(8,10,8,10));
	    vdBtn.setBorder(new EmptyBorder(8,10,8,10));
	    hdBtn.setActionCommand("hdistribute");
	    vdBtn.setActionCommand("vdistribute");
	    hdBtn.addActionListener(this);
	    vdBtn.addActionListener(this);
	    tf1 = new JTextField(2);
	    tf2 = new JTextField(2);
	    // Default spacing of 10 pixels; an empty field makes the distribute buttons do
	    // nothing.
	    tf1.setText("10");
	    tf2.setText("10");
	    // Only the font size changes to 11; family and style are kept. The preferred height is
	    // fixed at 22.
	    tf1.setFont(new Font(tf1.getFont().getFamily(), tf1.getFont().getStyle(), 11));
	    tf1.setPreferredSize(new Dimension(tf1.getWidth(), 22));
	    tf2.setFont(new Font(tf2.getFont().getFamily(), tf2.getFont().getStyle(), 11));
	    tf2.setPreferredSize(new Dimension(tf2.getWidth(), 22));
	    tf1.addKeyListener(keyAdapter);
	    tf2.addKeyListener(keyAdapter);
	    p1.add(hdBtn);
	    p1.add(tf1);
	    p1.add(l1);
	    p2.add(vdBtn);
	    p2.add(tf2);
	    p2.add(l2);
	    
	    panel.add(title, BorderLayout.NORTH);
	    panel.add(p1, BorderLayout.CENTER);
	    panel.add(p2, BorderLayout.SOUTH);
	    return panel;
	}
	
	private JPanel getSnapView() {
		JPanel panel = new JPanel(new BorderLayout());
		JPanel gPanel =  new JPanel();
		((FlowLayout)gPanel.getLayout()).setAlignment(FlowLayout.LEFT);
		final JLabel gridLabel = new JLabel("Grid size:");
		// Each entry is a number, a space and "px"; the listener keeps only the number.
		final JComboBox gridCombo = new JComboBox(new String[] {"10 px", "20 px", "30 px", "40 px", "50 px"});
		gridCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				String value = (String) gridCombo.getModel().getSelectedItem();
				// "30 px" splits into "30" and "px", so setGridSpacing receives 30.
				String[] s = value.split(" ");
			    int size = Integer.parseInt(s[0]);
			    sh.setGridSpacing(size);
			}
		});
		gridCombo.setPreferredSize(new Dimension(75, 21));
		gridCombo.setFont(new Font(gridCombo.getFont().getFamily(), gridCombo.getFont().getStyle(), 11));
		// Grid size controls start disabled and follow the Snap to Grid checkbox.
		gridLabel.setEnabled(false);
		gridCombo.setEnabled(false);
		gPanel.add(gridLabel);
		gPanel.add(gridCombo);
		JCheckBox showGridCkBox = new JCheckBox("Show Grid");
		showGridCkBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				JCheckBox cb = (JCheckBox)e.getSource();
				sh.showGrid(cb.isSelected());
			}
		});
		showGridCkBox.setPreferredSize(new Dimension(100,21));
		JCheckBox checkBox = new JCheckBox("Snap to Grid");
		checkBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				JCheckBox cb = (JCheckBox)e.getSource();
				sh.setSnapToGrid(cb.isSelected());
				gridLabel.setEnabled(cb.isSelected());
				gridCombo.setEnabled(cb.isSelected());
			}
		});
		checkBox.setPreferredSize(new Dimension(100,21));
		JPanel ckBoxesPanel = new JPanel(new BorderLayout());
		ckBoxesPanel.add(checkBox, BorderLayout.WEST);
		ckBoxesPanel.add(showGridCkBox, BorderLayout.EAST);
		panel.add(ckBoxesPanel, BorderLayout.NORTH);
		panel.add(gPanel, BorderLayout.SOUTH);
		return panel;
	}
	
	public void actionPerformed(ActionEvent e) {
		// Only buttons register this as their listener, so the cast holds. The alignment branches
		// read data.get(0), so at least one item is expected.
		String command = ((JButton)e.getSource()).getActionCommand();
		if(command.equals("left")) {
			// Left: finds the smallest left edge, clamps it to at least 0, and then gives every
			// item that left edge. Example: A with offset 5 and x 20 has edge 35; B with offset 0
			// and x 50 has edge 60. The target is 35, so B's offset becomes 35 - 50 - 10 = -25.
			int leftmost = (int) (((KComposite) data.get(0)).getOffset().getX() + ((KComposite) data.get(0)).getX() + 10);
			for (int i = 1; i < data.size(); i++) {
				KComposite c = (KComposite) data.get(i);
				int temp = (int) (c.getOffset().getX() + c.getX() + 10);
				if (temp < leftmost)
					leftmost = temp;
			}
			leftmost = Math.max(leftmost, 0);
			for (int i = 0; i < data.size(); i++) {
				KComposite c = (KComposite) data.get(i);
				c.setOffset(leftmost - c.getX() - 10, c.getOffset().getY());
				c.repaint();
			}
		} else if(command.equals("center")) {
			// Center: spans from the smallest left edge to the largest right edge and centres each
			// item on the midpoint. Example: A spans 35 to 75 and B spans 60 to 80, so the centre
			// is (80 + 35) / 2 = 57. A (width 40, x 20) gets offset 57 - 20 - 20 - 10 = 7.
			int leftmost = (int) (((KComposite) data.get(0)).getOffset().getX() + ((KComposite) data.get(0)).getX() + 10);
			// rightmost starts at 0, so if every right edge is negative the target stays 0.
			int rightmost = 0;
			for(int i=0; i<data.size(); i++) {
				KComposite c = (KComposite) data.get(i);
				int temp_left = (int) (c.getOffset().getX() + c.getX() + 10);
				int temp_right = (int) (c.getOffset().getX() + c.getX() + 10 + c.getWidth());
				if (temp_left < leftmost)
					leftmost = temp_left;
				if (temp_right > rightmost)
					rightmost = temp_right;
			}
			int center = (rightmost + leftmost) / 2;
			for (int i = 0; i < data.size(); i++) {
				KComposite c = (KComposite) data.get(i);
				c.setOffset(center - c.getWidth() / 2.0 - c.getX() - 10,  c.getOffset().getY());
				c.repaint();
			}
		} else if(command.equals("right")) {
			// Right: each item's offset is set so its right edge (left edge + width) equals the
			// largest right edge found, which starts from 0.
			int rightmost = 0;
			for(int i=0; i<data.size(); i++) {
				KComposite c = (KComposite) data.get(i);
				int temp = (int) (c.getOffset().getX() + c.getX() + 10 + c.getWidth());
				if (temp > rightmost)
					rightmost = temp;
			}
			for(int i=0; i<data.size(); i++) {
				KComposite c = (KComposite) data.get(i);
				c.setOffset(rightmost - c.getWidth() - c.getX() - 10,  c.getOffset().getY());
				c.repaint();
			}
		} else if(command.equals("top")) {
			// Top: the vertical analogue of left, using y and offset y, with the smallest top edge
			// clamped to at least 0.
			int topmost = (int) (((KComposite) data.get(0)).getOffset().getY() + ((KComposite) data.get(0)).getY() + 10);
			for(int i=1; i<data.size(); i++) {
				KComposite c = (KComposite) data.get(i);
				int temp = (int) (c.getOffset().getY() + c.getY() + 10);
				if (temp < topmost)
					topmost = temp;
			}
			topmost = Math.max(topmost, 0);
			for (int i = 0; i < data.size(); i++) {
				KComposite c = (KComposite) data.get(i);
				c.setOffset(c.getOffset().getX(), topmost - c.getY() - 10);
				c.repaint();
			}
		} else if(command.equals("middle")) {
			// Middle: centres each item vertically between the smallest top edge and the largest
			// bottom edge. Both offsets are cast to int here, unlike in the center branch.
			int topmost = (int) (((KComposite) data.get(0)).getOffset().getY() + ((KComposite) data.get(0)).getY() + 10);
			int bottommost = 0;
			for(int i=0; i<data.size(); i++) {
				KComposite c = (KComposite) data.get(i);
				int temp_top = (int) (c.getOffset().getY() + c.getY() + 10);
				int temp_bottom = (int) (c.getOffset().getY() + c.getY() + 10 + c.getHeight());
				if (temp_top < topmost)
					topmost = temp_top;
				if (temp_bottom > bottommost)
					bottommost = temp_bottom;
			}
			int middle = (bottommost + topmost) / 2;
			for (int i = 0; i < data.size(); i++) {
				KComposite c = (KComposite) data.get(i);
				c.setOffset((int) c.getOffset().getX(), (int) (middle - c.getHeight() / 2.0 - c.getY() - 10));
				c.repaint();
			}
		} else if(command.equals("bottom")) {
			// Bottom: each item's bottom edge is set to the largest bottom edge found, starting
			// from 0.
			int bottommost = 0;
			for(int i=0; i<data.size(); i++) {
				KComposite c = (KComposite) data.get(i);
				int temp = (int) (c.getOffset().getY() + c.getY() + 10 + c.getHeight());
				if (temp > bottommost)
					bottommost = temp;
			}
			for(int i=0; i<data.size(); i++) {
				KComposite c = (KComposite) data.get(i);
				c.setOffset(c.getOffset().getX(), bottommost - c.getHeight() - c.getY() - 10);
				c.repaint();
			}
		} else if(command.equals("hdistribute")) {
			// A gap that does not parse as an integer, including an empty field, leaves every item
			// where it is.
			int gap;
			try {
				gap = Integer.parseInt(tf1.getText());
			} catch (NumberFormatException ex) {
				return;
			}
			//Insertion sort by horizontal position
			for (int i = 1; i < data.size(); i++) {
				// prevX caches the left edge of the element before slot j. Larger elements shift
				// right until c's slot is found, so data ends up sorted by left edge.
				int j = i;
				KComposite c = (KComposite) data.get(i);
				int minX = (int) (c.getOffset().getX() + c.getX() + 10);
				int prevX = (int) (((KComposite) data.get(j - 1)).getOffset().getX() + ((KComposite) data.get(j - 1)).getX() + 10);
				while (j > 0 && prevX > minX) { //keep swapping with previous element if it's larger AND j>0
					data.set(j, data.get(j - 1));
					if (--j > 0) //only read the previous element while j > 0
						prevX = (int) (((KComposite) data.get(j - 1)).getOffset().getX() + ((KComposite) data.get(j - 1)).getX() + 10);
				}
				data.set(j, c);
			}
			// The leftmost item stays put, and each later item starts gap pixels after the
			// previous item's right edge. Example: the previous item has edge 35 and width 40,
			// with gap 10. The next item's edge becomes 85, so its offset is 85 - x - 10.
			for(int i = 1; i < data.size(); i++) {
				KComposite c = (KComposite) data.get(i);
				KComposite lastC = (KComposite) data.get(i - 1);
				int nextX = (int) (lastC.getOffset().getX() + lastC.getX() + 10 + lastC.getWidth() + gap);
				c.setOffset(nextX - c.getX() - 10, c.getOffset().getY());
				c.repaint();
			}
		} else if(command.equals("vdistribute")) {
			// Vertical spacing uses the same steps as horizontal, on y and height, with the gap
			// taken from tf2.
			int gap;
			try {
				gap = Integer.parseInt(tf2.getText());
			} catch (NumberFormatException ex) {
				return;
			}
			for (int i = 1; i < data.size(); i++) {
				int j = i;
				KComposite c = (KComposite) data.get(i);
				int minY = (int) (c.getOffset().getY() + c.getY() + 10);
				int prevY = (int) (((KComposite) data.get(j - 1)).getOffset().getY() + ((KComposite) data.get(j - 1)).getY() + 10);
				while (j > 0 && prevY > minY) { //keep swapping with previous element if it's larger AND j>0
					data.set(j, data.get(j - 1));
					if (--j > 0) //only read the previous element while j > 0
						prevY = (int) (((KComposite) data.get(j - 1)).getOffset().getY() + ((KComposite) data.get(j - 1)).getY() + 10);
				}
				data.set(j, c);
			}
			// Items are chained downward in sorted order, each top edge placed gap pixels below
			// the previous item's bottom edge.
			for(int i = 1; i < data.size(); i++) {
				KComposite c = (KComposite) data.get(i);
				KComposite lastC = (KComposite) data.get(i - 1);
				int nextY = (int) (lastC.getOffset().getY() + lastC.getY() + 10 + lastC.getHeight() + gap);
				c.setOffset(c.getOffset().getX(), nextY - c.getY() - 10);
				c.repaint();
			}
		}
	}
}
