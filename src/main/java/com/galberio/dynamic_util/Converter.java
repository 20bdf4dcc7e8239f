package com.galberio.dynamic_util;

/**
 * Turns an object into a string, e.g. for display or for joining a list.
 */
public interface Converter<T>
{

	String convert(T obj);

}
