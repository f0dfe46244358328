/*
 * A JProgressBar whose two constructors both install KCircularProgressBarUI through init, using
 * the default or the given range.
 */
package com.caltavel.ui.swing;

import javax.swing.JProgressBar;

public class KCircularProgressBar extends JProgressBar
{
	public KCircularProgressBar()
	{
		init();
	}

	public KCircularProgressBar(final int min, final int max)
	{
		super(min, max);
		init();
	}

	public void init()
	{
		setUI(KCircularProgressBarUI.createUI(this));
	}
}
