package com.galberio.core;

import com.galberio.codegen.CodeFactory;
import com.galberio.config.ProjectProperties;

import java.util.Properties;

public class ProjectPropertiesUtil {
	/**
	 * Get a codeFactory option.
	 * 
	 * @param project
	 *            Get properties from this project
	 * @param stereotype
	 *            stereotype
	 * @param option
	 *            name of option
	 */
	public static String getCodeGeneratorOption(Project project, ClassStereotype stereotype, String option) {
		CodeFactory factory = project.getCodeFactory(stereotype);
		Properties options = factory.getOptions();
		// Returns null when the option is not set.
		return options.getProperty(option);
	}

	/**
	 * Set a codeFactory option.
	 * 
	 * Updates the project afterwards.
	 * 
	 * @param project
	 *            Get properties from this project
	 * @param stereotype
	 *            stereotype
	 * @param option
	 *            name of option
	 * @param value
	 *            value of option
	 */
	public static void setCodeGeneratorOption(Project project, ClassStereotype stereotype, String option, String value) {
		CodeFactory factory = project.getCodeFactory(stereotype);
		Properties options = factory.getOptions();
		// Properties rejects a null value with NullPointerException.
		options.setProperty(option, value);
		// The changed options are always passed back through setOptions, so the change is stored
		// even if getOptions returns a copy.
		factory.setOptions(options);
		// The project is updated only after the new options are stored.
		factory.updateProject();
	}

	/**
	 * Set a codeFactory option.
	 * 
	 * Does not update the project.
	 * 
	 * @param project
	 *            Get properties from this project
	 * @param stereotype
	 *            stereotype
	 * @param option
	 *            name of option
	 * @param value
	 *            value of option
	 */
	public static void setCodeGeneratorOptionDontUpdateProject(Project project, ClassStereotype stereotype, String option,
			String value) {
		// The project is not updated here; it stays out of date until the factory updates it.
		CodeFactory factory = project.getCodeFactory(stereotype);
		Properties options = factory.getOptions();
		options.setProperty(option, value);
		factory.setOptions(options);
	}

	/**
	 * Set a project property.
	 * 
	 * @param project
	 *            Get properties from this project
	 * @param option
	 *            name of property
	 * @param value
	 *            value of property
	 */
	public static void setProjectProperty(Project project, String option, String value) {
		ProjectProperties properties = project.getProjectProperties();
		properties.put(option, value);
		// The changed properties are passed back so the project stores them.
		project.setProjectProperties(properties);
	}

}
