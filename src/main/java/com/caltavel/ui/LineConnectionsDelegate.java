/*
 * Keeps a KLine joined to two KComponents. Any property change it receives recomputes both ends
 * from the components' shapes, bounds centres and transform translations, each shifted by the same
 * x and y offsets.
 */
package com.caltavel.ui;

import com.caltavel.ui.util.ShapeConnector;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class LineConnectionsDelegate implements PropertyChangeListener {

    private KComponent primary;
    private KComponent secondary;
    private KLine line;
    
    private int xOffset;
    private int yOffset;
    

    public LineConnectionsDelegate(KComponent primary, KComponent secondary, KLine line) {
        this(primary, secondary, line, 0, 0);
    }

    public LineConnectionsDelegate(KComponent primary, KComponent secondary, KLine line, int xOffset, int yOffset) {
        this.primary    = primary;
        this.secondary  = secondary;
        this.line       = line;

        this.xOffset    = xOffset;
        this.yOffset    = yOffset;

        // The first line runs centre to centre and ignores the transforms; updateLine then
        // replaces both ends with connection points.
        line.setLine((int) primary.getBounds().getCenter2D().getX() + this.xOffset,
                (int) primary.getBounds().getCenter2D().getY() + this.yOffset,
                (int) secondary.getBounds().getCenter2D().getX() + this.xOffset,
                (int) secondary.getBounds().getCenter2D().getY() + this.yOffset);

        updateLine();

        updateLine();
    }
    
    public void propertyChange(PropertyChangeEvent e) {
        updateLine();
    }

    protected void updateLine() {
        // This is the secondary's centre moved by its transform's translation plus the offsets,
        // truncated to int. For example, centre (40,30), translation (100,0) and offsets (5,5)
        // give (145,35).
        int x = (int) secondary.getBounds().getCenter2D().getX() + (int) secondary.getTransform().getTranslateX() + xOffset;
        int y = (int) secondary.getBounds().getCenter2D().getY() + (int) secondary.getTransform().getTranslateY() + yOffset;

        Point point = new Point(x, y);

        // The primary's end comes from ShapeConnector, given the primary's shape and transform and
        // the secondary's point. The secondary's end below is found the same way with the roles
        // swapped.
        Point2D cPointA = ShapeConnector.getConnectionPoint(primary.getShape(), primary.getTransform(), point);

        x = (int) primary.getBounds().getCenter2D().getX() + (int) primary.getTransform().getTranslateX() + xOffset;
        y = (int) primary.getBounds().getCenter2D().getY() + (int) primary.getTransform().getTranslateY() + yOffset;
        
        point = new Point(x, y);
        Point2D cPointB = ShapeConnector.getConnectionPoint(secondary.getShape(), secondary.getTransform(), point);

        // The double connection points are truncated to int.
        line.setLine((int) cPointA.getX(), (int) cPointA.getY(),
                          (int) cPointB.getX(), (int) cPointB.getY());
    }
}
