/*
 * Builds the java.awt.GradientPaint fills that the Swing component painters use, with one static
 * method for each component and state, such as normal, highlight, pressed, disabled or selected.
 * Each method takes the component's extent, usually its height h, and returns a new two-color
 * paint whose end colors come from KColor constants, sometimes brightened or darkened first. Most
 * paints run down the y axis from 0 toward the extent. When vertical is true, the scroll bar and
 * spinner paints run along x instead, and the background and toolbar paints are cyclic. Nothing is
 * cached, so every call allocates a fresh paint.
 */
package com.caltavel.ui.swing;

import com.caltavel.ui.util.Utilities;

import java.awt.GradientPaint;

/**
 * KGradientFactory.java
 * 
 * This class provides a common method for getting a
 * Paint object for components
 */

public class KGradientFactory
{
	/**
	 * Plain button fill: color one at y=0 fades to color two at y=h. This constructor makes an
	 * acyclic paint, so any rows painted below h keep color two.
	 */
	public static GradientPaint
	getButtonGradient(final int h)
	{
		return new GradientPaint(0,0,KColor.BUTTON_COLOR_ONE,0,h,KColor.BUTTON_COLOR_TWO);
	}
	
	public static GradientPaint
	getButtonHighlightGradient(final int h)
	{
		return new GradientPaint(
				0,0,
				KColor.BUTTON_HIGHLIGHT_COLOR_ONE, 
				0,h,
				KColor.BUTTON_HIGHLIGHT_COLOR_TWO);		
	}
	
	public static GradientPaint
	getButtonPressedGradient(final int h)
	{
		// Starting at h/4 keeps the top quarter a flat pressed color one before the fade begins.
		// For h=20 the fade runs from y=5 to y=20.
		return new GradientPaint(
				0,h/4,
				KColor.BUTTON_PRESSED_COLOR_ONE, 
				0,h,
				KColor.BUTTON_PRESSED_COLOR_TWO);	
	}
	
	public static GradientPaint
	getButtonPressedHighlightGradient(final int h)
	{
		return new GradientPaint(
				0,0,
				KColor.BUTTON_PRESSED_HIGHLIGHT_COLOR_ONE, 
				0,h,
				KColor.BUTTON_PRESSED_HIGHLIGHT_COLOR_TWO);		
	}
	
	public static GradientPaint
	getButtonDisabledGradient(final int h)
	{
		// The disabled look is the normal button colors passed through KColor.brighter, so
		// changing BUTTON_COLOR_ONE or BUTTON_COLOR_TWO also changes this state.
		return new GradientPaint(
			0,0,
			KColor.brighter(KColor.BUTTON_COLOR_ONE), 
			0,h,
			KColor.brighter(KColor.BUTTON_COLOR_TWO));
	}
	
	public static GradientPaint
	getButtonDisabledPressedGradient(final int h)
	{
		// Uses the pressed colors unchanged but starts at y=0, unlike getButtonPressedGradient,
		// which starts at h/4.
		return new GradientPaint(
			0,0, 
			KColor.BUTTON_PRESSED_COLOR_ONE, 
			0,h,
			KColor.BUTTON_PRESSED_COLOR_TWO);		
	}
	
	/**
	 * Checkbox Gradient Methods
	 */
	
	public static GradientPaint
	getCheckBoxGradient(final int h)
	{
		 // Ending at h + h/3 stretches the fade past the box, so the bottom edge gets only part of
		 // the way to color two. For h=12 the end is y=16, and the last row sits about three
		 // quarters of the way along.
		 return new GradientPaint(
			0,0, 
			KColor.CHECK_BOX_COLOR_ONE, 
			0, h + h/3,
			KColor.CHECK_BOX_COLOR_TWO);		
	}
	
	public static GradientPaint
	getCheckBoxHighlightGradient(final int h)
	{
		return new GradientPaint(
			0,0,
			KColor.CHECK_BOX_HIGHLIGHT_COLOR_ONE, 
			0,h,
			KColor.CHECK_BOX_HIGHLIGHT_COLOR_TWO);		
	}
	
	public static GradientPaint
	getCheckBoxPressedGradient(final int h)
	{
		return new GradientPaint(
			0,0, 
			KColor.CHECK_BOX_PRESSED_COLOR_ONE, 
			0,h + h/3,
			KColor.CHECK_BOX_PRESSED_COLOR_TWO);		
	}
	
