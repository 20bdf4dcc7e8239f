/*
 * Shows plain and error messages on an Eclipse editor's status line. Each call reads the status
 * line manager and display from the site on the calling thread, then queues the update with
 * asyncExec so it runs on the UI thread without blocking the caller.
 */
package com.galberio.graphics.swt;

import com.galberio.graphics.ShowStatus;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorSite;

public class EclipseStatus implements ShowStatus {

	private IEditorSite site;

	public EclipseStatus(IEditorSite site) {
		this.site = site;
	}

	public void setStatus(final String msg) {
		final IStatusLineManager statusLine = site.getActionBars().getStatusLineManager();
		Display display = site.getShell().getDisplay();
		display.asyncExec(new Runnable() {
			public void run() {
				statusLine.setMessage(msg);
			}
		});
	}

	public void setErrorStatus(final String msg) {
		final IStatusLineManager statusLine = site.getActionBars().getStatusLineManager();
		Display display = site.getShell().getDisplay();
		// Same deferred pattern as setStatus, but writes to the status line's error message slot.
		display.asyncExec(new Runnable() {
			public void run() {
				statusLine.setErrorMessage(msg);
			}
		});
	}

}
