package com.galberio.project;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Utilities to handle projectNatures.
 */
public class ProjectNatureUtils {

	/**
	 * Turns a projectNature on/off in the project.
	 * @param project the project to apply design projectNature to.
	 * @param natureId the id of the natureId to set on/off.
	 * @param set <code>true</code> to turn on, <code>false</code> to turn off.
	 * @param pm the progress monitor.
	 * @throws CoreException
	 */
	public static void setNature(IProject project, String natureId, boolean set, IProgressMonitor pm) throws CoreException {
		// Changes the description only when the state differs, so repeated calls neither duplicate
		// the id nor rewrite the project.
		if (project.hasNature(natureId) != set) {
			IProjectDescription description = project.getDescription();
			ArrayList<String> natureList = new ArrayList<String>(Arrays.asList(description.getNatureIds()));
			if (set) {
				natureList.add(natureId);
			} else {
				natureList.remove(natureId);
			}
			// The edited list has to be set back on the description, and the description on the
			// project, to take effect.
			description.setNatureIds(natureList.toArray(new String[natureList.size()]));
			project.setDescription(description, pm);
		}
		// With assertions enabled, checks that the project now reports the requested state.
		assert project.hasNature(natureId) == set;
	}
}
