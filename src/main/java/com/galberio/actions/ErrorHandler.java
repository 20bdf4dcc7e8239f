package com.galberio.actions;

/**
 * Reports errors to the user or to the log.
 */
public interface ErrorHandler
{

	/** Shows the error to the user. */
	void showError(String title, String message, Throwable err);

	/** Logs the error without interrupting the user. */
	void logError(String message, Throwable err);

}
