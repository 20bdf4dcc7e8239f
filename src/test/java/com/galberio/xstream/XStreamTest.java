package com.galberio.xstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galberio.core.Tag;
import com.galberio.core.TagParameter;
import com.galberio.core.xstream.XStreamFactory;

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
}
