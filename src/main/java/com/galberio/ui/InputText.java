package com.galberio.ui;

/**
 * Asks the user for text or for a choice.
 */
public interface InputText
{

	/** @return the text entered in a multi-line editor, or null on cancel. */
	String editText(String title, String question);

	/** @return the text entered, or null on cancel. */
	String input(String title, String question, String initialValue);

	/** @return the index of the chosen string, or -1 on cancel. */
	int select(String title, String message, String[] strings);

}
