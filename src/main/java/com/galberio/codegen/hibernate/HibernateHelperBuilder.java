/*
 * Generates the model of a HibernateHelper class inside one package, filling its fields and
 * operations from templates in a properties file, with either a Hibernate or a Java Persistence
 * API variant. The static methods mark which package should generate the helper by setting a
 * package flag, and find the package, class name or call expression that other generated code
 * should use. Each builder is tied to one package; evaluate runs build, which sets the jpa flag
 * and the template variables first, because getProperty, getLibrary and setMethodByKey all read
 * them. Every build step then finds its member by signature, creates it if missing, and rewrites
 * its code, or removes it when it does not apply to the platform.
 */
package com.galberio.codegen.hibernate;

import com.galberio.codegen.GeneratorUtil;
import com.galberio.commons.ui.progress.ProgressHandler;
import com.galberio.core.ClassStereotype;
import com.galberio.core.Classifier;
import com.galberio.core.ClassifierData;
import com.galberio.core.DesignedPackage;
import com.galberio.core.OperationData;
import com.galberio.core.PackageData;
import com.galberio.core.Project;
import com.galberio.core.TypeName;
import com.galberio.core.TypeRef;
import com.galberio.core.VariableData;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicParentImpl;
import com.galberio.dynamic_util.FileUtil;
import com.galberio.dynamic_util.StringUtil;
import com.galberio.dynamic_util.Template;
import com.galberio.dynamic_util.Validator;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Generate the code for the HibernateHelper class.
 */
public class HibernateHelperBuilder extends DerivedValue {

	/**
	 * Field names of the per-thread session holder (Hibernate) and entity manager holder (JPA);
	 * buildThreadLocal keeps one of them and deletes the other.
	 */
	private static final String THREAD_LOCAL = "currentSession";
	private static final String JPA_THREAD_LOCAL = "currentEntityManager";
	/**
	 * Name of the factory field for both platforms; only its type changes with the platform.
	 */
	private static final String JPA_FACTORY = "factory";
	/**
	 * Used fully qualified inside operation signatures such as "save(java.lang.Object)", so
	 * findOperation lookups must use the same spelling.
	 */
	private static final String OBJECT = "java.lang.Object";
	private static final Logger log = Logger.getLogger(HibernateHelperBuilder.class);
	public static final String HELPER_CLASS = "HibernateHelper";
	
	public static final String GET_INSTANCE = "getInstance";
	public static final String OPEN_SESSION = "openSession";
	public static final String CLOSE_FACTORY = "close";
	public static final String SAVE = "save";
	public static final String DELETE = "delete";
	
	public static final String GET_FACTORY = "getFactory";
	public static final String GET_SESSION = "getSession";
	public static final String JPA_GET_ENTITY_MANAGER = "getEntityManager";
	public static final String JPA_CLOSE_ENTITY_MANAGER = "closeEntityManager";
	public static final String CLOSE_SESSION = "closeSession";

	/**
	 * The builder is registered in its package under this name, which is how
	 * findPackageWithHibernateHelper finds it again with getValueByName.
	 */
	public static final String NAME = HELPER_CLASS;

	/**
	 * Loaded once for the class; keys are method keys, optionally with a ".jpa" suffix, and are
	 * resolved by getProperty.
	 */
	private static Properties properties = FileUtil.loadProperties(HibernateHelperBuilder.class);
	
	private final HibernateLibrary library;
	private final JPALibrary jpaLibrary;
	private final PackageData pack;
	/**
	 * Set by build; it stays null until the first build, and remove passes it on as is.
	 */
	private ClassifierData helperClass;
	/**
	 * Set at the start of each build from the factory's platform; it selects template keys, the
	 * library and which members exist.
	 */
	private boolean jpa;
	/**
	 * Template replacements for method bodies; build clears it and puts only CONTEXT.
	 */
	private HashMap<String, String> variables = new HashMap<>();

