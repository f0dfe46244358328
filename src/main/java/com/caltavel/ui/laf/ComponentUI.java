/*
 * Abstract delegate contract for KComponent objects: subclasses install and uninstall
 * per-component settings, paint the component and supply its outline shape.
 */
package com.caltavel.ui.laf;

import com.caltavel.ui.KComponent;

import java.awt.Graphics;
import java.awt.Shape;

public abstract class ComponentUI {

	public abstract void installUI(KComponent component);

	public abstract void uninstallUI(KComponent component);

	public abstract void paint(Graphics g, KComponent component);

	public abstract Shape getShape(KComponent component);

}