	public static GradientPaint
	getCheckBoxPressedHighlightGradient(final int h)
	{
		return new GradientPaint(
			0,0,
			KColor.CHECK_BOX_PRESSED_HIGHLIGHT_COLOR_ONE, 
			0,h,
			KColor.CHECK_BOX_PRESSED_HIGHLIGHT_COLOR_TWO);		
	}	
	
	public static GradientPaint
	getCheckBoxDisabledGradient(final int h)
	{
		// Color.brighter returns a new lighter Color, so the shared KColor constants are not
		// altered.
		return new GradientPaint(
			0,0,
			KColor.CHECK_BOX_COLOR_ONE.brighter(), 
			0,h + h/3,
			KColor.CHECK_BOX_COLOR_TWO.brighter());
	}
	
	public static GradientPaint
	getCheckBoxDisabledHighlightGradient(final int h)
	{
		return new GradientPaint(
			0,0,
			KColor.CHECK_BOX_HIGHLIGHT_COLOR_ONE.brighter(), 
			0,h,
			KColor.CHECK_BOX_HIGHLIGHT_COLOR_TWO.brighter());
	}

	/**
	 * RadioButtton Methods
	 */
	
	public static GradientPaint
	getRadioButtonGradient(final int h)
	{
		 // Same stretched end at h + h/3 as the check box, so a radio button of equal height
		 // shades the same way.
		 return new GradientPaint(
			0,0,
			KColor.RADIO_BUTTON_COLOR_ONE, 
			0, h + h/3,
			KColor.RADIO_BUTTON_COLOR_TWO);	
	}
	
	public static GradientPaint
	getRadioButtonHighlightGradient(final int h)
	{
		return new GradientPaint(
			0,0,
			KColor.RADIO_BUTTON_HIGHLIGHT_COLOR_ONE, 
			0,h,
			KColor.RADIO_BUTTON_HIGHLIGHT_COLOR_TWO);		
	}
	
	public static GradientPaint
	getRadioButtonPressedGradient(final int h)
	{
		return new GradientPaint(
			0,0, 
			KColor.RADIO_BUTTON_PRESSED_COLOR_ONE,
			0,h + h/3,
			KColor.RADIO_BUTTON_PRESSED_COLOR_TWO);		
	}
	
	public static GradientPaint
	getRadioButtonPressedHighlightGradient(final int h)
	{
		return new GradientPaint(
			0,0,
			KColor.RADIO_BUTTON_PRESSED_HIGHLIGHT_COLOR_ONE, 
			0,h,
			KColor.RADIO_BUTTON_PRESSED_HIGHLIGHT_COLOR_TWO);		
	}	
	
	public static GradientPaint
	getRadioButtonDisabledGradient(final int h)
	{
		return new GradientPaint(
			0,0,
			KColor.RADIO_BUTTON_COLOR_ONE.brighter(), 
			0,h + h/3,
			KColor.RADIO_BUTTON_COLOR_TWO.brighter());
	}
	
	public static GradientPaint
	getRadioButtonDisabledHighlightGradient(final int h)
	{
		return new GradientPaint(
			0,0,
			KColor.RADIO_BUTTON_HIGHLIGHT_COLOR_ONE.brighter(), 
			0,h,
			KColor.RADIO_BUTTON_HIGHLIGHT_COLOR_TWO.brighter());
	}
	
	/**
	 * Background Paints
	 */
	
	public static GradientPaint
	getBackgroundGradient(final int h)
	{
		// The trailing true makes the paint cyclic: past y=h the colors run back from two to one
		// and repeat, so a fill taller than h is banded instead of flat below h.
		return new GradientPaint(
			0,0,
			KColor.BACKGROUND_COLOR_ONE,
			0,h,
			KColor.BACKGROUND_COLOR_TWO, true);	
	}
	
	public static GradientPaint
	getBackgroundRolloverGradient(final int h)
	{
		return new GradientPaint(
			0,0,
			KColor.BACKGROUND_ROLLOVER_COLOR_ONE,
			0,h,
			KColor.BACKGROUND_ROLLOVER_COLOR_TWO, true);	
	}	
	
