package com.galberio.commons.ui.properties;

/**
 * An option whose value is one of the given choices.
 */
public class ChoiceUserOption extends UserOption
{

	public ChoiceUserOption(String key, String name, String[] choices, String defaultValue)
	{
		super(key, name, choices, defaultValue);
	}

}
