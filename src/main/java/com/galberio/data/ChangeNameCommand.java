/*
 * Undoable rename. The constructor reads the current name, doIt sets the new name and undoIt sets
 * the stored one back.
 */
package com.galberio.data;

/**
 * Renames a NameProperty when executed.
 */
public class ChangeNameCommand implements Command {
	private final NameProperty target;
	private final String oldName;
	private final String newName;

	public ChangeNameCommand(NameProperty target, String newName) {
		this.target = target;
		this.newName = newName;
		oldName = target.getName();
	}

	public void doIt() {
		// setName may throw NameException, for example when the name is taken.
		target.setName(newName);
	}

	public void undoIt() {
		target.setName(oldName);
	}

	public String getText() {
		return "rename " + oldName + " to " + newName;
	}
}
