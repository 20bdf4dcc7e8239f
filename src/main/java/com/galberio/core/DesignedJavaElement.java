package com.galberio.core;

import com.galberio.graphics.DesignedElement;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.ui.IActionFilter;

/**
 * Designed element that contains a pointer to the Java Element.
 */
public interface DesignedJavaElement extends DesignedElement, IActionFilter {
	/** Returns the Method, Type or Field this Designed element represents. */
	public IJavaElement getJavaElement() throws JavaModelException;
}
