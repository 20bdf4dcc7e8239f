/*
 * Implements TextIO by passing the text, target file and progress monitor straight to
 * IOUtil.saveText, so any IOException or CoreException reaches the caller unchanged.
 */
package com.galberio.swt.util;

import com.galberio.commons.io.IOUtil;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class TextFileUtil implements TextIO
{
	public void saveText(String xml, IFile file, IProgressMonitor monitor) throws IOException, CoreException
	{
		IOUtil.saveText(xml, file, monitor);
	}

}