	/**
	 * If the flagged package already has the requested name, nothing changes; otherwise the old
	 * flag is cleared before the new package is created and flagged, so a failing newPackage
	 * leaves no package flagged.
	 */
	public static void createHibernateHelper(Project project, String helperPackage) throws Exception {
		PackageData oldPack = findPackageWithHibernateHelper(project);
		log.info("createHibernateHelper: helperPackage=" + helperPackage + ", oldPack=" + oldPack);
		if (oldPack != null) {
			if (oldPack.getName().equals(helperPackage))
				return;
			oldPack.setGenerateHibernateHelper(false);
		}
		PackageData pack = project.newPackage(helperPackage);
		if (pack == null)
			throw new IllegalArgumentException("Could not create package: " + helperPackage);
		pack.setGenerateHibernateHelper(true);
	}

	public static void deleteHibernateHelper(Project project) throws Exception {
		PackageData oldPack = findPackageWithHibernateHelper(project);
		if (oldPack != null)
			oldPack.setGenerateHibernateHelper(false);
	}

	/**
	 * Built from the configured util package, not from where a helper currently exists; a util
	 * package "app.util" gives "app.util.HibernateHelper".
	 */
	public static String getFullClassName(Project project) {
		PersistentFactory factory = (PersistentFactory) project.getCodeFactory(ClassStereotype.PERSISTENT);
		String helperPackage = factory.getUtilPackageName();
		return helperPackage + "." + HELPER_CLASS;
	}

	/**
	 * Find the package which has a HibernateHelper class.
	 */
	public static PackageData findPackageWithHibernateHelper(Project project) {
		// Returns the first package, in getPackages order, that holds a value registered under the
		// helper name, or null if none does.
		for (DesignedPackage pack : project.getPackages()) {
			HibernateHelperBuilder builder = (HibernateHelperBuilder) DynamicParentImpl.getValueByName(pack, HELPER_CLASS);
			if (builder != null)
				return (PackageData) pack;
		}
		return null;
	}
	
	/**
	 * Find the PackageData for the HibernateHelper if it is to be generated (ignoring old, existing classes).
	 */
	public static PackageData getConfiguredPackageForHibernateHelper(Project project) {
		// Returns null when the configured util package does not exist in the project.
		PersistentFactory factory = (PersistentFactory) project.getCodeFactory(ClassStereotype.PERSISTENT);
		String helperPackage = factory.getUtilPackageName();
		return (PackageData) project.findPackage(helperPackage);
	}
	
	/**
	 * Get the full class name for the current helper. This might not be the class we should generate code with.
	 * 
	 * @param caller
	 *            the user of the helper
	 */
	public static String getCurrentClassName(ClassifierData caller) {
		// Qualified only when the helper lives in another package; in the caller's own package, or
		// with no helper at all, the simple name is returned.
		PackageData helperPack = findPackageWithHibernateHelper(caller.getProject());
		if (helperPack != null && helperPack != caller.getPackage())
			return helperPack.getName() + "." + HELPER_CLASS;
		return HELPER_CLASS;
	}
	
	/**
	 * Get the full class name of the configured package.
	 *  
	 * @param caller the user of the helper
	 */
	public static String getConfiguredClassName(ClassifierData caller) {
		// Same rule as getCurrentClassName, but based on the configured util package rather than
		// on an existing builder.
		PackageData helperPack = getConfiguredPackageForHibernateHelper(caller.getProject());
		if (helperPack != null && helperPack != caller.getPackage())
			return helperPack.getName() + "." + HELPER_CLASS;
		return HELPER_CLASS;
	}

	public static String getConfiguredInstanceName(ClassifierData caller) {
		// Yields a complete statement, for example "app.util.HibernateHelper.getInstance();" or,
		// in the helper's own package, "HibernateHelper.getInstance();".
		return getConfiguredClassName(caller) + "." + GET_INSTANCE + "();";
	}
	

	public static Classifier findHibernateHelperClass(Project project) {
		PackageData p = findPackageWithHibernateHelper(project);
		if (p != null)
			return p.findClassifier(HELPER_CLASS);
		return null;
	}

	/**
	 * The library objects are created before start() so that they are ready for any build.
	 */
	public HibernateHelperBuilder(PackageData pack) {
		super(pack, NAME);
		this.pack = pack;
		Project project = pack.getProject();
		this.library = new HibernateLibrary(project);
		this.jpaLibrary = new JPALibrary(project);
		start();
	}
	
