package com.galberio.core;

/**
 * A link to an association value on another object.
 * 
 * One of:
 * 
 * <pre>
 * ObjectRef.variable
 * ObjectRef.getter()
 * </pre>
 * 
 */
public class ObjectAssociation extends ObjectVariable implements ChangeableObjectRef {

	/**
	 * Leaves the source reference null. getValue and setValue fail until it is built with the
	 * other constructor.
	 */
	public ObjectAssociation() {
	}

	/**
	 * Create a dynamic variable model that can find the declared member variable or setter/getter operations on the object. 
	 * 
	 * @param from
	 *            dynamic reference to the object
	 * @param variable
	 *            a Variable found on the object
	 */
	public ObjectAssociation(ObjectRef from, Variable variable) {
		super(from, variable);
	}

}
