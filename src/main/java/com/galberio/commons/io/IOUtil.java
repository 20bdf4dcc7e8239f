package com.galberio.commons.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reading and writing of workspace files.
 */
public class IOUtil
{
	private IOUtil()
	{
	}

	/**
	 * Writes the text to the file as UTF-8 through the workspace. A missing file is created, an
	 * existing one gets its contents replaced, forced even when it is out of sync with the file
	 * system. The parent folder must exist. The monitor may be null.
	 */
	public static void saveText(String text, IFile file, IProgressMonitor monitor) throws IOException,
			CoreException
	{
		InputStream contents = new ByteArrayInputStream(text.getBytes("UTF-8"));
		boolean force = true;
		if (file.exists()) {
			file.setContents(contents, force, false, monitor);
		} else {
			file.create(contents, force, monitor);
		}
		contents.close();
	}

}
