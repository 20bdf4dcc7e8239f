package com.galberio.parser;

import java.io.IOException;

/** Match one of the given choices. */
public class Choice extends ParseElement
{
    private final ParseElement choices[];
    private boolean optional = false;
    private int lastPos = -1;

    public Choice(String name, ParseElement... choices) {
        super(name);
        this.choices = choices;
    }

    /*
     * If this is optional, return false instead of throwing an exception
     * when called again at the same position.
     */
    public Choice setOptional(boolean b) {
        optional = b;
        return this;
    }

    @Override
    public boolean parse(Tokenizer parser) throws ParserException, IOException {
        int startPos = parser.getPos();
        // A second call at the same position as the previous call fails: false when optional,
        // otherwise an exception. This keeps a choice reached again without progress from
        // recursing endlessly. lastPos is restored when the call returns.
        if (lastPos >= 0 && startPos == lastPos) {
            if (optional) {
                return false;
            } else {
                throw new ParserException(parser.getCurrentLine(), this + ": Did not find any matching tokens");
            }
        }
        int prevPos = lastPos;
        lastPos = startPos;

        try {
            for (ParseElement p : choices) {
                if (log.isDebugEnabled()) log.debug(this + " -> " + p);
                if (p.parse(parser)) {
                    return true;
                }
                // Each alternative starts from the same position, undoing whatever a failed one
                // consumed.
                parser.setPos(startPos);
            }
            return false;
        } finally {
            lastPos = prevPos;
        }
    }
}
