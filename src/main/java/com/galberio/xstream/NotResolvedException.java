package com.galberio.xstream;

/**
 * Thrown when an element is read that is still waiting to be resolved. The resolver tries the
 * reference that ran into it again in a later round.
 */
public class NotResolvedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** The unresolved element. Not put into the message, since its toString may read it. */
	private final transient Object object;

	/**
	 * @param object is the element that is not resolved yet.
	 */
	public NotResolvedException(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}
}
