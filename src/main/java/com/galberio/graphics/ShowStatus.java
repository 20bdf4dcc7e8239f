package com.galberio.graphics;

/** Shows the status line of a diagram editor. */
public interface ShowStatus {

	void setStatus(String msg);

	void setErrorStatus(String msg);
}