	@Override
	protected void evaluate() {
		// Only JavaModelException is caught and logged; the IllegalArgumentException and
		// IllegalStateException that other build steps can throw propagate to the caller.
		try {
			build();
		} catch (JavaModelException e) {
			log.error("Could not generate " + pack.getNameStatic() + "." + HELPER_CLASS, e);
		}
	}
	
	/**
	 * Unregisters this builder from the package, so findPackageWithHibernateHelper no longer finds
	 * it, then removes the generated class.
	 */
	public void remove() {
		log.info("Remove " + helperClass);
		ProgressHandler.setSubTask("Removing HibernateHelper");
		pack.removeValue(this);
		pack.removeClassifier(helperClass);
	}
	
	private void build() throws JavaModelException {
		Project project = pack.getProject();
		// Without a project there is no factory to read, so nothing is built.
		if (project == null)
			return;
		PersistentFactory factory = (PersistentFactory) project.getCodeFactory(ClassStereotype.PERSISTENT);
		// JPA is chosen only for this exact platform string; any other value produces the
		// Hibernate variant.
		jpa = "Java Persistence API".equals(factory.getPlatform());
		variables.clear();
		variables.put("CONTEXT", factory.getContext());
		ProgressHandler.setSubTask("Generating HibernateHelper");
		log.debug("Build class HibernateHelper in '" + pack + "' for " + (jpa ? "JPA" : "Hibernate"));
		// createClass is called on every build, and helperClass is replaced by its result.
		helperClass = pack.createClass(HELPER_CLASS);
		helperClass.setStereotype(ClassStereotype.PERSISTENCE_HELPER);
		// Order matters for the members a step depends on: the constructor and getFactory both
		// call buildFactory, and the session and entity manager steps call buildThreadLocal, so
		// these fields exist before the code that uses them is set.
		buildMain();
		buildGetInstance();
		buildConstructor();
		buildGetFactory();
		buildClose();
		buildGetConfiguration();
		buildOpenSession();
		buildGetSession();
		buildCloseSession();
		buildGetEntityManager();
		buildCloseEntityManager();
		buildSave();
		buildDelete();
	}

	/**
	 * The static singleton field is typed by the helper class itself; its initial value is set
	 * only when the field is first created.
	 */
	private VariableData buildSingleton() {
		VariableData singleton;
		singleton = (VariableData) helperClass.findVariable("singleton");
		if (singleton == null) {
			singleton = createVariable(helperClass, "singleton");
			singleton.setStatic(true);
			singleton.setInitialValue("new "+HELPER_CLASS+"()");
		}
		assert(singleton == helperClass.findVariable("singleton"));
		return singleton;
	}

	/**
	 * The template key equals the signature, "getInstance()"; the method is made static only when
	 * first created.
	 */
	private void buildGetInstance() {
		buildSingleton();
		String signature="getInstance()";
		OperationData operation = helperClass.findOperation(signature);
		if (operation == null) {
			if (log.isDebugEnabled())
				log.debug("buildGetInstance: createOperation");
			operation = createOperation(helperClass, "getInstance");
			operation.setStatic(true);
		}
		setMethodByKey(operation, signature);
		assert(operation == helperClass.findOperation(signature)):operation+" != "+helperClass.findOperation(signature);
	}

	/**
	 * The main(String[]) method exists only while the factory asks for a helper main; otherwise
	 * any existing one is removed.
	 */
	private void buildMain() throws JavaModelException {
		Project project = pack.getProject();
		PersistentFactory factory = (PersistentFactory) project.getCodeFactory(ClassStereotype.PERSISTENT);
		boolean createMain = factory.isCreateHelperMain();
		String signature = "main(String[])";
		OperationData operation = helperClass.findOperation(signature);
		if (createMain) {
			if (operation == null) {
				operation = createOperation(project.getVoidType(), "main");
				operation.setStatic(true);
				operation.addThrows(new TypeName("Exception"));
				operation.addParameter(VariableData.createVariable(new TypeName("String"), 1, "args"));
			}
			String key = "main()";
			String code = getProperty(key);
			// getProperty already throws for a missing key, so this check only guards against a
			// null result.
			Validator.checkNotNull(code, "code");
			Template template = new Template(code);
			code = template.generate(variables);
			// The template output is split into separate statements so that an extra call can be
			// appended.
			List<String> statements = StringUtil.separateLines(code);
			OperationData designedObjects = helperClass.getDesignedObjects();
			if (designedObjects != null) {
				// With a designed objects operation named "createObjects", the last statement
				// becomes "getInstance().createObjects();".
				statements.add("getInstance()." + designedObjects.getName() + "();");
			}
			GeneratorUtil.setMethodCode(operation, statements);
		} else {
			if (operation != null)
				helperClass.removeOperation(operation);
		}
	}

