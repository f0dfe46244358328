package com.caltavel.ui.swing;

import java.awt.Color;

/**
 * KColor defines various constants used by the Caltavel UI look and feel including colors, and lines.
 * The class also implements methods used to modify an existing color including creating a brighter and darker versions.
 * 
 */
public class KColor {
	//Default factor used by brighter() and darker(). The closer the value is to 1.0, the smaller the change to the color.
	private static final double	FACTOR	= 0.9;	

	//Temporary colors	
	public static final Color	TEMP_COLOR_ONE	= new Color(25, 25, 25);
	public static final Color	TEMP_DISABLED_COLOR_ONE	= new Color(150, 150, 150);
	
	//Disabled Component Colors	
	public static final Color	TEXT_DISABLED_COLOR	= new Color(162, 162, 162);
	
	//Color used for component borders
	public static final Color	COMPONENT_BORDER_COLOR	= new Color(150, 150, 150);
	
	//Bright Color used for seperator line. The color is used for popup menus, headers, and footers
	public static final Color	SEPERATOR_LINE_COLOR	= new Color(200, 200, 200);
		
	//Colors used to highlight selected text, buttons, and other components with focus
	public static final Color	FOCUS_BORDER_COLOR	= new Color(255, 200, 89);
	public static final Color	TEXT_HIGHLIGHT_COLOR	= new Color(255, 204, 102);
	
	//Colors used to highlight non-focused components
	public static final Color	NO_FOCUS_SELECTED_COLOR	= new Color(204, 204, 204);
	public static final Color	NO_FOCUS_SELECTED_FOREGROUND_COLOR	= new Color(255, 255, 255);
	
	//Colors used by KButton to paint its gradient (enabled)
	public static final Color	BUTTON_COLOR_ONE	= new Color(152, 152, 152);
	public static final Color	BUTTON_COLOR_TWO	= new Color(255, 255, 255);
	
	//Colors used by KButton to paint its highlight (mouse rolling, or default button)
	public static final Color	BUTTON_HIGHLIGHT_COLOR_ONE	= new Color(255, 255, 255);
	public static final Color	BUTTON_HIGHLIGHT_COLOR_TWO	= new Color(219, 219, 219);
	
	//Colors used by KButton to paint its gradient (pressed)
	public static final Color	BUTTON_PRESSED_COLOR_ONE	= new Color(166, 83, 0);
	public static final Color	BUTTON_PRESSED_COLOR_TWO	= new Color(255, 215, 179);
	
	//Colors used by KButton to paint its highlight (pressed)
	public static final Color	BUTTON_PRESSED_HIGHLIGHT_COLOR_ONE	= new Color(255, 248, 242);
	public static final Color	BUTTON_PRESSED_HIGHLIGHT_COLOR_TWO	= new Color(229, 141, 57);
	
	//Color used for KButton edges (mouse only)
	public static final Color	BUTTON_BORDER_COLOR	= new Color(182, 182, 182);
	
	//Colors used for KButton edges (keyboard only)
	public static final Color	BUTTON_BORDER_COLOR_ONE	= new Color(192, 192, 192);
	public static final Color	BUTTON_BORDER_COLOR_TWO	= new Color(115, 115, 115);
	
	//Colors used by KRadioButton, KRadioButtonMenuItem to paint the radio button
	//The gradient (enabled)
	public static final Color	RADIO_BUTTON_COLOR_ONE	= new Color(139, 139, 139);
	public static final Color	RADIO_BUTTON_COLOR_TWO	= new Color(255, 255, 255);		
	//The highlight (enabled)
	public static final Color	RADIO_BUTTON_HIGHLIGHT_COLOR_ONE	= new Color(255, 255, 255);
	public static final Color	RADIO_BUTTON_HIGHLIGHT_COLOR_TWO	= new Color(234, 234, 234);	
	//The gradient (pressed)
	public static final Color	RADIO_BUTTON_PRESSED_COLOR_ONE	= new Color(157, 77, 0);
	public static final Color	RADIO_BUTTON_PRESSED_COLOR_TWO	= new Color(255, 191, 126);
	//The highlight (pressed)
	public static final Color	RADIO_BUTTON_PRESSED_HIGHLIGHT_COLOR_ONE	= new Color(255, 222, 191);
	public static final Color	RADIO_BUTTON_PRESSED_HIGHLIGHT_COLOR_TWO	= new Color(204, 102, 0);
	//The bottom of the gradient (pressed)
	public static final Color	RADIO_BUTTON_PRESSED_BOTTOM_HIGHLIGHT_COLOR_ONE	= new Color(255, 191, 127);
	public static final Color	RADIO_BUTTON_PRESSED_BOTTOM_HIGHLIGHT_COLOR_TWO	= new Color(255, 255, 255);
	