	public static GradientPaint
	getBackgroundTabbedPaneGradient(final int h)
	{
		// Same as getBackgroundGradient except that the end color goes through KColor.darker with
		// 0.97.
		return new GradientPaint(
			0,0,
			KColor.BACKGROUND_COLOR_ONE,
			0,h,
			KColor.darker(KColor.BACKGROUND_COLOR_TWO, 0.97), true);	
	}
	
	/**
	 * ToolBar Methods
	 */

	public static GradientPaint
	getToolBarTextButtonRolloverBackgroundGradient(final int h)
	{
		// Also cyclic, like the background paints, so a toolbar button taller than h repeats the
		// fade.
		return new GradientPaint(0,0,KColor.TOOLBAR_TEXT_BUTTON_BACKGROUND_ROLLOVER_COLOR_ONE,
				0,h,KColor.TOOLBAR_TEXT_BUTTON_BACKGROUND_ROLLOVER_COLOR_TWO, true);
	}
	
	public static GradientPaint
	getToolBarTextButtonPressedBackgroundGradient(final int h)
	{
		return new GradientPaint(0,0,KColor.TOOLBAR_TEXT_BUTTON_BACKGROUND_PRESSED_COLOR_ONE,
				0,h,KColor.TOOLBAR_TEXT_BUTTON_BACKGROUND_PRESSED_COLOR_TWO, true);	
	}
	
	/**
	 * ScrollBar Methods
	 */
	
	public static GradientPaint
	getScrollBarArrowGradient(final int w, final boolean vertical)
	{
		// When vertical is true the fade runs along x from 0 to w-3, and otherwise along y. For
		// w=16 the end point is 13, so the last three pixels stay color two.
		if(vertical)
		return new GradientPaint(0,0,KColor.SCROLLBAR_ARROW_COLOR_ONE,w-3, 0,KColor.SCROLLBAR_ARROW_COLOR_TWO);
	
		return new GradientPaint(0,0,KColor.SCROLLBAR_ARROW_COLOR_ONE,0,w-3,KColor.SCROLLBAR_ARROW_COLOR_TWO);
	}
	
	public static GradientPaint
	getScrollBarArrowHighlightGradient(final int w, final boolean vertical)
	{
		// The highlight fades over only about half the extent: for w=16 the end is w/2-1 = 7.
		if(vertical)
		return new GradientPaint(0,0,KColor.SCROLLBAR_ARROW_HIGHLIGHT_COLOR_ONE,w/2-1, 0,KColor.SCROLLBAR_ARROW_HIGHLIGHT_COLOR_TWO);
		
		return new GradientPaint(0,0,KColor.SCROLLBAR_ARROW_HIGHLIGHT_COLOR_ONE,0, w/2-1,KColor.SCROLLBAR_ARROW_HIGHLIGHT_COLOR_TWO);
	}
	
	public static GradientPaint
	getScrollBarArrowPressedGradient(final int w, final boolean vertical)
	{
		if(vertical)
		return new GradientPaint(0,0,KColor.SCROLLBAR_ARROW_PRESSED_COLOR_ONE,w-3, 0,KColor.SCROLLBAR_ARROW_PRESSED_COLOR_TWO);
		
		return new GradientPaint(0,0,KColor.SCROLLBAR_ARROW_PRESSED_COLOR_ONE,0, w-3,KColor.SCROLLBAR_ARROW_PRESSED_COLOR_TWO);
	}
	
	public static GradientPaint
	getScrollBarArrowPressedHighlightGradient(final int w, final boolean vertical)
	{
		if(vertical)
		return new GradientPaint(0,0,KColor.SCROLLBAR_ARROW_PRESSED_HIGHLIGHT_COLOR_ONE,w/2 - 1,0,KColor.SCROLLBAR_ARROW_PRESSED_HIGHLIGHT_COLOR_TWO);
		
		return new GradientPaint(0,0,KColor.SCROLLBAR_ARROW_PRESSED_HIGHLIGHT_COLOR_ONE,0,w/2 - 1,KColor.SCROLLBAR_ARROW_PRESSED_HIGHLIGHT_COLOR_TWO);
	}
	