	private void buildGetConfiguration() throws JavaModelException {
		Project project = pack.getProject();
		PersistentFactory factory = (PersistentFactory) project.getCodeFactory(ClassStereotype.PERSISTENT);
		// Kept whenever a main is requested, even in JPA mode, and always kept for Hibernate.
		boolean createGetConfiguration = factory.isCreateHelperMain() || !jpa; // there is no corresponding JPA
																				// method.
		String signature = "getConfiguration()";
		OperationData operation = helperClass.findOperation(signature);
		if (createGetConfiguration) {
			if (operation == null) {
				operation = createOperation(library.getConfigurationClass(), "getConfiguration");
				operation.addThrows(library.getMappingExceptionClass());
			}
			// The statements are built in this order: the new-configuration lines, then one
			// addClass line per class or a single configure line, then the return line.
			String newConfiguration = getProperty("getConfiguration.newConfiguration");
			List<String> statements = StringUtil.separateLines(newConfiguration);
			if (!factory.isHibernateCfgXML()) {
				String addClass = getProperty("getConfiguration.addClass");
				Template addClasstemplate = new Template(addClass);
				List<Classifier> persistentClasses = project.getClassifiersWithStereotype(ClassStereotype.PERSISTENT);
				if (log.isDebugEnabled())
					log.debug("Persistent classes: " + persistentClasses);
				HashMap<String, String> replacements = new HashMap<>();
				for (Classifier cl : persistentClasses) {
					// In Hibernate mode a class whose superclass is persistent is skipped; for
					// example, with Order extending a persistent Entity, only Entity is added,
					// while in JPA mode both are.
					if (jpa || !ClassStereotype.PERSISTENT.isInstance(cl.getSuperClass())) {
						replacements.put("CLASS", cl.getFullName());
						String addOneClass = addClasstemplate.generate(replacements);
						statements.add(addOneClass);
					}
				}
			} else {
				String configure = getProperty("getConfiguration.configure");
				statements.add(configure);
			}
			String returnConfig = getProperty("getConfiguration.returnConfig");
			statements.add(returnConfig);
			GeneratorUtil.setMethodCode(operation, statements);
		} else {
			if (operation != null)
				helperClass.removeOperation(operation);
		}
	}

	/**
	 * Ensures the factory field exists, and on every call sets its type to the current library's
	 * factory class, so a platform switch retypes the field.
	 */
	private VariableData buildFactory() throws IllegalStateException, JavaModelException {
		TypeRef factoryClass = getLibrary().getFactoryClass();
		VariableData factory = (VariableData) helperClass.findVariable(JPA_FACTORY);
		if (factory == null) {
			factory = createVariable(factoryClass, JPA_FACTORY);
			assert(factory == helperClass.findVariable(JPA_FACTORY));
		} else {
			factory.setType(factoryClass);
		}
		return factory;
	}

	private void buildGetSession() throws IllegalStateException, JavaModelException {
		String signature = "getSession()";
		OperationData operation = helperClass.findOperation(signature);
		if (jpa) {
			if (operation != null)
				helperClass.removeOperation(operation);
		} else {
			// Also removes the holder field of the other platform.
			buildThreadLocal();
			if (operation == null)
				operation = buildOperation(library.getSessionClass(), "getSession");
			setMethodByKey(operation, signature);
		}
	}

	private void buildGetEntityManager() throws IllegalStateException, JavaModelException {
		String signature = "getEntityManager()";
		OperationData operation = helperClass.findOperation(signature);
		if (!jpa) {
			if (operation != null)
				helperClass.removeOperation(operation);
		} else {
			buildThreadLocal();
			if (operation == null)
				operation = buildOperation(jpaLibrary.getEntityManagerClass(), "getEntityManager");
			setMethodByKey(operation, signature);
		}
	}

