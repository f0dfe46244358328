/*
 * Shows one component at a time from a CardLayout and picks it with a row of toggle buttons above
 * it. The button strip is kept in the order leading glue, left end cap, tab buttons, right end
 * cap, trailing glue, and the index math across the class (offsets of 2, count minus 4) depends on
 * that order. Clicking a tab runs its TabAction, which passes the tab title to changeCardTo. That
 * method records the tab's position and name, flips the card and fires "tabSelected". A nested
 * panel UI draws a rounded outline that starts partway down the tab strip.
 */
package com.caltavel.ui;

import com.caltavel.ui.swing.KBasicPanelUI;
import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.swing.Tools;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import org.apache.log4j.Logger;

public class KSimpleTabbedPane extends JPanel {
  private static transient Logger LOG = Logger.getLogger( KSimpleTabbedPane.class );

  /**
   * Holds every tab button, so selecting one deselects the others.
   */
  private ButtonGroup             tabButtonGroup;
  /**
   * Horizontal strip holding the glue, the end caps and the tab buttons; its child order is what
   * the index offsets rely on.
   */
  private JPanel                  tabPane;
  /**
   * Holds one card per tab, keyed in the CardLayout below by the tab title.
   */
  private JPanel                  cardPane;
  private CardLayout              cards;
  /**
   * Read only by SimpleTabPaneUI.paint to decide whether the rounded outline is drawn.
   */
  private boolean                 showBorder = true;
  /**
   * Border insets saved while the tabs are hidden, so setShowTabs(true) can restore them.
   */
  private Insets                  originalBorderInsets;
  /**
   * Zero-based position of the selected tab among the tab buttons only; stays 0 until a tab is
   * first selected.
   */
  private int                     currentPos;
  /**
   * Title of the selected tab, empty until a tab is first selected.
   */
  private String                  currentPosName = "";

  private Component               leftEndCap;
  private Component               rightEndCap;
  /**
   * Distance from the end of the strip at which new tabs are inserted, which keeps them ahead of
   * the right end cap and the trailing glue.
   */
  private int                     rightAddIndexAjustment = 2;
  /**
   * Strip index of the first tab button, just past the leading glue and the left end cap.
   */
  private int                     leftAddIndexAjustment  = 2;

  public KSimpleTabbedPane() {
    // Empty anonymous Components serve as end caps, so the strip still has its four fixed children
    // when the caller supplies no caps.
    this( new Component() {}, new Component() {} );
  }

  public KSimpleTabbedPane( Component leftEndCap, Component rightEndCap ) {
    super();
    // The custom UI paints the rounded outline after the normal panel painting.
    setUI( new SimpleTabPaneUI() );

    setLayout( new BorderLayout() );
    this.leftEndCap = leftEndCap;
    this.rightEndCap = rightEndCap;
    // These insets are also stored so that setShowTabs can add to them and later restore them.
    originalBorderInsets = new Insets( 0, 15, 15, 15 );
    setBorder( BorderFactory.createEmptyBorder( originalBorderInsets.top, originalBorderInsets.left, originalBorderInsets.bottom, originalBorderInsets.right ) );

    tabButtonGroup = new ButtonGroup();
    cardPane = new JPanel();
    cards = new CardLayout();
    cardPane.setLayout( cards );
    add( cardPane, BorderLayout.CENTER );

    tabPane = new JPanel();
    // Transparent so the outline painted by SimpleTabPaneUI shows behind the tab buttons.
    tabPane.setOpaque( false );
    tabPane.setBorder( BorderFactory.createEmptyBorder( 0, 0, 10, 0 ) );
    tabPane.setLayout( new BoxLayout( tabPane, BoxLayout.X_AXIS ) );

    // Glue on both sides centers the caps and tabs horizontally; the four children added here form
    // the fixed layout the index math assumes.
    tabPane.add( Box.createHorizontalGlue() );
    tabPane.add( leftEndCap );
    tabPane.add( rightEndCap );
    tabPane.add( Box.createHorizontalGlue() );

    add( tabPane, BorderLayout.NORTH );
  }

  public void setLeftEndCap( Component c ) {
    // The new cap goes to index 1, right after the leading glue, the slot the old cap held.
    tabPane.remove( leftEndCap );
    this.leftEndCap = c;
    tabPane.add( leftEndCap, 1 );
  }

  public void setRightEndCap( Component c ) {
    tabPane.remove( rightEndCap );
    this.rightEndCap = c;
    // Inserting at length minus 1 places the cap just before the trailing glue, since the old cap
    // was removed first.
    tabPane.add( rightEndCap, tabPane.getComponents().length - 1 );
  }

