package com.galberio.core.plugin;

import com.galberio.actions.ErrorHandler;
import com.galberio.util.NamedObjects;

import java.io.File;

import org.eclipse.core.resources.IWorkspace;

/**
 * What the tests share: the host with the plug-in, and errors that fail a test instead of
 * waiting in a dialog.
 */
public class TestHost {

	/** Boots the host with the plug-in on the test workspace; the host boots once a JVM. */
	public static IWorkspace workspace() throws Exception {
		return HeadlessHost.start(new File("target/test-workspace"), Start.pluginLocation().getPath());
	}

	/** Makes an error shown to the user fail the test. */
	public static void throwErrors() {
		NamedObjects.getInstance().register(ErrorHandler.class, new ErrorHandler() {
			public void showError(String title, String message, Throwable err) {
				throw new RuntimeException(title + ": " + message, err);
			}

			public void logError(String message, Throwable err) {
				showError("", message, err);
			}
		});
	}
}
