package com.galberio.graphics;

/** Horizontal placement of a text line. */
public enum Justification {
	LEFT, CENTER, RIGHT;

	/** @return the x where a text of textWidth starts between left and right. */
	public int justify(int left, int right, int textWidth) {
		switch (this) {
		case CENTER:
			return left + (right - left - textWidth) / 2;
		case RIGHT:
			return right - textWidth;
		default:
			return left;
		}
	}
}
