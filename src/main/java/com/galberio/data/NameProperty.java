package com.galberio.data;

/**
 * Something with a name that can be changed.
 */
public interface NameProperty {
	String getName();

	/**
	 * @throws NameException if the name cannot be used, for example when it is already taken.
	 */
	void setName(String name) throws NameException;
}
