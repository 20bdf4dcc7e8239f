package com.galberio.parser;

public class ParserException extends Exception {
	private static final long serialVersionUID = -8779367702544652874L;

	/**
	 * Message includes line number.
	 */
	public ParserException(Integer lineno, String message) {
		// A null line number drops the suffix; line 5 appends " (line 5)".
		super(message + (lineno != null ? " (line "+lineno+")" : ""));
		assert message != null;
	}

}
