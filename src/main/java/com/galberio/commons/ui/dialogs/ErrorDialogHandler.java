package com.galberio.commons.ui.dialogs;

import com.galberio.actions.ErrorHandler;
import com.galberio.core.plugin.CorePlugin;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Default ErrorHandler: errors are logged, and showError also shows them in an error dialog.
 */
public class ErrorDialogHandler implements ErrorHandler
{
	private static final Logger log = Logger.getLogger(ErrorDialogHandler.class);

	/**
	 * Logs the error and shows it in an error dialog on the display thread. The dialog gives the
	 * error itself as the reason, or the message when err is null.
	 */
	public void showError(final String title, final String message, Throwable err)
	{
		log.error(title + ": " + message, err);
		final IStatus status = PluginUtil.createErrorStatus(CorePlugin.getPluginId(),
				err != null ? err.toString() : message, err);
		Display.getDefault().syncExec(new Runnable() {
			public void run()
			{
				ErrorDialog.openError(UIDialogs.getShell(), title, message, status);
			}
		});
	}

	/**
	 * Logs the error only, so the caller can go on.
	 */
	public void logError(String message, Throwable err)
	{
		log.error(message, err);
	}

}
