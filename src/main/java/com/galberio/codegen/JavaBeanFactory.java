package com.galberio.codegen;

import com.galberio.build.ClassBuilder;
import com.galberio.build.JavaBeanClassBuilder;
import com.galberio.codegen.hibernate.PersistentFactory;
import com.galberio.commons.ui.properties.BooleanUserOption;
import com.galberio.core.ClassStereotype;
import com.galberio.core.ClassifierData;

/**
 * Create a code generator that can generate a Java Bean from a ClassifierData object.
 * 
 * Setting {@link #GENERATE_PROPERTY_SUPPORT} to true causes Java Bean property support to be generated.
 */
public class JavaBeanFactory extends AbstractFactory {
	/** The Constant GENERATE_PROPERTY_SUPPORT. */
	public static final String GENERATE_PROPERTY_SUPPORT = "generate-property-support";

	/**
	 * Each call returns a new generator bound to this factory.
	 */
	@Override
	public JavaBeanCodeGenerator createGeneratorImpl(ClassifierData c) {
		return new JavaBeanCodeGenerator(this, c);
	}

	@Override
	public CodeGeneratorOptions getOptionTypes() {
		CodeGeneratorOptions options = new CodeGeneratorOptions();
		// Property-change support is off unless the user turns it on.
		options.addOption(new BooleanUserOption(GENERATE_PROPERTY_SUPPORT, "Generate PropertyChange support", false));
		return options;
	}

	/**
	 * Checks if PropertyChange support should be generated.
	 * 
	 * @return the GENERATE_PROPERTY_SUPPORT
	 */
	public boolean isGeneratePropertySupport() {
		return getOptionBoolean(GENERATE_PROPERTY_SUPPORT);
	}

	/**
	 * Set the GENERATE_PROPERTY_SUPPORT option.
	 * 
	 * @param b the GENERATE_PROPERTY_SUPPORT to set
	 */
	public void setGeneratePropertySupport(boolean b) { setOption(GENERATE_PROPERTY_SUPPORT, b + ""); }

	@Override
	protected ClassBuilder createClassBuilder() {
		return createGroovyBuilder(JavaBeanClassBuilder.class);
	}

	/**
	 * Checks if is generate dto.
	 * 
	 * @return true, if is generate dto
	 */
	public boolean isGenerateDTO() {
		// The DTO options belong to the persistent factory. Without one, DTO generation is off.
		PersistentFactory persistentFactory = getPersistentFactory();
		if (persistentFactory != null && persistentFactory.isGenerateDTO())
			return true;
		return false;
	}

	/**
	 * Callers treat a null result as "no DTO options", so every DTO getter returns a default.
	 */
	private PersistentFactory getPersistentFactory() {
		// Find PersistentFactory so we get the DTO options.
		PersistentFactory persistentFactory = (PersistentFactory)getProject().getCodeFactory(ClassStereotype.PERSISTENT);
		return persistentFactory;
	}

	/**
	 * Gets the dTO package.
	 * 
	 * @return the dTO package
	 */
	public String getDTOPackage() {
		PersistentFactory persistentFactory = getPersistentFactory();
		// Null when there is no persistent factory. The DTO generator gets this value as it is.
		return persistentFactory != null ? persistentFactory.getDTOPackageName() : null;
	}

	/**
	 * Checks if is generate dto many associations.
	 * 
	 * @return true, if is generate dto many associations
	 */
	public boolean isGenerateDTOManyAssociations() {
		// Defaults to false, in the same way as isGenerateDTO.
		PersistentFactory persistentFactory = getPersistentFactory();
		if (persistentFactory != null && persistentFactory.isGenerateDTOManyAssociations())
			return true;
		return false;
	}

}