	//Colors used for KRadioButton edges (mouse only)
	public static final Color	RADIO_BUTTON_BORDER_COLOR_ONE	= new Color(192, 192, 192);
	public static final Color	RADIO_BUTTON_BORDER_COLOR_TWO	= new Color(110, 110, 110);
	public static final Color	RADIO_BUTTON_BORDER_COLOR_THREE	= new Color(64, 32, 0);
	
	//Color used by KRadioButton, KRadioButtonMenuItem to paint the checkmark
	public static final Color	RADIO_BUTTON_SELECTED_INDICATOR_COLOR	= new Color(64, 32, 0);	
	
	//Colors used by KCheckBox, KCheckBoxMenuItem to paint the check box
	//The gradient (enabled)
	public static final Color	CHECK_BOX_COLOR_ONE	= new Color(119, 119, 119);
	public static final Color	CHECK_BOX_COLOR_TWO	= new Color(255, 255, 255);		
	//The highlight (enabled)
	public static final Color	CHECK_BOX_HIGHLIGHT_COLOR_ONE	= new Color(255, 255, 255);
	public static final Color	CHECK_BOX_HIGHLIGHT_COLOR_TWO	= new Color(249, 249, 249);	
	//The gradient (pressed)
	public static final Color	CHECK_BOX_PRESSED_COLOR_ONE	= new Color(102, 49, 0);
	public static final Color	CHECK_BOX_PRESSED_COLOR_TWO	= new Color(255, 191, 126);
	//The highlight (pressed)
	public static final Color	CHECK_BOX_PRESSED_HIGHLIGHT_COLOR_ONE	= new Color(255, 222, 191);
	public static final Color	CHECK_BOX_PRESSED_HIGHLIGHT_COLOR_TWO	= new Color(255, 215, 179);
	
	//Colors used for KCheckBox edges (mouse only)
	public static final Color	CHECK_BOX_BORDER_COLOR_ONE	= new Color(192, 192, 192);
	public static final Color	CHECK_BOX_BORDER_COLOR_TWO	= new Color(110, 110, 110);
	public static final Color	CHECK_BOX_BORDER_COLOR_THREE	= new Color(80, 80, 80);
	
	//Color used by KCheckBox, KCheckBoxMenuItem to paint the checkmark
	public static final Color	CHECK_BOX_SELECTED_INDICATOR_COLOR	= new Color(64, 32, 0);
	
	//Color used by KCheckBoxMenuItem to paint the checkmark
	public static final Color	CHECK_BOX_MENU_ITEM_SELECTED_INDICATOR_COLOR	= new Color(80, 80, 80);
	public static final Color	CHECK_BOX_MENU_ITEM_SELECTED_ROLLOVER_INDICATOR_COLOR	= new Color(255, 255, 255);
	
	//Colors used by headers, toolbars, popup menus, and KCheckBox, KCheckBoxMenuItem to paint the check box
	//The gradient
	public static final Color	BACKGROUND_COLOR_ONE	= new Color(250, 250, 250);
	public static final Color	BACKGROUND_COLOR_TWO	= new Color(245, 245, 245);		
	//The highlight
	public static final Color	BACKGROUND_ROLLOVER_COLOR_ONE	= new Color(242, 121, 0);
	public static final Color	BACKGROUND_ROLLOVER_COLOR_TWO	= new Color(255, 127, 0);	
	
	//Colors used by KScrollBar to paint its border
	public static final Color	SCROLLBAR_BORDER_COLOR_ONE	= new Color(162, 162, 162);
	public static final Color	SCROLLBAR_BORDER_COLOR_TWO	= new Color(204, 204, 204);
	public static final Color	SCROLLBAR_BORDER_COLOR_THREE	= new Color(185, 185, 185);
	public static final Color	SCROLLBAR_BORDER_DISABLED_COLOR	= new Color(200, 200, 200);
	
