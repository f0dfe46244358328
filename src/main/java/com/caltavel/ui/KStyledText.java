package com.caltavel.ui;

import com.caltavel.ui.util.Utilities;

import edu.umd.cs.piccolo.util.PPaintContext;
import edu.umd.cs.piccolox.nodes.PStyledText;

import java.awt.font.FontRenderContext;

import javax.swing.text.Document;

/**
 * This class extends PStyledText to use a different font render context on Windows
 * 
 */
public class KStyledText extends PStyledText {
  private String text;

  public KStyledText() {
  }

  /**
   * Uses the low quality font render context on Windows
   * 
   * @see edu.umd.cs.piccolox.nodes.PStyledText#getFontRenderContext()
   */
  public FontRenderContext getFontRenderContext() {
    if( Utilities.isWindowsOS() ) {
      return PPaintContext.RENDER_QUALITY_LOW_FRC;
    } else {
      return SWING_FRC;
    }
  }

  /** Piccolo 1.2 takes a property code first (0: not passed on to the parent). */
  protected void firePropertyChange( String propertyName, Object oldValue, Object newValue ) {
    firePropertyChange( 0, propertyName, oldValue, newValue );
  }

  /**
   * Set the text
   * 
   * @param text
   */
  public void setText( String text ) {
    String old = this.text;
    Document document = getDocument();

    try {
      if( document.getLength() > 0 ) {
        document.remove( 0, document.getLength() );
      }
      // The new text takes the root element's attributes, so the existing style is kept.
      document.insertString( 0, text, document.getDefaultRootElement().getAttributes() );

      // Runs after the document edit, so layout follows the new content.
      syncWithDocument();

      // The cached text and the "text" event change only if the whole edit succeeds. Any exception
      // leaves the old text in place and sends no event.
      this.text = text;
      firePropertyChange( "text", old, text );
    } catch( Exception e ) {
    }
  }

  /**
   * Get the text
   * 
   * @return the text
   */
  public String getText() {
    return this.text;
  }

  public void setLocation( int x, int y ) {
    // Keeps the current size and moves only the origin.
    setBounds( x, y, getWidth(), getHeight() );
  }
}
