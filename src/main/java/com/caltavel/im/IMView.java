/*
 * Shows one chat session as a vertical stack of message panes inside a scroll pane. A listener
 * registered on the session turns each received, sent, member-added, member-removed and closed
 * event into a call to add(PropertyList). That call keeps the event's property list in history and
 * appends a MessagePane. Each pane shows the sender and time in a rounded title bar, with the
 * message text below. The pane's delete button removes both the history entry and the pane. The
 * Scrollable methods keep the width tied to the viewport so long text wraps instead of scrolling
 * sideways.
 */
package com.caltavel.im;

import com.caltavel.ui.VerticalFlowLayout;
import com.caltavel.ui.swing.KBasicPanelUI;
import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.util.Resources;
import com.caltavel.util.PropertyList;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

public class IMView extends JPanel implements Scrollable {

  private static transient Logger LOG = Logger.getLogger(IMView.class.getName());   

  protected IMSession session;
  /**
   * Property lists in arrival order, one for each pane added, so its order matches the child
   * components; removeFromHistory drops entries by their "msgid" value.
   */
  protected List      history;
  
  public IMView(IMSession s) {    
    super();
    setLayout(new VerticalFlowLayout());
    setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, KColor.COMPONENT_BORDER_COLOR));
    setBackground(Color.WHITE);
    putClientProperty ("Panel.useBackground", "true");
    
    session = s;
    // The controller is added once, here, so only events fired after construction reach this view;
    // history starts empty.
    session.addSessionListener(new IMViewController());

    history = new ArrayList();
  }
  
  /**
   * Each session event lands here; validate() lays the panel out again so VerticalFlowLayout
   * places the new pane at the bottom.
   */
  protected void add(PropertyList properties) {
    history.add(properties);
    add(new MessagePane(properties, null));
    validate();
  }

  public IMSession getSession() {
    return (session);
  }
  
  protected class IMViewController extends IMSessionAdapter {
    public IMViewController() {
      super();
    }
    
    /**
     * Invitations produce no pane and no history entry.
     */
    public void invitedMember(IMSessionEvent  e) {}
    
    public void receivedMsg(IMSessionEvent  e) {
      add(e.getProperties());
    }
    
    public void sentMsg(IMSessionEvent  e) {
      add(e.getProperties());
    }
    
    public void addedMember(IMSessionEvent  e) {
      add(e.getProperties());
    }
    
    public void removedMember(IMSessionEvent  e) {
      add(e.getProperties());
    }
    
    public void closed(IMSessionEvent  e) {
      add(e.getProperties());
    }
  }

  protected class MessagePane extends JPanel {

    protected PropertyList props;
    protected JTextArea textArea;
    protected JLabel title;
    protected JButton delete;
    
    public MessagePane(PropertyList props, DropTarget dt) {
      super();
      
      this.props = props;
      
      setLayout(new BorderLayout());
      
      // A message without a "text" property shows an empty text area.
      textArea = new JTextArea(props.get("text", ""));
      textArea.setEditable(false);
      textArea.setFocusable(false);
      textArea.setLineWrap(true);
      textArea.setWrapStyleWord(true);
      textArea.setBorder(new MsgAreaBorder(5,5,5,5));
      // add passes null for dt, so these panes take no drops.
      textArea.setDropTarget(dt);
      
      JPanel titlePane = new JPanel();
      titlePane.setUI(new TitlePanelUI());
      titlePane.setLayout(new BorderLayout());
            
      String label = "";
      label = props.get("sender", "");
      // A missing or zero "recivedtime" leaves the title as the sender alone; a positive
      // millisecond value appends " - " and the formatted time, whose one-letter fields print
      // without zero padding.
      long recivedtime = props.get("recivedtime", 0L);
      if (recivedtime > 0) {
        Date reciveddate = new Date(recivedtime);
        SimpleDateFormat dateFormat = new SimpleDateFormat("E h:m a - M/d");
        label += " - " + dateFormat.format(reciveddate);
      }
            
      title = new JLabel(label);
      title.setBorder(BorderFactory.createEmptyBorder(2,5,2,5));
      title.setForeground(Color.WHITE);
      
      delete = new JButton(Resources.getInstance().getIconResource("deleteover.png"));
      delete.setPressedIcon(Resources.getInstance().getIconResource("deletepress.png"));
      delete.setOpaque(false);
      delete.setFocusable(false);
      delete.putClientProperty("Button.plainButton", "true");
      delete.setBorder(BorderFactory.createEmptyBorder(0,0,0,5));
      // Removes the history entry first, then this pane from the enclosing view; validate and
      // repaint make the remaining panes close the gap at once.
      delete.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          removeFromHistory(props);
          IMView.this.remove(MessagePane.this);
          IMView.this.validate();
          IMView.this.repaint();
        }
      });
      
      titlePane.add(title, BorderLayout.CENTER);
      titlePane.add(delete, BorderLayout.EAST);
      
      add(titlePane, BorderLayout.NORTH);
      add(textArea, BorderLayout.CENTER);
    }

    /**
     * Keeps the 5-pixel insets of EmptyBorder and draws a gray outline over them: down the left
     * side, a curve into the bottom edge about 15 pixels in, across the bottom, a matching curve
     * up the right side, and closePath supplies the top edge.
     */
    class MsgAreaBorder extends EmptyBorder {
      BasicStroke stroke = new BasicStroke(2);
      
      public MsgAreaBorder(int top, int left, int bottom, int right) {
        super(top, left, bottom, right);
      }

      public void paintBorder(Component c, Graphics g, int x, int y, int width, int height){
        Graphics2D g2d = (Graphics2D) g;
        g2d.setPaint(Color.GRAY);

        GeneralPath shape = new GeneralPath();
        shape.moveTo(x, y); 
        shape.lineTo(x, height-16);
        // The control points use 0 rather than x, so the left corner is placed for a border that
        // starts at the component's origin.
        shape.curveTo(0, height-1, 0, height-1, 15, height-1);
        shape.lineTo(width-16, height-1);
        shape.curveTo(width-1, height-1, width-1, height-1, width-1, height-16);        
        shape.lineTo(width-1, y);
        shape.closePath();

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.draw(shape);

      }
    }

    /**
     * Paints the title bar as a light-gray shape with 15-pixel rounded top corners and a square
     * bottom, outlined in gray, in place of a plain background.
     */
    class TitlePanelUI extends KBasicPanelUI {
      public void paint(final Graphics g, final JComponent c) {
        Graphics2D g2d = (Graphics2D) g;
        int width = c.getWidth();
        int height = c.getHeight();

        GeneralPath shape = new GeneralPath();
        shape.moveTo(0, height);
        shape.lineTo(width-1, height);      
        shape.lineTo(width-1, 15);
        shape.curveTo(width-1, 0, width-1, 0, width-16, 0);
        shape.lineTo(15, 0);
        shape.curveTo(0, 0, 0, 0, 0, 15);
        shape.closePath();

        g2d.setPaint(Color.LIGHT_GRAY);
        g2d.fill(shape);
        g2d.setPaint(Color.GRAY);
        g2d.draw(shape);
      }
    }
  }
  
  /**
   * Scans linearly and removes only the first entry whose "msgid" matches. The two lookups use
   * different defaults, so an entry or pane without a "msgid" never matches.
   */
  protected void removeFromHistory(PropertyList props) {
    for (int i=0; i<history.size(); i++) {
      PropertyList plist = (PropertyList) history.get(i);
      if (plist.get ("msgid", "historyProperty").equals(props.get("msgid", "removedProperty"))) {
        history.remove(i);
        break;
      }
    }
  }
  
  private static final Dimension EMPTY_DIMENSION = new Dimension(0,0);
  /**
   * A zero preferred viewport size means the panel contributes nothing to the scroll pane's own
   * preferred size.
   */
  public Dimension getPreferredScrollableViewportSize() {    
    return (EMPTY_DIMENSION);
  }
  
  /**
   * A page scroll moves 100 pixels.
   */
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    return (100);
  }

  /**
   * With no panes, the panel stretches to the viewport height so its white background fills it.
   * Once any pane exists, it keeps its preferred height and scrolls.
   */
  public boolean getScrollableTracksViewportHeight() {
    return (getComponentCount() == 0);
  }
  
  /**
   * Following the viewport width lets the wrapping text areas reflow when the window is resized.
   */
  public boolean getScrollableTracksViewportWidth() {
    return (true);
  }

  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    // A single arrow or wheel step moves 16 pixels.
    return (16);
  }
}