	public static GradientPaint
	getScrollBarArrowDisabledGradient(final int w, final boolean vertical)
	{
		// Disabled arrows reuse the normal arrow colors made brighter, with the same w-3 end point
		// as getScrollBarArrowGradient.
		if(vertical)
		return new GradientPaint(
			0,0,KColor.SCROLLBAR_ARROW_COLOR_ONE.brighter(),
			w-3, 0,KColor.SCROLLBAR_ARROW_COLOR_TWO.brighter());		
		
		return new GradientPaint(
				0,0,KColor.SCROLLBAR_ARROW_COLOR_ONE.brighter(),
				0, w-3, KColor.SCROLLBAR_ARROW_COLOR_TWO.brighter());		
	}
	
	public static GradientPaint
	getScrollBarArrowDisabledHighlightGradient(final int w, final boolean vertical)
	{
		if(vertical)
		return new GradientPaint(
			0,0,KColor.SCROLLBAR_ARROW_HIGHLIGHT_COLOR_ONE.brighter(),
			w/2-1, 0,KColor.SCROLLBAR_ARROW_HIGHLIGHT_COLOR_TWO.brighter());		
			
		return new GradientPaint(
			0,0,KColor.SCROLLBAR_ARROW_HIGHLIGHT_COLOR_ONE.brighter(),
			0, w/2-1, KColor.SCROLLBAR_ARROW_HIGHLIGHT_COLOR_TWO.brighter());
	
	}
	
	public static GradientPaint 
	getScrollBarTrackGradient(final int w, final boolean vertical)
	{
		if(vertical)
		return new GradientPaint(0,0,KColor.SCROLLBAR_TRACK_COLOR_ONE,w/2, 0,KColor.SCROLLBAR_TRACK_COLOR_TWO);
		
		
		return new GradientPaint(0,0,KColor.SCROLLBAR_TRACK_COLOR_ONE,0, w/2,KColor.SCROLLBAR_TRACK_COLOR_TWO);
	}
	
	public static GradientPaint 
	getScrollBarTrackDisabledGradient(final int w, final boolean vertical)
	{
		if(vertical)
		return new GradientPaint(0,0,KColor.SCROLLBAR_TRACK_DISABLED_COLOR_ONE,w/2, 0,KColor.SCROLLBAR_TRACK_COLOR_TWO);
		
		
		return new GradientPaint(0,0,KColor.SCROLLBAR_TRACK_DISABLED_COLOR_ONE,0, w/2,KColor.SCROLLBAR_TRACK_COLOR_TWO);
	}
	
	public static GradientPaint
	getScrollBarThumbGradient(final int size, final boolean vertical)
	{
		// For a vertical thumb the fade runs along x from 2 to size-2, which leaves a 2-pixel
		// margin at each side. For size=16 that is x=2 to x=14. A horizontal thumb uses the same
		// numbers on y.
		int x = vertical ? 2 : 0;
		int x1 = vertical ? size-2 : 0;
		int y = vertical ? 0 : 2;
		int y1 = vertical ? 0 : size-2;
		
		// Thumbs take the button pressed colors, so they match a pressed button.
		return new GradientPaint(x,y,KColor.BUTTON_PRESSED_COLOR_ONE, x1,y1,KColor.BUTTON_PRESSED_COLOR_TWO);
	}
	
	public static GradientPaint
	getScrollBarThumbHighlightGradient(final int size, final boolean vertical)
	{
		int x = 0;
		// size - size/3 ends the highlight near two thirds of the extent: for size=15 it ends at
		// 10, and for size=16 integer division gives 11.
		int x1 = vertical ? size-(size/3) : 0;
		int y = 0;
		int y1 = vertical ? 0 : size-(size/3);

		
		return new GradientPaint(x,y,KColor.BUTTON_PRESSED_HIGHLIGHT_COLOR_ONE, x1,y1,KColor.BUTTON_PRESSED_HIGHLIGHT_COLOR_TWO);
			
	}
	
	/**
	 * Table Header Methods
	 */
	
	public static GradientPaint
	getTableHeaderCellGradient(final int h)
	{
		// Ending at h-3 leaves the bottom three rows in color two.
		return new GradientPaint(
			0,0,
			KColor.TABLE_HEADER_CELL_COLOR_ONE,
			0,h-3,
			KColor.TABLE_HEADER_CELL_COLOR_TWO);	
	}	
		
	public static GradientPaint
	getTableHeaderCellHighlightGradient(final int h)
	{
		// The highlight covers only the upper half: for h=20 it fades from 0 to h/2 - 1 = 9.
		return new GradientPaint(
			0,0, 
			KColor.TABLE_HEADER_CELL_HIGHLIGHT_COLOR_ONE, 
			0,h/2 - 1,
			KColor.TABLE_HEADER_CELL_HIGHLIGHT_COLOR_TWO);		
	}
	
