/*
 * Skips words up to a given end word, ignoring end words nested inside parentheses opened during
 * the scan. It stops at a top-level end word, at an unmatched closing parenthesis, or when input
 * runs out, and reports success in each case.
 */
package com.galberio.parser;

import java.io.IOException;

/** Read tokens until one matching token is found. */
public class ReadUntil extends ParseElement {
    private final String end;
    private final boolean including;

    public ReadUntil(String end, boolean including) {
        super("until");
        this.end = end;
        this.including = including;
    }

    @Override
    public boolean parse(Tokenizer parser) throws ParserException, IOException {
        parser.getCurrentLine();
        // Counts parentheses opened since this call began; an end word ends the scan only while
        // this is zero.
        int braces = 0;
        while (parser.hasNext()) {
            String next = parser.nextWord();
            if (end.equals(next)) {
                if (braces == 0) {
                    if (log.isDebugEnabled())
                        log.debug(parser.getCurrentLine() + " '" + next + "' finished");
                    // Stepping back one leaves the end word as the caller's next word, e.g. for "a
                    // ( ; ) ;" with end ";" the scan stops before the second ";".
                    if (!including) {
                        parser.setPos(parser.getPos() - 1);
                    } else {
                        parser.setPos(parser.getPos());
                    }
                    return true;
                }
            } else if ("(".equals(next)) {
                braces++;
                if (log.isDebugEnabled())
                    log.debug(parser.getCurrentLine() + " " + name + " '" + end + "' ( " + braces + " open braces");
            } else if (")".equals(next)) {
                braces--;
                if (braces < 0) {
                    if (log.isDebugEnabled())
                        log.debug(parser.getCurrentLine() + " " + name + " '" + end + "' ) all braces are closed");
                    // An unmatched ")" belongs to an enclosing construct, so it is put back and
                    // the scan ends there.
                    parser.setPos(parser.getPos() - 1);
                    return true;
                } else {
                    if (log.isDebugEnabled())
                        log.debug(parser.getCurrentLine() + " " + name + " '" + end + "' ) " + braces + " open braces");
                }
            }
        }
        return true;
    }
}
