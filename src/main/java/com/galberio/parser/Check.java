/*
 * Matches one fixed word against the tokenizer's next word, exactly or ignoring case once
 * ignoreCase() is called. It does not rewind on failure; enclosing Sequence, Choice and Optional
 * elements reset the position themselves.
 */
package com.galberio.parser;

import java.io.IOException;

/** A fixed String token that must match the next word. */
public class Check extends ParseElement {
    final String expected;
    private boolean ignoreCase = false;

    public Check(String name, String expected) {
        super(name);
        // Rejecting null lets parse call expected.equals on whatever nextWord returns, so a null
        // word simply fails.
        if (expected == null) throw new IllegalArgumentException("expected can't be null");
        this.expected = expected;
    }

    /**
     * Returns this so it can be chained onto the constructor.
     */
    public Check ignoreCase() {
        ignoreCase = true;
        return this;
    }

    @Override
    public boolean parse(Tokenizer parser) throws ParserException, IOException {
        String next = parser.nextWord();
        boolean correct;
        if (ignoreCase) {
            correct = expected.equalsIgnoreCase(next);
        } else {
            correct = expected.equals(next);
        }
        if (correct && log.isDebugEnabled())
            log.debug(name + " " + (next != null ? "'" + next + "'" : "null"));
        return correct;
    }
}
