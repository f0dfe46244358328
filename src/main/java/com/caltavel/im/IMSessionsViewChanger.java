/*
 * A horizontal strip of tabs that mirrors the IMSessionsView's cards by listening to its
 * "sessionAdded" and "sessionRemoved" events. It keeps one SessionComponent per session in
 * components, and puts each tab's toggle button into one ButtonGroup so that only one tab is
 * selected at a time. Clicking a tab shows that session's card and fires "imsession" with the
 * session. When the strip runs out of tabs it fires "imsession" with null and shrinks back to zero
 * height. Each tab follows its session's "name" and "members" changes and offers rename and close
 * through a popup menu.
 */
package com.caltavel.im;

import com.caltavel.ui.HorizontalFlowLayout;
import com.caltavel.ui.swing.KBasicPanelUI;
import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.util.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.Timer;

import org.apache.log4j.Logger;

public class IMSessionsViewChanger extends JPanel {
	private static transient Logger LOG = Logger.getLogger(IMSessionsViewChanger.class.getName());

	protected IMSessionsView view;
	/**
	 * Keyed by the IMSession object itself, not its ID, with the SessionComponent tab as the
	 * value.
	 */
	protected Map components;
	protected ButtonGroup buttonGroup;

	public IMSessionsViewChanger(IMSessionsView v) {
		super();
		view = v;
		
		setLayout(new HorizontalFlowLayout());
		setBorder(BorderFactory.createMatteBorder(0, 0, 0, 0, KColor.COMPONENT_BORDER_COLOR));
		initComponents();
		// A 0 by 0 preferred size keeps the strip hidden until the first session arrives.
		setPreferredSize(new Dimension(0, 0));
	}