	public static GradientPaint
	getTableHeaderCellSelectedGradient(final int h)
	{

    	// The branches differ only in the brightening factor for the start color: 0.8 when
    	// Utilities.isOS reports Mac OS X, 0.75 otherwise. Both end at h-3.
    	if(Utilities.isOS("Mac OS X"))
		return new GradientPaint(
			0,0, 
			KColor.brighter(KColor.BUTTON_PRESSED_COLOR_ONE, 0.8), 
			0,h-3,
			KColor.BUTTON_PRESSED_COLOR_TWO);		

		return new GradientPaint(
				0,0, 
				KColor.brighter(KColor.BUTTON_PRESSED_COLOR_ONE, 0.75), 
				0,h-3,
				KColor.BUTTON_PRESSED_COLOR_TWO);		

	}
	
	public static GradientPaint
	getTableHeaderCellSelectedHighlightGradient(final int h)
	{
    	// On Mac OS X both end colors pass through KColor.brighter, and elsewhere the raw pressed
    	// highlight colors are used. In both cases the fade ends at h/2 + 2, for example y=12 when
    	// h=20.
    	if(Utilities.isOS("Mac OS X"))
    	return new GradientPaint(
			0,0, 				
			KColor.brighter(KColor.BUTTON_PRESSED_HIGHLIGHT_COLOR_ONE), 
			0,h/2 + 2,
			KColor.brighter(KColor.BUTTON_PRESSED_HIGHLIGHT_COLOR_TWO));		

    	return new GradientPaint(
			0,0, 
			KColor.BUTTON_PRESSED_HIGHLIGHT_COLOR_ONE, 
			0,h/2 + 2,
			KColor.BUTTON_PRESSED_HIGHLIGHT_COLOR_TWO);		
	}

	/**
	 * ComboBox Methods
	 */
	
	public static GradientPaint
	getComboBoxCellGradient(final int h)
	{
		// Only the start color is brightened, by 0.75, so the cell's top is lighter than a plain
		// button's.
		return new GradientPaint(
			0,0,
			KColor.brighter(KColor.BUTTON_COLOR_ONE,0.75),
			0,h,
			KColor.BUTTON_COLOR_TWO);		
	}
	
	public static GradientPaint
	getComboBoxCellHighlightGradient(final int h)
	{
		return new GradientPaint(
			0,0,
			KColor.BUTTON_HIGHLIGHT_COLOR_ONE,
			0,h,
			KColor.BUTTON_HIGHLIGHT_COLOR_TWO);		
	}
	
	public static GradientPaint
	getComboBoxArrowButtonGradient(final int h)
	{
		return new GradientPaint(
				0,h/4,
				KColor.BUTTON_PRESSED_COLOR_ONE, 
				0,h,
				KColor.BUTTON_PRESSED_COLOR_TWO);		
	}
	
	public static GradientPaint
	getComboBoxArrowButtonHighlightGradient(final int h)
	{
		return new GradientPaint(
				0,0,
				KColor.BUTTON_PRESSED_HIGHLIGHT_COLOR_ONE, 
				0,h,
				KColor.BUTTON_PRESSED_HIGHLIGHT_COLOR_TWO);		
	}
	
	public static GradientPaint
	getComboBoxArrowButtonDisabledGradient(final int h)
	{
		// The disabled arrow button uses the plain button colors, the same paint that
		// getButtonGradient builds.
		return new GradientPaint(
			0,0,
			KColor.BUTTON_COLOR_ONE,
			0,h,
			KColor.BUTTON_COLOR_TWO);		
	}
	
	public static GradientPaint
	getComboBoxArrowButtonHighlightDisabledGradient(final int h)
	{
		return new GradientPaint(
			0,0,
			KColor.BUTTON_HIGHLIGHT_COLOR_ONE,
			0,h,
			KColor.BUTTON_HIGHLIGHT_COLOR_TWO);		
	}
	
	/**
	 * Slider Thumb Methods
	 */
	
