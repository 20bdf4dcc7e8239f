package com.galberio.data;

/**
 * An undoable change, run by the UndoManager.
 */
public interface Command {
	/** Makes the change (again). */
	void doIt();

	/** Reverts the change. */
	void undoIt();

	/** The label of the change, for the undo menu. */
	String getText();
}
