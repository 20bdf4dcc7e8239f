/*
 * Mandatory counterpart of Check: the next word must equal expected exactly, otherwise a
 * ParserException carrying the current line aborts parsing rather than returning false for an
 * enclosing Choice or Optional to retry.
 */
package com.galberio.parser;

import java.io.IOException;

// Throw an exception if not matched.
public class Expect extends ParseElement {
    final String expected;

    public Expect(String name, String expected) {
        super(name);
        this.expected = expected;
    }

    @Override
    public boolean parse(Tokenizer parser) throws ParserException, IOException {
        String next = parser.nextWord();
        boolean correct = expected.equals(next);
        if (correct && log.isDebugEnabled())
            log.debug(name + " " + (next != null ? "'" + next + "'" : "null"));
        if (!correct) {
            throw new ParserException(parser.getCurrentLine(), 
            		name + " expected '" + expected + "', got " + (next != null ? "'" + next + "'" : "null"));
        }
        return true;
    }
}
