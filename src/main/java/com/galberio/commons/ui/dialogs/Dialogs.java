package com.galberio.commons.ui.dialogs;

import java.io.File;

/**
 * The dialogs that ask the user something. Obtained through NamedObjects, so tests can register
 * an implementation that answers without a user.
 */
public interface Dialogs
{
	/**
	 * @return true if the user confirms the message.
	 */
	boolean confirm(String title, String message);

	/**
	 * Shows the message until the user closes it.
	 */
	void information(String title, String message);

	/**
	 * Lets the user choose a file to open.
	 * 
	 * @return the file, or null if canceled.
	 */
	File openFile(String message);

	/**
	 * Lets the user choose a file to open, offering the filters with their names.
	 * 
	 * @return the file, or null if canceled.
	 */
	File openFile(String message, String[] filterExtensions, String[] filterNames);

}
