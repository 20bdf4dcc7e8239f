package com.galberio.commons.ui.properties;

import com.galberio.dynamic.DynamicMap;
import com.galberio.dynamic.DynamicParent;

import java.util.Map;
import java.util.Properties;

/**
 * A set of text options kept by key. The options are a dynamic value of the parent, so derived
 * values that read an option are updated when it changes.
 */
public abstract class AbstractConfigurableElement
{
	private final DynamicMap<String, String> options;

	/**
	 * The options are registered with the parent under the simple class name plus ".options".
	 */
	public AbstractConfigurableElement(DynamicParent parent)
	{
		options = new DynamicMap<String, String>(parent, getClass().getSimpleName() + ".options");
	}

	/**
	 * Sets each given option and keeps the others, so options missing from a saved file keep
	 * their defaults. Keys and values are strings; a value may be null.
	 */
	public void setOptions(Map<?, ?> newOptions)
	{
		for (Map.Entry<?, ?> entry : newOptions.entrySet()) {
			options.put((String) entry.getKey(), (String) entry.getValue());
		}
	}

	/**
	 * @return a copy of the options. Options without a value are left out, as Properties cannot
	 *         hold null.
	 */
	public Properties getOptions()
	{
		Properties props = new Properties();
		for (Map.Entry<String, String> entry : options.getStatic().entrySet()) {
			if (entry.getValue() != null) props.put(entry.getKey(), entry.getValue());
		}
		return props;
	}

	/**
	 * @return the option's value, or null if it has none.
	 */
	public String get(String key)
	{
		return options.get(key);
	}

	public void put(String key, String value)
	{
		options.put(key, value);
	}

	/**
	 * Only the exact text "true" counts as true.
	 */
	public boolean getBoolean(String key)
	{
		return "true".equals(get(key));
	}

}
