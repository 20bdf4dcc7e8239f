package com.galberio.graphics;

/**
 * Draws a new line from one symbol to another: a press on a symbol the line can start from
 * starts it, and a release on a symbol it can go to ends it. A release where it was pressed keeps
 * the line following the mouse until the next release. A release on empty space adds a bend
 * point if break points are on; anything else discards the line.
 */
public abstract class DrawLine implements Dragger {

	protected Diagram diagram;

	/** Set when the line is done or given up; the drawing then ends. */
	protected boolean finished;

	private Symbol from;

	private Symbol to;

	private LineSymbol line;

	private boolean addBreakPoints = true;

	private int startX;

	private int startY;

	/** The acceptable symbol under the mouse, drawn highlighted. */
	private Symbol highlited;

	/** Makes this the diagram's mouse handler until the line is done. */
	public DrawLine(Diagram diagram) {
		this.diagram = diagram;
		diagram.drawLine(this);
	}

	protected abstract boolean canDrawLineFrom(Symbol sym, int x, int y);

	protected abstract void lineFrom(Symbol sym, int x, int y);

	protected abstract boolean canDrawLineTo(Symbol sym, int x, int y);

	/** @param clickedOn the symbol the line ends on, never null */
	protected abstract void lineTo(Symbol clickedOn, int x, int y);

	/** @return true if the symbol under the mouse is one the line can go to. */
	protected boolean highliteTo(Symbol sym, int x, int y) {
		return canDrawLineTo(sym, x, y);
	}

	public void mouseDown(int x, int y) {
		if (line != null)
			return;
		Symbol sym = diagram.findSymbolAtExcept(x, y, null);
		if (sym == null) {
			finished = true;
			endDragging();
		} else if (canDrawLineFrom(sym, x, y)) {
			lineFrom(sym, x, y);
		}
	}

	public void mouseMove(int x, int y) {
		if (line == null)
			return;
		line.moveTo(x, y);
		Symbol sym = diagram.findSymbolAtExcept(x, y, line);
		highlited = (sym != null && highliteTo(sym, x, y)) ? sym : null;
		diagram.repaint();
	}

	public void mouseUp(int x, int y) {
		if (line == null || (Math.abs(x - startX) <= 2 && Math.abs(y - startY) <= 2))
			return;
		line.moveTo(x, y);
		Symbol sym = diagram.findSymbolAtExcept(x, y, line);
		if (sym != null && canDrawLineTo(sym, x, y)) {
			lineTo(sym, x, y);
		} else if (sym == null && addBreakPoints) {
			line.insertPoint(line.getNumPoints() - 1, x, y);
			startX = x;
			startY = y;
		} else {
			diagram.remove(line);
			diagram.select(null);
			finished = true;
		}
		if (finished)
			endDragging();
	}

	/** Starts dragging the free end of a line added to the diagram. */
	public void startAt(LineSymbol inpLine, int x, int y) {
		line = inpLine;
		startX = x;
		startY = y;
		line.moveTo(x, y);
	}

	/** Ends the drawing; the diagram gets the mouse back. */
	public void endDragging() {
		finished = true;
		highlited = null;
		diagram.endDrag(this);
	}

	Symbol getHighlited() {
		return highlited;
	}

	public void setFrom(Symbol from) {
		this.from = from;
	}

	public Symbol getFrom() {
		return from;
	}

	public void setTo(Symbol to) {
		this.to = to;
	}

	public Symbol getTo() {
		return to;
	}

	public void setLine(LineSymbol line) {
		this.line = line;
	}

	public LineSymbol getLine() {
		return line;
	}

	/** Whether a release on empty space adds a bend point. */
	public void setAddBreakPoints(boolean b) {
		addBreakPoints = b;
	}
}
