package com.galberio.graphics;

import com.galberio.data.NameException;

import java.awt.Color;
import java.awt.Rectangle;

/** Edits one text of a symbol in the view's text field. */
public interface TypeHandler {

	/** @return the text the field starts with. */
	String getText();

	/** Hands the typed text back to the model. */
	void setText(String text) throws NameException;

	/** Called after setText, also when it failed. */
	void typeFinished();

	/** @return the handler for the next line, or null to stop typing. */
	TypeHandler typeNextLine();

	/** @return the symbol whose text is edited. */
	Symbol getSymbol();

	/** @return where the text field goes, in diagram coordinates. */
	Rectangle getBounds(FontSize painter);

	/** @return the background of the text field. */
	Color getBgColor();
}
