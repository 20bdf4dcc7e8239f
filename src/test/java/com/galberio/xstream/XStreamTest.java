package com.galberio.xstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galberio.core.Tag;
import com.galberio.core.TagParameter;
import com.galberio.core.xstream.XStreamFactory;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;

import org.junit.Test;

public class XStreamTest {

	/**
	 * A tag without a name writes no name element, so the general part's optional read of "name"
	 * sees the parameters element instead. It must leave that element for the Tag converter.
	 */
	@Test
	public void optionalReadLeavesTheNextElementPending() {
		MyXStream xstream = XStreamFactory.getTestFactory().createXStream();
		Tag tag = new Tag(null, "a", "1");

		Tag dup = (Tag) xstream.fromXML(xstream.toXML(tag));

		assertNull(dup.getNameStatic());
		TagParameter[] params = dup.getParameters();
		assertEquals(1, params.length);
		assertEquals("a", params[0].getNameStatic());
		assertEquals("1", params[0].getValue());
	}

	/** A list held by a plain converter's object is written and read by the reader and writer it makes. */
	@Test
	public void plainConverterWritesAndReadsAList() {
		MyXStream xstream = XStreamFactory.getTestFactory().createXStream();
		xstream.alias("box", Box.class);
		xstream.registerConverter(new Converter() {
			public boolean canConvert(Class type) {
				return type == Box.class;
			}

			public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
				new XStreamWriter(writer, context).writeObject("tags", ((Box) source).tags);
			}

			public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
				Box box = new Box();
				box.tags = new XStreamReader(reader, context).readObject(box, "tags", ArrayList.class);
				return box;
			}
		});
		Box box = new Box();
		box.tags.add(new Tag("id"));

		Box dup = (Box) xstream.fromXML(xstream.toXML(box));

		assertEquals("id", ((Tag) dup.tags.get(0)).getNameStatic());
	}

	private static class Box {
		ArrayList<Object> tags = new ArrayList<Object>();
	}
}
