package com.galberio.data;

/**
 * Removes data from its superior; undo adds it back to the same superior.
 */
public class AddOrRemoveData implements Command {
	private final Data data;
	private final DataCollection superior;
	private final String text;

	private AddOrRemoveData(Data data, String text) {
		this.data = data;
		this.superior = data.getSuperior();
		this.text = text;
	}

	public static Command removeCommand(Data data, String text) {
		return new AddOrRemoveData(data, text);
	}

	public void doIt() {
		superior.remove(data);
	}

	public void undoIt() {
		superior.add(data);
	}

	public String getText() {
		return text;
	}
}
