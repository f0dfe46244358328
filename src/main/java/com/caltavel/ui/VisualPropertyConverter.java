/*
 * Converts AWT drawing values (colors, fonts, strokes, insets, points, rectangles, dimensions,
 * affine transforms) and boxed numbers and booleans to and from comma-separated text. Each type
 * has a convertFromString overload that returns the caller's default on null or unparseable input.
 * A matching convertToString overload writes the fields in the order the parser reads them. Two
 * Object overloads dispatch by runtime type, the parser choosing by the type of the default. The
 * two map methods apply these per key, one turning text into typed values with defaults from
 * KComposite constants, the other turning typed values into text.
 */
package com.caltavel.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Utility Class to Convert Property Map to String Values
 * and vice-versa.
 */
public class VisualPropertyConverter {

    /**
     * Used only by convertPropertiesToStringValues, which logs each key and its converted text at
     * debug level.
     */
    private static transient Logger LOG = Logger.getLogger(VisualPropertyConverter.class);

    /**
     * Separates the fields of every compound format, so a field that itself contains a comma
     * produces too many parts and the parser falls back to the default.
     */
    private static final String DELIMITER = ",";
	
	/**
	 * Expects four floats in the range 0.0 to 1.0 for red, green, blue and alpha, for example
	 * "1.0,0.5,0.0,1.0". A component outside that range makes the Color constructor throw, and the
	 * catch returns the default.
	 */
	public Color convertFromString(String stringValue, Color defaultValue) {
		if (stringValue == null) return defaultValue;
		try {
			String values[] = stringValue.split(DELIMITER);
			if (values == null || values.length != 4) return defaultValue;

			return new Color(
					new Float(values[0].trim()).floatValue(), 
					new Float(values[1].trim()).floatValue(), 
					new Float(values[2].trim()).floatValue(), 
					new Float(values[3].trim()).floatValue());
		}
		catch (Exception e) {
			return defaultValue;
		}
	}

	public String convertToString(Color value) {
		// For an sRGB color this yields red, green, blue and alpha as floats from 0 to 1, which is
		// the order and range the parser reads back.
		float components[] = value.getComponents(null);
		StringBuffer result = new StringBuffer();
		result.append(components[0])
			  .append(DELIMITER)
			  .append(components[1])
			  .append(DELIMITER)
			  .append(components[2])
			  .append(DELIMITER)
			  .append(components[3]);
		return result.toString();
	}
	