	//Color used by KScrollBar to paint its arrows (mouse only)
	public static final Color	SCROLLBAR_ARROW_LINE_COLOR_ONE	= new Color(162, 162, 162);
	public static final Color	SCROLLBAR_ARROW_PRESSED_LINE_COLOR_ONE	= new Color(127, 127, 127);
	
	//The gradient (enabled)
	public static final Color	SCROLLBAR_ARROW_COLOR_ONE	= new Color(140, 140, 140);
	public static final Color	SCROLLBAR_ARROW_COLOR_TWO	= new Color(250, 250, 250);
	
	//The highlight (enabled)
	public static final Color	SCROLLBAR_ARROW_HIGHLIGHT_COLOR_ONE	= new Color(225, 225, 225);
	public static final Color	SCROLLBAR_ARROW_HIGHLIGHT_COLOR_TWO	= new Color(245, 245, 245);	
	
	//The gradient (pressed)
	public static final Color	SCROLLBAR_ARROW_PRESSED_COLOR_ONE	= new Color(127, 64, 0);
	public static final Color	SCROLLBAR_ARROW_PRESSED_COLOR_TWO	= new Color(255, 202, 153);
	
	//The highlight (pressed)
	public static final Color	SCROLLBAR_ARROW_PRESSED_HIGHLIGHT_COLOR_ONE	= new Color(255, 173, 102);
	public static final Color	SCROLLBAR_ARROW_PRESSED_HIGHLIGHT_COLOR_TWO	= new Color(255, 235, 217);
	
	//The gradient (enabled)
	public static final Color	SCROLLBAR_TRACK_COLOR_ONE	= new Color(170, 170, 170);
	public static final Color	SCROLLBAR_TRACK_COLOR_TWO	= new Color(255, 255, 255);
	public static final Color	SCROLLBAR_TRACK_DISABLED_COLOR_ONE	= new Color(205, 205, 205);	
	
	//The gradient (enabled)
	public static final Color	SCROLLBAR_THUMB_COLOR_ONE	= new Color(166, 83, 0);
	public static final Color	SCROLLBAR_THUMB_COLOR_TWO	= new Color(255, 222, 191);
	
	//The highlight (enabled)
	public static final Color	SCROLLBAR_THUMB_HIGHLIGHT_COLOR_ONE	= new Color(255, 228, 204);
	public static final Color	SCROLLBAR_THUMB_HIGHLIGHT_COLOR_TWO	= new Color(204, 125, 51);
		
	//Color used by KScrollBar to paint its thumb lines
	public static final Color	SCROLLBAR_THUMB_LINE_COLOR	= new Color(178, 116, 54);
	public static final Color	SCROLLBAR_THUMB_LINE_COLOR_ONE	= new Color(191, 120, 48);
	public static final Color	SCROLLBAR_THUMB_LINE_COLOR_TWO	= new Color(175, 175, 175);
	
	//Colors used to paint table header cells
	public static Color	TABLE_HEADER_CELL_COLOR_ONE;
	/**
	 * The ONE color of this pair is picked per OS in the static block further down, while TWO is
	 * fixed.
	 */
	public static final Color	TABLE_HEADER_CELL_COLOR_TWO	= new Color(245, 245, 245);
	//The gradient (enabled)
	public static final Color	TABLE_HEADER_CELL_HIGHLIGHT_COLOR_ONE	= new Color(245, 245, 245);
	public static final Color	TABLE_HEADER_CELL_HIGHLIGHT_COLOR_TWO	= new Color(240, 240, 240);
	//The gradient (pressed)
	public static final Color	TABLE_HEADER_CELL_PRESSED_COLOR_ONE = BUTTON_PRESSED_COLOR_ONE;
	public static final Color	TABLE_HEADER_CELL_PRESSED_COLOR_TWO = new Color(245, 245, 245);
	//The highlight (pressed)
	public static final Color	TABLE_HEADER_CELL_HIGHLIGHT_PRESSED_COLOR_ONE	= new Color(245, 245, 245);
	public static final Color	TABLE_HEADER_CELL_HIGHLIGHT_PRESSED_COLOR_TWO	= new Color(240, 240, 240);		
			
