package com.galberio.commons.ui.dialogs;

import java.io.File;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialogs shown to the user with JFace and SWT. Each dialog runs on the display thread, with the
 * active shell as its parent.
 */
public class UIDialogs implements Dialogs
{

	public boolean confirm(final String title, final String message)
	{
		final boolean[] result = new boolean[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run()
			{
				result[0] = MessageDialog.openConfirm(getShell(), title, message);
			}
		});
		return result[0];
	}

	public void information(final String title, final String message)
	{
		Display.getDefault().syncExec(new Runnable() {
			public void run()
			{
				MessageDialog.openInformation(getShell(), title, message);
			}
		});
	}

	public File openFile(String message)
	{
		return openFile(message, null, null);
	}

	public File openFile(final String message, final String[] filterExtensions, final String[] filterNames)
	{
		final File[] result = new File[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run()
			{
				// An SWT dialog needs a parent shell, so a hidden one is used when no shell is
				// active.
				Shell active = getShell();
				Shell shell = active != null ? active : new Shell(Display.getCurrent());
				try {
					FileDialog dialog = new FileDialog(shell, SWT.OPEN);
					dialog.setText(message);
					dialog.setFilterExtensions(filterExtensions);
					dialog.setFilterNames(filterNames);
					String path = dialog.open();
					if (path != null) {
						result[0] = new File(path);
					}
				} finally {
					if (shell != active) shell.dispose();
				}
			}
		});
		return result[0];
	}

	/**
	 * The active shell of the current display, or null.
	 */
	static Shell getShell()
	{
		return Display.getCurrent().getActiveShell();
	}

}
