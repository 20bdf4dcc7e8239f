package com.galberio.parser;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Contains a number of tokens to be matched in the given order.
 */
public class Sequence extends ParseElement
{
    private List<ParseElement> elements = new LinkedList<ParseElement>();
    private int firstLine;
    private int lastLine;
    public Sequence(String name) {
        super(name);
    }

    public Sequence(String name, Object... syntax) {
        super(name);
        setSyntax(syntax);
    }

    /**
     * Parse the following tokens, separated by spaces.
     * Add the corresponding elements.
     */
    public void setSyntax(Object... syntax) {
        for (Object token : syntax) {
            if (token instanceof String) {
                // Each space-separated word becomes a Check carrying this sequence's name. For
                // example, "class {" gives Check("class") and Check("{").
                for (String word : ((String) token).split(" ")) {
                    elements.add(new Check(name, word));
                }
            } else if (token instanceof ParseElement) {
                elements.add(((ParseElement) token));
            } else {
                throw new IllegalArgumentException("Illegal token type: " + token.getClass().getName());
            }
        }
    }

    @Override
    public boolean parse(Tokenizer parser) throws ParserException, IOException {
        // All or nothing: when an element returns false, the position goes back to the start, so
        // the caller sees nothing consumed. Exceptions pass through without a reset.
        int startPos = parser.getPos();
        // Set on every attempt, while lastLine is set only on success. It is the line of the
        // sequence's first token, the one after the current token.
        parser.setPos(startPos + 1);
        firstLine = parser.getCurrentLine();
        parser.setPos(startPos);
        for (ParseElement element : elements) {
            if (log.isDebugEnabled()) log.debug(this + " -> " + element);
            if (!element.parse(parser)) {
                if (log.isDebugEnabled()) log.debug(this + " -> " + element + " returns false");
                parser.setPos(startPos);
                return false;
            }
        }
        if (log.isDebugEnabled()) log.debug(this + " returns true");
        lastLine = parser.getCurrentLine();
        return true;
    }

    public int getFirstLine() {
        return firstLine;
    }
    public int getLastLine() {
        return lastLine;
    }
}