	//Colors used by KToolBarButton (text menubar buttons) to paint the gradient (enabled)
	public static final Color	TOOLBAR_TEXT_BUTTON_BACKGROUND_ROLLOVER_COLOR_ONE	= new Color(163, 163, 163);
	public static final Color	TOOLBAR_TEXT_BUTTON_BACKGROUND_ROLLOVER_COLOR_TWO	= new Color(148, 148, 148);
	//Colors used by KToolBarButton (text menubar buttons) to paint the gradient (pressed)
	public static final Color	TOOLBAR_TEXT_BUTTON_BACKGROUND_PRESSED_COLOR_ONE	= new Color(132, 132, 132);
	public static final Color	TOOLBAR_TEXT_BUTTON_BACKGROUND_PRESSED_COLOR_TWO	= new Color(117, 117, 117);
	//Colors used by KToolBarButton (text menubar buttons) to paint the shading (enabled)
	public static final Color	TOOLBAR_TEXT_BUTTON_BACKGROUND_ROLLOVER_COLOR	= new Color(158, 158, 158);
	public static final Color	TOOLBAR_TEXT_BUTTON_BACKGROUND_ROLLOVER_LINE_COLOR	= new Color(148, 148, 148);
	//Colors used by KToolBarButton (text menubar buttons) to paint the shading (pressed)
	public static final Color	TOOLBAR_TEXT_BUTTON_BACKGROUND_PRESSED_COLOR	= new Color(127, 127, 127);
	public static final Color	TOOLBAR_TEXT_BUTTON_BACKGROUND_LINE_PRESSED_COLOR	= new Color(117, 117, 117);
	
	//Colors used by KToolBarButton (text menubar buttons) to paint the text (enabled)
	public static final Color	TOOLBAR_TEXT_BUTTON_TEXT_COLOR	= new Color(76, 76, 76);
	public static final Color	TOOLBAR_TEXT_BUTTON_TEXT_SHADOW_COLOR	= new Color(255, 255, 255);
	//Colors used by KToolBarButton (text menubar buttons) to paint the text (highlight)
	public static final Color	TOOLBAR_TEXT_BUTTON_TEXT_ROLLOVER_COLOR	= new Color(245, 245, 245);
	public static final Color	TOOLBAR_TEXT_BUTTON_TEXT_SHADOW_ROLLOVER_COLOR	= new Color(76, 76, 76);
	
	//Colors used by KButton (icon button) when used in KMainToolBar to paint the text (menubar buttons)
	public static final Color	MAIN_TOOLBAR_BUTTON_TEXT_COLOR	= new Color(0, 0, 0);
	public static final Color	MAIN_TOOLBAR_BUTTON_TEXT_SHADOW_COLOR	= new Color(132, 132, 132);
	
	//Colors used by KTable and KSortHeaderButton
	public static final Color	TABLE_ROW_COLOR	= new Color(255, 249, 229); //Light Yellow
	public static final Color	TABLE_ROW_SELECTED_COLOR	= new Color(255, 159, 64); //Yellow Orange		
	public static final Color	TABLE_GRID_COLOR	= new Color(229, 229, 229); //Bright Gray
	public static final Color	COMBO_BOX_CELL_COLOR_ONE	= new Color(180, 180, 180);
	public static final Color	COMBO_BOX_CELL_COLOR_TWO	= new Color(255, 255, 255);
	public static final Color	COMBO_BOX_CELL_HIGHLIGHT_COLOR_ONE	= new Color(255, 255, 255);
	public static final Color	COMBO_BOX_CELL_HIGHLIGHT_COLOR_TWO	= new Color(230, 230, 230);
	
	//Colors used by KComboBoxWidget to paint KDropArrows (enabled)
	public static final Color	COMBO_BOX_ARROW_COLOR_ONE	= BUTTON_PRESSED_COLOR_ONE;
	/**
	 * These reuse the KButton pressed Color objects themselves rather than copies, so the combo
	 * box arrows always match a pressed KButton. Java rejects reading those fields by simple name
	 * before their declaration, so this group must stay below them.
	 */
	public static final Color	COMBO_BOX_ARROW_COLOR_TWO	= BUTTON_PRESSED_COLOR_TWO;
	public static final Color	COMBO_BOX_ARROW_HIGHLIGHT_COLOR_ONE	= BUTTON_PRESSED_HIGHLIGHT_COLOR_ONE;
	public static final Color	COMBO_BOX_ARROW_HIGHLIGHT_COLOR_TWO	= BUTTON_PRESSED_HIGHLIGHT_COLOR_TWO;
	
