package com.galberio.data;

import com.galberio.dynamic.GetSetProperty;

/**
 * Sets a property. The constructor applies the new value; the command is then only recorded.
 */
public class SetCommand<T> implements Command {
	private final GetSetProperty<T> property;
	private final T oldValue;
	private final T newValue;

	public SetCommand(GetSetProperty<T> property, T newValue) {
		this.property = property;
		this.newValue = newValue;
		oldValue = property.get();
		property.set(newValue);
	}

	public void doIt() {
		property.set(newValue);
	}

	public void undoIt() {
		property.set(oldValue);
	}

	public String getText() {
		return "set " + newValue;
	}
}
