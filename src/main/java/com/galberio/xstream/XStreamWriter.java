package com.galberio.xstream;

import com.galberio.dynamic.DynamicBoolean;
import com.galberio.dynamic.DynamicInt;
import com.galberio.dynamic.DynamicList;
import com.galberio.dynamic.DynamicObject;
import com.galberio.dynamic.DynamicParent;
import com.galberio.dynamic.DynamicString;
import com.galberio.dynamic.DynamicValue;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Writes objects as one element per value. Every nested object is converted by XStream right
 * after its element is started, so XStream's reference attribute lands on that element.
 */
public class XStreamWriter {

	/** Element name of one entry written by writeProperties. */
	static final String PROPERTY = "property";

	private final HierarchicalStreamWriter writer;
	private final MarshallingContext context;
	/** Converter whose writeObject hook writes collection elements. */
	private final GeneralXStreamConverter<?> converter;

	/** The collection hooks are the default ones, with the mapper that MyXStream hands in. */
	public XStreamWriter(HierarchicalStreamWriter writer, MarshallingContext context) {
		this(writer, context, new GeneralXStreamConverter<Object>(Object.class));
		converter.mapper = (Mapper) context.get(Mapper.class);
	}

	XStreamWriter(HierarchicalStreamWriter writer, MarshallingContext context, GeneralXStreamConverter<?> converter) {
		this.writer = writer;
		this.context = context;
		this.converter = converter;
	}

	public void startNode(String name) {
		writer.startNode(name);
	}

	public void endNode() {
		writer.endNode();
	}

	/** Adds an attribute to the element started last. */
	public void addAttribute(String name, String value) {
		writer.addAttribute(name, value);
	}

	/** Writes &lt;name&gt;value&lt;/name&gt;, or nothing if the value is null. */
	public void writeString(String name, String value) {
		if (value == null) {
			return;
		}
		writer.startNode(name);
		writer.setValue(value);
		writer.endNode();
	}

	public void writeBoolean(String name, boolean value) {
		writeString(name, String.valueOf(value));
	}

	/** Writes the flag only when it is true; a missing flag reads back as false. */
	public void writeBooleanIfTrue(String name, boolean value) {
		if (value) {
			writeBoolean(name, true);
		}
	}

	/**
	 * Writes an empty element holding a reference as attributes.
	 * 
	 * @param moreAttrValuePairs are further attribute names and values, alternating.
	 */
	public void writeRef(String name, String attr, String value, String... moreAttrValuePairs) {
		writer.startNode(name);
		writer.addAttribute(attr, value);
		for (int i = 0; i < moreAttrValuePairs.length; i += 2) {
			writer.addAttribute(moreAttrValuePairs[i], moreAttrValuePairs[i + 1]);
		}
		writer.endNode();
	}

	/**
	 * Writes nothing for null. A collection becomes the element plus one child per entry, written
	 * by the converter's writeObject hook. Any other object is converted by XStream inside the
	 * element; its class is recorded unless the element name is the alias of that class.
	 */
	public void writeObject(String name, Object value) {
		if (value == null) {
			return;
		}
		writer.startNode(name);
		if (value instanceof Collection) {
			for (Object obj : (Collection<?>) value) {
				converter.writeObject(obj, this);
			}
		} else {
			String alias = converter.mapper.serializedClass(value.getClass());
			if (!name.equals(alias)) {
				writer.addAttribute(converter.mapper.aliasForSystemAttribute("class"), alias);
			}
			context.convertAnother(value);
		}
		writer.endNode();
	}

	/** Writes the value of a DynamicObject under the name of the DynamicObject. */
	public void writeObject(DynamicObject<?> value) {
		writeObject(value.getName(), value.getStatic());
	}

	/**
	 * Writes the properties as &lt;name&gt; with one &lt;property name="key"&gt;value&lt;/property&gt;
	 * per entry, sorted by key. Read back by XStreamReader.readProperties.
	 */
	public void writeProperties(String name, Properties p) {
		writer.startNode(name);
		for (String key : new TreeSet<String>(p.stringPropertyNames())) {
			writer.startNode(PROPERTY);
			writer.addAttribute("name", key);
			writer.setValue(p.getProperty(key));
			writer.endNode();
		}
		writer.endNode();
	}

	/** Writes the list under its own name, even when empty. A null list writes nothing. */
	public void write(DynamicList<?> list) {
		if (list != null) {
			writeObject(list.getName(), list.getStatic());
		}
	}

	/**
	 * Writes the general part of the object into the current element: its non-transient dynamic
	 * strings, ints and booleans as &lt;name&gt;text&lt;/name&gt; (null strings left out), and its
	 * XStreamValues through their own marshal, in the order the values were registered.
	 */
	public void write(DynamicParent obj) {
		for (DynamicValue v : generalValues(obj)) {
			if (v instanceof XStreamValue) {
				((XStreamValue) v).marshal(this);
			} else if (v instanceof DynamicString) {
				writeString(v.getName(), ((DynamicString) v).getStatic());
			} else if (v instanceof DynamicInt) {
				writeString(v.getName(), String.valueOf(((DynamicInt) v).getStatic()));
			} else {
				writeString(v.getName(), String.valueOf(((DynamicBoolean) v).getStatic()));
			}
		}
	}

	/**
	 * The values of the general part, copied so that the parent may register values meanwhile.
	 * Lists, maps, plain DynamicObjects, derived and transient values are not part of it.
	 */
	static List<DynamicValue> generalValues(DynamicParent obj) {
		List<DynamicValue> list = new ArrayList<DynamicValue>();
		for (Iterator<DynamicValue> i = obj.iterateValues(); i.hasNext();) {
			DynamicValue v = i.next();
			if (!v.isTransient() && (v instanceof XStreamValue || v instanceof DynamicString
				|| v instanceof DynamicInt || v instanceof DynamicBoolean)) {
				list.add(v);
			}
		}
		return list;
	}
}
