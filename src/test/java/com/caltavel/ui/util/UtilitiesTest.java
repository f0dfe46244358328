/*
 * Checks helpers of the ui.util package. truncateString is measured with a monospaced font, so
 * limits can be given in character widths. ShapeConnector.getConnectionPoint is tried on a
 * rectangle, a translated rectangle and a circle. It also covers icons from Resources, including a
 * name with no image, and the template files listed from a folder named by a system property that
 * is restored afterwards.
 */
package com.caltavel.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.swing.ImageIcon;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilitiesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Font metrics come from a 1×1 image's graphics; every Monospaced character has the same
     * width, w below.
     */
    private final FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics()
            .getFontMetrics(new Font("Monospaced", Font.PLAIN, 12));

    @Test
    public void truncateBreaksAtSpacesAndEndsWithDots() {
        int w = fm.stringWidth("x");
        assertEquals("short", Utilities.truncateString("short", 100 * w, 2, fm));
        // With 8 characters per line and 2 lines, "one two" fits the first line. The second line
        // holds "three" and three dots, 8 characters in all.
        assertEquals("one two\nthree...", Utilities.truncateString("one two three four five", 8 * w, 2, fm));
        // On one line with no space to break at, 5 letters and the dots fill the 8 widths.
        assertEquals("abcde...", Utilities.truncateString("abcdefghijklmnop", 8 * w, 1, fm));
        // A width of 0 gives the text back unchanged.
        assertEquals("anything", Utilities.truncateString("anything", 0, 2, fm));
    }

    @Test
    public void connectionPointLiesOnTheOutlineTowardsTheTarget() {
        Rectangle box = new Rectangle(0, 0, 100, 50);
        Point2D p = ShapeConnector.getConnectionPoint(box, new AffineTransform(), new Point2D.Double(300, 25));
        // From the centre (50, 25) towards (300, 25), the line leaves the box through its right
        // edge at (100, 25).
        assertEquals(100, p.getX(), 0.01);
        assertEquals(25, p.getY(), 0.01);

        // placed by its transform
        p = ShapeConnector.getConnectionPoint(box, AffineTransform.getTranslateInstance(10, 200), new Point2D.Double(60, 0));
        // Moved by (10, 200), the box spans x 10 to 110 and y 200 to 250, with centre (60, 225). A
        // target straight above leaves through the top edge at (60, 200).
        assertEquals(60, p.getX(), 0.01);
        assertEquals(200, p.getY(), 0.01);

        // a curved outline, and a target inside the shape gives the centre
        p = ShapeConnector.getConnectionPoint(new Ellipse2D.Double(0, 0, 100, 100), null, new Point2D.Double(50, -40));
        // The circle's centre is (50, 50), so a target straight above meets its top near y 0,
        // within one unit; a null transform is accepted.
        assertEquals(0, p.getY(), 1.0);
        p = ShapeConnector.getConnectionPoint(box, null, new Point2D.Double(60, 30));
        // (60, 30) lies inside the box, so the box's centre (50, 25) comes back.
        assertEquals(new Point2D.Double(50, 25), p);
    }

    @Test
    public void iconsComeByNameAndMissingOnesAreEmpty() {
        ImageIcon flower = Resources.getInstance().getIconResource("flower19x19.png");
        assertEquals(19, flower.getIconWidth());
        ImageIcon missing = Resources.getInstance().getIconResource("no-such-image.png");
        assertNotNull(missing);
        // A missing name still gives a non-null icon, only with width -1.
        assertEquals(-1, missing.getIconWidth());
        assertNotNull(Utilities.getFileIcon((String) null));
    }

    @Test
    public void templateFilesAreTheTemplatesFoldersFiles() throws Exception {
        File templates = folder.newFolder("Templates");
        new File(templates, "b.xml").createNewFile();
        new File(templates, "a.xml").createNewFile();
        new File(templates, "TemplateHeaders.xml").createNewFile();
        new File(templates, "sub").mkdir();
        // The previous value is put back in finally, or the property is cleared if there was none.
        String old = System.getProperty("com.caltavel.templates.home");
        System.setProperty("com.caltavel.templates.home", templates.getPath());
        try {
            List files = Resources.getInstance().getTemplateFiles();
            assertEquals(2, files.size());
            // Of the two xml files, the headers file and the subfolder, only a.xml and b.xml are
            // listed, in name order.
            assertEquals("a.xml", ((File) files.get(0)).getName());
            assertTrue(files.get(1).equals(new File(templates, "b.xml")));
        } finally {
            if (old == null) {
                System.clearProperty("com.caltavel.templates.home");
            } else {
                System.setProperty("com.caltavel.templates.home", old);
            }
        }
    }
}
