package com.galberio.core;

/**
 * A Value that may also stand for Java null or for a class itself.
 */
public interface ObjectInfo extends Value {

	/**
	 * Returns true if the object is a null object that represents the Java null value.
	 * 
	 * @return true if the object is a null type
	 */
	boolean isNull();

	/**
	 * Returns true if the object is an object that represents a class, not an instance
	 * 
	 * @return true if the object is a class type
	 */
	boolean isClass();

}
