package com.galberio.parser;

import com.galberio.util.Util;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * One element of a syntax, that can be compared to a tokenizer's input.
 */
public abstract class ParseElement {
    /**
     * Static and shared, so every element logs under the ParseElement category.
     */
    static Logger log = Logger.getLogger(ParseElement.class);
    public final String name;

    public ParseElement(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return Util.className(this) + " " + name;
    }

    /**
     * Compare next tokens in input.
     */
    public abstract boolean parse(Tokenizer parser) throws ParserException, IOException;
}
