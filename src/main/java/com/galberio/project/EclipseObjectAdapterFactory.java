package com.galberio.project;

import com.galberio.core.Project;
import com.galberio.core.ProjectElement;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jdt.core.IJavaProject;

/**
 * Converts project elements to the Eclipse objects of their project
 * ({@link IProject} and {@link IJavaProject}).
 */
public class EclipseObjectAdapterFactory implements IAdapterFactory {

	private static final Class<?>[] CAN_ADAPT_TO = {
		IProject.class, IJavaProject.class
	};

	/** {@inheritDoc} */
	public Class<?>[] getAdapterList() {
		return CAN_ADAPT_TO;
	}

	/** {@inheritDoc} */
	public Object getAdapter(Object adaptable, @SuppressWarnings("rawtypes")Class adaptTo) {
		// Delegates to the static adapt so direct callers and the adapter manager get the same
		// mapping.
		return adapt(adaptable, adaptTo);
	}

	/**
	 * Help method to fetch an adapter.
	 * 
	 * @param adaptable an object to be adopted.
	 * @param adaptTo   the type to adopt to.
	 */
	public static Object adapt(Object adaptable, @SuppressWarnings("rawtypes")Class adaptTo) {
		Project project = null;

		// Only project elements carry a project; any other adaptable leaves project null and the
		// result is null.
		if (adaptable instanceof ProjectElement) {
			ProjectElement element = (ProjectElement)adaptable;
			project = element.getProject();
		}
		// The same designed project supplies both the plain and the Java view of the Eclipse
		// project.
		if (IProject.class.equals(adaptTo)) {
			if (project != null) {
				IProject adapted = project.getEclipseProject();
				return adapted; 
			}
		} else if (IJavaProject.class.equals(adaptTo)) {
			if (project != null) {
				IJavaProject adapted = project.getJavaProject();
				return adapted; 
			}
		}

		return null;
	}

}
