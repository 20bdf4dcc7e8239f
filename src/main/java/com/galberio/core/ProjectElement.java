/*
 * Anything that can report the Project it belongs to.
 */
package com.galberio.core;

public interface ProjectElement {

	Project getProject();

}
