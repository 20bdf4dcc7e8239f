package com.galberio.data;

import java.util.LinkedList;

/**
 * Keeps the executed commands so they can be undone and redone.
 */
public class UndoManager {
	private static final UndoManager instance = new UndoManager();
	private final LinkedList<Command> undoList = new LinkedList<Command>();
	private final LinkedList<Command> redoList = new LinkedList<Command>();

	public static UndoManager getInstance() {
		return instance;
	}

	/** Executes the command and records it. A command that throws is not recorded. */
	public void doCommand(Command command) {
		command.doIt();
		addCommand(command);
	}

	/** Records a command that is already executed. A new command clears the redo list. */
	public void addCommand(Command command) {
		undoList.addLast(command);
		redoList.clear();
	}

	/** Undoes the last command; does nothing when there is none. */
	public void undo() {
		if (undoList.isEmpty()) {
			return;
		}
		Command command = undoList.removeLast();
		command.undoIt();
		redoList.addLast(command);
	}

	/** Redoes the last undone command; does nothing when there is none. */
	public void redo() {
		if (redoList.isEmpty()) {
			return;
		}
		Command command = redoList.removeLast();
		command.doIt();
		undoList.addLast(command);
	}
}