	private void buildCloseSession() throws IllegalStateException, JavaModelException {
		String signature="closeSession()";
		OperationData operation = helperClass.findOperation(signature);
		if (jpa) {
			if (operation != null)
				helperClass.removeOperation(operation);
		} else {
			buildThreadLocal();
			if (operation == null) {
				operation = buildOperation(new TypeName("void"), "closeSession");
			}
			setMethodByKey(operation, signature);
			assert(operation == helperClass.findOperation(signature)):operation+" != "+helperClass.findOperation(signature);
		}
	}

	private void buildCloseEntityManager() throws IllegalStateException, JavaModelException {
		String signature="closeEntityManager()";
		OperationData operation = helperClass.findOperation(signature);
		if (jpa) {
			buildThreadLocal();
			if (operation == null) {
				operation = buildOperation(new TypeName("void"), "closeEntityManager");
			}
			setMethodByKey(operation, signature);
			assert(operation == helperClass.findOperation(signature)):operation+" != "+helperClass.findOperation(signature);
		} else {
			if (operation != null)
				helperClass.removeOperation(operation);
		}
	}

	/**
	 * The holder field is typed as a raw ThreadLocal, and its initial value is rewritten on every
	 * build.
	 */
	private VariableData buildThreadLocal() throws IllegalStateException, JavaModelException {
		String threadLocalVar = jpa ? JPA_THREAD_LOCAL : THREAD_LOCAL;
		TypeRef threadLocalClass = new TypeName("ThreadLocal");
		VariableData threadLocal = (VariableData) helperClass.findVariable(threadLocalVar);
		if (threadLocal == null) {
			threadLocal = createVariable(threadLocalClass, threadLocalVar);
			assert(threadLocal == helperClass.findVariable(threadLocalVar));
		}
		threadLocal.setInitialValue("new ThreadLocal();");
		// After a switch between Hibernate and JPA, the holder field left over from the other
		// platform is deleted here.
		String oldThreadLocalVar = jpa ? THREAD_LOCAL : JPA_THREAD_LOCAL;
		VariableData oldThreadLocal = (VariableData) helperClass.findVariable(oldThreadLocalVar);
		if (oldThreadLocal != null) {
			helperClass.removeVariable(oldThreadLocal);
		}
		return threadLocal;
	}

	private void buildSave() throws IllegalStateException, JavaModelException {
		String signature="save("+OBJECT+")";
		OperationData operation = helperClass.findOperation(signature); 
		if (jpa) {
			if (operation != null)
				helperClass.removeOperation(operation);
		} else {
			if (operation == null) {
				operation = buildOperation(new TypeName("void"), "save");
				operation.addParameter(OBJECT, "object");
			}
			// The template key "save()" differs from the lookup signature
			// "save(java.lang.Object)"; the parameter is added only when the operation is first
			// created.
			setMethodByKey(operation, "save()");
			assert(operation == helperClass.findOperation(signature)):operation+" != "+helperClass.findOperation(signature);
		}
	}

	private void buildDelete() throws IllegalStateException, JavaModelException {
		String signature="delete("+OBJECT+")";
		OperationData operation = helperClass.findOperation(signature);
		if (jpa) {
			if (operation != null)
				helperClass.removeOperation(operation);
		} else {
			if (operation == null) {
				operation = buildOperation(new TypeName("void"), "delete");
				operation.addParameter(OBJECT, "object");
			}
			// As with save, the key "delete()" is separate from the signature that includes the
			// parameter type.
			setMethodByKey(operation, "delete()");
			assert(operation == helperClass.findOperation(signature)):operation+" != "+helperClass.findOperation(signature);
		}
	}

	/**
	 * New operations get the current library's exceptions as their throws list; existing ones are
	 * not touched here.
	 */
	private OperationData buildOperation(TypeRef type, String name) throws IllegalStateException, JavaModelException {
		OperationData operation = createOperation(type, name);
		operation.setThrows(getLibrary().getExceptions());
		return operation;
	}

