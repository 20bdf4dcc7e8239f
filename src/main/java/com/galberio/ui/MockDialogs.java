package com.galberio.ui;

import com.galberio.commons.ui.dialogs.Dialogs;

import java.io.File;

/** Used by testcases to simulate a users input in various dialogs. */
public class MockDialogs implements Dialogs
{

	public boolean confirm(String title, String message)
	{
		return result;
	}

	public void information(String title, String message)
	{
	}

	public File openFile(String message)
	{
		return file;
	}

	public File openFile(String message, String[] filterExtensions, String[] filterNames)
	{
		return file;
	}

	/**
	 * Tests set the answer every confirm returns. The default confirms.
	 */
	public boolean result = true;
	/**
	 * Both openFile variants return this file whatever the filters. It is null by default.
	 */
	public File file = null;

}