	//Colors used by KComboBoxWidget to paint KDropArrows (disabled)
	public static final Color	COMBO_BOX_ARROW_DISABLED_COLOR_ONE	= BUTTON_COLOR_ONE;
	/**
	 * The disabled arrows take the enabled KButton colors, not a greyed set, so they change
	 * whenever BUTTON_COLOR_* or BUTTON_HIGHLIGHT_COLOR_* change.
	 */
	public static final Color	COMBO_BOX_ARROW_DISABLED_COLOR_TWO	= BUTTON_COLOR_TWO;
	public static final Color	COMBO_BOX_ARROW_HIGHLIGHT_DISABLED_COLOR_ONE	= BUTTON_HIGHLIGHT_COLOR_ONE;
	public static final Color	COMBO_BOX_ARROW_HIGHLIGHT_DISABLED_COLOR_TWO	= BUTTON_HIGHLIGHT_COLOR_TWO;
	
	//Colors used by KToggleButton to paint their gradients (pressed)
	public static final Color	TOGGLE_BUTTON_PRESSED_COLOR_ONE	= new Color(180, 180, 180);
	public static final Color	TOGGLE_BUTTON_PRESSED_COLOR_TWO	= new Color(255, 255, 255);
	
	//Colors used by KToggleButton to paint their highlights (pressed)
	public static final Color	TOGGLE_BUTTON_PRESSED_HIGHLIGHT_COLOR_ONE	= new Color(255, 255, 255);
	public static final Color	TOGGLE_BUTTON_PRESSED_HIGHLIGHT_COLOR_TWO	= new Color(230, 230, 230);
	
	//Colors used by KSpinnerButtons to paint KDropArrows (enabled)
	public static final Color	SPINNER_BUTTON_COLOR_ONE	= BUTTON_COLOR_ONE;
	/**
	 * The spinner arrows alias the same KButton constants as the combo box arrows, so both widgets
	 * change together when those constants are edited.
	 */
	public static final Color	SPINNER_BUTTON_COLOR_TWO	= BUTTON_COLOR_TWO;
	public static final Color	SPINNER_BUTTON_HIGHLIGHT_COLOR_ONE	= BUTTON_HIGHLIGHT_COLOR_ONE;
	public static final Color	SPINNER_BUTTON_HIGHLIGHT_COLOR_TWO	= BUTTON_HIGHLIGHT_COLOR_TWO;	
	
	//Colors used by KSpinnerButtons to paint KDropArrows (pressed)
	public static final Color	SPINNER_BUTTON_PRESSED_COLOR_ONE	= BUTTON_PRESSED_COLOR_ONE;
	public static final Color	SPINNER_BUTTON_PRESSED_COLOR_TWO	= BUTTON_PRESSED_COLOR_TWO;
	public static final Color	SPINNER_BUTTON_HIGHLIGHT_PRESSED_COLOR_ONE	= BUTTON_PRESSED_HIGHLIGHT_COLOR_ONE;
	public static final Color	SPINNER_BUTTON_HIGHLIGHT_PRESSED_COLOR_TWO	= BUTTON_PRESSED_HIGHLIGHT_COLOR_TWO;
	
	//Color used for the border of popup menus on Windows
	public static final Color	WINDOWS_POPUP_MENU_BORDER_COLOR;
	
	/*The following colors depend on the OS*/

	static {
		//OS X: Table headers use a darker color
		if ( (System.getProperty( "os.name" ) ).indexOf( "Mac OS X" ) > -1) {
			// The darker grey is chosen only when os.name contains "Mac OS X" exactly, case
			// included; every other system gets (225, 225, 225). TABLE_HEADER_CELL_COLOR_ONE is
			// the only color here without final, so other code can still reassign it after this
			// choice.
			TABLE_HEADER_CELL_COLOR_ONE = new Color(215, 215, 215);
		} else {
			TABLE_HEADER_CELL_COLOR_ONE = new Color(225, 225, 225);
		}
	}
	
