/*
 * Interface for diagrams held by a package: access to the package, a dirty flag and clear.
 */
package com.galberio.core;

import com.galberio.data.Data;
import com.galberio.data.NameProperty;

/**
 * Diagram Data.
 * 
 * 
 */
public interface DiagramData extends Data, NameProperty, ProjectElement {

	DesignedPackage getPackage();

	void setDirty(boolean b);

	boolean isDirty();

	public void clear();

}
