package com.galberio.commons.ui.properties;

import com.galberio.core.Project;

/**
 * An element with options that belongs to a project.
 */
public interface ConfigurableElement
{
	/**
	 * Attaches the element to its project.
	 */
	void setProject(Project project);

	/**
	 * @return the project, or null before setProject.
	 */
	Project getProject();

}
