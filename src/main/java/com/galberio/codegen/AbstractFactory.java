/*
 * Base for code factories that hold a project, an optional class stereotype and a per-factory
 * option map stored on the project. Options are merged down the stereotype's supertype chain, so a
 * subtype's values override its parents'. getCodeGenerator reuses the generator attached to a
 * model class or replaces it with a new one. generateCode runs that generator, records a failure
 * on the class and deletes files that are no longer generated. It also starts and removes class
 * builders attached to model classes and offers helpers for creating operations and unit-test
 * classes. setProject must run before setOptions, because the option map is created there.
 */
package com.galberio.codegen;

import com.galberio.actions.ActionMethod;
import com.galberio.actions.ErrorHandler;
import com.galberio.build.ClassBuilder;
import com.galberio.commons.ui.dialogs.ErrorDialogHandler;
import com.galberio.commons.ui.progress.ProgressHandler;
import com.galberio.commons.ui.properties.UserOption;
import com.galberio.core.ClassStereotype;
import com.galberio.core.ClassifierData;
import com.galberio.core.OperationData;
import com.galberio.core.Project;
import com.galberio.core.Tag;
import com.galberio.core.TypeName;
import com.galberio.core.VariableData;
import com.galberio.dynamic.DynamicMap;
import com.galberio.dynamic.DynamicParentImpl;
import com.galberio.dynamic_util.Validator;
import com.galberio.groovy.GroovyClassCache;
import com.galberio.util.NamedObjects;

