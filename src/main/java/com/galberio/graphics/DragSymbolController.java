package com.galberio.graphics;

/**
 * Data of a symbol that takes over dragging of other symbols. The diagram asks the controllers
 * among the data of its symbols before it starts the default drag.
 */
public interface DragSymbolController {

	/** @return the started drag, or null if the symbol is not handled. */
	DragPoint handleDragSymbol(Symbol symbol);
}
