/*
 * Implements InputText with SWT and JFace dialogs, each opened without a parent shell.
 */
package com.galberio.ui;

import com.galberio.graphics.swt.SwtSelectDialog;
import com.galberio.graphics.swt.SwtTextDialog;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;

public class InputTextDialog implements InputText
{

	public String editText(String title, String question)
	{
		return SwtTextDialog.input(null, title, question);
	}

	public String input(String title, String question, String initialValue)
	{
		// The last argument is a null validator, so any entered text can be confirmed.
		InputDialog dialog = new InputDialog(null, title, question, initialValue, null);
		// Cancelling yields null; otherwise the text entered in the dialog is returned.
		if(dialog.open() == Window.CANCEL)
		{
			return null;
		}
		else
		{
			return dialog.getValue();
		}
	}

	public int select(String title, String message, String[] strings)
	{
		return SwtSelectDialog.select(null, title, message, strings);
	}

}
