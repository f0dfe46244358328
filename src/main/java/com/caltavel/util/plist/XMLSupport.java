/*
 * Converts a Dictionary to and from plist XML: a plist root with a version attribute holding one
 * dict, whose children alternate key elements and value elements. Export walks the map
 * recursively, picking each element from the value's Java type. Import walks the children, holding
 * the last key text until the next value element is turned into an object and stored under it. A
 * partial import stops after one named key's value and replaces the dictionary's contents with
 * that map. A document that fails to parse becomes an empty one, so the target dictionary is left
 * as it was.
 */
package com.caltavel.util.plist;

import com.caltavel.util.PropertyList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XMLSupport 
{
	private static transient Logger LOG = Logger.getLogger(XMLSupport.class);

	private static final String VNUMBER = "1.0";
	private static final String VERSION = "version";
	private static final String DICT = "dict";
	private static final String STRING = "string";
	private static final String INTEGER = "integer";
	private static final String ARRAY = "array";
	private static final String REAL = "real";
	private static final String DATA = "data";
	private static final String TRUE = "true";
	private static final String FALSE = "false";
	private static final String DATE = "date";
	private static final String KEY = "key";
	private static final String ROOT = "plist";

	// export
	//-------
	public Document emptyDocument ()
	{
		return (new Document(new Element(ROOT).setAttribute(VERSION, VNUMBER)));
	}
	
	public void exportDictionary (OutputStream os, Dictionary dict) throws IOException
	{
		Document doc = emptyDocument();
		Element root = doc.getRootElement();
		Element elem = new Element(DICT);
		root.addContent(elem);

		createDict(elem, dict);
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
		outputter.output(doc, os);
	}

	private void createDict (Element e, Dictionary dict)
	{
		String[] keys = dict.keys();
		// Keys come in keySet order, which for a HashMap is unsorted, and are written from the
		// last one back.
		for (int i=keys.length-1; i>=0; i--)
		{
			Element key = new Element(KEY).setText(keys[i]);
			e.addContent(key);
			putValuesInXml(e, dict.get(keys[i]));
		}
	}

	private void putValuesInXml (Element elem, Object value)
	{
		// A null or unlisted type matches no branch, so its key is written with no value, and on
		// import that key is dropped.
		if (value instanceof String)
		{
			Element v = new Element(STRING).setText(value.toString());
			elem.addContent(v);
		}
		else if (value instanceof Integer)
		{
			Element v = new Element(INTEGER).setText(String.valueOf(((Integer)value).intValue()));
			elem.addContent(v);
		}
		else if (value instanceof Boolean)
		{
			// A Boolean becomes an empty element named true or false after its value.
			Element v = new Element(value.toString());
			elem.addContent(v);
		}
		else if (value instanceof Map)
		{
			// Dictionary extends HashMap, so Dictionary values take this branch too and are copied
			// into a new Dictionary before being written.
			Element v = new Element(DICT);
			elem.addContent(v);
			createDict(v, new Dictionary((Map)value));
		}
		else if (value instanceof Dictionary)
		{
			Element v = new Element(DICT);
			elem.addContent(v);
			createDict(v, (Dictionary)value);
		}
		else if (value instanceof Collection)
		{
			Element v = new Element(ARRAY);
			elem.addContent(v);
			Object[] objs = ((Collection)value).toArray();
			int size = objs.length;
			for (int i=0; i<size; i++)
			{
				putValuesInXml(v, objs[i]);
			}
		}
		else if (value instanceof Date)
		{
			// Date.toString layout, written in GMT. It has seconds resolution, so milliseconds are lost.
			SimpleDateFormat fmt = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
			fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			Element v = new Element(DATE).setText(fmt.format((Date)value));
			elem.addContent(v);
		}
		else if (value instanceof Float)
		{
			// A Float such as 1.5f is written as "1.5" and reads back as Double 1.5.
			Element v = new Element(REAL).setText(String.valueOf(((Float)value).floatValue()));
			elem.addContent(v);
		}
		else if (value instanceof Double)
		{
			Element v = new Element(REAL).setText(String.valueOf(((Double)value).doubleValue()));
			elem.addContent(v);
		}
		else if (value instanceof Long)
		{
			// A Long is written as real with digits only, so it reads back as a Long. Float and
			// Double values carry a dot, NaN or Infinity and read back as Double.
			Element v = new Element(REAL).setText(String.valueOf(((Long)value).longValue()));
			elem.addContent(v);
		}
		else if (value instanceof Data)
		{
			Element v = new Element(DATA).setText(value.toString());
			elem.addContent(v);
		}
		// a PropertyList is written as a dictionary of its data store
		else if (value instanceof PropertyList)
		{
			Element v = new Element(DICT);
			elem.addContent(v);
			createDict(v, new Dictionary(((PropertyList)value).getDataStore()));
		}
	}

	
	// import
	//-------
	
	private Document load (InputStream is)
	{
		try {
			SAXBuilder builder = new SAXBuilder();
			// external entities and DTDs are never fetched
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return (builder.build(is));
		} catch (Exception e) {
			// Any parse failure yields an empty plist, whose missing dict child makes the imports
			// change nothing.
			return (emptyDocument());
		}
	}
	
	public void importPartialDictionary (InputStream is, Dictionary dict, String dictKey)
	{
		Document doc = load(is);
		Element root = doc.getRootElement();
		// getChild returns null when there is no dict; the private overload catches the
		// NullPointerException this causes.
		importPartialDictionary(root.getChild(DICT), dict, dictKey);
	}

	private void importPartialDictionary (Element e, Dictionary dict, String dictKey)
	{
		try
		{
			importPartialChildren(e.getChildren(), dict, dictKey);			
		}
		catch (NullPointerException x)
		{
			// a missing dict element leaves the dictionary unchanged
		}
	}

	// This import is optimized to only get the dictionary from the PLIST
	private void importPartialChildren (List children, Dictionary dict, String dictKey)
	{
		// With dictKey "prefs" and children key a, string x, key prefs, dict: "a" is cleared
		// because it differs, so x is never stored. "prefs" sets halt, the dict is stored on the
		// next pass, and the loop breaks. The dictionary is then cleared and refilled with that
		// nested dict's entries.
		String key = null;
		boolean halt = false;
		Map map = new Dictionary();
		for (int i=0; i<children.size(); i++)
		{
			Element e = (Element)(children.get(i));
			String name = e.getName();
			key = importChild(e, dict, key);
			if (halt)
				break;
			if (!dictKey.equals(key))
			{
				key = null;
			}
			else
			{
				halt = true;
			}
		}
		// If dict holds nothing under dictKey, it is left as it was.
		map = (Map)dict.get(dictKey);
		if (map != null)
		{
			dict.clear();
			dict.putAll(map);
		}
	}

	public void importDictionary(InputStream is, Dictionary dict)
	{
		Document doc = load(is);
		Element root = doc.getRootElement();
		importDictionary(root.getChild(DICT), dict);
	}

	private void importDictionary (Element e, Dictionary dict)
	{
		try
		{
			importChildren(e.getChildren(), dict);			
		}
		catch (NullPointerException x)
		{
			// a missing dict element leaves the dictionary unchanged
		}
	}
	
	private void importChildren (List children, Dictionary dict)
	{
		String key = null;
		for (int i=0; i<children.size(); i++)
		{
			Element e = (Element)(children.get(i));
			String name = e.getName();
			key = importChild(e, dict, key);
		}
	}

	/**
	 * A key element returns its text as the pending key, while a value element is stored under the
	 * pending key and clears it. A value with no key before it is dropped, and of two keys in a
	 * row only the second is kept.
	 */
	private String importChild (Element e, Dictionary dict, String key)
	{
		String name = e.getName();
		if (name.equals(KEY))
		{
			return (e.getText());
		}
		else if (key != null)
		{
			dict.put(key, createObjectFromElement(e));
		}
		return (null);
	}
	
	public void importArray (List children, Collection c)
	{
		int size = children.size();
		for (int i=0; i<size; i++)
		{
			c.add(createObjectFromElement((Element)children.get(i)));
		}
	}
	
	public Object createObjectFromElement (Element e)
	{
		String name = e.getName();
		if (name.equals(STRING))
		{
			return (e.getText());
		}
		else if (name.equals(INTEGER))
		{
			// Text that is not an int throws NumberFormatException, which nothing in this class
			// catches, so the import stops with the entries read so far.
			return (new Integer(e.getText()));
		}
		else if (name.equals(DATE))
		{
			// new Date(String) parses the Date.toString layout with a zone, which is the layout
			// the export writes.
			return (new Date(e.getText()));
		}
		else if (name.equals(DICT))
		{
			Dictionary dict = new Dictionary();
			importDictionary(e, dict);
			return (dict);
		}
		else if (name.equals(TRUE))
		{
			// new Boolean(String) is true only for "true", ignoring case, so the element name maps
			// straight to its value.
			return (new Boolean(name));
		}
		else if (name.equals(FALSE))
		{
			return (new Boolean(name));
		}
		else if (name.equals(ARRAY))
		{
			ArrayList list = new ArrayList();
			importArray(e.getChildren(), list);
			return (list);
		}
		else if (name.equals(REAL))
		{
			try
			{
				String num = e.getText();
				// "3.5", "NaN" and "Infinity" give a Double and "42" gives Long 42. Other
				// unparseable text gives null.
				if (!num.matches("-?[0-9]+"))
					return (Double.valueOf(e.getText()));
				else
					return (Long.valueOf(e.getText()));
			} catch (NumberFormatException ex) {
				return (null);
			}
		}
		else if (name.equals(DATA))
		{
			return (new Data(e.getText()));
		}
		// Any other element name gives null, which is stored as the key's value.
		return (null);
	}

}
