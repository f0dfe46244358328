/*
 * A Piccolo node that pairs an optional icon child with styled text and stacks the icon above the
 * text. setIcon swaps the KIcon child and fires an "icon" property change. updateBounds sizes the
 * node from the text, the padding and the icon, and getStyledTextBounds places the text either
 * centred or directly under the icon. Child positions are not set here: layoutChildren fires
 * DO_LAYOUT so that listeners arrange them. Picking reports the composite rather than its icon
 * child, and painting draws the node and then each child in order.
 */
package com.caltavel.ui;

import com.caltavel.ui.laf.CompositeIconUI;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.util.PBounds;
import edu.umd.cs.piccolo.util.PPaintContext;
import edu.umd.cs.piccolo.util.PPickPath;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

import javax.swing.Icon;

import org.apache.log4j.Logger;

public abstract class KCompositeIcon extends KComposite implements
		Serializable {

	private static transient Logger LOG = Logger
			.getLogger(KCompositeIcon.class);

	/**
	 * Property name fired by layoutChildren, with null as the old value and the node itself as the
	 * new value.
	 */
	public static final String DO_LAYOUT = "doLayout";

	/**
	 * setIcon keeps this field and iconNode in step: either both are null, or iconNode was built
	 * from icon.
	 */
	private Icon icon = null;
	private KIcon iconNode;

	public KCompositeIcon() {
		setUI(CompositeIconUI.createComponentUI(this));
		// The icon is still null here, so no child is added, but the "icon" change is still fired.
		setIcon(icon);
	}

	public Shape getShape() {
		return getUI().getShape(this);
	}

	public Icon getIcon() {
		return this.icon;
	}

	/**
	 * A non-null icon replaces any existing KIcon child with a new one, and null removes the
	 * child. The old value is read before the field changes so the event carries both values.
	 */
	public void setIcon(Icon icon) {
		Icon old = this.icon;
		if (icon != null) {
			if (this.iconNode != null) {
				removeChild(this.iconNode);
			}
			this.iconNode = new KIcon(icon);
			addChild(this.iconNode);
		} else if (icon == null && this.iconNode != null) {
			removeChild(this.iconNode);
			this.iconNode = null;
		}
		this.icon = icon;
		firePropertyChange("icon", old, icon);
	}

	public KIcon getIconNode() {
		return iconNode;
	}

	@SuppressWarnings("unchecked")
	public void setProperties(Map props) {
		this.setForegroundColor((Color) getProp(props, "fgColor",
				DEFAULT_FG_COLOR));
		this.fontIsBold = (Boolean) getProp(props, "bold", false);
		this.fontIsItalic = (Boolean) getProp(props, "italic", false);
		this.fontIsUnderline = (Boolean) getProp(props, "underline", false);
		this.setFont((Font) getProp(props, "font", font));
	}

	/**
	 * Called by Piccolo when children need arranging; listeners of DO_LAYOUT receive this node and
	 * do the positioning.
	 */
	protected void layoutChildren() {
		this.firePropertyChange(DO_LAYOUT, null, this);
	}

	protected void setPadding() {
	}

	/**
	 * Example: text 40x12 with 4 padding on each side gives 48x20. With a 60x30 icon, 48 < 60 so
	 * the width becomes 68 and the height 30 + 12 = 42, with no vertical padding. Each side is at
	 * least 10, and x and y are kept.
	 */
	public void updateBounds() {
		double width = getStyledText().getWidth() + getPadding().left
				+ getPadding().right;

		double height = getStyledText().getHeight() + getPadding().top
				+ getPadding().bottom;

		double x = getX();
		double y = getY();

		if (getIconNode() != null) {
			if (width < getIconNode().getWidth()) {
				width = getIconNode().getWidth() + getPadding().left
						+ getPadding().right;
			}
			height = getIconNode().getHeight() + getStyledText().getHeight();
		}
		
		width = Math.max(width, 10);
		height = Math.max(height, 10);

		setBounds(x, y, width, height);
	}

	/**
	 * Overwrites and returns styledText's own bounds object. Example: a 68x42 node at the origin
	 * with 40x12 text gives x = 14; y would be 15 when centred, but becomes 30 under a 30-high
	 * icon.
	 */
	public PBounds getStyledTextBounds() {
		PBounds bounds = this.styledText.getBounds();
		double x = getX() + (getWidth() - styledText.getWidth()) / 2d;
		double y = getY() + (getHeight() - styledText.getHeight()) / 2d;

		if (getIconNode() != null) {
			y = getY() + getIconNode().getHeight();
		}

		double width = styledText.getWidth();
		double height = styledText.getHeight();

		bounds.setRect(x, y, width, height);
		return bounds;
	}

	
	public BufferedImage createScaledImage(Image image, double scale) {

		// Sizes are truncated: scale .35 on 100x80 gives 35x28. A result below one pixel becomes
		// zero, which BufferedImage rejects with an exception. ARGB keeps transparent areas.
		int w = (int) (scale * image.getWidth(null));
		int h = (int) (scale * image.getHeight(null));
		int type = BufferedImage.TYPE_INT_ARGB;

		BufferedImage out = new BufferedImage(w, h, type);
		Graphics2D g2 = out.createGraphics();
		g2.drawImage(image, AffineTransform.getScaleInstance(scale, scale), null);
		g2.dispose();

		return out;
	}

	/**
	 * When the hit lands on the KIcon child, its transform and then the node are popped in the
	 * reverse order of the push, so the composite becomes the picked node.
	 */
	public boolean fullPick(PPickPath pickPath) {
		if (super.fullPick(pickPath)) {
			PNode picked = pickPath.getPickedNode();
			if (picked instanceof KIcon) {
				pickPath.popTransform(picked.getTransformReference(false));
				pickPath.popNode(picked);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Own paint is skipped when the node is occluded, but its children are still painted. Each
	 * push has a matching pop after paintAfterChildren.
	 */
	public void fullPaint(PPaintContext paintContext) {
		if ((getVisible()) && (fullIntersects(paintContext.getLocalClip()))) {
			paintContext.pushTransform(getTransform());
			paintContext.pushTransparency(getTransparency());
			if (!getOccluded())
				paint(paintContext);
			int count = getChildrenCount();
			for (int i = 0; i < count; i++) {
				PNode each = getChild(i);
				each.fullPaint(paintContext);
			}
			paintAfterChildren(paintContext);
			paintContext.popTransparency(getTransparency());
			paintContext.popTransform(getTransform());
		}
	}

	/**
	 * Default serialization only. The static LOG is not part of the written state.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
	}
}
