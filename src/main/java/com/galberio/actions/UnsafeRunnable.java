package com.galberio.actions;

/**
 * A task that may throw any exception.
 */
public interface UnsafeRunnable
{

	void execute() throws Exception;

}
