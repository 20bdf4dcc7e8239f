package com.galberio.project;

import java.io.IOException;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Utilities to handle Java projects.
 */
public interface JavaProjectUtil {

	/**
	 * Adds or removes JAR-files from a bundle to the build path of the project, as entries
	 * relative to a classpath variable.
	 *
	 * @param javaProject
	 *            the project to change.
	 * @param bundleId
	 *            the ID of the Bundle that contains JAR-files.
	 * @param variable
	 *            the name of the library variable to add/remove.
	 * @param variablePath
	 *            the path to the library (relative to the bundle root).
	 * @param libraries
	 *            jar-files to handle.
	 * @param add
	 *            <code>true</code> to add the libraries <code>false</code> to remove them.
	 * @throws IOException
	 * @throws JavaModelException
	 */
	void addOrRemoveJars(
			IJavaProject javaProject,
			String bundleId,
			String variable,
			String variablePath,
			String libraries,
			boolean add)
					throws IOException, JavaModelException;
}
