/*
 * Chooses projects and classes from the Eclipse workspace and Java model rather than from the
 * designer. A chosen Java project is mapped to its design Project through DesignModel, and a
 * chosen type is mapped to a Classifier through that Project. Data elements are picked as in
 * SelectDesignedData: sorted, then labelled by signature or by name.
 */
package com.galberio.ui;

import com.galberio.core.Classifier;
import com.galberio.core.DesignModel;
import com.galberio.core.Operation;
import com.galberio.core.Project;
import com.galberio.data.Data;
import com.galberio.graphics.swt.SwtSelectDialog;
import com.galberio.graphics.swt.SwtTextDialog;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.ui.IJavaElementSearchConstants;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * Select from elements present in known java files not shown in the
 * designer.
 */
public class SelectJavaData implements SelectData
{

	/**
	 * The from argument is ignored; the candidates come from the workspace projects whose Java
	 * project handle exists.
	 */
	public Project selectProject(String title, String label, Project from)
	{
		ArrayList<IJavaProject> javaProjects = new ArrayList<IJavaProject>();
		final IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		for(IProject wsProject : workspaceRoot.getProjects())
		{
			IJavaProject javaProject = JavaCore.create(wsProject);
			// Keeps only projects that the Java model reports as existing Java projects.
			if(javaProject.exists())
			{
				javaProjects.add(javaProject);
			}
		}
		String[] names = new String[javaProjects.size()];
		for(int i = 0; i < javaProjects.size(); i++)
		{
			IJavaProject javaProject = javaProjects.get(i);
			names[i] = javaProject.getElementName();
		}

		// names[i] labels javaProjects.get(i); a null selection ends the call with null before any
		// DesignModel lookup.
		IJavaProject selection = (IJavaProject)SwtSelectDialog.select(null, title, label, javaProjects, names);
		if(selection == null)
		{
			return null;
		}
		Project project = DesignModel.getInstance().getProject(selection);
		return project;
	}

	public String inputString(String title, String question)
	{
		return SwtTextDialog.input(null, title, question);
	}

	public Classifier selectClass(String title, Project project)
	{
		try
		{
			IJavaProject javaProject = project.getJavaProject();
			IType type = selectClassType(title, javaProject);
			if(type == null)
			{
				return null;
			}
			return project.getClassifier(type);
		}
		catch(JavaModelException e)
		{
			// Java model failures are rethrown unchecked, so callers of selectClass see a
			// RuntimeException wrapping the JavaModelException.
			throw new RuntimeException(e);
		}
	}

	public IType selectClassType(String title, IJavaProject javaProject) throws JavaModelException
	{
		IJavaSearchScope searchScope = SearchEngine.createJavaSearchScope(new IJavaElement[] {javaProject});
		// Opens a type dialog limited to the given project's scope, offering classes only, with
		// multiple selection turned off.
		SelectionDialog dialog = JavaUI.createTypeDialog(null, new ProgressMonitorDialog(null), searchScope, IJavaElementSearchConstants.CONSIDER_CLASSES, false);
		dialog.setTitle(title);
		dialog.setMessage("Class name:");
		if(dialog.open() == Window.CANCEL)
		{
			return null;
		}
		Object[] types = dialog.getResult();
		// Guards against a dialog that was accepted but returned no result; only the first
		// selected type is used.
		if(types == null || types.length == 0)
		{
			return null;
		}
		return (IType)types[0];
	}

	public <T extends Data> T selectData(String title, String message, T elements[])
	{
		// Sorts the caller's array in place, and each name is computed after sorting so it matches
		// its element's index.
		Arrays.sort(elements);
		String[] names = new String[elements.length];
		for(int i = 0; i < elements.length; i++)
		{
			if(elements[i] instanceof Operation)
			{
				names[i] = ((Operation)elements[i]).getSignature();
			}
			else
			{
				names[i] = elements[i].getNameStatic();
			}
		}
		return (T)SwtSelectDialog.select(null, title, message, elements, names);
	}

}
