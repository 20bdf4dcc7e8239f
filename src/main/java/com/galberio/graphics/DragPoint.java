package com.galberio.graphics;

/** Moves one point of a line with the mouse; endDragging gets the drop position. */
public class DragPoint implements Dragger {

	private final Diagram diagram;

	private final LineSymbol line;

	private final int pointNo;

	public DragPoint(Diagram diagram, LineSymbol line, int pointNo) {
		this.diagram = diagram;
		this.line = line;
		this.pointNo = pointNo;
		diagram.startDrag(this);
	}

	public Diagram getDiagram() {
		return diagram;
	}

	public LineSymbol getLine() {
		return line;
	}

	public void mouseDown(int x, int y) {
	}

	public void mouseMove(int x, int y) {
		line.setPoint(pointNo, x, y);
		line.makeDirty();
	}

	public void mouseUp(int x, int y) {
		diagram.endDrag(this);
		endDragging(x, y);
		diagram.repaint();
	}

	/** Called when the point is dropped at px, py. */
	public void endDragging(int px, int py) {
	}
}
