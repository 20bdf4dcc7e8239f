/*
 * Implements SelectText. Each list element is converted to a label at the same index, and the
 * labels are shown in a multi-selection dialog.
 */
package com.galberio.ui;

import com.galberio.dynamic_util.Converter;
import com.galberio.graphics.swt.SwtSelectDialog;

import java.util.Arrays;
import java.util.List;

/**
 * Select from objects in a list, shown by their converted names.
 */
public class SelectDialog implements SelectText
{

	public <T> List<T> selectMany(String title, String label, List<T> list, Converter<T> toString)
	{
		String[] objectNames = new String[list.size()];
		for(int i = 0; i < list.size(); i++)
		{
			objectNames[i] = toString.convert(list.get(i));
		}

		Object[] selected = SwtSelectDialog.selectMultiple(null, title, label, list, objectNames);
		// A null result from the dialog is passed on as null; otherwise the chosen objects come
		// back as a fixed-size list backed by the array.
		if(selected == null)
		{
			return null;
		}
		return Arrays.<T>asList((T[])selected);
	}

}
