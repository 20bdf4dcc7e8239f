package com.galberio.sequence;

import com.galberio.graphics.Diagram;
import com.galberio.graphics.DragSymbol;
import com.galberio.graphics.Symbol;

/**
 * When dragging a message, it has to be connected to two Symbols, so there are two pieces that can be changed.
 * When moving the mouse over a diagram with a message selected.
 */
class DragMessage extends DragSymbol {
	public DragMessage(Diagram diagram, Symbol symbol, int x, int y) {
		// Two pieces, one per connected symbol; a life-line uses one.
		super(diagram, symbol, x, y, 2);
	}
}