import java.lang.reflect.Modifier;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractFactory<T extends ClassBuilder> implements CodeFactory {
	private static Logger			log					= Logger.getLogger(AbstractFactory.class);
	public static final String		SRC_DIR				= "src-dir";
	protected static final String	UNIT_TEST			= "test";
	protected static final String	UNIT_TEST_TARGET	= "UNIT_TEST_TARGET";
	protected static final String	UNIT_TEST_CLASS		= "UNIT_TEST_CLASS";
	protected final ErrorHandler	errorHandler		= NamedObjects.getInstance().create(ErrorHandler.class,
																ErrorDialogHandler.class);
	private Project					project;
	private ClassStereotype			stereotype;
	/**
	 * Null until setProject; while it is null, getOptions returns the defaults.
	 */
	private DynamicMap<String, String>	options2;
	/**
	 * Created on the first createGroovyBuilder call, using the project set at that time, and kept
	 * for this factory instance.
	 */
	private GroovyClassCache<T>		groovyBuilderClass;

	public AbstractFactory() {
	}

	public void init() {
	}

	@Override
	public void setProject(Project project) {
		Validator.checkNotNull(project, "project");
		this.project = project;
		if (project != null) {
			// The map is stored on the project under the concrete class's simple name plus
			// ".options", so a class named FooFactory uses "FooFactory.options".
			options2 = new DynamicMap<String, String>(project, getClass().getSimpleName() + ".options");
			options2.putAll(getDefaultOptions());
		}
	}

	@Override
	public Project getProject() {
		return this.project;
	}

	protected String getPackageName(String subPackage) {
		return getProject().getProjectPackageName(subPackage);
	}

	@Override
	public String getNameSuffix() {
		return "";
	}

	public void setStereotype(ClassStereotype stereotype) {
		this.stereotype = stereotype;
	}

	@Override
	public CodeGeneratorOptions getOptionTypes() {
		return new CodeGeneratorOptions();
	}

	public void setOptions(Properties projectOptions) {
		// Keys missing from projectOptions keep their current values; nothing is removed.
		options2.putAll(projectOptions);
	}

	protected void setOption(String key, String value) {
		// Changing a single option copies the whole set, changes one key and writes the full set
		// back.
		Properties options = getOptions();
		options.put(key, value);
		setOptions(options);
	}

	@Override
	public Properties getDefaultOptions() {
		Properties defaultOptions = new Properties();
		CodeGeneratorOptions cgOptions = getOptionTypes();
		for (UserOption option : cgOptions.getOptions()) {
			// Every option must have a key. The assertion message names the factory class and the
			// option.
			assert option.key != null : getClass() + ": " + option.name;
			defaultOptions.put(option.key, option.defaultValue);
		}
		return defaultOptions;
	}

	@Override
	public Properties getOptions() {
		if (options2 == null) {
			return getDefaultOptions();
		}
		// The result is a separate Properties object, so changes a caller makes to it never reach
		// the stored map.
		Properties props = new Properties();
		props.putAll(options2);
		return props;
	}

	protected String getOption(String key) {
		return getOptions().getProperty(key);
	}

	protected boolean getOptionBoolean(String key) {
		String value = getOption(key);
		// Only the exact string "true" counts. Values such as null, "TRUE" or "yes" all give
		// false.
		return "true".equals(value);
	}

	/**
	 * Goes up in the model class hierarchy to find out the values for the options.
	 * 
	 * @param properties will get the options from its parents. 
	 */
	protected void buildOptions(Properties properties) {
		// The supertype's options are added first and this factory's last, so this factory wins on
		// shared keys. If the parent has x=a and this factory has x=b, the result is x=b.
		AbstractFactory<T> superFactory = getSuperFactory();
		assert superFactory != this;
		if (superFactory != null) {
			superFactory.buildOptions(properties);
		}
		properties.putAll(getOptions());
	}

	private AbstractFactory<T> getSuperFactory() {
		// Without a stereotype there is no parent factory, which ends the recursion in
		// buildOptions.
		if (stereotype == null) {
			return null;
		}
		ClassStereotype superType = stereotype.getSuperType();
		return (AbstractFactory) project.getCodeFactory(superType);
	}

	/**
	 * Gets an initialized and configured code generator for the class.
	 * 
	 * @param c is the model class data.
	 * @return the code generator.
	 * @throws Exception
	 */
	@Override
	public CodeGenerator getCodeGenerator(ClassifierData c) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("getCodeGenerator(" + c + ")");
		}
		Properties properties = new Properties();
		// Options are gathered again on every call and applied even to a reused generator.
		buildOptions(properties);
		AbstractCodeGenerator oldGenerator = c.getCodeGenerator();
		AbstractCodeGenerator generator = oldGenerator;
		// A new generator is made when the class has none or its generator came from a different
		// factory. The old one hands its values to the replacement and is disposed only after the
		// model class points to the new one.
		if (generator == null
				|| createNewCodeGenerator(c, generator)) {

			generator = createGeneratorImpl(c);
			generator.setOldValues(c.getCodeGenerator());
			c.setCodeGenerator(generator);
			if (oldGenerator != null) {
				oldGenerator.dispose();
			}
		}
		generator.setOptions(properties);
		return generator;
	}

	protected boolean createNewCodeGenerator(ClassifierData c, AbstractCodeGenerator oldGenerator) {
		if (oldGenerator.getFactory() != this) {
			return true;
		}
		return false;
	}

	/**
	 * This is the abstract method that has to be implemented by the factory that creates
	 * the generator.
	 * 
	 * @param c is the data object
	 */
	protected abstract AbstractCodeGenerator createGeneratorImpl(ClassifierData c) throws Exception;

	/**
	 * @param cl
	 * @param oldGenerated
	 * @param saveAll passed on to the code generator.
	 * @throws Exception
	 */
	@Override
	public final Generated generateCode(ClassifierData cl, Generated oldGenerated, boolean saveAll) throws Exception {
		CodeGenerator generator = getCodeGenerator(cl);
		if (generator == null) {
			log.info("No code generator found for class " + cl.getNameStatic());
			return oldGenerated;
		}
		log.info("generateCode: generate " + cl.getNameStatic());
		IProgressMonitor monitor = ProgressHandler.getCurrent();
		if (monitor != null) {
			monitor.subTask(cl.getNameStatic());
		}
		Generated generated = null;
		try {
			// The earlier error mark is cleared first, so a successful run removes it. On an
			// exception the error is logged and set on the class, generated stays null, and null
			// is returned without deleting any files.
			cl.clearError("Failed to generate code");
			generated = generator.generate(oldGenerated, saveAll);
		} catch (Exception e) {
			errorHandler.logError("Failed to generate code " + cl.getNameStatic(), e);
			cl.setError("Failed to generate code");
		}
		if (generated != null) {
			IProject project = getProject().getEclipseProject();
			// Files listed in oldGenerated that the new result no longer contains are deleted from
			// the project.
			generated.deleteOldFiles(project, oldGenerated);
		}
		return generated;
	}

	/**
	 * Creates the classbuilder for model class.
	 * @param cl
	 */
	@Override
	public final void build(ClassifierData cl) {
		// A builder is created only if none is attached yet. With the default createClassBuilder,
		// which returns null, nothing happens. Failures in creating or starting the builder are
		// logged.
		ClassBuilder builder = findClassBuilder(cl);
		if (builder == null) {
			try {
				builder = createClassBuilder();
				if (builder != null) {
					builder.setClassifier(cl);
					builder.start();
				}
			} catch (Exception e) {
				errorHandler.logError("Could not start class builder", e);
			}
		}
	}

	public ClassBuilder findClassBuilder(ClassifierData cl) {
		return (ClassBuilder) DynamicParentImpl.getValueByType(cl, ClassBuilder.class);
	}

	/**
	 * Removes the classbuilder from the model class.
	 * @param cl
	 */
	@Override
	public final void clear(ClassifierData cl) {
		ClassBuilder builder = (ClassBuilder) DynamicParentImpl.getValueByType(cl, ClassBuilder.class);
		if (builder != null) {
			try {
				// A failure in remove() is logged, and the builder is still detached from the
				// class afterwards.
				builder.remove();
			} catch (Exception e) {
				errorHandler.logError("Could not clear class builder", e);
			}
			cl.removeValue(builder);
		}
	}

	/**
	 * Creates the classbuilder for the model class.
	 * This method has to overwritten by implementing classes.
	 * @return a new instance of the class builder.
	 */
	protected ClassBuilder createClassBuilder() {
		return null;
	}

	protected ClassBuilder createGroovyBuilder(Class<T> defaultClass) {
		try {
			if (groovyBuilderClass == null) {
				groovyBuilderClass = new GroovyClassCache(project, defaultClass);
			}
			// The cached class is shared, but each call creates a new builder object. Any failure
			// is logged and null is returned.
			return (ClassBuilder) groovyBuilderClass.createObject();
		} catch (Exception e) {
			errorHandler.logError("Could not create Groovy builder: " + defaultClass.getName(), e);
		}
		return null;
	}

	//### Behaviour Helpers ####################################

	public static OperationData createOperation(ClassifierData cl, String type, String name, int access) {
		// Access is a java.lang.reflect.Modifier flag such as Modifier.PUBLIC. The operation is
		// added to the class before it is returned.
		OperationData op = OperationData.createFunction(new TypeName(type), name);
		op.setAccess(access);
		cl.addOperation(op);
		return op;
	}

	public static OperationData createConstructor(ClassifierData cl) {
		OperationData op = OperationData.createConstructor(cl);
		op.setAccess(Modifier.PUBLIC);
		cl.addOperation(op);
		return op;
	}

	/// UI Helpers ///////////////////////////////////////

	/**
	 * Does nothing by default.
	 */
	@Override
	public void updateProject() {
	}

	@Override
	public Tag newClassTag(ClassifierData cl) {
		return new Tag("@tag");
	}

	@Override
	public Tag newVariableTag(VariableData var) {
		return new Tag("@tag");
	}

	//- unit test ---------------------------------------------------------------------

	@ActionMethod
	public ClassifierData newUnitTest(ClassifierData target) {
		// For a target named "Order", this creates "OrderTest" in the same package. It is linked
		// by a dependency with multiplicities "1" and "0..1" and the two unit-test role names, and
		// it gets one public void method test1.
		String testName = target.getName() + "Test";
		ClassifierData testClass = target.getPackageData().createClass(testName);
		VariableData.createDependency(testClass, target, "1", UNIT_TEST_TARGET, "0..1", UNIT_TEST_CLASS, UNIT_TEST);
		testClass.setStereotype(ClassStereotype.UNIT_TEST);
		Project project = target.getProject();
		testClass.createOperation(Modifier.PUBLIC, project.getVoidType(), "test1");
		return testClass;
	}

	public boolean newUnitTestIsEnabled(ClassifierData target) {
		// Enabled only while the target can still accept a UNIT_TEST_CLASS variable.
		return target.canCreateVariable(UNIT_TEST_CLASS);
	}
}
