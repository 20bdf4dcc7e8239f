package com.galberio.parser;

import java.io.IOException;
import java.util.HashMap;

/**
 * Read a word if possible, but no exception if not, just return false.
 *
 */
public class ParseWord extends ParseElement {
    private static HashMap<String, String> reservedWords = new HashMap<String, String>();
    /** Word is null if parse was unsuccessful */
    public String word;

    public ParseWord(String name) {
        super(name);
    }

    @Override
    public boolean parse(Tokenizer parser) throws ParserException, IOException {
        // Cleared first so a failed parse never leaves the previous word.
        word = null;
        String s = parser.nextWord();
        // Null means end of input. False is returned instead of an exception, and the position
        // stays advanced for the caller to reset.
        if (s == null) {
            return false;
        }
        if (!isWord(s)) {
            if (log.isDebugEnabled()) log.debug(name + " expected word, got '" + s + "'");
            return false;
        }
        word = s;
        if (log.isDebugEnabled())
            log.debug(name + "=" + "'" + word + "'");
        return true;
    }

    /** This is a word unless it is in the reserved words set. */
    private boolean isWord(String s) {
        // Only the map's keys are checked.
        return !reservedWords.containsKey(s);
    }

}
