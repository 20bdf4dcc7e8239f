package com.galberio.parser;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * Wrapper around standard tokenizer.
 * Supports look ahead and back for parsing.
 */
public class Tokenizer
{
    /**
     * Single-character operators. When two or more arrive in a row they merge into one token, even
     * with whitespace between; for example, "<" then "=" becomes "<=".
     */
    private static HashSet<String> OPERATORS = new HashSet<String>();
    static {
        final String operators [] = { "+", "-", "*", "/", "=", "<", ">", "!" };
        OPERATORS.addAll(Arrays.asList(operators));
    }
    private static Logger log = Logger.getLogger(Tokenizer.class);

    private boolean checkDashDashComments = false;
    private boolean ignoreCase = false;
    private boolean eolIsSignificant = false;
    private boolean dotIsToken = false;

    private static class Token {
        final int lineno;
        final String word;

        public Token(int lineno, String word) {
            this.lineno = lineno;
            this.word = word;
        }
    }

    private ArrayList<Token> tokenList = new ArrayList<Token>();
    /**
     * Index of the last token read. -1 means nothing has been read yet, so the first nextWord()
     * returns token 0.
     */
    private int pos = -1;
    private Token token;
    private static final String NEWLINE = "\n";

    public Tokenizer() {
    }

    public void setIgnoreCase(boolean b) {
        ignoreCase = b;
    }
    public void setDashDashComments(boolean b) {
        checkDashDashComments = b;
    }

    /**
     * Reads the whole input up front so parse elements can move back and forth with setPos.
     * Calling it again appends to the existing tokens.
     */
    public void parse(Reader reader) throws IOException {
        boolean skip = false;
        boolean dash = false;
        String operator = null;
        int lineno;

        StreamTokenizer tokenizer = createTokenizer(reader, ignoreCase);

        while (tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
            lineno = tokenizer.lineno();

            skip = false;
            String word = convert(tokenizer);
            // A "-" directly following another "-" removes the first one and drops the rest of the
            // line, including its line break, as a comment.
            if (checkDashDashComments) {
                if ("-".equals(word)) {
                    if (dash) {
                        tokenList.remove(tokenList.size() - 1);
                        skipRestOfLine(tokenizer);
                        skip = true;
                        dash = false;
                    } else dash = true;
                } else dash = false;
            }
            if (!skip) {
                // operator keeps the first operator of the run, so each later one is appended to
                // the last stored token.
                if (OPERATORS.contains(word)) {
                    if (operator != null) {
                        Token lastToken = tokenList.remove(tokenList.size() - 1);
                        word = lastToken.word + word;
                    }
                    else operator = word;
                }
                else operator = null;
            }

            /*
             * Quotation marks around string tokens
             */
            if ("'".equals(word) || "\"".equals(word)) {
                // For a quoted string the token type is the quote character and the text is in
                // sval, so the quotes are put back around it.
                word = word + tokenizer.sval + word;
            }

            if (!skip && tokenIsSignificant(word)) {
                if (dotIsToken && word.indexOf('.') >= 0) {
                    /*
                     * Convert tokens with dots into separate tokens.
                     */
                    String[] parts = word.split("\\.");
                    for (int i = 0; i < parts.length; i++) {
                        String part = parts[i];
                        if (i > 0 || part.length() > 0) {
                            tokenList.add(new Token(lineno, part));
                        }
                        if (i < parts.length - 1) {
                            tokenList.add(new Token(lineno, "."));
                        }
                    }
                } else {
                    tokenList.add(new Token(lineno, word));
                }
            }
        }
        if (log.isDebugEnabled())
            log.debug(getAllTokens());
    }

    private String getAllTokens() {
        StringBuffer buf = new StringBuffer(tokenList.size() + " tokens:");
        int lineno = 0;
        for (Token token : tokenList) {
            if (token.lineno > lineno) {
                lineno = token.lineno;
                buf.append("\n").append(lineno).append(' ');
            }
            buf.append('[').append(token.word).append(']');
        }
        return buf.toString();
    }

    /**
     * Return true if the token should be kept, i.e. is not an insignificant line break.
     */
    private boolean tokenIsSignificant(String word) {
        if (!eolIsSignificant && NEWLINE.equals(word)) return false;
        return true;
    }
    /** 
     * Skip tokens until next line break.
     */
    private void skipRestOfLine(StreamTokenizer tokenizer) throws IOException {
        while (tokenizer.ttype != StreamTokenizer.TT_EOF) {
            if (tokenizer.nextToken() == '\n') break;
        }
    }
    private StreamTokenizer createTokenizer(Reader reader, boolean ignoreCase) {
        StreamTokenizer tokenizer = new StreamTokenizer(reader);
        if (ignoreCase) {
            // Lowers word tokens only; quoted strings keep their case.
            tokenizer.lowerCaseMode(true);
        }
        // Lets '_' appear in words, so an identifier like a_b stays one token.
        tokenizer.wordChars('_', '_');
        // Line ends are reported so "--" comments can stop at them; tokenIsSignificant drops the
        // newline tokens afterwards.
        tokenizer.eolIsSignificant(true);
        tokenizer.quoteChar('\'');
        tokenizer.quoteChar('"');
        tokenizer.parseNumbers();
        tokenizer.slashStarComments(true);
        return tokenizer;
    }
    private String convert(StreamTokenizer tokenizer) {
        switch (tokenizer.ttype) {
        case StreamTokenizer.TT_NUMBER: 
            // nval is a double, so 3 prints as "3.0" and loses the ".0" here, while 3.5 stays.
            // Values of 10^7 and above print in exponent form, such as "1.2345678E7", and keep it.
            String s = tokenizer.nval+"";
            if (s.endsWith(".0")) return s.substring(0, s.length() - ".0".length());
            else return s;
        case StreamTokenizer.TT_WORD: return tokenizer.sval;
        case StreamTokenizer.TT_EOF: return null;
        case StreamTokenizer.TT_EOL: return NEWLINE;
        // Ordinary characters, quote characters included, become one-character tokens.
        default: return ((char) tokenizer.ttype) + "";
        }
    }
    public String getWord() {
        return token != null ? token.word : null;
    }
    /**
     * Requires a current token holding integer text; otherwise this throws.
     */
    public Integer getInteger() {
        return new Integer(token.word);
    }
    public boolean hasNext() {
        if (pos+1 < tokenList.size()) return true;
        return false;
    }
    /**
     * Concatenate the following words.
     */
    public String nextWords(int numWords, String separator) throws ParserException, IOException {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < numWords; i++) {
            if (i > 0) buf.append(separator);
            String word = nextWord();
            buf.append(word);
        }
        return buf.toString();
    }
    /**
     * Advances one token and returns it, or null once past the end. The position still advances,
     * so repeated calls keep moving beyond the list.
     */
    public String nextWord() throws ParserException, IOException {
        next();
        if (token == null) {
            log.debug("No more tokens");
            return null;
        }
        if (log.isDebugEnabled()) log.debug("[" + token.word + "]");
        return token.word;
    }
    private void next() {
        setPos(pos + 1);
    }

    public int getCurrentLine() {
        // Line of the current token, or 1 before the first token and past the end.
        return token != null ? token.lineno : 1;
    }
    public int getPos() {
        return pos;
    }
    /**
     * Parse elements use this to backtrack. Any index is accepted, and one outside the token list
     * leaves no current token.
     */
    void setPos(int p) {
        pos = p;
        token = pos >= 0 && pos < tokenList.size() ? tokenList.get(pos) : null;
    }
}
