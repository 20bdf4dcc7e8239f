package com.galberio.swt.util;

import com.galberio.dynamic.DynamicParent;
import com.galberio.dynamic.DynamicString;
import com.galberio.dynamic.DynamicValue;
import com.galberio.dynamic_util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A text file backed by a DynamicString.
 * Note that setting the content with setContent does NOT save it to file.
 */
public class DynamicTextFile extends DynamicValue
{
	private static final Logger log = Logger.getLogger(DynamicTextFile.class);
	private IWorkspace workspace;
	private IProject project;

	private String fileName;
	private final DynamicString content;
	private DynamicTextFileListener listener;


	/**
	 * Create a text file backed by a dynamic. The content is read from file immediately.
	 * The contents are reloaded when the file changes, once listenForChanges() has been called.
	 */
	public DynamicTextFile(DynamicParent parent, IProject project, String fileName) throws IOException, CoreException
	{
		super(parent, fileName);
		this.project = project;
		this.workspace = project.getWorkspace();
		this.fileName = fileName;
		// The content dynamic is registered under the parent as the file name plus ".content". For
		// example, "notes.txt" becomes "notes.txt.content".
		content = new DynamicString(parent, fileName + ".content");
		// The file is read once here. A missing file leaves the content null.
		readContent();
	}

	/**
	 * Create a text file backed by a dynamic. The {@link IProject} is null, so the text will be manually loaded
	 */
	public DynamicTextFile(DynamicParent parent, String fileName) throws IOException, CoreException
	{
		super(parent, fileName);
		this.fileName = fileName;
		content = new DynamicString(parent, fileName + ".content");
	}

	public void listenForChanges()
	{
		// May be called only once. A second call fails this assertion when assertions are enabled.
		assert listener == null : "Already called";
		// Without a workspace, as with the two-argument constructor, no listener is added and
		// content changes only through setContent.
		if(workspace != null)
		{
			listener = new DynamicTextFileListener();
			// POST_CHANGE delivers one notification after a workspace change has completed.
			workspace.addResourceChangeListener(listener, IResourceChangeEvent.POST_CHANGE);
		}
	}

	private IFile getFile()
	{
		// fileName is resolved relative to the project. Without a project there is no file.
		return project == null ? null : project.getFile(fileName);
	}

	public String getContent()
	{
		return content.get();
	}

	@Override
	public void dispose()
	{
		// The workspace listener is removed before the superclass disposes, so no later reload
		// writes into the content. Clearing it makes a second dispose a no-op for the listener.
		if(listener != null)
		{
			listener.dispose();
			listener = null;
		}
		super.dispose();
	}

	/**
	 * Update the contents, but does not persist changes.
	 */
	public void setContent(String text)
	{
		content.set(text);
	}

	/**
	 * Update the contents and persist changes to file.
	 */
	public void setFileContent(String text) throws CoreException
	{
		// The in-memory content changes even when the file does not exist. In that case nothing is
		// written.
		content.set(text);

		IFile file = getFile();
		if(file != null && file.exists())
		{
			InputStream source = new ByteArrayInputStream(text.getBytes());
			// With force false, setContents throws CoreException if the file is out of sync with
			// the file system. keepHistory adds the previous contents to local history.
			boolean force = false;
			boolean keepHistory = true;
			IProgressMonitor monitor = null;
			file.setContents(source, force, keepHistory, monitor);
		}
	}


	private void readContent() throws IOException, CoreException
	{
		IFile file = getFile();
		if(file != null && file.exists())
		{
			InputStream in = file.getContents();
			String text = FileUtil.readText(new InputStreamReader(in));
			content.set(text);
		}
		else
		{
			// A missing or deleted file gives null content, not an empty string.
			content.set(null);
		}
	}


	/**
	 * Listen to changes in the {@link IResource} of this {@link DynamicTextFile}.
	 */
	private class DynamicTextFileListener implements IResourceChangeListener
	{
		/**
		 * Called for every workspace change. The visitor walks the whole delta tree.
		 */
		public void resourceChanged(IResourceChangeEvent event)
		{
			try
			{
				event.getDelta().accept(new IResourceDeltaVisitor()
				{
					public boolean visit(IResourceDelta delta) throws CoreException
					{
						return handleDelta(delta);
					}

				});
			}
			catch(CoreException e)
			{
				// Errors are only logged, so the listener stays registered.
				log.warn("Failed to update " + this.toString(), e);
			}
			catch(RuntimeException e)
			{
				log.warn("Failed to update " + this.toString(), e);
			}
		}

		private boolean handleDelta(IResourceDelta delta) throws CoreException
		{
			try
			{
				int kind = delta.getKind();
				IResource modifiedResource = delta.getResource();
				// Returning true keeps descending into folders and projects.
				if(!(modifiedResource instanceof IFile))
				{
					//only interested in files
					return true;
				}

				IFile modifiedFile = (IFile)modifiedResource;

				// The match uses the file resolved from the project and the file name, so only
				// that file triggers a reload.
				if(modifiedFile.equals(getFile()))
				{
					//the state of this text file has changed (possibly deleted), reload it.
					readContent();
				}
				return true;
			}
			catch(IOException e)
			{
				log.warn("Failed to update " + fileName, e);
				// Returning false stops visiting the children of this delta.
				return false;
			}
		}

		public void dispose()
		{
			workspace.removeResourceChangeListener(this);
		}
	}
}
