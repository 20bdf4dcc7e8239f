package com.galberio.project;

import com.galberio.commons.ui.progress.ProgressHandler;
import com.galberio.core.DesignModel;
import com.galberio.core.Project;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * Designed projects has the nature "com.objectgeneration.core.com.galberio.core.project.designNature".
 */
public class DesignedProjectNature implements IProjectNature {

	/** Unique id of the designign nature. */
	public static final String NATURE_ID = "com.objectgeneration.core.com.galberio.core.project.designNature";
	/**
	 * Set through setProject after the nature is created; null before that.
	 */
	private IProject project;

	/**
	 * Turns the nature on/off for the project.
	 * 
	 * @param project the project to apply design projectNature to.
	 * @param set <code>true</code> to turn on, <code>false</code> to turn off.
	 * @throws CoreException
	 */
	public static void setOn(IProject project, boolean set) throws CoreException {
		// Uses the current progress monitor; setNature leaves the project untouched when the
		// nature is already in the requested state.
		ProjectNatureUtils.setNature(project, NATURE_ID, set, ProgressHandler.getCurrent());
	}

	/** {@inheritDoc} */
	public void configure() throws CoreException {
	}

	/** {@inheritDoc} */
	public void deconfigure() throws CoreException {
	}

	/** {@inheritDoc} */
	public IProject getProject() {
		return project;
	}

	/** {@inheritDoc} */
	public void setProject(IProject project) {
		this.project = project;
	}

	/**
	 * @return the designed project that belongs to this Eclipse project.
	 */
	public Project getDesignedProject() {
		// Looked up on every call, so it reflects whatever project the model holds for this
		// Eclipse project at the time.
		return DesignModel.getInstance().getProject(project);
	}
}
