/*
 * Draws a four-point arrowhead as a Piccolo path node whose tip sits at the end of a line from
 * (x1, y1) to (x2, y2). createShape takes the line's direction from getAngle and puts three back
 * points around the tip. It stores the closed GeneralPath and fits the node bounds to it; both
 * paint methods then fill and outline that path. Under a KComposite parent, the parent's
 * background, border colour and border stroke replace the node's own paint, stroke paint and
 * stroke.
 */
package com.caltavel.ui;

import edu.umd.cs.piccolo.nodes.PPath;
import edu.umd.cs.piccolo.util.PPaintContext;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

import org.apache.log4j.Logger;

/**
 * <p>
 * Description: caltavel rendering handler for arrowheads on linked items
 * </p>
 *******************************************************************************
 */

public class KArrowHead extends PPath
{
    @SuppressWarnings("unused")
    private static transient Logger LOG = Logger.getLogger(KArrowHead.class);
    
    private Shape shape;
    private double angle;
    
    public KArrowHead()
    {

    }

    public void setAngle(double angle)
    {
        this.angle = angle;
    }

    public Shape getShape()
    {
        return shape;
    }
    
    public GeneralPath getPath()
    {
        return (GeneralPath)shape;
    }
    
    /**
     * Draws the stored shape only, so createShape must have run first; shape stays unset until
     * then.
     */
    public void paint(PPaintContext paintContext)
    {
        Graphics2D g2d = paintContext.getGraphics();

        g2d.setPaint(getParent() instanceof KComposite ? ((KComposite)getParent()).getBackgroundColor() : getPaint());
        g2d.fill(shape);
        g2d.setPaint(getParent() instanceof KComposite ? ((KComposite)getParent()).getBorderColor(): getStrokePaint());
        g2d.setStroke(getParent() instanceof KComposite ? ((KComposite)getParent()).getBorderStroke() : getStroke());
        g2d.draw(shape);
    }
    
    public void paint(Graphics g, KComponent c, double x1, double y1, double x2, double y2)
    {
        // Rebuilds the shape on every call: a 20 degree spread, side points 10 back and a centre
        // point 8 back, which notches the rear edge.
        createShape(x1, y1, x2, y2, 20, 10, 8, 10);

        Graphics2D g2d = (Graphics2D)g;
        
        g2d.setPaint(getParent() instanceof KComposite ? ((KComposite)getParent()).getBackgroundColor() : getPaint());
        g2d.fill(shape);
        g2d.setPaint(getParent() instanceof KComposite ? ((KComposite)getParent()).getBorderColor() : getStrokePaint());
        g2d.setStroke(getParent() instanceof KComposite ? ((KComposite)getParent()).getBorderStroke() : getStroke());
        g2d.draw(shape);
    }

    public void createShape(double x1, double y1, double x2, double y2, double sideAngle, double tipLengthOne, double tipLengthTwo, double tipLengthThree)
    {
        GeneralPath path = new GeneralPath();
        double angle = 0;
        
        angle = getAngle(x1, y1, x2, y2);
        
        double arrowAngle = Math.PI * sideAngle / 180;
        
        double arrowLineAngleInRadians = Math.toRadians(angle);

        // Adding π points back along the line, and y is subtracted because the angle runs
        // anticlockwise with screen y pointing down. For (0,0) to (10,0) the angle is 360, giving
        // points (0.60, 3.42), (2, 0) and (0.60, -3.42).
        double tip1EndX = x2 + tipLengthOne * Math.cos(arrowLineAngleInRadians + arrowAngle - Math.PI);
        double tip1EndY = y2 - tipLengthOne * Math.sin(arrowLineAngleInRadians + arrowAngle - Math.PI);

        double tip2EndX = x2 + tipLengthTwo * Math.cos(arrowLineAngleInRadians + Math.PI);
        double tip2EndY = y2 - tipLengthTwo * Math.sin(arrowLineAngleInRadians + Math.PI);

        double tip3EndX = x2 + tipLengthThree * Math.cos(arrowLineAngleInRadians - arrowAngle + Math.PI);
        double tip3EndY = y2 - tipLengthThree * Math.sin(arrowLineAngleInRadians - arrowAngle + Math.PI);
        
        path.moveTo((float) x2, (float) y2);
        path.lineTo((float) tip1EndX, (float) tip1EndY);
        path.lineTo((float) tip2EndX, (float) tip2EndY);
        path.lineTo((float) tip3EndX, (float) tip3EndY);
        path.closePath();
        shape = path;
        setBounds(shape.getBounds2D());
    }
    
    public double getAngle(double x1, double y1, double x2, double y2)
    {
        // Law of cosines on an isosceles triangle: two sides of line length, one along the line
        // and one along +x from (x1, y1). acos gives 0 to 180 degrees, and the y test picks the
        // half plane: (0,0) to (0,-10) gives 90, to (0,10) gives 270. Coincident points give 0/0,
        // hence NaN.
        double hypotenuseLength = Math.sqrt((Math.abs(x1 - x2) * Math.abs(x1 - x2)) + (Math.abs(y1 - y2) * Math.abs(y1 - y2)));

        double ajacent = hypotenuseLength;
        double opposite = hypotenuseLength;
        
        double x3 = x1 + hypotenuseLength;
        double y3 = y1;

        double hypotenuse = Math.sqrt((Math.abs(x2 - x3) * Math.abs(x2 - x3)) + (Math.abs(y2 - y3) * Math.abs(y2 - y3)));
        
        double ajacentSquared = ajacent * ajacent;
        double oppositeSquared = opposite * opposite;
        double hypotenuseSquared = hypotenuse * hypotenuse;
        
        double angleC = Math.acos((ajacentSquared + oppositeSquared - hypotenuseSquared) / (2 * ajacent * opposite)) * 180 / Math.PI;
        
        return y1 > y2 ? angleC : (360 - angleC);
    }
}
