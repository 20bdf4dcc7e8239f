package com.galberio.sequence;

import com.galberio.graphics.Diagram;
import com.galberio.graphics.DragSymbol;
import com.galberio.graphics.Symbol;

/**
 * When the user moves the mouse over a diagram with a life line selected.
 */
class DragLifeLine extends DragSymbol {
	public DragLifeLine(Diagram diagram, Symbol symbol, int x, int y) {
		// One draggable piece, against two for a message.
		super(diagram, symbol, x, y, 1);
	}
}