	/*The following colors are always the same for all OS's*/
	
	static {
		// A blank final must be assigned exactly once during class initialization, so this block
		// is the only place it can be set.
		WINDOWS_POPUP_MENU_BORDER_COLOR = new Color(153, 153, 153);//Bright Silver Gray
	}
	
	/** 
	 * Returns a brighter version of the specified color
	 * based on the factor argument.
	 * 
	 * @param c The <code>Color</code> object to brighten.
	 * @param factor If under 1.0 the <code>Color</code> object will get a brighter
	 * 
	 * @return A new <code>Color</code> object brighter than the original color.
	 */
	public static Color brighter(Color c, double factor) {
		// Only red, green and blue are read and the result uses the three-argument Color
		// constructor, so it is always opaque and any alpha in c is dropped. The threshold i below
		// is 1/(1 - factor), truncated. For 0.9, 1 - 0.9 is slightly under 0.1 in floating point,
		// so the quotient is just over 10 and i is 10. For 0.5, i is 2. The method expects a
		// factor between 0 and 1, exclusive, as FACTOR is.
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();

		/*
		 * 1. black.brighter() should return grey
		 * 2. applying brighter to blue will always return blue, brighter
		 * 3. non pure color (non zero rgb) will eventually return white
		 */
		
		int i = (int)(1.0/(1.0-factor));
		// Black has nothing to scale, because 0 divided by the factor stays 0. It jumps straight
		// to an even grey of i instead, which is (10, 10, 10) with the default factor.
		if ( r == 0 && g == 0 && b == 0) {
			return new Color(i, i, i);
		}
		// Small non-zero components are first raised to i, because dividing them alone would not
		// move them: 1 / 0.9 is 1.11, which truncates back to 1, while 10 becomes 11. Zero
		// components stay zero, so a pure hue such as (0, 0, 200) keeps its hue and only gets
		// brighter.
		if ( r > 0 && r < i ) r = i;
		if ( g > 0 && g < i ) g = i;
		if ( b > 0 && b < i ) b = i;

		// Each component is divided by the factor and truncated, then capped at 255 because Color
		// rejects values above that range. For example, 200 becomes 222, and 240 becomes 266,
		// which is capped to 255. Repeated calls therefore climb to 255 in every non-zero channel.
		return new Color(Math.min((int)(r/factor), 255),
				Math.min((int)(g/factor), 255),
				Math.min((int)(b/factor), 255));
	}

	/**
	 * Returns a brighter version of the specified color. Calls the brighter() method with the defined FACTOR.
	 * 
	 * @param c The <code>Color</code> object to brighten.
	 * 
	 * @return A new <code>Color</code> object brighter than the original color.
	 * 
	 * @see brighter(Color c, double factor)
	 */
	public static Color brighter(Color c) {
		// With FACTOR 0.9 the threshold is 10, so black becomes (10, 10, 10) and (100, 150, 240)
		// becomes (111, 166, 255).
		return brighter(c,FACTOR);
	}
	
    /** 
     * Returns a darker version of the specified color
     * based on the factor argument.
     * 
     * @param factor If under 1.0 the <code>Color</code> object will get darker
     * 
     * @return A new <code>Color</code> object darker than the original color
     */
	public static Color darker(Color c, double factor) {
		// Each component is multiplied by the factor and truncated, with no minimum step, so small
		// values shrink toward 0 and stay there: 5 becomes 4, and 1 becomes 0. The lower bound of
		// 0 only matters for a negative factor. As with brighter, the result is opaque whatever
		// the alpha of c.
		return new Color(Math.max((int)(c.getRed() * factor), 0),
				Math.max((int)(c.getGreen()*factor), 0), 
				Math.max((int)(c.getBlue() * factor), 0));	
	}
	
    /**
     * Returns a darker version of the specified color. Calls the darker() method with the defined FACTOR.
     * 
     * @param c The <code>Color</code> object to make darker.
     * 
     * @return A new <code>Color</code> object darker than the original color
     * 
     * @see darker(Color c, double factor)
     */
	public static Color darker(Color c) {
		// With FACTOR 0.9, (200, 100, 50) becomes (180, 90, 45). This is milder than
		// java.awt.Color.darker, which scales by 0.7.
		return darker(c,FACTOR);	
	}	
}
