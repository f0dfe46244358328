package com.caltavel.ui;

import com.caltavel.ui.laf.ComponentUI;
import com.caltavel.ui.outliner.Outliner;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.nodes.PImage;
import edu.umd.cs.piccolo.util.PAffineTransform;
import edu.umd.cs.piccolo.util.PBounds;
import edu.umd.cs.piccolo.util.PPaintContext;
import edu.umd.cs.piccolo.util.PPickPath;
import edu.umd.cs.piccolox.handles.PBoundsHandle;
import edu.umd.cs.piccolox.nodes.PStyledText;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public abstract class KComposite extends KComponent implements Serializable {
	// Font default properties
	public static Font DEFAULT_FONT = new Font("Arial", 0, 14);
	
	public static Insets DEFAULT_PADDING = new Insets(10, 16, 10, 16);
	public static Color DEFAULT_BG_COLOR = Color.WHITE;
	public static Color DEFAULT_BG_COLOR2 = Color.WHITE;
	public static Color DEFAULT_FG_COLOR = Color.BLACK;
	public static Color DEFAULT_BORDER_COLOR = Color.BLACK;
	public static BasicStroke DEFAULT_BORDER_STROKE = new BasicStroke(1.0f);
	public static BasicStroke DEFAULT_UNDERLINE_STROKE = new BasicStroke(1.0f);
	public static int DEFAULT_ALIGNMENT = StyleConstants.ALIGN_LEFT;
	public static int ALIGN_LEFT = StyleConstants.ALIGN_LEFT;
	public static int ALIGN_CENTER = StyleConstants.ALIGN_CENTER;
	public static int ALIGN_RIGHT = StyleConstants.ALIGN_RIGHT;
	public static Object STYLE_ITALIC =  StyleConstants.Italic;
	public static Object STYLE_BOLD =  StyleConstants.Bold;
	public static Object STYLE_UNDERLINE =  StyleConstants.Underline;
	public static int DEFAULT_SIDES = 4;
	public static int DEFAULT_CORNER_RADIUS = 10;

	public static String DEFAULT_FONT_NAME = "Arial";
	public static int DEFAULT_FONT_SIZE = 14;
	public static int DEFAULT_FONT_STYLE = Font.PLAIN;
	
	// Font properties
	protected Font font;
	public boolean fontIsBold;
	public boolean fontIsItalic;
	public boolean fontIsUnderline;

	// Component properties
	protected java.util.List bgColors;		// gradients, patterns, fill colors
	protected Color fgColor;
	protected Color borderColor;
	protected Stroke borderStroke;

	protected KStyledText styledText;
	protected PImage pImage;

	protected boolean autoTextResize;
	protected int textAlignment;
	protected boolean gradient;
	protected Insets padding;			// top, left, bottom, right

	private boolean paddingIsDirty;
	
	private String text;
	
	// Image properties
	private Image image;
	private int imageTextMargin = 4;
	private boolean multiLine = true;
		
	public KComposite() {
		super();		
		initComponents();		
	}
	
	public KComposite(Image image) {
		this.image = image;		
		initComponents();		
	}
	
	@Override
	public abstract Shape getShape();
	
	@Override
	public void setUI(ComponentUI ui) {		
		super.setUI(ui);
		if (styledText != null) {
			styledText.setBounds(getStyledTextBounds());			
			repaint();
		}
	}
	
	public void setImage(Image image) {
		this.image = image;
		if (image != null) {
			// TODO get image size constraints -- make static somewhere
			if (pImage == null) {
				pImage = new PImage(image);
				pImage.setBounds(getImageBounds());
				addChild(0, pImage);
			} else {
				pImage.setImage(image);
			}
		} else {
			removeChild(pImage);
			pImage = null;
		}
	}
	
	public Image getImage() {
		return image;
	}
	
	/*
	 * TODO Programmatically resize text area based on font (get from doc?)
	 */	
	public void setText(String text) {
		String old = this.text;
		this.text = text;
		styledText.setText(text);
		firePropertyChange("text", old, text);		
	}
	
	public String getText() {
		return text;
	}

	public void setGradient(boolean b) {
		boolean old = gradient;
		gradient = b;
		firePropertyChange("gradient", new Boolean(old), new Boolean(gradient));
	}
	
	public boolean hasGradient() {
		return gradient;
	}
	
	public void setMultiLine(boolean multiLine) {
		this.multiLine = multiLine;
	}
	
	public boolean getMultiLine() {
		return multiLine;
	}
	
	public boolean isEditing() {
		return getStyledText().isEditing();
	}
	
    /**
     * Set background color at given index of current set of background
     * colors.  This is used for gradients and fill patterns.
     * @param index
     * @param c
     */
    public void setBackgroundColor(int index, Color c) {
    	Color[] old = new Color[bgColors.size()];
    	bgColors.toArray(old);
		if (index >= bgColors.size() || index < 0) {
			bgColors.add(c);
		} else {
			bgColors.remove(index);
			bgColors.add(index, c);
		}
		Color[] colors = new Color[bgColors.size()];
		bgColors.toArray(colors);
        firePropertyChange("bgColors", old, colors);
    }
    
    /**
     * Set background color at first index of current set of background
     * colors.  This is used for gradients and fill patterns.
     * @param c
     */
    public void setBackgroundColor(Color c) {
		setBackgroundColor(0, c);
	}
    
    /**
     * Append background color to the end of current set of background
     * colors.  This is used for gradients and fill patterns.
     * @param c
     */
    public void addBackgroundColor(Color c) {  	
		setBackgroundColor(-1, c);
    }

    public Color getBackgroundColor(int index) {
    	if (index >= bgColors.size() || index < 0) {
    		return DEFAULT_BG_COLOR;
		} else {
			return (Color)bgColors.get(index);
		}
    }
    
    public Color getBackgroundColor() {
        return getBackgroundColor(0);
    }
    
	public List getBackgroundColors() {
		return bgColors;
	}

    /**
     * Foreground color used for text
     * @param c
     */
    public void setForegroundColor(Color c) {
        Color old = fgColor;
        fgColor = c;
        setFont(getFont(), c);
    	firePropertyChange("fgColor", old, fgColor);
    }
    
    public Color getForegroundColor() {
        if (fgColor != null) {
       		return fgColor;
        } else {
        	return DEFAULT_FG_COLOR;
        }
    }
    
    public void setBorderColor(Color c) {
        Color old = borderColor;
        borderColor = c;
        firePropertyChange("borderColor", old, borderColor);
    }
    
    public Color getBorderColor() {
        if (borderColor != null) {
        	return borderColor;
        } else {
        	return DEFAULT_BORDER_COLOR;
        }
    }

    public void setBorderStroke(Stroke s) {
        BasicStroke old = (BasicStroke) borderStroke;
        borderStroke = s;
        firePropertyChange("borderStroke", old, borderStroke);
    }
    
    public Stroke getBorderStroke() {
        if (borderStroke != null) {
        	return borderStroke;
        } else {
        	return DEFAULT_BORDER_STROKE;
        }
    }
	
	public void setFont(Font f) {
		Font old = font;
		setFont(f, getForegroundColor());
        firePropertyChange("font", old, font);
	}
	
	public void setFont(Font f, Color color) {
		if (f != null) {
			font = f;
			fgColor = color; // save
			DefaultStyledDocument doc = ((DefaultStyledDocument) styledText.getDocument());
			AttributeSet attributes = doc.getParagraphElement(0).getAttributes();
			SimpleAttributeSet sas = new SimpleAttributeSet(attributes);        	
			StyleConstants.setFontFamily(sas, f.getFamily());
			StyleConstants.setFontSize(sas, f.getSize());
			StyleConstants.setForeground(sas, color);
			StyleConstants.setBold(sas, fontIsBold);
			StyleConstants.setItalic(sas, fontIsItalic);
			StyleConstants.setUnderline(sas, fontIsUnderline);
			doc.setParagraphAttributes(0, doc.getLength(), sas, false);
			styledText.syncWithDocument();
		}
	}
	
	public Font getFont() {
		return font;
	}

	public void updateFont() {
        setFont(getFont());
        updateBounds();
	}

	// TODO set/add/remove properly alters various attributes (bold, italic, etc.)
	public void addStyle(Object style) {
		boolean old = false;
		String CHG_KEY = "";
		if (style.equals(StyleConstants.Bold)) {
			CHG_KEY = "bold";
			old = fontIsBold;
			fontIsBold = true;
		} else if (style.equals(StyleConstants.Italic)) {
			CHG_KEY = "italic";
			old = fontIsItalic;
			fontIsItalic = true;
		} else if (style.equals(StyleConstants.Underline)) {
			CHG_KEY = "underline";
			old = fontIsUnderline;
			fontIsUnderline = true;
		}
		updateFont();
        firePropertyChange(CHG_KEY, new Boolean(old), new Boolean(true));
	}
	
	// TODO set/add/remove properly alters various attributes (bold, italic, etc.)
	public void removeStyle(Object style) {
		boolean old = true;
		String CHG_KEY = "";
		if (style.equals(StyleConstants.Bold)) {
			CHG_KEY = "bold";
			old = fontIsBold;
			fontIsBold = false;
		} else if (style.equals(StyleConstants.Italic)) {
			CHG_KEY = "italic";
			old = fontIsItalic;
			fontIsItalic = false;
		} else if (style.equals(StyleConstants.Underline)) {
			CHG_KEY = "underline";
			old = fontIsUnderline;
			fontIsUnderline = false;
		}
		updateFont();
        firePropertyChange(CHG_KEY, new Boolean(old), new Boolean(false));
	}
	
	public void setTextAlignment(int alignment) {
		Integer old = new Integer(textAlignment);		
		textAlignment = alignment;
		DefaultStyledDocument doc = ((DefaultStyledDocument) styledText.getDocument());
		AttributeSet attributes = doc.getParagraphElement(0).getAttributes();
		SimpleAttributeSet sas = new SimpleAttributeSet(attributes);
		StyleConstants.setAlignment(sas, alignment);
		doc.setParagraphAttributes(0, doc.getLength(), sas, false);
		styledText.syncWithDocument();
        firePropertyChange("alignment", old, new Integer(textAlignment));
	}
	
	public int getTextAlignment() {
		return textAlignment;
	}
	
    public void setAutoTextResize(boolean b) {
    	autoTextResize = b;    	
    	setPadding();
    }

    public boolean getAutoTextResize() {
    	return autoTextResize;
    }

    protected KStyledText createStyledText() {
    	Font f = getFont();
    	Color c = getForegroundColor();
    	KStyledText sText = new KStyledText();
    	DefaultStyledDocument doc = new DefaultStyledDocument();
    	SimpleAttributeSet sas = new SimpleAttributeSet(); // XXX or getInputAttributes??
    	StyleConstants.setFontFamily(sas, f.getFamily());
    	StyleConstants.setFontSize(sas, f.getSize());
    	StyleConstants.setForeground(sas, c);
    	StyleConstants.setBold(sas, fontIsBold);
    	StyleConstants.setItalic(sas, fontIsItalic);
    	StyleConstants.setUnderline(sas, fontIsUnderline);
    	doc.setParagraphAttributes(0, doc.getLength(), sas, false);
    	sText.setDocument(doc);
    	return sText;
    }
    
    // from file
	public void setStyledText(KStyledText styledText) {
		styledText.setBounds(styledText.getFullBounds()); // XXX #updateBounds()?
		this.styledText.replaceWith(styledText);
		this.styledText = styledText;
	}

	public KStyledText getStyledText() {
		return styledText;
	}
		
	protected void setPadding() {
		int padSides = (int) (getWidth() - styledText.getWidth()) / 2;
        int padTopBottom = (int) (getHeight() - styledText.getHeight()) / 2;
		padding.top = padTopBottom;
        padding.left = padSides;
        padding.bottom = padTopBottom;
        padding.right = padSides;        
	}
	
	public void setPadding(Insets padding) {
		this.padding = padding;
	}
	
	public Insets getPadding() {
		if (paddingIsDirty) {
			setPadding();
			paddingIsDirty = false;
		}
		return padding;
	}
	
	/*
	 * TODO turn off autoupdate if scale is smaller
	 */
	@Override
	public boolean setBounds(double x, double y, double width, double height) {
		if (super.setBounds(x, y, width, height)) {
			if (!styledText.isEditing()) { // TODO only if autoTextResize?
				if (autoTextResize) {
					double h = height - padding.top - padding.bottom;
			        double w = width - padding.left - padding.right;
			        int newFontSize = calculateMaxFontSize(w, h, getFont());
			        Font newFont = new Font(getFont().getName(), getFont().getStyle(), newFontSize);
			        setFont(newFont);
			        // TODO set flag that bounds will ignore/are no longer valid since auto text resize will alter
			        // XXX run through if nec to make sure text large enough?
			        paddingIsDirty = true; // padding updated just-in-time by getPadding()
				} else {
					setPadding(); // update padding only
				}
				PBounds styledTextBounds = getStyledTextBounds();
				if (styledTextBounds != null) {
					styledText.setBounds(styledTextBounds); // XXX #alignText()?
				}
				if (pImage != null) {
					pImage.setBounds(getImageBounds());
				}
			}
			return true;
		}
		return false;
	}
	
	public boolean setBounds(PBounds bounds) {
		Rectangle2D b = bounds.getBounds2D();
		return setBounds(b.getX(), b.getY(), b.getWidth(), b.getHeight());
	}
	
	/*
	 * non-autoTextResize: continually resize container while typing if both elements random size? 
	 */
	public void updateBounds() {
		double width, height;		
        width = styledText.getWidth() + padding.left + padding.right;
        height = styledText.getHeight() + padding.top + padding.bottom;
        double x = getX(), y = getY();
        width = Math.max(width, 10);
        height = Math.max(height, 10);
        setBounds(x, y, width, height);
	}
	
	public PBounds getStyledTextBounds() {
		PBounds bounds = styledText.getBounds();
		double x, y, width, height;		
        x = getX() + (getWidth() - styledText.getWidth()) / 2.0;
        y = getY() + (getHeight() - styledText.getHeight()) / 2.0;
        width = styledText.getWidth();
        height = styledText.getHeight();
        bounds.setRect(x, y, width, height);
        return bounds;
	}

	public PBounds getImageBounds() {
		PBounds bounds = pImage.getBounds();
		double width, height, x, y;
		width = image.getWidth(null);
		height = image.getHeight(null);
		x = styledText.getBounds().getX() - width - imageTextMargin;
		y = styledText.getBounds().getY();
        bounds.setRect(Math.max(getX(), x), y, width, height);
        return bounds;
	}
	
	@Override
	public Rectangle2D getPathBoundsWithStroke() {
		if (borderStroke != null) {
			return borderStroke.createStrokedShape(getShape()).getBounds2D();
		} else {
			return getShape().getBounds2D();
		}
	}
	
	protected Object getProp(Map prop, String key, Object defaultValue) {
    	Object obj = prop.get(key);
    	if (obj != null) {
    		return obj;
    	}
    	return defaultValue;
    }
    
    /*
     * For properties that should default to something else if isn't specified?
     * For example, when text size doesn't exist and instead sets bounds?
     * Check for "text" property before "bounds" property??
     */
    public void setProperties(Map props) { //properties -- add safe population of properties with default values as necessary
    	setBackgroundColor((Color) getProp(props, "bgColor", DEFAULT_BG_COLOR));
    	setBackgroundColor(1, (Color) getProp(props, "bgColor2", DEFAULT_BG_COLOR));
        setForegroundColor((Color) getProp(props, "fgColor", DEFAULT_FG_COLOR));

        // XXX figure out how to do this properly -- either text must be set before bounds (b/c padding?) or font (offset)
        setBorderColor((Color) getProp(props, "borderColor", DEFAULT_BORDER_COLOR));
        setBorderStroke((BasicStroke) getProp(props, "borderStroke", new BasicStroke(1.0f)));
        
        // TODO get font style (bold, underline, etc.)       
        fontIsBold = (Boolean) getProp(props, "bold", new Boolean(false));
        fontIsItalic = (Boolean) getProp(props, "italic", new Boolean(false));
        fontIsUnderline = (Boolean) getProp(props, "underline", new Boolean(false));
        // TODO save style with font?        
        setFont((Font) getProp(props, "font", font));
        
        setTextAlignment((Integer) getProp(props, "alignment", new Integer(DEFAULT_ALIGNMENT)));
        
        setGradient((Boolean) getProp(props, "gradient", new Boolean(false)));
               
        // properties below dependent on text being set above
        setBounds(new PBounds(
        		(Rectangle2D) getProp(props, "bounds", getBounds())
        ));
    }
	
	protected void initComponents() {
		
        Color[] colors = {DEFAULT_BG_COLOR, DEFAULT_BG_COLOR};
		bgColors = new ArrayList(Arrays.asList(colors)); // or Collections.singleton(DEFAULT_BG_COLOR)?
		
		fontIsBold = false;
		fontIsItalic = false;
		fontIsUnderline = false;

		textAlignment = StyleConstants.ALIGN_LEFT;
		
		font = new Font(DEFAULT_FONT_NAME, DEFAULT_FONT_STYLE, DEFAULT_FONT_SIZE);
		fgColor = DEFAULT_FG_COLOR;
		
		// add styled text
		if (styledText == null) {
			styledText = createStyledText();
			styledText.getDocument().addDocumentListener(createDocumentListener());
			addChild(styledText);
		}
		
        borderColor = DEFAULT_BORDER_COLOR;
        borderStroke = new BasicStroke(1.0f);
        
        gradient = false; // until persisted
        
        // note: order is important! (locations/padding determined by text)
        setText("Project"); // XXX appears over text area shape on startup (?)
        
		// must set layout before bounds
		PAffineTransform transform = new PAffineTransform();
		setTransform(transform);
        
		// bounds calculated from text, paddings (type, sides, corner radius [margin?]), transform
		java.awt.geom.Rectangle2D rect = new Rectangle2D.Double(0, 0, 0, 0);
		
		/* 
		 * TODO skip this part if user specifies in some way the shape bounds -- it will be adjusted after first instance of text being created
		 * use setBounds / fitInsideBounds() here to initially size shape? -- do same for text? if auto-resize?
		 * above -- write new set-bounds method setCenteredOnBounds(...) override method for text centered within updated bounds if setText later invoked?
		 */			

		// shape bounds
		if (padding == null) {
			padding = new Insets(DEFAULT_PADDING.top, DEFAULT_PADDING.left, DEFAULT_PADDING.bottom, DEFAULT_PADDING.right);
		}
		setBounds(new PBounds(rect)); // XXX before styled text set??
		updateBounds(); // XXX ret to just perform set bounds to get full bounds?
	}

	protected DocumentListener createDocumentListener() {
		return new DocumentListener() {
			public void removeUpdate(DocumentEvent e) {}
			
			public void insertUpdate(DocumentEvent e) {}
			
			public void changedUpdate(DocumentEvent e) {}
		};
	}
	
	/**
	 * Returns true if this shape intersects with <code>aBounds</code>.
	 */
	@Override
	public boolean intersects(java.awt.geom.Rectangle2D aBounds) {
		if (super.intersects(aBounds)) {
			if ((borderStroke != null && borderStroke.createStrokedShape(getShape()).intersects(aBounds)) 
				|| getShape().intersects(aBounds)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Quickly swapping out children if picked for properties panel to follow up with
	 */
	@Override
	public boolean fullPick(PPickPath pickPath) {
		if (super.fullPick(pickPath)) {
			PNode picked = pickPath.getPickedNode();
			if (picked instanceof PStyledText || picked == pImage) {
				pickPath.popTransform(picked.getTransformReference(false));
				pickPath.popNode(picked);
			} else if (picked instanceof Outliner) {
				pickPath.popTransform(picked.getTransformReference(false));
				pickPath.popNode(picked);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Paints this node and all of its descendants. It only paints the nodes
	 * that intersect the localClip bounds. This algorithm uses the fullBounds
	 * cache to avoid computing the bounds of every node.
	 * 
	 * @param paintContext
	 *            The context to use while painting the nodes
	 */
	@Override
	public void fullPaint(PPaintContext paintContext) {
		if (getVisible() && fullIntersects(paintContext.getLocalClip())) {
			paintContext.pushTransform(getTransform());
			paintContext.pushTransparency(getTransparency());
			if (!getOccluded()) {
				paint(paintContext);
			}
			int count = getChildrenCount();
			for (int i = 0; i < count; i++) {
				PNode each = getChild(i);
				if (each instanceof PBoundsHandle || each instanceof Outliner || each == pImage) {
					;
				} else {
					// XXX CaltavelComponent? check for bounds/outliner/styledtext?
					paintContext.pushClip(getShape()); // multiple clips??
				}
				each.fullPaint(paintContext);
				if (each instanceof PBoundsHandle || each instanceof Outliner || each == pImage) {
					;
				} else {
					paintContext.popClip(getShape());
				}
			}
			paintAfterChildren(paintContext);
			paintContext.popTransparency(getTransparency());
			paintContext.popTransform(getTransform());
		}
	}
	
	/**
	 * Override to customize; used by getTextFullBounds(Font, StringTokenizer)
	 */
	protected static Component metricSrc = new Component() {}; // get createImage / createOffscreenBuffer for headless -- TODO find way of avoiding hard-coded for../
	public Rectangle2D getTextFullBounds( Font f, StringTokenizer tokenizer ) {
		FontMetrics fm = metricSrc.getFontMetrics(f);
		Rectangle2D fullBounds = new Rectangle2D.Double(0, 0, 0, 0);

		int i = 0;
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();		
			int sw = fm.stringWidth(token);//an int with string width
			fullBounds.setFrame(fullBounds.getX(), fullBounds.getY(), Math.max(fullBounds.getWidth(), sw), fullBounds.getHeight() + fm.getHeight());
			i++;			
		}
		return fullBounds;
	}
	
	// returns largest font that will fit into the bounds
	// expects newLine separated lines
	public int calculateMaxFontSize(double width, double height, Font f) {
		Rectangle2D bounds = new Rectangle2D.Double(0, 0, width, height);
		try {
			Document doc = getStyledText().getDocument();
			String s = doc.getText(0, doc.getLength());					
			StringTokenizer tokenizer = new StringTokenizer(s,  "\n", false);
			Rectangle2D fullBounds = getTextFullBounds(f, tokenizer);
			if (bounds.contains(fullBounds)) {
				Rectangle2D tempBounds = null;
			    do {
			    	fullBounds = tempBounds;
			    	f = new Font(f.getName(), f.getStyle(), f.getSize()+1);
			    	tokenizer = new StringTokenizer(s,  "\n", false);
			    	tempBounds = getTextFullBounds(f, tokenizer);
			    } while (bounds.contains(tempBounds));
			    // step back to the last size that still fit
			    f = new Font(f.getName(), f.getStyle(), f.getSize()-1);
			} else if (!bounds.contains(fullBounds) && f.getSize() > 8) {
				Rectangle2D tempBounds = null;
				do {
			    	fullBounds = tempBounds;
			    	f = new Font(f.getName(), f.getStyle(), f.getSize()-1);
			    	tokenizer = new StringTokenizer(s,  "\n", false);
			    	tempBounds = getTextFullBounds(f, tokenizer);
			    } while (!bounds.contains(tempBounds) && f.getSize() > 8 );
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
		return f.getSize();
	}

    @Override
	public String toString() {
		StringBuffer b = new StringBuffer();
        String COMMA = ", ";
        String EQUALS = "=";

        b.append("text" + EQUALS + getText() + COMMA);
        b.append("bounds" + EQUALS + getBounds() + COMMA);
        b.append("layout" + EQUALS + getTransform() + COMMA);
        b.append("padding" + EQUALS + getPadding() + COMMA);
        
        b.append("font" + EQUALS + getFont() + COMMA);
        b.append("alignment" + EQUALS + textAlignment + COMMA); // TODO save href too for links
        
        b.append("gradient" + EQUALS + gradient + COMMA);
        b.append("bold" + EQUALS + fontIsBold + COMMA);
        b.append("italic" + EQUALS + fontIsItalic + COMMA);
        b.append("underline" + EQUALS + fontIsUnderline + COMMA);
        
        b.append("borderStroke" + EQUALS + getBorderStroke() + COMMA);
        b.append("bgColor" + EQUALS + getBackgroundColor() + COMMA);
        b.append("bgColor2" + EQUALS + getBackgroundColor(1) + COMMA);
        b.append("borderColor" + EQUALS + getBorderColor() + COMMA);
        
	    return b.toString();            
	}
	
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
    
    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        in.defaultReadObject();
    }

	
}
