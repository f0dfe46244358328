/*
 * A non-editable KCompositeIcon for documents that starts with a generic 24x32 file icon and can
 * switch to a picture chosen by file extension. Those pictures come from the shared Resources
 * lookup and are shrunk to 35 percent with createScaledImage before being set.
 */
package com.caltavel.ui;

import com.caltavel.ui.util.Resources;

import java.awt.Dimension;
import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public class KDocument extends KCompositeIcon implements
		Serializable {

	private static transient Logger LOG = Logger
			.getLogger(KDocument.class);

	public static final Icon defaultDocIcon = new com.caltavel.ui.swing.KFileIcon(
			new Dimension(24, 32));
	public KDocument() {
		setIcon(defaultDocIcon);
		setIsEditable(false);
	}
	
	/**
	 * Lowercasing makes the match case-insensitive. Extensions include the leading dot, except
	 * "web", which is matched bare. Every branch reassigns the icon, so null or unknown extensions
	 * get plain.png instead of defaultDocIcon.
	 */
	public void setIconForFileExt(String ext) {
		LOG.debug("SET THE ICON: " + ext);
		Icon icon = defaultDocIcon;
		if (ext != null) { ext = ext.toLowerCase(); }
		double scale = .35;

		if (".doc".equals(ext)) {
			icon = getScaledImageIcon("doc.png", scale);
		} else if (".xls".equals(ext)) {
			icon = getScaledImageIcon("xls.png", scale);
		} else if (".ppt".equals(ext)) {
			icon = getScaledImageIcon("ppt.png", scale);
		} else if (".html".equals(ext)) {
			icon = getScaledImageIcon("http.png", scale);
		} else if ("web".equals(ext)) {
			icon = getScaledImageIcon("http.png", scale);
		} else if (".txt".equals(ext) || ".text".equals(ext)) {
			icon = getScaledImageIcon("txt.png", scale);
		} else if (".pdf".equals(ext)) {
			icon = getScaledImageIcon("pdf.png", scale);
		} else if (".jpg".equals(ext) || ".jpeg".equals(ext)) {
			icon = getScaledImageIcon("doc.png", scale);
		} else if (".gif".equals(ext)) {
			icon = getScaledImageIcon("gif.png", scale);
		} else if (".png".equals(ext)) {
			icon = getScaledImageIcon("png.png", scale);
		} else if (".rtf".equals(ext)) {
			icon = getScaledImageIcon("rtf.png", scale);
		} else {
			icon = getScaledImageIcon("plain.png", scale);
		}
		setIcon(icon);
	}

	/**
	 * Builds a new scaled copy on every call; nothing is cached.
	 */
	private ImageIcon getScaledImageIcon(String name, double scale) {
		ImageIcon icon = Resources.getInstance().getIconResource(name);

		return new ImageIcon(createScaledImage(icon.getImage(), scale));
	}

	public int getType() {
		return DOCUMENT;
	}

}
