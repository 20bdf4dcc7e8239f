package com.galberio.xstream;

import com.galberio.dynamic.DynamicParent;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.lang.reflect.Constructor;

/**
 * Converter for one exact class of dynamic objects. The object is written as its general part,
 * which holds its dynamic strings, ints, booleans and XStreamValues in registration order,
 * followed by whatever a subclass writes after calling super.marshal. Reading goes the same way,
 * element by element in the same order.
 * <p>
 * Objects are created through their no-arg constructor, so field initializers run.
 */
public class GeneralXStreamConverter<T> implements Converter {

	private final Class<T> clazz;

	/** The mapper of the XStream this converter is registered with; set by MyXStream.addConverter. */
	Mapper mapper;

	public GeneralXStreamConverter(Class<T> clazz) {
		this.clazz = clazz;
	}

	/** Matches the exact class only, so a subclass can have its own converter. */
	public boolean canConvert(Class type) {
		return type == clazz;
	}

	@SuppressWarnings("unchecked")
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		marshal((T) source, new XStreamWriter(writer, context, this));
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		T dup;
		try {
			Constructor<T> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			dup = constructor.newInstance();
		} catch (Exception e) {
			throw new ConversionException("Cannot create " + clazz.getName(), e);
		}
		XStreamReader in = new XStreamReader(reader, context, this);
		unmarshal(dup, in);
		// XStream closes this element itself, so a child read ahead must be left first.
		in.dropPending();
		return dup;
	}

	/** Writes the general part. Subclasses call this first and then write their own elements. */
	protected void marshal(T org, XStreamWriter out) {
		out.write((DynamicParent) org);
	}

	/** Reads the general part. Subclasses call this first and then read their own elements. */
	protected void unmarshal(T dup, XStreamReader in) {
		in.read((DynamicParent) dup);
	}

	/**
	 * Called to write one element of a collection, under the alias of its class. Override if
	 * elements need other names.
	 */
	protected void writeObject(Object obj, XStreamWriter out) {
		out.writeObject(mapper.serializedClass(obj.getClass()), obj);
	}

	/**
	 * Called to read one element of a collection; the element name gives its class. Override if
	 * elements have other names.
	 * 
	 * @return the object read, or null when there are no more elements.
	 */
	protected Object readObject(Object current, XStreamReader in) {
		String name = in.peek();
		if (name == null) {
			return null;
		}
		return in.readObject(current, name, mapper.realClass(name));
	}
}
