/*
 * Draws a translucent blue band behind Piccolo components by adding one shared Outliner node as a
 * child of the component. The node's path is the stroked outline of the component's shape. The
 * static list records outlined components, but hasOutline checks the component's children instead.
 * With one shared node and one static shape, outlining another component reuses the same node.
 */
package com.caltavel.ui.outliner;

import com.caltavel.ui.KComponent;

import edu.umd.cs.piccolo.nodes.PPath;
import edu.umd.cs.piccolo.util.PPaintContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Outliner extends PPath {
	private static transient Logger LOG = Logger.getLogger(Outliner.class);

	protected static final int BORDER_SIZE = 4;
	protected static final int EXTENDED_BORDER_SIZE = BORDER_SIZE * 2;

	protected static final BasicStroke DEFAULT_STROKE = new BasicStroke(4.0f,
			BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	protected static final Outliner DEFAULT_OUTLINE = new Outliner();

	protected static List outlined = new ArrayList();

	private static Shape shape;

	static {
		DEFAULT_OUTLINE.setStroke(DEFAULT_STROKE);
		DEFAULT_OUTLINE.setStrokePaint(new Color(61, 109, 255, 100));
		DEFAULT_OUTLINE.setPaint(new Color(61, 109, 255, 100));
	}

	public Outliner() {
		super();
	}

	public static void addOutline(KComponent c) {
		if (hasOutline(c)) {
			return;
		}
		if (!outlined.contains(c)) {
			outlined.add(c);
		}

		shape = c.getShape();
		// The 4-pixel round stroke turns the edge into a band around it, and moveToBack then
		// places the band behind the component's other children.
		shape = DEFAULT_STROKE.createStrokedShape(shape);
		DEFAULT_OUTLINE.setPathTo(shape);
		DEFAULT_OUTLINE.updateBoundsFromPath();
		c.addChild(DEFAULT_OUTLINE);
		DEFAULT_OUTLINE.moveToBack();
	}

	public static void removeOutline(KComponent c) {
		if (hasOutline(c)) {
			c.removeChild(DEFAULT_OUTLINE);
			outlined.remove(c);
		}
	}

	public static void removeAllOutlines() {
		DEFAULT_OUTLINE.removeFromParent();
		outlined.clear();
	}

	public static boolean hasOutlines() {
		return !outlined.isEmpty();
	}

	public static boolean hasOutline(KComponent c) {
		if (c != null) {
			return c.indexOfChild(DEFAULT_OUTLINE) >= 0;
		}
		return false;
	}

	protected void paint(PPaintContext paintContext) {
		Graphics2D g2 = paintContext.getGraphics();
		Stroke oldStroke = g2.getStroke();
		g2.setPaint(getStrokePaint());
		// Fills the static shape last computed in addOutline with the stroke paint, then does the
		// normal path painting.
		g2.fill(shape);
		super.paint(paintContext);
		g2.setStroke(oldStroke);
	}
}
