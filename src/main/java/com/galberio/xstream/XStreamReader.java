package com.galberio.xstream;

import com.galberio.data.Data;
import com.galberio.data.DataCollection;
import com.galberio.data.DataList;
import com.galberio.dynamic.DynamicBoolean;
import com.galberio.dynamic.DynamicInt;
import com.galberio.dynamic.DynamicList;
import com.galberio.dynamic.DynamicObject;
import com.galberio.dynamic.DynamicParent;
import com.galberio.dynamic.DynamicString;
import com.galberio.dynamic.DynamicValue;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Reads the children of an element strictly in order, with one element of look-ahead. An optional
 * read looks only at the next child: if its name does not match, the read returns false, null or
 * the default, and the child stays pending for the next call.
 */
public class XStreamReader {

	private final HierarchicalStreamReader reader;
	private final UnmarshallingContext context;
	/** Converter whose readObject hook reads collection elements. */
	private final GeneralXStreamConverter<?> converter;
	/** Name of the child the reader has moved into to look ahead, or null if none is pending. */
	private String pending;

	/** The collection hooks are the default ones, with the mapper that MyXStream hands in. */
	public XStreamReader(HierarchicalStreamReader reader, UnmarshallingContext context) {
		this(reader, context, new GeneralXStreamConverter<Object>(Object.class));
		converter.mapper = (Mapper) context.get(Mapper.class);
	}

	XStreamReader(HierarchicalStreamReader reader, UnmarshallingContext context, GeneralXStreamConverter<?> converter) {
		this.reader = reader;
		this.context = context;
		this.converter = converter;
	}

	/**
	 * Looks at the next child without taking it.
	 * 
	 * @return its name, or null if the current element has no more children.
	 */
	String peek() {
		if (pending == null && reader.hasMoreChildren()) {
			reader.moveDown();
			pending = reader.getNodeName();
		}
		return pending;
	}

	/** Leaves a child that was looked at but not taken. */
	void dropPending() {
		if (pending != null) {
			reader.moveUp();
			pending = null;
		}
	}

	/**
	 * Enters the next child if it is named name.
	 * 
	 * @return false, leaving the child pending, if the next child has another name or there is none.
	 */
	public boolean moveDownOptional(String name) {
		if (!name.equals(peek())) {
			return false;
		}
		pending = null;
		return true;
	}

	/** Enters the next child, which must be named name. */
	public void moveDownTo(String name) {
		if (!moveDownOptional(name)) {
			throw new ConversionException("Expected element " + name + " but found " + pending);
		}
	}

	/**
	 * Enters the next child whatever its name.
	 * 
	 * @return its name, or null if there are no more children.
	 */
	public String moveDown() {
		String name = peek();
		pending = null;
		return name;
	}

	/** Same as moveDown. */
	public String nextElement() {
		return moveDown();
	}

	/** Closes the current element, after leaving a pending child. */
	public void endElement() {
		dropPending();
		reader.moveUp();
	}

	/** @return the attribute of the current element, or null. */
	public String getAttribute(String name) {
		return reader.getAttribute(name);
	}

	/** @return the text of the current element. */
	public String getValue() {
		return reader.getValue();
	}

	/** Reads the text of the next child, which must be named name. */
	public String readString(String name) {
		moveDownTo(name);
		String value = reader.getValue();
		endElement();
		return value;
	}

	/** Reads the text of the next child if it is named name, else returns def. */
	public String readString(String name, String def) {
		if (!moveDownOptional(name)) {
			return def;
		}
		String value = reader.getValue();
		endElement();
		return value;
	}

	public boolean readBoolean(String name) {
		return Boolean.parseBoolean(readString(name));
	}

	public boolean readBoolean(String name, boolean def) {
		String value = readString(name, null);
		return value != null ? Boolean.parseBoolean(value) : def;
	}

	public int readInt(String name, int def) {
		String value = readString(name, null);
		return value != null ? Integer.parseInt(value) : def;
	}

