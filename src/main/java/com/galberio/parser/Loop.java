/*
 * Repeats the inherited Sequence parse until an attempt fails. A failed attempt has already
 * rewound the tokenizer to where it began, so the loop ends just after the last full match.
 */
package com.galberio.parser;

import java.io.IOException;

/** Extends Sequence by running the sequence multiple times */
public class Loop extends Sequence
{
    private boolean optional = true;

    public Loop(String name) {
        super(name);
    }

    public Loop(String name, Object... syntax) {
        super(name, syntax);
    }

    public Loop setOptional(boolean b) {
        optional = b;
        return this;
    }

    @Override
    public boolean parse(Tokenizer parser) throws ParserException, IOException {
        boolean more;

        int count = 0;
        more = true;
        while (more) {
            more = super.parse(parser);
            if (more) {
                if (log.isDebugEnabled()) 
                    log.debug(name + " parse more");
                count++;
            }
        }

        // Optional by default, so zero repetitions succeed; after setOptional(false), count 0
        // returns false.
        if (optional) return true;
        if (count > 0) return true;
        return false;
    }

}
