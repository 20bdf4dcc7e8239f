package com.galberio.xstream;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.ConverterMatcher;
import com.thoughtworks.xstream.converters.DataHolder;
import com.thoughtworks.xstream.converters.SingleValueConverter;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.awt.Point;

/**
 * XStream for project files. It keeps XStream's XPath references, since model objects are reached
 * from several places, and allows the project's own types to be read.
 */
public class MyXStream extends XStream {

	public MyXStream() {
		allowTypesByWildcard(new String[] { "com.galberio.**" });
		// Statements keep a java.awt.Point, whose fields Java 17 does not open to reflection.
		allowTypes(new Class[] { Point.class });
		registerConverter(new PointConverter());
	}

	/**
	 * Registers a converter for a class and the element name used for it.
	 * 
	 * @param converter is a Converter or a SingleValueConverter.
	 */
	public void addConverter(String elementName, Class<?> type, ConverterMatcher converter) {
		alias(elementName, type);
		if (converter instanceof GeneralXStreamConverter) {
			((GeneralXStreamConverter<?>) converter).mapper = getMapper();
		}
		if (converter instanceof Converter) {
			registerConverter((Converter) converter);
		} else {
			registerConverter((SingleValueConverter) converter);
		}
	}

	/**
	 * Hands the mapper in with the context, for the readers and writers that a converter other
	 * than a GeneralXStreamConverter makes.
	 */
	@Override
	public void marshal(Object obj, HierarchicalStreamWriter writer, DataHolder dataHolder) {
		super.marshal(obj, writer, withMapper(dataHolder));
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, Object root, DataHolder dataHolder) {
		return super.unmarshal(reader, root, withMapper(dataHolder));
	}

	private DataHolder withMapper(DataHolder dataHolder) {
		if (dataHolder == null) {
			dataHolder = newDataHolder();
		}
		dataHolder.put(Mapper.class, getMapper());
		return dataHolder;
	}

	/** Writes a point as "x,y". */
	private static class PointConverter extends AbstractSingleValueConverter {

		public boolean canConvert(Class type) {
			return type == Point.class;
		}

		public String toString(Object obj) {
			Point p = (Point) obj;
			return p.x + "," + p.y;
		}

		public Object fromString(String str) {
			int comma = str.indexOf(',');
			return new Point(Integer.parseInt(str.substring(0, comma)), Integer.parseInt(str.substring(comma + 1)));
		}
	}
}
