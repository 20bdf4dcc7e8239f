/*
 * Declares picking several items from a list, each one shown by a converted string.
 */
package com.galberio.ui;

import com.galberio.dynamic_util.Converter;

import java.util.List;

public interface SelectText
{

	public abstract <T> List<T> selectMany(String title, String label, List<T> list, Converter<T> toString);
}
