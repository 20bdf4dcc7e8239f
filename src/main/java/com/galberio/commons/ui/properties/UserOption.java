package com.galberio.commons.ui.properties;

import java.util.Map;

/**
 * An option the user can set, stored as text under its key.
 */
public class UserOption
{
	/** The key the value is stored under. */
	public final String key;
	/** The name shown to the user. */
	public final String name;
	/** The allowed values, or null for free text. */
	public final String[] values;
	/** The value before the user sets one. */
	public final String defaultValue;

	public UserOption(String key, String name, String[] values, String defaultValue)
	{
		this.key = key;
		this.name = name;
		this.values = values;
		this.defaultValue = defaultValue;
	}

	/**
	 * Whether the option can be set, given the current values of all options by key. Always true
	 * here; subclasses make an option depend on others.
	 */
	public boolean isEnabled(Map currentValues)
	{
		return true;
	}

}
