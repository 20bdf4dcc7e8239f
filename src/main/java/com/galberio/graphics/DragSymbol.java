package com.galberio.graphics;

/** Moves a symbol with the mouse until the button is released. */
public class DragSymbol implements Dragger {

	private final Diagram diagram;

	private final Symbol symbol;

	private int lastX;

	private int lastY;

	/**
	 * Starts the drag at x, y. The pieces are the parts of the symbol that follow the drag; the
	 * symbol's move decides how they do.
	 */
	public DragSymbol(Diagram diagram, Symbol symbol, int x, int y, int pieces) {
		this.diagram = diagram;
		this.symbol = symbol;
		lastX = x;
		lastY = y;
		diagram.startDrag(this);
	}

	public void mouseDown(int x, int y) {
	}

	public void mouseMove(int x, int y) {
		symbol.move(x - lastX, y - lastY);
		lastX = x;
		lastY = y;
		symbol.makeDirty();
	}

	public void mouseUp(int x, int y) {
		endDragging();
	}

	/** Ends the drag; the diagram gets the mouse back. */
	public void endDragging() {
		diagram.endDrag(this);
	}
}
