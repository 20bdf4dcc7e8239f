/*
 * Declares how to choose a project, a class within a project, and one data element from an array,
 * each prompted by title and message text.
 */
package com.galberio.ui;

import com.galberio.core.Classifier;
import com.galberio.core.Project;
import com.galberio.data.Data;

public interface SelectData
{

	public abstract Project selectProject(String title, String label, Project from);

	public abstract Classifier selectClass(String title, Project project);

	public abstract <T extends Data> T selectData(String title, String message, T[] elements);

}
