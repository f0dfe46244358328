/*
 * A Piccolo node that draws a sticky note, taking its shape from StickyUI and its settings from a
 * property map with note-specific defaults. Its styled text gets a translucent copy of the default
 * yellow as background, and changes to text visibility are announced as property-change events.
 * fullPaint pushes the transform and transparency, paints the node, its children and its
 * after-children pass, then pops both in reverse. Serialization uses default field handling only.
 */
package com.caltavel.ui;

import com.caltavel.ui.laf.StickyUI;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.util.PBounds;
import edu.umd.cs.piccolo.util.PPaintContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class KSticky extends KComposite implements Serializable {
  public static final String IS_TEXT_VISIBLE = "isTextVisible";
  /**
   * Alpha out of 255 for the text background, so about 78 percent opaque.
   */
  public final static int    ALPHA_VALUE     = 200;

  public static final Color  DEFAULT_BG_COLOR     = new Color( 255, 255, 102 );
  /**
   * The border defaults to a darker shade of the note color.
   */
  public static final Color  DEFAULT_BORDER_COLOR = DEFAULT_BG_COLOR.darker();

  protected boolean          isTextVisible        = true;

  public KSticky() {
    super();

    setUI( StickyUI.createComponentUI( this ) );
  }

  @Override
  public int getType() {
    return STICKY;
  }

  @Override
  public PBounds getImageBounds() {
    // Centers the image inside the shape bounds: a 200 by 100 shape and a 50 by 40 image give x =
    // 75 and y = 30, and Math.abs keeps the offsets non-negative when the image is larger than the
    // shape.
    PBounds bounds = pImage.getBounds();
    Rectangle2D r = getShape().getBounds2D();
    double x = Math.abs( (r.getWidth() - bounds.getSize().getWidth()) / 2 );
    double y = Math.abs( (r.getHeight() - bounds.getSize().getHeight()) / 2 );
    double width = getImage().getWidth( null );
    double height = getImage().getHeight( null );
    // x is at least the node's own x, while y is the centering offset; width and height come from
    // the image itself.
    bounds.setRect( Math.max( getX(), x ), y, width, height );
    return bounds;
  }

  @Override
  protected KStyledText createStyledText() {
    KStyledText sText = super.createStyledText();
    sText.setPaint( new Color( DEFAULT_BG_COLOR.getRed(), DEFAULT_BG_COLOR.getGreen(), DEFAULT_BG_COLOR.getBlue(), KSticky.ALPHA_VALUE ) );
    return sText;
  }

  /**
   * Is the text visible?
   * 
   * @return whether the text is visible
   */
  public boolean isTextVisible() {
    return isTextVisible;
  }

  /**
   * Set whether the text is visible
   * 
   * @param isTextVisible
   */
  public void setTextVisible( boolean isTextVisible ) {
    boolean old = this.isTextVisible;
    this.isTextVisible = isTextVisible;
    // The IS_TEXT_VISIBLE event reaches listeners only when the value actually changes, since
    // equal values fire nothing.
    firePropertyChange( KSticky.IS_TEXT_VISIBLE, new Boolean( old ), new Boolean( this.isTextVisible ) );
  }

  @Override
  public Shape getShape() {
    return getUI().getShape( this );
  }

  @Override
  public void setProperties( Map props ) {
    // Each value comes from getProp with the default given here; for isTextVisible that default is
    // false, unlike the field's initial true.
    setTextVisible( (Boolean) getProp( props, KSticky.IS_TEXT_VISIBLE, new Boolean( false ) ) );
    setBackgroundColor( (Color) getProp( props, "bgColor", KSticky.DEFAULT_BG_COLOR ) );
    setBackgroundColor( 1, (Color) getProp( props, "bgColor2", KSticky.DEFAULT_BG_COLOR ) );
    setForegroundColor( (Color) getProp( props, "fgColor", DEFAULT_FG_COLOR ) );
    setBorderColor( (Color) getProp( props, "borderColor", KSticky.DEFAULT_BORDER_COLOR ) );
    setBorderStroke( (java.awt.BasicStroke) getProp( props, "borderStroke", DEFAULT_BORDER_STROKE ) );
    // The font style flags are assigned directly, before setFont is called.
    fontIsBold = (Boolean) getProp( props, "bold", new Boolean( false ) );
    fontIsItalic = (Boolean) getProp( props, "italic", new Boolean( false ) );
    fontIsUnderline = (Boolean) getProp( props, "underline", new Boolean( false ) );
    setFont( (Font) getProp( props, "font", DEFAULT_FONT ) );
    setTextAlignment( ((Integer) getProp( props, "alignment", new Integer( DEFAULT_ALIGNMENT ) ))
        .intValue() );
    setGradient( (Boolean) getProp( props, "gradient", new Boolean( false ) ) );
  }

  @Override
  public void fullPaint( PPaintContext paintContext ) {
    // Nothing is painted, children included, when the node is hidden or lies outside the clip.
    if( getVisible() && fullIntersects( paintContext.getLocalClip() ) ) {
      paintContext.pushTransform( getTransform() );
      // Pushing before painting and popping in reverse order afterwards makes the children draw in
      // this node's coordinates and opacity.
      paintContext.pushTransparency( getTransparency() );

      // An occluded node skips only its own paint; its children still paint.
      if( !getOccluded() ) {
        paint( paintContext );
      }

      int count = getChildrenCount();

      for( int i = 0; i < count; i++ ) {
        PNode each = getChild( i );

        each.fullPaint( paintContext );
      }

      paintAfterChildren( paintContext );

      paintContext.popTransparency( getTransparency() );
      paintContext.popTransform( getTransform() );
    }
  }

  // //////////////////////////////////////////////////////////////////////////
  // Serialization support
  // //////////////////////////////////////////////////////////////////////////
  private void writeObject( ObjectOutputStream out ) throws IOException {
    // Default serialization only; no extra state is written or read.
    out.defaultWriteObject();
  }

  private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
  }
}