  public void setShowTabs( boolean showTabs ) {
    // Acting only on a real change keeps repeated hide calls from adding the 10 pixels more than
    // once; for example, insets of 0, 15, 15, 15 become 10, 15, 15, 15 when hidden and return to
    // 0, 15, 15, 15 when shown.
    if( isShowTabs() != showTabs ) {
      tabPane.setVisible( showTabs );
      if( !showTabs ) {
        // The insets are captured at hide time, so any padding set while the tabs were visible is
        // what gets restored.
        originalBorderInsets = getBorder().getBorderInsets( this );
        setBorder( BorderFactory.createEmptyBorder( originalBorderInsets.top + 10, originalBorderInsets.left,
                                                    originalBorderInsets.bottom, originalBorderInsets.right ) );
      } else {
        setBorder( BorderFactory.createEmptyBorder( originalBorderInsets.top, originalBorderInsets.left,
                                                    originalBorderInsets.bottom, originalBorderInsets.right ) );
      }
    }
  }

  /**
   * Replaces the border outright; if the tabs are hidden, showing them again restores the insets
   * saved at hide time rather than these.
   */
  public void setPadding( int top, int left, int bottom, int right ) {
    setBorder( BorderFactory.createEmptyBorder( top, left, bottom, right ) );
  }

  public boolean isShowTabs() {
    return tabPane.isVisible();
  }

  public void setTabEnabled( String name, boolean enabled ) {
    // Every strip child with a matching name is changed, so tabs with duplicate titles are all
    // enabled or disabled together; a child is changed only if it is an AbstractButton.
    for( int i = 0; i < tabPane.getComponentCount(); i++ ) {
      Component c = tabPane.getComponent( i );
      if( name.equals( c.getName() ) && c instanceof AbstractButton ) {
        AbstractButton b = (AbstractButton) c;
        b.setEnabled( enabled );
      }
    }
  }

  public void setTabEnabled( int index, boolean enabled ) {
    int size = tabPane.getComponentCount();
    // The bound is count minus 4, and the button is looked up at index plus 2, which shifts past
    // the leading glue and the left end cap, so index 0 reaches the first button.
    if( (index < 0) || (index >= size - 4) )
      return;
    Component c = tabPane.getComponent( index + leftAddIndexAjustment );
    if( c instanceof AbstractButton ) {
      AbstractButton b = (AbstractButton) c;
      b.setEnabled( enabled );
    }
  }

  public void setShowBorder( boolean showBorder ) {
    this.showBorder = showBorder;
  }

  public boolean isShowBorder() {
    return this.showBorder;
  }

  /**
   * The title serves as both the card name and the button name, so it is the key used by
   * tabTo(String) and by the tab action.
   */
  public void addTab( String title, Icon icon, Component c, String tip ) {
    cardPane.add( c, title );
    // Inserting at count minus 2 puts the button just before the right end cap; with 3 tabs the
    // strip has 7 children, and the new button lands at index 5.
    tabPane.add( createTab( title, icon, tip ), tabPane.getComponentCount() - rightAddIndexAjustment );
  }

  public void addTab( AbstractButton tab, Component c ) {
    // The button text becomes the card name and the button name, and setAction replaces any
    // existing action so that clicks reach changeCardTo.
    cardPane.add( c, tab.getText() );
    tab.setName( tab.getText() );
    tab.setAction( new KSimpleTabbedPane.TabAction( tab.getText(), tab.getIcon(), new KSimpleTabbedPane.CardChanger( cards, cardPane ) ) );
    tabButtonGroup.add( tab );
    tabPane.add( tab, tabPane.getComponentCount() - rightAddIndexAjustment );
  }

  protected AbstractButton createTab( String title, Icon icon, String tip ) {
    JToggleButton button = new JToggleButton( new KSimpleTabbedPane.TabAction( title, icon, new KSimpleTabbedPane.CardChanger( cards, cardPane ) ) );
    // Keeps the default font family and style but sets the size to 12 points.
    button.setFont( new Font( button.getFont().getName(), button.getFont().getStyle(), 12 ) );
    // A null or empty tip leaves the button without a tooltip.
    if( (tip != null) && (tip.length() > 0) )
      button.setToolTipText( tip );
    // The name lets setTabEnabled(String) and getIndexForCardName find this button.
    button.setName( title );
    tabButtonGroup.add( button );
    return button;
  }

  public void removeAllTabs() {
    // Cards and buttons are both cleared, then the strip is rebuilt with the current end caps so
    // the fixed layout holds again.
    cardPane.removeAll();
    tabPane.removeAll();

    tabPane.add( Box.createHorizontalGlue() );
    tabPane.add( leftEndCap );
    tabPane.add( rightEndCap );
    tabPane.add( Box.createHorizontalGlue() );

    // Iterate over a copy, since removing from the group changes its element list
    for( AbstractButton button : Collections.list( tabButtonGroup.getElements() ) ) {
      tabButtonGroup.remove( button );
    }
  }

  /**
   * Runs whenever a tab button fires its action, including through doClick from tabTo.
   */
  protected void changeCardTo( String name ) {
    String oldName = currentPosName;
    currentPosName = name;
    // The strip index minus 2 is stored as currentPos, and tabTo(int) adds 2 to get back to the
    // strip index.
    currentPos = getIndexForCardName( name ) - leftAddIndexAjustment;
    cards.show( cardPane, name );
    // Listeners get "tabSelected" only when the name changes, since equal non-null old and new
    // values fire no event.
    firePropertyChange( "tabSelected", oldName, name );
  }

