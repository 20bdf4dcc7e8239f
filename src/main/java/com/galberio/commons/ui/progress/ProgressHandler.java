package com.galberio.commons.ui.progress;

import com.galberio.actions.UnsafeRunnable;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * Holds the progress monitor of the operation running in the current thread, so code deep in an
 * operation can report progress without the monitor being passed down.
 */
public class ProgressHandler
{
	private static final ThreadLocal<IProgressMonitor> current = new ThreadLocal<IProgressMonitor>();

	private ProgressHandler()
	{
	}

	/**
	 * @return the monitor of the operation running in this thread, or null outside execute.
	 */
	public static IProgressMonitor getCurrent()
	{
		return current.get();
	}

	/**
	 * Sets the task name of the current monitor, if any.
	 */
	public static void setTaskName(String name)
	{
		IProgressMonitor monitor = getCurrent();
		if (monitor != null) monitor.setTaskName(name);
	}

	/**
	 * Sets the subtask of the current monitor, if any.
	 */
	public static void setSubTask(String name)
	{
		IProgressMonitor monitor = getCurrent();
		if (monitor != null) monitor.subTask(name);
	}

	/**
	 * Reports work done to the current monitor, if any.
	 */
	public static void setWorked(int work)
	{
		IProgressMonitor monitor = getCurrent();
		if (monitor != null) monitor.worked(work);
	}

	/**
	 * Runs the operation in this (display) thread under a progress dialog whose monitor is the
	 * current one during the run. The previous monitor is restored afterwards. An exception of the
	 * operation is passed on to the caller.
	 * 
	 * @param shell the parent of the progress dialog; may be null.
	 */
	public static void execute(Shell shell, final String taskName, final UnsafeRunnable runnable) throws Exception
	{
		try {
			new ProgressMonitorDialog(shell).run(false, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException
				{
					IProgressMonitor previous = current.get();
					current.set(monitor);
					monitor.beginTask(taskName, IProgressMonitor.UNKNOWN);
					try {
						runnable.execute();
					} catch (Exception e) {
						throw new InvocationTargetException(e);
					} finally {
						monitor.done();
						current.set(previous);
					}
				}
			});
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception) throw (Exception) cause;
			throw (Error) cause;
		}
	}

}
