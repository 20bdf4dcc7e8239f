package com.galberio.graphics;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.awt.Color;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One line of text in a symbol with its display properties ("bold", "italic", "underline",
 * "background-color", "text-color"). An unset property has no value.
 */
public class StringInfo {

	private String string;

	private Map<String, Object> properties = new LinkedHashMap<String, Object>();

	/** Null means left justified. */
	private Justification justification;

	public StringInfo(String string) {
		this.string = string;
	}

	public String getString() {
		return string;
	}

	void setString(String string) {
		this.string = string;
	}

	/** @return the value of the property, or null if unset. */
	public Object getPropertyValue(String name) {
		return properties.get(name);
	}

	public boolean getPropertyBoolean(String name) {
		return Boolean.TRUE.equals(properties.get(name));
	}

	public Color getPropertyColor(String name) {
		return (Color) properties.get(name);
	}

	/** A null value removes the property. */
	void setProperty(String name, Object value) {
		if (value == null) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
	}

	public Justification getJustification() {
		return justification;
	}

	void setJustification(Justification justification) {
		this.justification = justification;
	}

	@Override
	public String toString() {
		return string;
	}

	/**
	 * Writes the text as the element value and each property as an attribute: booleans as
	 * "true", colours as "#rrggbb".
	 */
	public static class XStreamConverter implements Converter {
		private static final String JUSTIFICATION = "justification";

		public boolean canConvert(Class type) {
			return type == StringInfo.class;
		}

		public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
			StringInfo info = (StringInfo) source;
			if (info.justification != null) {
				writer.addAttribute(JUSTIFICATION, info.justification.name());
			}
			for (Map.Entry<String, Object> e : info.properties.entrySet()) {
				Object v = e.getValue();
				if (v instanceof Color) {
					v = String.format("#%06x", ((Color) v).getRGB() & 0xffffff);
				}
				writer.addAttribute(e.getKey(), v.toString());
			}
			writer.setValue(info.string);
		}

		public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			StringInfo info = new StringInfo(null);
			for (Iterator<?> i = reader.getAttributeNames(); i.hasNext();) {
				String name = (String) i.next();
				String value = reader.getAttribute(name);
				if (name.equals(JUSTIFICATION)) {
					info.justification = Justification.valueOf(value);
				} else if (value.startsWith("#")) {
					info.properties.put(name, Color.decode(value));
				} else if (value.equals("true")) {
					info.properties.put(name, Boolean.TRUE);
				}
				// Other attributes belong to XStream (class, reference, id).
			}
			info.string = reader.getValue();
			return info;
		}
	}
}
