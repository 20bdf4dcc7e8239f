/*
 * Maps Eclipse files and projects to the design Project that DesignModel has loaded for the
 * enclosing Eclipse project. getAdapter gives a result only when Project is requested; any other
 * target type gets null.
 */
package com.galberio.project;

import com.galberio.core.DesignModel;
import com.galberio.core.Project;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jdt.core.IJavaProject;

/**
 * Converts ressources to other ressouces requested.
 */
public class DesignedObjectAdapterFactory implements IAdapterFactory {

	private static final Class<?>[] CAN_ADAPT_TO = {
		Project.class, IProject.class, IJavaProject.class
	};

	public static Project findOpenProject(IFile file) {
		// Only a file named exactly "objectdesign.odx" resolves, through its owning project; any
		// other file yields null.
		if ("objectdesign.odx".equals(file.getName())) {
			IProject eclipseProject = file.getProject();
			return DesignModel.getInstance().findLoadedProject(eclipseProject);
		}
		return null;
	}

	public Class<?>[] getAdapterList() {
		return CAN_ADAPT_TO;
	}

	public Object getAdapter(Object adaptable, @SuppressWarnings("rawtypes")Class adaptTo) {
		if (Project.class.equals(adaptTo)) {
			if (adaptable instanceof IFile) {
				IFile file = (IFile)adaptable;
				return findOpenProject(file);
			}
			if (adaptable instanceof IProject) {
				IProject eclipseProject = (IProject)adaptable;
				return DesignModel.getInstance().findLoadedProject(eclipseProject);
			}
		}
		// Adaptables other than IFile or IProject also fall through to null.
		return null;
	}
}
