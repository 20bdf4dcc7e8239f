package com.galberio.data;

/**
 * The name is already used by another element of the same collection.
 */
public class NameConflictException extends NameException {
	private static final long serialVersionUID = 1L;

	public NameConflictException(String message) {
		super(message);
	}
}
