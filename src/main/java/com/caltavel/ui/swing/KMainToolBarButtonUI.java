package com.caltavel.ui.swing;

import com.caltavel.ui.util.Utilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * Provides the pluggable look for toolbar buttons.
 * 
 */
public class KMainToolBarButtonUI extends KBasicToolBarButtonUI
{  
  public final static Color background = new Color(251, 251, 251);
  public final static Color backgroundBottom = new Color(237, 237, 237);

  public final static Color backgroundBottomHightlight = Color.white;
  /**
   * Not final because it is assigned in the static block. Mac OS X gets a darker shade (217) than
   * other systems (227).
   */
  public static Color backgroundTopHightlight;
  static
  {
    if (Utilities.isOS("Mac OS X"))
    {
      backgroundTopHightlight = new Color(217, 217, 217);
    }
    else
    {
      backgroundTopHightlight = new Color(227, 227, 227);
    }
  }
  public final static Color borderColor = new Color(126, 126, 126);
  public final static Color backgroundClicked = new Color(255, 225, 165);
  public final static Color backgroundBottomClicked = new Color(255, 204, 102);

  /**
   * One shared instance is returned for every component, so this UI must not keep per-button
   * state.
   */
  private static KMainToolBarButtonUI kMainToolBarButtonUI = new KMainToolBarButtonUI();

  private static Color foregroundShadow;

  private static Icon buttonBackgroundIcon;

  /**
   * Returns the UI object.
   * 
   * @param c
   *          - the component for which to return the UI.
   * @return ComponentUI the UI for the component.
   */
  public static ComponentUI createUI(JComponent c)
  {
    return kMainToolBarButtonUI;
  }

  /**
   * Returns the UI object.
   * 
   * @return KMainToolBarButtonUI the shared UI.
   */
  public static KMainToolBarButtonUI createUI()
  {
    return kMainToolBarButtonUI;
  }

  /**
   * BasicButtonUI method
   * 
   * @return String
   */
  public String getPropertyPrefix()
  {
    // Prefix for UIManager lookups, for example "MainToolBarButton.foregroundShadow".
    return "MainToolBarButton.";
  }

  /**
   * Paints a button label.
   * 
   * @param g
   *          - the graphics context.
   * @param b
   *          - the button that contains the textfield.
   * @param textRect
   *          - the rectangle describing the area in which the text is to be drawn.
   * @param text
   *          - the text string to be displayed.
   */
  protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text)
  {
    if (!Utilities.isOS("Mac OS X"))
    {
      // Outside Mac OS X, text is drawn without antialiasing, and it is switched back on at the
      // end of the method.
      g = Tools.setAntialiasOnGraphcis(g, false);
    }

    // Get the button's data
    Color foregroundShadow = UIManager.getColor(getPropertyPrefix() + "foregroundShadow");
    ButtonModel model = b.getModel();
    FontMetrics fm = g.getFontMetrics();
    int mnemonicIndex = b.getDisplayedMnemonicIndex();

    // The shadow sits 1 px right of and below the text. It is drawn only for a pressed, enabled
    // button whose shadow color is set.
    int shadowOffset = 1;
    if (foregroundShadow == null)
    {
      shadowOffset = 0;
    }

    // Paint the label
    if (model.isEnabled())
    {
      if (model.isPressed())
      {
        if (foregroundShadow != null)
        {
          g.setColor(foregroundShadow);
          BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, mnemonicIndex, textRect.x + shadowOffset, textRect.y + fm.getAscent() + shadowOffset);
        }
        g.setColor(b.getForeground());
      }
      else
      {
        g.setColor(b.getForeground());
      }
      BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, mnemonicIndex, textRect.x, textRect.y + fm.getAscent());
    }
    else
    {
      // Disabled text uses a brightened foreground and never gets a shadow.
      g.setColor(KColor.brighter(b.getForeground(), .993));
      BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, mnemonicIndex, textRect.x, textRect.y + fm.getAscent());
    }

    if (!Utilities.isOS("Mac OS X"))
    {
      // Antialiasing is set to on at the end, whatever it was before this method ran.
      g = Tools.setAntialiasOnGraphcis(g, true);
    }
  }

  /**
   * Paints the button icon (image).
   * 
   * @param g
   *          - the graphics context.
   * @param c
   *          - the button.
   * @param iconRect
   *          - the rectangle describing the area in which the icon is to be drawn.
   */
  protected void paintIcon(Graphics g, JComponent c, Rectangle iconRect)
  {
    Graphics2D graphics = (Graphics2D) g;
    if (!c.isEnabled())
    {
      Composite current = graphics.getComposite();
      // The new alpha multiplies any existing alpha, so a disabled icon keeps 65% of its current
      // opacity, for example 0.8 becomes 0.52.
      float currentAlaph = 1.0f;
      if (current instanceof AlphaComposite)
      {
        currentAlaph = ((AlphaComposite) current).getAlpha();
      }
      AlphaComposite newComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, currentAlaph * .65f);
      graphics.setComposite(newComposite);
    }
    super.paintIcon(graphics, c, iconRect);
  }

}
