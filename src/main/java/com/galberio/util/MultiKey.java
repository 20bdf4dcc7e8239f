package com.galberio.util;

import java.util.Arrays;

/**
 * A map key made of several objects; equal when all parts are equal in the same order.
 */
public final class MultiKey
{

	private final Object[] keys;

	public MultiKey(Object[] keys)
	{
		this.keys = keys;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof MultiKey && Arrays.equals(keys, ((MultiKey) obj).keys);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(keys);
	}

}
