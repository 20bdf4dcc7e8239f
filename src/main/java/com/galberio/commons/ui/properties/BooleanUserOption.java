package com.galberio.commons.ui.properties;

/**
 * An option that is on or off, stored as "true" or "false".
 */
public class BooleanUserOption extends UserOption
{
	public static final String[] BOOLEAN_VALUES = new String[] { "true", "false" };

	public BooleanUserOption(String key, String name, boolean defaultValue)
	{
		super(key, name, BOOLEAN_VALUES, String.valueOf(defaultValue));
	}

}
