package com.galberio.graphics;

/** How a line is drawn between its points. */
public enum LineStyle {
	/** Straight segments between the points. */
	STRAIGHT,
	/** Horizontal and vertical segments only. */
	RECTANGULAR
}
