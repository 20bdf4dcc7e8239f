package com.galberio.data;

/**
 * A name that cannot be used. The message is shown to the user. Unchecked, since most callers
 * cannot get a clash and declare or catch it only where it matters.
 */
public class NameException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NameException(String message) {
		super(message);
	}
}
