package com.galberio.codegen;

import com.galberio.commons.ui.properties.ConfigurableElement;
import com.galberio.core.ClassifierData;
import com.galberio.core.Tag;
import com.galberio.core.VariableData;

import java.util.Properties;

/**
 * A CodeFactory provides the code generator and its options for model classes.
 */
public interface CodeFactory extends ConfigurableElement {

	/**
	 * Initializes the factory.
	 */
	void init();

	/**
	 * @return the option types of this factory.
	 */
	CodeGeneratorOptions getOptionTypes();

	/**
	 * The default values of the code generator options.
	 */
	Properties getDefaultOptions();

	/**
	 * @param projectOptions set of project options as properties
	 */
	void setOptions(Properties projectOptions);

	/**
	 * @return set of project options as properties
	 */
	Properties getOptions();

	/**
	 * Returns a code generator for a model class.
	 */
	CodeGenerator getCodeGenerator(ClassifierData cl) throws Exception;

	/**
	 * Generates the files for one class from the previous result oldGenerated. saveAll is passed
	 * on to the code generator.
	 */
	public Generated generateCode(ClassifierData cl, Generated oldGenerated, boolean saveAll) throws Exception;

	/**
	 * You can build additional data structures that are not part of the code generation but used
	 * by the code generator.
	 * 
	 * @param cl is the model class to build for.
	 */
	public void build(ClassifierData cl);

	/**
	 * Removes additional data structures that have been created by build(ClassifierData) again.
	 * 
	 * @param cl has been build.
	 */
	public void clear(ClassifierData cl);

	/**
	 * Lets the factory update the project; AbstractFactory does nothing here.
	 */
	public void updateProject();

	/**
	 * Creates a new tag for a class.
	 */
	public Tag newClassTag(ClassifierData cl);

	/**
	 * Creates a new tag for a variable.
	 */
	public Tag newVariableTag(VariableData var);

	/**
	 * The suffix for the stereotype of this factory.
	 * 
	 * @return A suffix for unique names.
	 */
	public String getNameSuffix();

}
