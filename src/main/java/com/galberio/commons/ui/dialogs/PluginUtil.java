package com.galberio.commons.ui.dialogs;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Builds the status objects for the plug-in log and error dialogs.
 */
public class PluginUtil
{
	private PluginUtil()
	{
	}

	/**
	 * @param severity one of the IStatus severities.
	 * @param err may be null.
	 */
	public static IStatus createStatus(String pluginId, int severity, String message, Throwable err)
	{
		return new Status(severity, pluginId, IStatus.OK, message, err);
	}

	/**
	 * A status with severity ERROR. err may be null.
	 */
	public static IStatus createErrorStatus(String pluginId, String message, Throwable err)
	{
		return createStatus(pluginId, IStatus.ERROR, message, err);
	}

}