	protected void initComponents() {
		components = new HashMap();
		buttonGroup = new ButtonGroup();

		// add sessions listener
		view.addPropertyChangeListener("sessionAdded", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				IMSession session = (IMSession) e.getNewValue();
				SessionComponent c = new SessionComponent(session);
				// Ties this session's name and member changes to this one tab.
				session.addPropertyChangeListener(new IMPropertyChangeListener(c));
				
				components.put(session, c);
				add(c);

				setPreferredSize(new Dimension(0, 30));
				setMinimumSize(new Dimension(0, 30));
				
				try {
					// getParent is null before the strip is placed in a container, and the
					// resulting exception is swallowed; once placed, revalidating the parent lets
					// it take up the new 30 pixel height.
					getParent().validate();
				}
				catch (Exception x) {
					// may not have a parent yet
				}
				validate();
				
				// if this is the first (only) view, select it
				if (buttonGroup.getButtonCount() == 1) {
					c.doClick();
				}
			}
		});

		// remove sessions listener
		view.addPropertyChangeListener("sessionRemoved", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				IMSession session = (IMSession) e.getNewValue();
				SessionComponent c = (SessionComponent) components.remove(session);
				remove(c);
				validate();
				repaint();

				// With no tabs left, listeners get null and the strip collapses to zero height.
				if (getComponentCount() == 0) {
					fireSessionPropertyChange(null);
					
					setPreferredSize(new Dimension(0, 0));
					setMinimumSize(new Dimension(0, 0));
					
					try {
						getParent().validate();
					}
					catch (Exception x) {
						// may not have a parent yet
					}
				} else if (components.size() > 0) {
					// Another tab is taken from a HashMap, so which remaining tab becomes selected
					// does not follow the order in which tabs were added.
					c = (SessionComponent) components.values().toArray()[0];
					if (c != null) {
						c.doClick();
					} else {
						fireSessionPropertyChange(null);
					}
				} else {
					fireSessionPropertyChange(null);
				}
			}
		});
	}

	
	/**
	 * Because the old value is null, the event fires even when session is null, which listeners
	 * receive as "no session shown".
	 */
	protected void fireSessionPropertyChange(IMSession session) {
		firePropertyChange("imsession", null, session);
	}
	
	/**
	 * One tab: a session button in the center and a close button on the east side, drawn by
	 * PanelUI.
	 */
	protected class SessionComponent extends JPanel {
		protected Icon peopleIcon = Resources.getInstance().getIconResource("peopleoncolor.png");
		private JButton changer;
		private JButton close;
		private IMSession session;

		public SessionComponent(IMSession imsession) {

			super();
			this.session = imsession;
			setLayout(new BorderLayout());
			setUI(new PanelUI());
			setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

			changer = new JButton(new ViewChangeAction(session));
			changer.setOpaque(false);
			changer.setFocusable(false);
			changer.setIcon(peopleIcon);
			changer.putClientProperty("Button.plainButton", "true");
			changer.setToolTipText(session.getMembersNames());
			changer.addMouseListener(new LabelChanger());
			// A toggle model lets this JButton stay selected, which the ButtonGroup and PanelUI's
			// isSelected depend on.
			changer.setModel(new JToggleButton.ToggleButtonModel());
			changer.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

			buttonGroup.add(changer);

			close = new JButton(new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					LOG.info("KIM session closed.");
					// If the session was added through IMSessionsView, closing it makes the view
					// remove its card, and the view's "sessionRemoved" event then removes this
					// tab.
					session.close();
					buttonGroup.remove(changer); // Might need to make sure
													// it's
													// removed via a listener
				}
			});
			close.setFocusable(false);
			close.setOpaque(false);
			close.setIcon(Resources.getInstance().getIconResource("deleteoncolor.png"));
			close.setPressedIcon(Resources.getInstance().getIconResource("deletepresscolor.png"));
			close.putClientProperty("Button.plainButton", "true");
			close.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
			close.setToolTipText("Closes the conversation");
			add(changer, BorderLayout.CENTER);
			add(close, BorderLayout.EAST);
		}

		public void setLabel(String label) {
			changer.setText(label);
		}

		public void setToolTip(String text) {
			// This prefixes the button's component name, not its visible text.
			changer.setToolTipText(changer.getName() + " - " + text);
		}

		public void doClick() {
			// Runs the button's ViewChangeAction, just like a real click.
			changer.doClick();
		}

		public boolean isSelected() {
			return changer.isSelected();
		}

		class LabelChanger extends MouseAdapter {
			protected Timer timer;
			protected JPopupMenu popupMenu;

			public void mousePressed(MouseEvent e) {
				// A middle or right press opens the menu at once, while a left press starts a 750
				// ms timer that a release cancels, so only a long press opens the menu.
				if (e.getButton() == MouseEvent.BUTTON2 || e.getButton() == MouseEvent.BUTTON3)
					showPopupMenu();
				else {
					if (timer == null)
						createTimer();
					timer.start();
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (timer != null)
					timer.stop();
			}

			// long press opens the popup menu
			protected void createTimer() {
				timer = new Timer(750, new ActionListener() {
					JPopupMenu menu;

					public void actionPerformed(ActionEvent e) {
						// A Swing Timer repeats by default, so it is stopped here to keep the menu
						// from reopening every 750 ms while the button is held down.
						timer.stop();
						showPopupMenu();
					}
				});
			}

			public void showPopupMenu() {
				// The menu is built on first use and then reused.
				if (popupMenu == null)
					createPopupMenu();
				popupMenu.show(changer, 0, 0);
			}

			public void createPopupMenu() {
				popupMenu = new JPopupMenu();
				popupMenu.add(new TitleChangerDialog("Change Name"));
				popupMenu.addSeparator();
				popupMenu.add(new CloseSessionDialog("Close Conversation"));

			}

			class TitleChangerDialog extends AbstractAction {
				public TitleChangerDialog(String label) {
					super(label);
				}

				public void actionPerformed(ActionEvent e) {
					String label = (String) JOptionPane.showInputDialog(changer, "Title:", "Change Title",
							JOptionPane.PLAIN_MESSAGE, null, null, changer.getText());
					System.out.println("IM LABEL IS NULL = " + (label == null));
					// Cancelling the dialog returns null and keeps the current text; only the
					// button text changes, not the session's name.
					setLabel(label == null ? changer.getText() : label);
				}
			}

			class CloseSessionDialog extends AbstractAction {
				public CloseSessionDialog(String label) {
					super(label);
				}

				public void actionPerformed(ActionEvent e) {
					session.close();
					buttonGroup.remove(changer);
				}
			}

		}
	}

	/**
	 * The button first shows the session's name; running the action brings up that session's card
	 * and reports it through "imsession".
	 */
	protected class ViewChangeAction extends AbstractAction {
		private IMSession session;

		public ViewChangeAction(IMSession session) {
			super(session.getName());
			this.session = session;

		}

		public void actionPerformed(ActionEvent e) {
			System.out.println("ACTION PERFOEMED");
			view.show(session.getID());
			fireSessionPropertyChange(session);
			repaint();
		}
	}
	
	protected class IMPropertyChangeListener implements PropertyChangeListener {
		SessionComponent component;
		
		public IMPropertyChangeListener(SessionComponent component) {
			this.component = component;
		}
		public void propertyChange(PropertyChangeEvent e) {
			String pName = e.getPropertyName();
			// A "name" change relabels the tab, a "members" change refreshes its tooltip, and
			// other properties are ignored.
			if (pName.equals("name")) {
				component.setLabel((String) e.getNewValue());
			}
			else if (pName.equals("members")) {
				IMSession session = (IMSession) e.getSource();
				component.setToolTip(session.getMembersNames());
				}
		}
		
	}

	
	  /**
	   * Only a selected tab gets custom painting, and only when it is opaque. A selected tab that
	   * is not opaque is not painted at all, while unselected tabs fall back to the base UI.
	   */
	  class PanelUI extends KBasicPanelUI {
		  
		  private Color           selectedBorder = KColor.COMPONENT_BORDER_COLOR;
		  private Color			  selectedHighlightBorder = new Color(200, 200, 200, 200);
		  /**
		   * The gradients run from near-white at y 0 to their end color at y 15, and rows below 15
		   * keep the end color because the paint does not repeat.
		   */
		  private GradientPaint      notEnabledPaint     = new GradientPaint(0, 0, new Color(255, 255,
		                                                     255, 225), 0, 15, new Color(230, 230, 230,
		                                                     225));
		  private GradientPaint      selectedEnabledPaint    = new GradientPaint(0, 0, new Color(255, 255, 255,
                225), 0, 15, new Color(98, 173, 57, 175));

		  
		  private GradientPaint      multiEventPaint     = new GradientPaint(0, 0, new Color(255, 255,
				  255, 225), 0, 15, new Color(200, 200, 200, 200));

		  public void paint(Graphics g, JComponent c) {
			  SessionComponent sessionComponent = (SessionComponent)c;
			  if (sessionComponent.isSelected()) {
				  if (c.isOpaque()) {
					  Graphics2D g2d = (Graphics2D) g;
					  if (c.isEnabled()) {
						  g2d.setPaint(selectedEnabledPaint);
					  } else {
						  g2d.setPaint(notEnabledPaint);
					  }
					  // The gradient fills the whole tab; a light line is drawn across the top,
					  // then darker lines on the left and near the right edge, brighter when the
					  // tab is disabled.
					  g2d.fillRect(0, 0, c.getWidth(), c.getHeight());

					  // Draw frame border
					  g2d.setPaint(selectedHighlightBorder);					  
					  g.drawLine(0, 0, getWidth(), 0);


					  if (c.isEnabled()) {
						  g2d.setPaint(selectedBorder);
					  } else {
						  g2d.setPaint(selectedBorder.brighter());
					  }
					  g.drawLine(0, 0, 0, getHeight());
					  g.drawLine(getWidth()-2, 0, getWidth()-2, getHeight());					  
				  }
			  }
			  else {
				  super.paint(g, c);
			  }
			  
		  }
	  }
	  

}
