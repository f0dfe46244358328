/*
 * A panel that keeps a title, font and foreground in its own fields, fires a property-change event
 * for each change, and shows one content container in the center of a BorderLayout. Components for
 * its title area are passed on to the installed UI, which must be a TitledPanelUI for those calls
 * to work.
 */
package com.caltavel.ui;

import com.caltavel.ui.laf.TitledPanelUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class KTitledPanel extends JPanel {
  private String    title = "";
  private Font      font;
  private Color     foreground;
  private Container content;

  public KTitledPanel() {
    this( "" );
  }

  public KTitledPanel( String title ) {
    this( title, new JPanel() );
  }

  public KTitledPanel( String title, Container content ) {
    super();

    setLayout( new BorderLayout() );

    setTitle( title );
    setContent( content );
  }

  public String getTitle() {
    return title;
  }

  public void setTitle( String title ) {
    String oldTitle = this.title;

    // A null title is stored as an empty string, so getTitle never returns null.
    this.title = (title == null ? "" : title);

    firePropertyChange( "title", oldTitle, getTitle() );
  }

  public Container getContent() {
    // Creates an empty, borderless panel on demand when no content has been set.
    if( content == null ) {
      content = new JPanel();
      ((JPanel) content).setBorder( BorderFactory.createEmptyBorder() );

      add( content, BorderLayout.CENTER );
    }

    return content;
  }

  public void setContent( Container content ) {
    // The old content is removed first, so only one container sits in the center.
    if( this.content != null ) {
      remove( this.content );
    }
    add( content, BorderLayout.CENTER );
    this.content = content;
  }

  public void addRightComponent( JComponent component ) {
    ((TitledPanelUI) ui).addRightComponent( component );
  }

  public void addLeftComponent( JComponent component ) {
    ((TitledPanelUI) ui).addLeftComponent( component );
  }

  public void addCenterComponent( JComponent component ) {
    ((TitledPanelUI) ui).addCenterComponent( component );
  }

  @Override
  public Font getFont() {
    // Returns this class's own field rather than the font inherited from JComponent.
    return font;
  }

  @Override
  public void setFont( Font font ) {
    Font old = getFont();
    this.font = font;
    firePropertyChange( "font", old, getFont() );
  }

  @Override
  public Color getForeground() {
    return foreground;
  }

  @Override
  public void setForeground( Color foreground ) {
    Color old = getForeground();
    this.foreground = foreground;
    firePropertyChange( "foreground", old, getForeground() );
  }
}
