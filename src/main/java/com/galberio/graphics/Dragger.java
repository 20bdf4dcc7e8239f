package com.galberio.graphics;

/** Takes the mouse of a diagram while a line is drawn or something is dragged. */
interface Dragger {

	void mouseDown(int x, int y);

	void mouseMove(int x, int y);

	void mouseUp(int x, int y);
}
