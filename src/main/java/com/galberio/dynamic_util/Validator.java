package com.galberio.dynamic_util;

/**
 * Argument checks.
 */
public final class Validator
{

	private Validator()
	{
	}

	/**
	 * @throws IllegalArgumentException naming the argument when the value is null.
	 */
	public static void checkNotNull(Object value, String name)
	{
		if (value == null)
			throw new IllegalArgumentException(name + " must not be null");
	}

}