	private void buildConstructor() throws IllegalStateException, JavaModelException {
		// The helper's constructor is the one with zero parameters.
		OperationData operation = helperClass.findConstructor(0);
		if (operation == null) {
			operation = OperationData.createConstructor(helperClass);
			helperClass.addOperation(operation);
			assert(operation == helperClass.findConstructor(0));
		}
		// The access value and throws list are reset on every build, even for an existing
		// constructor.
		operation.setAccess(2);
		operation.setThrows(getLibrary().getExceptions());
		buildFactory();
		setMethodByKey(operation, "constructor()");
		assert(operation == helperClass.findConstructor(0)):operation+" != "+helperClass.findConstructor(0);
	}

	private void buildGetFactory() throws IllegalStateException, JavaModelException {
		String signature = "getFactory()";
		TypeRef factoryClass = getLibrary().getFactoryClass();
		OperationData operation = helperClass.findOperation(signature);
		if (operation == null) {
			// The return type is set when the operation is created; otherwise it is updated to
			// follow the current platform.
			operation = createOperation(factoryClass, "getFactory");
			operation.setModifier(32, true);
			assert(operation == helperClass.findOperation(signature));
		} else
			operation.setType(factoryClass);
		operation.setThrows(getLibrary().getExceptions());
		buildFactory();
		setMethodByKey(operation, signature);
		assert(operation == helperClass.findOperation(signature)):operation+" != "+helperClass.findOperation(signature);
	}

	private void buildClose() throws IllegalStateException, JavaModelException {
		Project project = pack.getProject();
		String signature="close()";
		OperationData operation = helperClass.findOperation(signature);
		if (operation == null) {
			operation = createOperation(project.getVoidType(), "close");
			operation.setModifier(32, true);
			assert(operation == helperClass.findOperation(signature));
		}
		operation.setThrows(getLibrary().getExceptions());
		setMethodByKey(operation, signature);
		assert(operation == helperClass.findOperation(signature)):operation+" != "+helperClass.findOperation(signature);
	}

	private void buildOpenSession() throws IllegalStateException, JavaModelException {
		String signature = "openSession()";
		OperationData operation = helperClass.findOperation(signature);
		if (jpa) {
			if (operation != null)
				helperClass.removeOperation(operation);
		} else {
			// Uses library directly rather than getLibrary, which is consistent here because this
			// branch runs only in Hibernate mode.
			if (operation == null) {
				operation = createOperation(library.getSessionClass(), "openSession");
				assert(operation == helperClass.findOperation(signature));
			}
			operation.setThrows(library.getExceptions());
			setMethodByKey(operation, "openSession()");
			assert(operation == helperClass.findOperation(signature)):operation+" != "+helperClass.findOperation(signature);
		}
	}
	
	/**
	 * Every operation from this helper gets access value 1 and is added to helperClass at once,
	 * which is why later findOperation lookups return the same object.
	 */
	private OperationData createOperation(TypeRef type, String name) throws IllegalStateException {
		OperationData op = OperationData.createFunction(type, name);
		op.setAccess(1);
		helperClass.addOperation(op);
		return op;
	}

	/**
	 * Fields are added to helperClass with access value 2, the same value buildConstructor gives
	 * the constructor.
	 */
	private VariableData createVariable(TypeRef type, String name) throws IllegalStateException {
		VariableData var = VariableData.createVariable(type, name);
		var.setAccess(2);
		helperClass.addVariable(var);
		return var;
	}

	/**
	 * Looks up the template for the key, substitutes the current variables such as CONTEXT, and
	 * replaces the operation's whole body with the result.
	 */
	private void setMethodByKey(OperationData operation, String key) {
		String code = getProperty(key);
		Validator.checkNotNull(code, "code");
		Template template = new Template(code);
		code = template.generate(variables);
		GeneratorUtil.setMethodCode(operation, code);
	}
	
	/**
	 * Supplies factory type and exceptions for the platform chosen in build, so it must not be
	 * used before build sets jpa.
	 */
	private PersistenceLibrary getLibrary() {
		if (jpa)
			return jpaLibrary;
		return library;
	}


	/**
	 * In JPA mode, "close()" first tries "close().jpa" and then "close()"; in Hibernate mode only
	 * the plain key is tried; if neither is found, an IllegalArgumentException is thrown.
	 */
	private String getProperty(String key) {
		String value = null;
		if (jpa)
			value = properties.getProperty(key + ".jpa");
		if (value == null)
			value = properties.getProperty(key);
		if (value == null)
			throw new IllegalArgumentException("No such property: " + key);
		return value;
	}

}