	public static GradientPaint
	getSliderThumbPressedGradient(final int h)
	{
		// The pressed slider thumb is the button pressed paint, including the h/4 start, with both
		// colors darkened.
		return new GradientPaint(
			0,h/4,
			KColor.darker(KColor.BUTTON_PRESSED_COLOR_ONE), 
			0,h,
			KColor.darker(KColor.BUTTON_PRESSED_COLOR_TWO));		
	}
	
	public static GradientPaint
	getSliderThumbPressedHighlightGradient(final int h)
	{
		return new GradientPaint(
				0,0,
				KColor.darker(KColor.BUTTON_PRESSED_HIGHLIGHT_COLOR_ONE), 
				0,h,
				KColor.darker(KColor.BUTTON_PRESSED_HIGHLIGHT_COLOR_TWO));		
	}

	/**
	 * Progress Bar Methods
	 */
	
	public static GradientPaint
	getProgressBarGradient(final int h)
	{
	 	return new GradientPaint(
			0,0, 
			KColor.BUTTON_COLOR_ONE, 
			0, h,
			KColor.BUTTON_COLOR_TWO);	
   	}
   	
   	public static GradientPaint
    getProgressBarHighlightGradient(final int h)
	{
		return new GradientPaint(
			0,0,
			KColor.BUTTON_HIGHLIGHT_COLOR_ONE, 
			0,h,
			KColor.BUTTON_HIGHLIGHT_COLOR_TWO);		
	}
   	
	/**
	 * ToggleButton Methods
	 */
	
	public static GradientPaint
	getToggleButtonGradient(final int h)
	{
		return new GradientPaint(0,0,KColor.BUTTON_COLOR_ONE,0,h,KColor.BUTTON_COLOR_TWO);
	}
	
	public static GradientPaint
	getToggleButtonHighlightGradient(final int h)
	{
		return new GradientPaint(
				0,0,
				KColor.BUTTON_HIGHLIGHT_COLOR_ONE, 
				0,h,
				KColor.BUTTON_HIGHLIGHT_COLOR_TWO);		
	}
	
	public static GradientPaint
	getToggleButtonPressedGradient(final int h)
	{
		// Both ends are darkened by the same 0.85 factor, so the fade keeps its shape and is only
		// shaded down.
		return new GradientPaint(
			0,0,
			KColor.darker(KColor.BUTTON_COLOR_ONE, 0.85), 
			0,h,
			KColor.darker(KColor.BUTTON_COLOR_TWO, 0.85));
	}
	
	public static GradientPaint
	getToggleButtonPressedHighlightGradient(final int h)
	{
		return new GradientPaint(
			0,0,
			KColor.darker(KColor.BUTTON_HIGHLIGHT_COLOR_ONE),
			0,h,
			KColor.darker(KColor.BUTTON_HIGHLIGHT_COLOR_TWO));		
	}
	
	public static GradientPaint
	getToggleButtonSelectedGradient(final int h)
	{
		
		// A selected toggle paints exactly like getButtonPressedGradient, flat for the top quarter
		// and then fading to y=h.
		return new GradientPaint(
				0,h/4, 
				KColor.BUTTON_PRESSED_COLOR_ONE,
				0,h,
				KColor.BUTTON_PRESSED_COLOR_TWO);		
	}
	
	
	public static GradientPaint
	getToggleButtonSelectedHighlightGradient(final int h)
	{
		return new GradientPaint(
				0,0,
				KColor.BUTTON_PRESSED_HIGHLIGHT_COLOR_ONE, 
				0,h,
				KColor.BUTTON_PRESSED_HIGHLIGHT_COLOR_TWO);		
	}

	public static GradientPaint
	getSpinnerButtonGradient(final int h)
	{
		// Spinner buttons reuse the vertical scroll-bar arrow paints, so h is used as the width
		// and the fade runs along x. For h=20 it ends at x=17, and the three methods below follow
		// the same mapping.
		return getScrollBarArrowGradient(h, true);
	}

	public static GradientPaint
	getSpinnerButtonHighlightGradient(final int h)
	{
		// Through the arrow highlight this fades over h/2-1, for example 9 pixels when h=20.
		return getScrollBarArrowHighlightGradient(h, true);
	}

	public static GradientPaint
	getSpinnerButtonPressedGradient(final int h)
	{
		return getScrollBarArrowPressedGradient(h, true);
	}

	public static GradientPaint
	getSpinnerButtonPressedHighlightGradient(final int h)
	{
		return getScrollBarArrowPressedHighlightGradient(h, true);
	}
}
