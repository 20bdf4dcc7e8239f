package com.galberio.data;

/**
 * A named element of the model, owned by its superior.
 */
public interface Data {
	/** The name, read as a dependency of the evaluating derived value. */
	String getName();

	/** The name, read without registering a dependency. */
	String getNameStatic();

	/** An id that is unique among the elements of the model. */
	String getId();

	/** The collection that owns this element, or null. */
	DataCollection getSuperior();

	void setSuperior(DataCollection superior);

	/** True while the element is attached to a superior that itself exists. */
	boolean exists();
}