  /**
   * Returns the strip index of the first child with that name, glue and caps included, or -1; the
   * first tab sits at index 2, which changeCardTo turns into position 0.
   */
  protected int getIndexForCardName( String name ) {
    for( int i = 0; i < tabPane.getComponentCount(); i++ ) {
      Component c = tabPane.getComponent( i );
      if( name.equals( c.getName() ) ) {
        return i;
      }
    }

    return -1;
  }

  public void tabTo( String name ) {
    // Goes through doClick rather than changeCardTo, so the button group selection and the shown
    // card stay in step.
    int index = getIndexForCardName( name );
    if( index < 0 )
      return;
    Component c = tabPane.getComponent( index );
    if( name.equals( c.getName() ) && c instanceof AbstractButton ) {
      AbstractButton b = (AbstractButton) c;
      b.doClick();
    }
  }

  public void tabTo( int index ) {
    // Only negative indexes are rejected here; a caller must pass an index below getTabCount() to
    // reach a tab button, and tabForward and tabBackward ensure this with their checks.
    if( index < 0 )
      return;

    Component c = tabPane.getComponent( index + leftAddIndexAjustment );
    if( c instanceof AbstractButton ) {
      AbstractButton b = (AbstractButton) c;
      b.doClick();
    }
  }

  public boolean tabForward() {
    if( canTabForward() ) {
      // doClick triggers the tab action, which updates currentPos; with 3 tabs at position 1, this
      // clicks strip child 4 and moves to position 2.
      tabTo( currentPos + 1 );
      return true;
    }

    return false;
  }

  public boolean tabBackward() {
    if( canTabBackward() ) {
      tabTo( currentPos - 1 );
      return true;
    }

    return false;
  }

  private int getCurrentTabPosition() {
    return currentPos;
  }

  public int getSelectedTabIndex() {
    return currentPos;
  }

  public String getSelectedTabName() {
    return currentPosName;
  }

  public int getTabCount() {
    // The count subtracts the 4 fixed children, so an empty pane reports 0 tabs.
    return tabPane.getComponentCount() - 4;
  }

  public boolean canTabForward() {
    // With no tabs the count is 0, so position 0 is not below -1 and a forward move is refused.
    return getCurrentTabPosition() < getTabCount() - 1;
  }

  public boolean canTabBackward() {
    return getCurrentTabPosition() > 0;
  }

  protected class SimpleTabPaneUI extends KBasicPanelUI {
    public void paint( Graphics g, JComponent c ) {
      super.paint( g, c );

      // The outline is drawn only when showBorder is set, and always on top of the normal panel
      // painting.
      if( isShowBorder() ) {
        paintBorder( g, c );
      }
    }

    protected void paintBorder( Graphics g, JComponent c ) {
      Graphics2D g2d = Tools.getConfiguredGraphics2D( g );
      // While the strip is visible the outline is raised 5 pixels, so it starts just above the
      // middle of the tab buttons.
      int offset = isShowTabs() ? 5 : 0;
      int x = 0;
      // Example: a tab strip 30 pixels high gives y = 15 - 5 = 10, and h then reaches from there
      // to the bottom of the pane.
      int y = (tabPane.getHeight() / 2) - offset;
      int w = c.getWidth();
      int h = c.getHeight() - y;
      int cornerRadius = 15;

      g2d.setColor( new java.awt.Color( 190, 190, 190 ) );

      g2d.setColor( new java.awt.Color( 215, 215, 215 ) );
      g2d.setStroke( new BasicStroke( 2.0f ) );
      // A 2-pixel light stroke is drawn inset by 1 pixel, then a 1-pixel darker outline at the
      // origin goes on top of it, both with 15-pixel rounded corners.
      g2d.drawRoundRect( x + 1, y + 1, w - 4, h - 3, cornerRadius, cornerRadius );

      g2d.setColor( new java.awt.Color( 215, 215, 215 ) );
      g2d.setColor( KColor.COMPONENT_BORDER_COLOR );
      g2d.setColor( new java.awt.Color( 175, 175, 175 ) );
      g2d.setStroke( new BasicStroke( 1.0f ) );
      g2d.drawRoundRect( x, y, w - 2, h - 2, cornerRadius, cornerRadius );
    }
  }

  /**
   * Routes a tab click to the enclosing pane's changeCardTo, so each selection updates the shared
   * position, name and visible card.
   */
  protected class CardChanger {
    private CardLayout cards;
    private Container  cardsParent;

    public CardChanger( CardLayout cards, Container cardsParent ) {
      this.cards = cards;
      this.cardsParent = cardsParent;
    }

    public void changeTo( String name ) {
      changeCardTo( name );
    }
  }

  /**
   * AbstractAction stores the title under the "Name" key, which actionPerformed reads back as the
   * card name.
   */
  protected class TabAction extends AbstractAction {
    private CardChanger cardChanger;

    public TabAction( String title, Icon icon, CardChanger cardChanger ) {
      super( title, icon );

      this.cardChanger = cardChanger;
    }

    public void actionPerformed( ActionEvent e ) {
      cardChanger.changeTo( (String) getValue( "Name" ) );
    }
  }
}
