package com.caltavel.ui.util;

import com.caltavel.ui.swing.KFileIcon;
import com.caltavel.util.Env;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/**
 * Helpers of the user interface: the platform, file icons and text cut to fit a width.
 */
public class Utilities {

    private static final String ELLIPSIS = "...";

    private static final Icon genericIcon = new KFileIcon(new Dimension(14, 16));

    /**
     * True when the os.name of this machine is the given name or holds it, e.g. "Mac OS X" or
     * "Windows".
     */
    public static boolean isOS(String name) {
        return Env.isOS(name);
    }

    public static boolean isWindowsOS() {
        return isOS(Env.WINDOWS);
    }

    /**
     * The system's icon for the file; the generic document icon where the system has none or the
     * file does not exist.
     */
    public static Icon getFileIcon(File file) {
        if (file != null && file.exists()) {
            try {
                Icon icon = FileSystemView.getFileSystemView().getSystemIcon(file);
                if (icon != null) {
                    return icon;
                }
            } catch (RuntimeException e) {
                // no system icon on this platform: the generic one below
            }
        }
        return getGenericIcon();
    }

    public static Icon getFileIcon(String path) {
        return getFileIcon(path == null ? null : new File(path));
    }

    public static Icon getGenericIcon() {
        return genericIcon;
    }

    /**
     * Cuts the text into at most maxLines lines that each fit width pixels in the font's metrics,
     * breaking at spaces where it can, and ends the last line with "..." where text is left over.
     * Lines are joined with '\n'. A width of 0 or less returns the text as it is.
     */
    public static String truncateString(String text, int width, int maxLines, FontMetrics fm) {
        // Text that already fits is returned as one unchanged line, as is text with a maxLines
        // below 1.
        if (text == null || width <= 0 || maxLines < 1 || fm.stringWidth(text) <= width) {
            return text;
        }
        StringBuffer result = new StringBuffer();
        String rest = text;
        for (int line = 1; line <= maxLines && rest.length() > 0; line++) {
            if (line > 1) {
                result.append('\n');
            }
            if (line == maxLines) {
                result.append(fitWithEllipsis(rest, width, fm));
                break;
            }
            int end = fittingLength(rest, width, fm);
            if (end == rest.length()) {
                result.append(rest);
                break;
            }
            // The search includes index end, so a space right at the cut counts. A space at index
            // 0 is ignored, so a first word too wide is cut mid-word. E.g. "hello world" cut at 7
            // gives "hello" and then "world".
            int space = rest.lastIndexOf(' ', end);
            if (space > 0) {
                end = space;
            }
            result.append(rest.substring(0, end));
            // trim drops the space the line broke at; a rest of only blanks ends the loop.
            rest = rest.substring(end).trim();
        }
        return result.toString();
    }

    /** The number of leading characters of text that fit width. */
    private static int fittingLength(String text, int width, FontMetrics fm) {
        int n = 0;
        // Each prefix is measured afresh, so the cost grows with the square of the length that
        // fits.
        while (n < text.length() && fm.stringWidth(text.substring(0, n + 1)) <= width) {
            n++;
        }
        // At least one character, so a single character wider than width still moves rest on and
        // the loop ends.
        return Math.max(n, 1);
    }

    private static String fitWithEllipsis(String text, int width, FontMetrics fm) {
        if (fm.stringWidth(text) <= width) {
            return text;
        }
        int n = text.length();
        // n can reach 0, giving "..." alone even when that is wider than width.
        while (n > 0 && fm.stringWidth(text.substring(0, n) + ELLIPSIS) > width) {
            n--;
        }
        return text.substring(0, n) + ELLIPSIS;
    }
}