	/**
	 * Expects "family,size", for example "Dialog,12". The style is always parsed as PLAIN, and the
	 * property maps keep bold and italic as separate boolean keys.
	 */
	public Font convertFromString(String stringValue, Font defaultValue) {
		if (stringValue == null) return defaultValue;
		try {
			String values[] = stringValue.split(DELIMITER);
			if (values == null || values.length != 2) return defaultValue;
			
			return new Font(values[0].trim(), Font.PLAIN, new Integer(values[1].trim()).intValue());
		}
		catch (Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * Writes only the family and the integer point size, because the style is not part of this
	 * format.
	 */
	public String convertToString(Font value) {
		StringBuffer result = new StringBuffer();
		result.append(value.getFamily())
			  .append(DELIMITER)
			  .append(value.getSize());
		return result.toString();
	}

	/**
	 * Expects width,cap,join,miterLimit,{dashes},phase, for example "2.0,0,0,10.0,{4.0,2.0},0.0".
	 * The cap and join are integer codes, and empty braces mean there is no dash pattern.
	 */
	public BasicStroke convertFromString(String stringValue, BasicStroke defaultValue) {
		if (stringValue == null) return defaultValue;
		try {
			int open = stringValue.indexOf('{');
			int close = stringValue.lastIndexOf('}');
			// Replaces the braced section with "{}" before splitting, so commas inside the dash
			// list do not change the field count. The example above becomes six fields. Text
			// without braces makes substring throw, and the catch returns the default.
			String values[] = (stringValue.substring(0, open) + "{}" + stringValue.substring(close + 1)).split(DELIMITER);
			if (values == null || values.length != 6) return defaultValue;

			// Takes the braced section from the original text, because the split copy holds only
			// the "{}" placeholder.
			String dashArrayString = stringValue.substring(open, close + 1);
			
			// Strip out braces...
			dashArrayString = dashArrayString.substring(1, dashArrayString.length() - 1);
			
			// Stays null for empty braces, and BasicStroke then draws a solid line.
			float dashArray[] = null;
			if (dashArrayString.trim().length() != 0) {
				String dashValues[] = dashArrayString.split(DELIMITER);
				dashArray = new float[dashValues.length];
				for (int i = 0; i < dashArray.length; i++)
					dashArray[i] = new Float(dashValues[i].trim()).floatValue();
			}

			// Skips values[4], the "{}" placeholder, and uses the parsed dash array in its place.
			// Invalid widths, codes or dashes make the constructor throw, and the catch returns
			// the default.
			return new BasicStroke(new Float(values[0].trim()).floatValue(),
						           new Integer(values[1].trim()).intValue(),
						           new Integer(values[2].trim()).intValue(),
						           new Float(values[3].trim()).floatValue(),
						           dashArray,
						           new Float(values[5].trim()).floatValue());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public String convertToString(BasicStroke value) {
		// A null dash array is written as "{}", which the parser turns back into null.
		float dashArray[] = value.getDashArray();
		String dashArrayStringVal = "";
		if (dashArray != null) {
			for (int i = 0; i < dashArray.length; i++) {
				// Joins the dash values with the delimiter, leaving none after the last one, so
				// "{4.0,2.0}" splits back into exactly two values.
				dashArrayStringVal += (dashArray[i] + ""); 
				if (i < (dashArray.length - 1))
					dashArrayStringVal += DELIMITER;
			}
		}

		StringBuffer result = new StringBuffer();
		result.append(value.getLineWidth())
			  .append(DELIMITER)
			  .append(value.getEndCap())
			  .append(DELIMITER)
			  .append(value.getLineJoin())
			  .append(DELIMITER)
			  .append(value.getMiterLimit())
			  .append(DELIMITER)
			  .append("{" + dashArrayStringVal + "}")
			  .append(DELIMITER)
			  .append(value.getDashPhase());
		return result.toString();
	}

	/**
	 * Expects top,left,bottom,right as integers, the same order the Insets constructor takes.
	 */
	public Insets convertFromString(String stringValue, Insets defaultValue) {
		if (stringValue == null) return defaultValue;
		try {
			String values[] = stringValue.split(DELIMITER);
			if (values == null || values.length != 4) return defaultValue;

			
			return new Insets(new Integer(values[0].trim()).intValue(),
						      new Integer(values[1].trim()).intValue(),
						      new Integer(values[2].trim()).intValue(),
						      new Integer(values[3].trim()).intValue());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public String convertToString(Insets value) {
		StringBuffer result = new StringBuffer();
		result.append(value.top)
			  .append(DELIMITER)
			  .append(value.left)
			  .append(DELIMITER)
			  .append(value.bottom)
			  .append(DELIMITER)
			  .append(value.right);
		return result.toString();
	}

	/**
	 * Expects "x,y" as doubles. The result is always a Point2D.Double, whatever the subclass of
	 * the default.
	 */
	public Point2D convertFromString(String stringValue, Point2D defaultValue) {
		if (stringValue == null) return defaultValue;
		try {
			String values[] = stringValue.split(DELIMITER);
			if (values == null || values.length != 2) return defaultValue;
			
			return new Point2D.Double(new Double(values[0].trim()).doubleValue(),
									  new Double(values[1].trim()).doubleValue());
		} catch (Exception e) {			
			return defaultValue;
		}
	}

	public String convertToString(Point2D value) {
		StringBuffer result = new StringBuffer();
		result.append(value.getX())
			  .append(DELIMITER)
			  .append(value.getY());
		return result.toString();
	}

	/**
	 * Expects x,y,width,height as doubles, and always builds a Rectangle2D.Double.
	 */
	public Rectangle2D convertFromString(String stringValue, Rectangle2D defaultValue) {
		if (stringValue == null) return defaultValue;
		try {
			String values[] = stringValue.split(DELIMITER);
			if (values == null || values.length != 4) return defaultValue;
			
			return new Rectangle2D.Double(new Double(values[0].trim()).doubleValue(), 
										  new Double(values[1].trim()).doubleValue(),
										  new Double(values[2].trim()).doubleValue(),
										  new Double(values[3].trim()).doubleValue());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public String convertToString(Rectangle2D value) {
		StringBuffer result = new StringBuffer();
		result.append(value.getX())
			  .append(DELIMITER)
			  .append(value.getY())
			  .append(DELIMITER)
			  .append(value.getWidth())
			  .append(DELIMITER)
			  .append(value.getHeight());
		return result.toString();
	}

	/**
	 * Parses doubles and truncates them with intValue, because convertToString writes getWidth()
	 * and getHeight() as doubles. For example "640.0,480.0" becomes 640 by 480.
	 */
	public Dimension convertFromString(String stringValue, Dimension defaultValue) {
		if (stringValue == null) return defaultValue;
		try {
			String values[] = stringValue.split(DELIMITER);
			if (values == null || values.length != 2) return defaultValue;
			
			return new Dimension(new Double(values[0].trim()).intValue(),
							     new Double(values[1].trim()).intValue());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public String convertToString(Dimension value) {
		StringBuffer result = new StringBuffer();
		result.append(value.getWidth())
			  .append(DELIMITER)
			  .append(value.getHeight());
		return result.toString();
	}

	/**
	 * Expects the six values in getMatrix order (m00, m10, m01, m11, m02, m12), the same order the
	 * six-argument constructor takes.
	 */
	public AffineTransform convertFromString(String stringValue, AffineTransform defaultValue) {
		if (stringValue == null) return defaultValue;
		try {
			String values[] = stringValue.split(DELIMITER);
			if (values == null || values.length != 6) return defaultValue;
			
			return new AffineTransform(new Double(values[0].trim()).doubleValue(),
									   new Double(values[1].trim()).doubleValue(),
									   new Double(values[2].trim()).doubleValue(),
									   new Double(values[3].trim()).doubleValue(),
									   new Double(values[4].trim()).doubleValue(),
									   new Double(values[5].trim()).doubleValue());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public String convertToString(AffineTransform value) {
		double matrix[] = new double[6];
		value.getMatrix(matrix);
		StringBuffer result = new StringBuffer();
		result.append(matrix[0])
			  .append(DELIMITER)
			  .append(matrix[1])
			  .append(DELIMITER)
			  .append(matrix[2])
			  .append(DELIMITER)
			  .append(matrix[3])
			  .append(DELIMITER)
			  .append(matrix[4])
			  .append(DELIMITER)
			  .append(matrix[5]);
		return result.toString();
	}
	
	/**
	 * The Boolean constructor does not throw. Any text other than "true" in any case gives false,
	 * so unknown text yields false rather than the default.
	 */
	public Boolean convertFromString(String stringValue, Boolean defaultValue) {
		if (stringValue == null) return defaultValue;
		try {
			return new Boolean(stringValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public String convertToString(boolean value) {
		StringBuffer result = new StringBuffer();
		result.append(value);
		return result.toString();
	}
	
	/**
	 * Text is not trimmed here, so " 3", non-numeric text or a value beyond int range throws
	 * NumberFormatException and gives the default.
	 */
	public Integer convertFromString(String stringValue, Integer defaultValue) {
		if (stringValue == null) return defaultValue;
		try {
			return new Integer(stringValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public String convertToString(int value) {
		StringBuffer result = new StringBuffer();
		result.append(value);
		return result.toString();
	}
	
	public Double convertFromString(String stringValue, Double defaultValue) {
		if (stringValue == null) return defaultValue;
		try {
			return new Double(stringValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Passes non-null text through unchanged, and has no parsing step that could fail.
	 */
	public String convertFromString(String stringValue, String defaultValue) {
		if (stringValue != null) return stringValue;
		else return defaultValue;
	}

	public String convertToString(double value) {
		StringBuffer result = new StringBuffer();
		result.append(value);
		return result.toString();
	}

	public Float convertFromString(String stringValue, Float defaultValue) {
		if (stringValue == null) return defaultValue;
		try {
			return new Float(stringValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public String convertToString(float value) {
		StringBuffer result = new StringBuffer();
		result.append(value);
		return result.toString();
	}

	// Generic converter method; dispatches on the runtime type of the value.
	public String convertToString(Object value) {
		// Integer, Double, Float and Boolean use toString, which gives the same text as the
		// primitive overloads. Any other type returns null, and convertPropertiesToStringValues
		// treats that as "skip this key".
		if (value instanceof Color)
			return convertToString((Color)value);
		if (value instanceof Font)
			return convertToString((Font)value);
		if (value instanceof BasicStroke)
			return convertToString((BasicStroke)value);
		if (value instanceof Insets)
			return convertToString((Insets)value);
		if (value instanceof Point2D)
			return convertToString((Point2D)value);
		if (value instanceof Rectangle2D)
			return convertToString((Rectangle2D)value);
		if (value instanceof Dimension)
			return convertToString((Dimension)value);
		if (value instanceof AffineTransform)
			return convertToString((AffineTransform)value);
		if (value instanceof Integer)
			return value.toString();
		if (value instanceof Double)
			return value.toString();
		if (value instanceof Float)
			return value.toString();
		if (value instanceof Boolean)
			return value.toString();
		if (value instanceof String)
			return (String)value;
		return null;
	}
	
	public Object convertFromString(String stringValue, Object defaultValue) {
		// Chooses the parser from the runtime type of the default, so the default must be
		// non-null. A null default, or one of an unhandled type such as String, returns null
		// without looking at the text.
		if (defaultValue instanceof Color)
			return convertFromString(stringValue, (Color)defaultValue);
		if (defaultValue instanceof Font)
			return convertFromString(stringValue, (Font)defaultValue);
		if (defaultValue instanceof BasicStroke)
			return convertFromString(stringValue, (BasicStroke)defaultValue);
		if (defaultValue instanceof Insets)
			return convertFromString(stringValue, (Insets)defaultValue);
		if (defaultValue instanceof Point2D)
			return convertFromString(stringValue, (Point2D)defaultValue);
		if (defaultValue instanceof Rectangle2D)
			return convertFromString(stringValue, (Rectangle2D)defaultValue);
		if (defaultValue instanceof Dimension)
			return convertFromString(stringValue, (Dimension)defaultValue);
		if (defaultValue instanceof AffineTransform)
			return convertFromString(stringValue, (AffineTransform)defaultValue);
		if (defaultValue instanceof Integer)
			return convertFromString(stringValue, (Integer)defaultValue);
		if (defaultValue instanceof Double)
			return convertFromString(stringValue, (Double)defaultValue);
		if (defaultValue instanceof Float)
			return convertFromString(stringValue, (Float)defaultValue);
		if (defaultValue instanceof Boolean)
			return convertFromString(stringValue, (Boolean)defaultValue);
		return null;
	}

	/**
	 * This method assumes a Schematic interpretation of the Map; that
	 * is to say it has certain entries.
	 */
	public Map createPropertiesFromStringValues(Map sourceMap, Map resultMap) {
		// Entries are added to the caller's map when one is given. Existing entries stay unless a
		// converted key overwrites them, and the same map is returned.
		if (resultMap == null) {
			resultMap = new HashMap(sourceMap.size());
		}
		
		Set keys = sourceMap.keySet();
		// Copies the keys into a String array, so every key must be a String or toArray throws
		// ArrayStoreException.
		String keysArray[] = new String[keys.size()];
		keys.toArray(keysArray);

		for (int i = 0, length = keysArray.length; i < length; i++) {
			String key = keysArray[i];
			Object value = null;
			Object objKeyValue = sourceMap.get(key);
			String keyValue = null;
			// A value that is not a String is treated as absent, so that key gets its default.
			if (objKeyValue instanceof String) {
				keyValue = (String)objKeyValue;
			}
			
			// Only the names listed in this chain are converted. Any other key leaves value null
			// and is left out of the result.
			if (key.equals("bgColor"))  {
				value = convertFromString(keyValue, KComposite.DEFAULT_BG_COLOR);
			} else if (key.equals("bgColor2")) {
				value = convertFromString(keyValue, KComposite.DEFAULT_BG_COLOR2);
			} else if (key.equals("fgColor")) {
				value = convertFromString(keyValue, KComposite.DEFAULT_FG_COLOR);
			} else if (key.equals("borderColor")) {
				value = convertFromString(keyValue, KComposite.DEFAULT_BORDER_COLOR);
			} else if (key.equals("borderStroke")) {
				// Uses the same default as "stroke" below, and "borderColor" shares its default
				// with "strokePaint".
				value = convertFromString(keyValue, KComposite.DEFAULT_BORDER_STROKE);
			} else if (key.equals("font")) {
				value = convertFromString(keyValue, KComposite.DEFAULT_FONT);
			} else if (key.equals("bold")) {
				value = convertFromString(keyValue, new Boolean(false));
			} else if (key.equals("italic")) {
				value = convertFromString(keyValue, new Boolean(false));
			} else if (key.equals("underline")) {
				value = convertFromString(keyValue, new Boolean(false));
			} else if (key.equals("alignment")) {
				value = convertFromString(keyValue, new Integer(KComposite.DEFAULT_ALIGNMENT));
			} else if (key.equals("gradient")) {
				value = convertFromString(keyValue, new Boolean(false));
			} else if (key.equals("sides")) {
				value = convertFromString(keyValue, new Integer(KComposite.DEFAULT_SIDES));
			} else if (key.equals("cornerRadius")) {
				value = convertFromString(keyValue, new Integer(KComposite.DEFAULT_CORNER_RADIUS));
			} else if (key.equals("stroke")) {
				value = convertFromString(keyValue, KComposite.DEFAULT_BORDER_STROKE);
			} else if (key.equals("strokePaint")) {
				value = convertFromString(keyValue, KComposite.DEFAULT_BORDER_COLOR);
			} else if (key.equals("bounds")) {
				// An unparseable bounds value becomes an empty rectangle at the origin.
				value = convertFromString(keyValue, new Rectangle2D.Double(0.0, 0.0, 0.0, 0.0));
			} else if (key.equals("shape")) {
				value = convertFromString(keyValue, new Integer(0));
			} else if (key.equals("isTextVisible")) {
				value = convertFromString(keyValue, new Boolean(false));
			} else if (key.equals("lineDirection")) {
				value = convertFromString(keyValue, new Integer(3));
			} else if (key.equals("lineType")) {
				// The empty-string default selects the String overload, so lineType is copied as
				// text without parsing.
				value = convertFromString(keyValue, "");
			}
			
			// A null value means the key was not recognised, or its default was null, and no entry
			// is written.
			if (value != null)
				resultMap.put(key, value);
		}
		
		return resultMap;
	}

	/**
	 * Works as the reverse of createPropertiesFromStringValues, but converts every key through the
	 * generic convertToString rather than a fixed key list.
	 */
	public Map convertPropertiesToStringValues(Map sourceMap, Map resultMap) {
		if (resultMap == null) {
			resultMap = new HashMap(sourceMap.size());
		}
		
		Set keys = sourceMap.keySet();
		// Keys must be Strings here too, or toArray throws ArrayStoreException.
		String keysArray[] = new String[keys.size()];
		keys.toArray(keysArray);

		for (int i = 0, length = keysArray.length; i < length; i++) {
			String key = keysArray[i];
			String value = convertToString(sourceMap.get(key));
			LOG.debug("KEY = " + key + "; VALUE = " + value);
			// Values whose type the generic converter does not handle come back null and are left
			// out of the result.
			if (value != null)
				resultMap.put(key, value);
		}
		
		return resultMap;
	}
	
}
