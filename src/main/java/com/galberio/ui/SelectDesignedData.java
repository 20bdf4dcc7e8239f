/*
 * Picks projects, classes and data elements from what the designer already holds. Each choice is
 * shown through SwtSelectDialog with a parallel array of display names, where each name sits at
 * the same index as its element. Subclasses can change the offered classes, the label and the
 * display names through three protected hooks.
 */
package com.galberio.ui;

import com.galberio.core.Classifier;
import com.galberio.core.Operation;
import com.galberio.core.Project;
import com.galberio.data.Data;
import com.galberio.data.DataNameComparator;
import com.galberio.graphics.swt.SwtSelectDialog;

import java.util.Arrays;

/**
 * Select from elements present in the Designer.
 */
public class SelectDesignedData implements SelectData
{

	public Project selectProject(String title, String label, Project from)
	{
		// Returns the given project without showing a dialog; title and label are not used.
		return from;
	}

	public static Project selectProject2(String title, String label, Project[] projects)
	{
		String[] names = new String[projects.length];
		for(int i = 0; i < projects.length; i++)
		{
			names[i] = projects[i].getNameStatic();
		}
		return (Project)SwtSelectDialog.select(null, title, label, projects, names);
	}

	public Classifier selectClass(String title, Project project)
	{
		Classifier[] classes = getClasses(project);
		// Sorts the array from getClasses in place by name before the names are built, so each
		// display name keeps its class's index.
		Arrays.<Classifier>sort(classes, new DataNameComparator());
		String[] classNames = new String[classes.length];
		for(int i = 0; i < classes.length; i++)
		{
			classNames[i] = getClassName(classes[i]);
		}

		return (Classifier)SwtSelectDialog.select(null, title, getLabel(), classes, classNames);
	}

	protected String getLabel()
	{
		return "Select Class";
	}

	protected Classifier[] getClasses(Project project)
	{
		return project.getDesignedClasses();
	}

	protected String getClassName(Classifier cl)
	{
		return cl.getName() + " (" + cl.getPackageName() + ")";
	}

	public <T extends Data> T selectData(String title, String message, T elements[])
	{
		// Sorts the caller's array in place by natural ordering; operations are then labelled by
		// signature and other elements by name.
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
