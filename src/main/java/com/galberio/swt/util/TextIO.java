/*
 * Declares a single operation that writes a string into a workspace file and reports progress
 * through the given monitor.
 */
package com.galberio.swt.util;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Simple IO
 */
public interface TextIO
{
	void saveText(String xml, IFile file, IProgressMonitor monitor) throws IOException, CoreException;

}