	/**
	 * Reads the next child if it is named name. For a collection class, each child of the element
	 * is read by the converter's readObject hook until it returns null. Otherwise XStream converts
	 * the element, as the class given by its class attribute or else as cls.
	 * 
	 * @param parent is the object being read, which the read object belongs to.
	 * @return the object, or null if the next child has another name.
	 */
	@SuppressWarnings("unchecked")
	public <T> T readObject(Object parent, String name, Class<T> cls) {
		if (!moveDownOptional(name)) {
			return null;
		}
		Object result;
		if (Collection.class.isAssignableFrom(cls)) {
			Collection<Object> list;
			try {
				list = (Collection<Object>) cls.getConstructor().newInstance();
			} catch (Exception e) {
				throw new ConversionException("Cannot create " + cls.getName(), e);
			}
			Object obj;
			while ((obj = converter.readObject(parent, this)) != null) {
				list.add(obj);
			}
			result = list;
		} else {
			String className = reader.getAttribute(converter.mapper.aliasForSystemAttribute("class"));
			Class<?> type = className != null ? converter.mapper.realClass(className) : cls;
			result = context.convertAnother(parent, type);
		}
		endElement();
		return (T) result;
	}

	/**
	 * Reads the element named after the DynamicObject, if it is next, and sets the DynamicObject
	 * to it. An absent element leaves the DynamicObject unchanged.
	 * 
	 * @return the object read, or null.
	 */
	public <T> T readObject(Object parent, DynamicObject<T> obj, Class<T> cls) {
		T value = readObject(parent, obj.getName(), cls);
		if (value != null) {
			obj.set(value);
		}
		return value;
	}

	/**
	 * Reads a list written by XStreamWriter.write(DynamicList). Elements that are Data without a
	 * superior get parent as superior, when parent is a DataCollection.
	 * 
	 * @return a new list registered with parent, or null if the next child is not named name.
	 */
	@SuppressWarnings("unchecked")
	public <T> DynamicList<T> readDynamicList(DynamicParent parent, String name) {
		List<T> list = readObject(parent, name, ArrayList.class);
		if (list == null) {
			return null;
		}
		setSuperiors(parent, list);
		return new DynamicList<T>(parent, name, list);
	}

	/**
	 * The same as readDynamicList for a DataList; parent must be a DataCollection.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Data> DataList<T> readDataList(DynamicParent parent, String name) {
		List<T> list = readObject(parent, name, ArrayList.class);
		if (list == null) {
			return null;
		}
		setSuperiors(parent, list);
		return new DataList<T>((DataCollection) parent, name, list);
	}

	/** The XML holds no superiors, so elements read into a collection's list get it here. */
	private static void setSuperiors(DynamicParent parent, List<?> list) {
		if (parent instanceof DataCollection) {
			for (Object obj : list) {
				if (obj instanceof Data && ((Data) obj).getSuperior() == null) {
					((Data) obj).setSuperior((DataCollection) parent);
				}
			}
		}
	}

	/**
	 * Reads the children of the current element written by XStreamWriter.writeProperties. The
	 * caller closes the element.
	 */
	public Properties readProperties() {
		Properties p = new Properties();
		while (moveDownOptional(XStreamWriter.PROPERTY)) {
			p.setProperty(reader.getAttribute("name"), reader.getValue());
			endElement();
		}
		return p;
	}

	/**
	 * Reads the general part written by XStreamWriter.write(DynamicParent) into target. A value
	 * whose element is not next is left unchanged.
	 */
	public void read(DynamicParent target) {
		for (DynamicValue v : XStreamWriter.generalValues(target)) {
			if (!moveDownOptional(v.getName())) {
				continue;
			}
			if (v instanceof XStreamValue) {
				((XStreamValue) v).unmarshal(this);
			} else if (v instanceof DynamicString) {
				((DynamicString) v).set(reader.getValue());
			} else if (v instanceof DynamicInt) {
				((DynamicInt) v).set(Integer.parseInt(reader.getValue()));
			} else {
				((DynamicBoolean) v).set(Boolean.parseBoolean(reader.getValue()));
			}
			endElement();
		}
	}

	/** Consumes the next child if it is named name; otherwise does nothing. */
	public void skip(String name) {
		if (moveDownOptional(name)) {
			endElement();
		}
	}
}
