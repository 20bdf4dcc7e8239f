/*
 * Tries the wrapped element once and always reports success, rewinding to the start on a miss; the
 * outcome is kept for matched().
 */
package com.galberio.parser;

import java.io.IOException;

public class Optional extends ParseElement {
    private final ParseElement option;
    private boolean match = false;

    public Optional(String name, ParseElement option) {
        super(name);
        this.option = option;
    }

    @Override
    public boolean parse(Tokenizer parser) throws ParserException, IOException {
        int startPos = parser.getPos();
        match = option.parse(parser);
        if (!match) {
            // The wrapped element may have consumed words before failing.
            parser.setPos(startPos);
        }
        return true;
    }

    /*
     * True if this was matched.
     */
    public boolean matched() {
        return match;
    }
}
