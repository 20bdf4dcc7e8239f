package com.galberio.graphics;

/** Measures text in the font a diagram is painted with. */
public interface FontSize {

	/** @return the width of the string, 0 for null. */
	int getStringWidth(String s);

	/** @return the width of the text line in its own bold/italic style. */
	int getStringWidth(StringInfo info);

	/** @return the height of the font. */
	int getFontHeight();
}
