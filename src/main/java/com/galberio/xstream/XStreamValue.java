package com.galberio.xstream;

/**
 * A dynamic value that writes and reads itself as one element of the general part of its parent
 * (see {@link GeneralXStreamConverter}).
 */
public interface XStreamValue {

	/**
	 * Writes the value as its own element, named after the value. Writing nothing is allowed; the
	 * value is then left unset when read back.
	 */
	void marshal(XStreamWriter out);

	/**
	 * Reads the value while the reader is inside the value's element. The caller closes the
	 * element afterwards.
	 */
	void unmarshal(XStreamReader in);
}
