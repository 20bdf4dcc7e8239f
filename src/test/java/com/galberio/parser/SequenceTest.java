package com.galberio.parser;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;

public class SequenceTest {

	/** A sequence that starts on the line after the tokens read before it is on that line. */
	@Test
	public void firstLineIsTheLineOfTheFirstToken() throws Exception {
		Tokenizer tokenizer = new Tokenizer();
		tokenizer.parse(new StringReader("from Order\nwhere number"));
		new Sequence("from", "from Order").parse(tokenizer);
		Sequence where = new Sequence("where", "where number");
		where.parse(tokenizer);
		assertEquals(2, where.getFirstLine());
	}
}
