package com.galberio.codegen;

import com.galberio.commons.ui.properties.BooleanUserOption;
import com.galberio.commons.ui.properties.UserOption;

import java.util.LinkedHashMap;

/**
 * This class is a container for code generation options, kept in the order they were added.
 * 
 */
public class CodeGeneratorOptions {
	protected static final String[] BOOLEAN_VALUES = BooleanUserOption.BOOLEAN_VALUES;
	private LinkedHashMap<String, UserOption> options = new LinkedHashMap<String, UserOption>();

	public CodeGeneratorOptions addOption(UserOption option) {
		// Adding a key again replaces the option but keeps its first position in the order.
		// Returns this so calls can be chained.
		options.put(option.key, option);
		return this;
	}

	/**
	 * Removes an option.
	 * 
	 * @param key the key that identifies the property option.
	 */
	public void remove(String key) {
		options.remove(key);
	}

	public UserOption[] getOptions() {
		// Returns a new array in insertion order.
		return options.values().toArray(new UserOption[options.size()]);
	}
}
