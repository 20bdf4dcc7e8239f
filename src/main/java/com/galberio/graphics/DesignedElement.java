package com.galberio.graphics;

import java.util.List;

import org.eclipse.jdt.core.JavaModelException;

/** A model element that a symbol shows, with the state its colours depend on. */
public interface DesignedElement {

	boolean exists();

	boolean isOk();

	List<String> getErrors();

	boolean isDesignedCode();

	boolean isImported() throws JavaModelException;
}
