package com.galberio.util;

import java.util.Arrays;

/**
 * Small helpers for equality checks and readable class names.
 */
public final class Util
{

	private Util()
	{
	}

	/**
	 * @return the simple name of the object's class, or "null" for a null object.
	 */
	public static String className(Object obj)
	{
		return obj == null ? "null" : className(obj.getClass());
	}

	/**
	 * @return the simple name of the class itself (not "Class").
	 */
	public static String className(Class<?> c)
	{
		String name = c.getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * Null-safe equals: two nulls are equal, a null and a non-null are not.
	 */
	public static boolean equalObjects(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Null-safe, element by element equality of two arrays.
	 */
	public static boolean arrayEquals(Object[] a, Object[] b)
	{
		return Arrays.equals(a, b);
	}

}
