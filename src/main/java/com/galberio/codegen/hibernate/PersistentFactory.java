/*
 * Acts as the code factory for classes with the persistent stereotype. The "platform" option picks
 * the generator for each class: a HibernateCodeGenerator that writes Java or XML only, or an
 * Entity3CodeGenerator for JPA. An InterfaceCodeGenerator is attached when interface generation is
 * on. updateProject writes persistence.xml, builds the HibernateHelper and adds or removes library
 * jars, using the properties loaded in the constructor. The remaining public methods back UI
 * actions, each paired with an "IsEnabled" or "Values" check: they create DAO and test classes,
 * finder queries, tags and composite ids.
 */
package com.galberio.codegen.hibernate;

import com.galberio.actions.ActionMethod;
import com.galberio.build.ClassBuilder;
import com.galberio.build.PersistentClassBuilder;
import com.galberio.codegen.AbstractCodeGenerator;
import com.galberio.codegen.AbstractFactory;
import com.galberio.codegen.CodeGeneratorOptions;
import com.galberio.codegen.InterfaceCodeGenerator;
import com.galberio.codegen.SimpleCodeGenerator;
import com.galberio.codegen.ejb3.Entity3CodeGenerator;
import com.galberio.commons.ui.properties.BooleanUserOption;
import com.galberio.commons.ui.properties.ChoiceUserOption;
import com.galberio.config.SourceDirUserOption;
import com.galberio.core.ClassStereotype;
import com.galberio.core.ClassifierData;
import com.galberio.core.OperationData;
import com.galberio.core.PackageData;
import com.galberio.core.Project;
import com.galberio.core.Query;
import com.galberio.core.Tag;
import com.galberio.core.TaggedElement;
import com.galberio.core.TypeRef;
import com.galberio.core.Variable;
import com.galberio.core.VariableData;
import com.galberio.core.VariableStereotype;
import com.galberio.core.plugin.CorePlugin;
import com.galberio.dynamic.DynamicParentImpl;
import com.galberio.dynamic_util.FileUtil;
import com.galberio.dynamic_util.Template;
import com.galberio.project.EclipseProjectUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;

public class PersistentFactory extends AbstractFactory<PersistentClassBuilder> {

	/**
	 * Configured tags for classes, with their parameters.
	 */
	private static String CLASS_TAGS[] = { "@Table(name,uniqueConstraints)",
			"@SecondaryTable(name)", "@Embeddable", "@MappedSuperclass" };

	/**
	 * Value for the @GeneratedValue tag, only applicable to ID variables, see
	 * {@linkplain #tagIsApplicableFor(Object, String)}.
	 */
	private static String GENERATED_VALUE_TAG = "@GeneratedValue(generator,strategy)";

	/**
	 * Configured tags for attributes, with their parameters.
	 */
	private static String ATTRIBUTE_TAGS[] = {
			"@Column(name,length,precision,scale,unique,nullable)",
			"@Lob", "@Transient", "@Version", GENERATED_VALUE_TAG };

	public static final String DTO = "dto";

	public static final String MODEL_PACKAGE = "model";

	public static final String DAO_PACKAGE = "dao";

	public static final String UTIL_PACKAGE = "util";

	public static final String DTO_PACKAGE = "client.dto";

	private static final Logger log = Logger.getLogger(PersistentFactory.class);

	/** The name of the default fields for PersistentObjects */
	public static final String ID_NAME = "id";

	/*
	 * The platform configuration.
	 */
	public static final String PLATFORM = "platform";

	public static final String HIBERNATE3 = "Hibernate 3";

	public static final String HIBERNATE3_XML = "Hibernate 3 (XML only)";

	public static final String JPA = "Java Persistence API";

	/**
	 * decideCodeGenerator accepts exactly these three values plus null; any other stored value
	 * makes it throw IllegalStateException.
	 */
	public static final String[] ALL_PLATFORMS = { JPA, HIBERNATE3,
			HIBERNATE3_XML };

	public static final String CREATE_HELPER_MAIN = "create-helper-main";

	public static final String GENERATE_FULL_CLASS_NAMES = "generate-full-classnames";

	public static final String GENERATE_COLLECTIONS_AS_SET = "generate-collections-as-set";

	public static final String GENERATE_DTO = "generate-dto";

	public static final String GENERATE_DTO_ASSOCIATIONS_MANY = "generate-dto-associations-many";

	public static final String CREATE_HIBERNATE_CFG_XML = "create-hibernate-cfg-xml";

	public static final String CREATE_PERSISTENCE_XML = "create-persistence-xml";

	private static final String ADD_HIBERNATE_LIBRARIES = "add-hibernate3-libraries";

	private static final String ADD_HSQLDB_LIBRARIES = "add-hsqldb-libraries";

	public static final String ANNOTATE_GETTERS = "annotate-getters";

	public static final String GENERATE_INTERFACES = "generate-interfaces";

	static final String INTERFACE = "Interface";

	/**
	 * Returns the persistent factory of the project.
	 * 
	 * @param project
	 *            The current project.
	 * @return The factory.
	 */
	static public PersistentFactory getInstance(Project project) {
		// The cast throws ClassCastException if the project registers a different factory type for
		// the persistent stereotype.
		return (PersistentFactory) project
				.getCodeFactory(ClassStereotype.PERSISTENT);
	}

	static public boolean platformIsJPA(Project project) {
		if (project == null) {
			return false;
		}
		PersistentFactory factory = (PersistentFactory) project
				.getCodeFactory(ClassStereotype.PERSISTENT);
		// The constant is the receiver, so a platform that was never set (null) yields false here
		// rather than a NullPointerException.
		return JPA.equals(factory.getPlatform());
	}

	/**
	 * Jar descriptions read by addOrRemoveJars and removeOldJars, keyed by a prefix such as
	 * "hibernate", "jpa" or "hsqldb" followed by ".plugin", ".variable", "-old.variable",
	 * ".plugin.lib" or ".jars".
	 */
	private Properties properties;

	public PersistentFactory() {
		properties = FileUtil.loadProperties(PersistentFactory.class);
	}

	@Override
	public void init() {
		buildHibernateCfgXML();
	}

	public void setPlatform(String platform) {
		setOption(PLATFORM, platform);
	}

	public String getPlatform() {
		return getOption(PLATFORM);
	}

	/**
	 * These boolean accessors read options whose labels and defaults are declared in
	 * getOptionTypes.
	 */
	public boolean isCreateHelperMain() {
		return getOptionBoolean(CREATE_HELPER_MAIN);
	}

	public boolean isGenerateFullClassNames() {
		return getOptionBoolean(GENERATE_FULL_CLASS_NAMES);
	}

	public boolean isCollectionsAsSet() {
		return getOptionBoolean(GENERATE_COLLECTIONS_AS_SET);
	}

	private boolean isAddHibernateLibraries() {
		return getOptionBoolean(ADD_HIBERNATE_LIBRARIES);
	}

	private boolean isAddHsqldbLibraries() {
		return getOptionBoolean(ADD_HSQLDB_LIBRARIES);
	}

	public boolean isHibernateCfgXML() {
		return getOptionBoolean(CREATE_HIBERNATE_CFG_XML);
	}

	public boolean isCreatePersistenceXML() {
		return getOptionBoolean(CREATE_PERSISTENCE_XML);
	}

	public boolean isAnnotateGetters() {
		return getOptionBoolean(ANNOTATE_GETTERS);
	}

	public boolean isGenerateDTO() {
		return getOptionBoolean(GENERATE_DTO);
	}

	public boolean isGenerateDTOManyAssociations() {
		return getOptionBoolean(GENERATE_DTO_ASSOCIATIONS_MANY);
	}
	
	public String getDTOPackageName() {
		return getPackageName(DTO_PACKAGE);
	}
	
	public String getUtilPackageName() {
		return getPackageName(UTIL_PACKAGE);		
	}
	
	public String getModelPackageName() {
		return getPackageName(MODEL_PACKAGE);
	}
	
	public String getDaoPackageName() {
		return getPackageName(DAO_PACKAGE);
	}	

	public boolean isGenerateInterfaces() {
		return getOptionBoolean(GENERATE_INTERFACES);
	}

	public void setGenerateInterfaces(boolean b) {
		// Stored as the string "true" or "false", the same form the option isEnabled checks in
		// getOptionTypes compare against.
		setOption(GENERATE_INTERFACES, "" + b);
	}	
	
	@Override
	protected boolean createNewCodeGenerator(ClassifierData c,
			AbstractCodeGenerator oldGenerator) {
		// Returns true whenever the existing generator no longer matches the configuration, so the
		// caller builds a fresh one through createGeneratorImpl; for example, switching from
		// "Hibernate 3" to "Hibernate 3 (XML only)" keeps a HibernateCodeGenerator but flips
		// generateJava from true to false, so the check below returns true.
		GeneratorTuple tuple = decideCodeGenerator(c);
		if (tuple.hibernate) {
			if (!(oldGenerator instanceof HibernateCodeGenerator)) {
				return true;
			}
			if (((HibernateCodeGenerator) oldGenerator).isGenerateJava() != tuple.generateJava) {
				return true;
			}
		} else if (!(oldGenerator instanceof Entity3CodeGenerator)) {
			return true;
		}
		// The interface sub-generator is registered under INTERFACE only when generate-interfaces
		// was on at creation, so a mismatch between its presence and the current option means the
		// option was toggled since.
		if (oldGenerator instanceof SimpleCodeGenerator) {
			SimpleCodeGenerator oldSimpleGenerator=(SimpleCodeGenerator) oldGenerator;
			boolean hasGeneratedInterface=oldSimpleGenerator.getCodeGenerator(INTERFACE)!= null;
			boolean generateInterfaces = isGenerateInterfaces();
			if (log.isDebugEnabled()) {
				log.debug("createNewCodeGenerator("+c.getNameStatic()+"): "+
						"generateInterfaces: "+hasGeneratedInterface+" -> "+generateInterfaces);
			}
			if (hasGeneratedInterface!=generateInterfaces) {
				return true;
			}
		}
		return super.createNewCodeGenerator(c, oldGenerator);

	}

	/**
	 * hibernate selects HibernateCodeGenerator over Entity3CodeGenerator; generateJava is only
	 * read when hibernate is true.
	 */
	private static class GeneratorTuple {
		boolean hibernate = false;

		boolean generateJava = false;
	}

	@Override
	public AbstractCodeGenerator createGeneratorImpl(ClassifierData c) throws Exception {
		// createNewCodeGenerator checks an old generator against exactly what is built here
		// (generator class, generateJava, INTERFACE sub-generator), so the two methods must be
		// changed together.
		GeneratorTuple tuple = decideCodeGenerator(c);
		boolean generateInterfaces = isGenerateInterfaces();
		if (log.isDebugEnabled()) {
			log.debug("createGeneratorImpl("+c+"): " +
					"generateInterfaces="+generateInterfaces);
		}
		final SimpleCodeGenerator codeGenerator;
		if (tuple.hibernate) {
			codeGenerator=new HibernateCodeGenerator(this, c, tuple.generateJava);
		} else {
			codeGenerator= new Entity3CodeGenerator(this, c);
		}
		if (generateInterfaces) {
			InterfaceCodeGenerator generateInterface = new InterfaceCodeGenerator(this, c);
			codeGenerator.setCodeGenerator(INTERFACE,generateInterface);			
		}
		return codeGenerator;		
	}
	
	@Override
	public String getNameSuffix() {
		// Implementation classes get the "Impl" suffix only while interfaces are generated;
		// otherwise null is returned and names stay unsuffixed.
		if (isGenerateInterfaces()) {
			return "Impl";
		}
		return null;
	}

	private GeneratorTuple decideCodeGenerator(ClassifierData c) throws IllegalStateException {
		GeneratorTuple tuple = new GeneratorTuple();
		// This local holds the factory options and shadows the jar properties field of the same
		// name.
		Properties properties = getOptions();
		String platform = (String) properties.get(PLATFORM);
		// A platform that was never stored is treated as "Hibernate 3", the same default
		// getOptionTypes offers.
		if (platform == null || platform.equals(HIBERNATE3)) {
			tuple.hibernate = true;
			tuple.generateJava = true;
		} else if (platform.equals(HIBERNATE3_XML)) {
			tuple.hibernate = true;
			tuple.generateJava = false;
		} else if (platform.equals(JPA)) {
			tuple.hibernate = false;
		} else {
			// Propagates out of createGeneratorImpl and createNewCodeGenerator, so an unrecognised
			// stored platform stops generator creation for every class.
			throw new IllegalStateException("Unknown platform'" + platform
					+ "' configured for the project");
		}
		return tuple;
	}

	@Override
	protected ClassBuilder createClassBuilder() {
		return createGroovyBuilder(PersistentClassBuilder.class);
	}

	@Override
	public CodeGeneratorOptions getOptionTypes() {
		CodeGeneratorOptions options = new CodeGeneratorOptions();
		options.addOption(new ChoiceUserOption(PLATFORM, "Platform",
				ALL_PLATFORMS, HIBERNATE3));
		options.addOption(new SourceDirUserOption("src-dir",
				"Source directory"));
		options.addOption(new BooleanUserOption(CREATE_HELPER_MAIN,
				"Create HibernateHelper main", true));
		options.addOption(new BooleanUserOption(GENERATE_DTO,
				"Generate DTOs for GWT", false));
		options.addOption(new BooleanUserOption(GENERATE_DTO_ASSOCIATIONS_MANY,
				"Generate * associations in DTOs", false) {
			@Override
			public boolean isEnabled(Map currentValues) {
				// Option values arrive as strings, so the DTO-many option is enabled only while
				// generate-dto holds the text "true".
				Object generateDTO = currentValues.get(GENERATE_DTO);
				return "true".equals(generateDTO);
			}
		});
		options.addOption(new BooleanUserOption(CREATE_HIBERNATE_CFG_XML,
				"Update mappings in hibernate.cfg.xml", false) {
			@Override
			public boolean isEnabled(Map currentValues) {
				// Enabled only for the JPA platform, like the persistence.xml option below.
				Object platform = currentValues.get(PLATFORM);
				return JPA.equals(platform);
			}
		});
		options.addOption(new BooleanUserOption(CREATE_PERSISTENCE_XML,
				"Create persistence.xml", true) {
			@Override
			public boolean isEnabled(Map currentValues) {
				Object platform = currentValues.get(PLATFORM);
				return JPA.equals(platform);
			}
		});
		options.addOption(new BooleanUserOption(ADD_HIBERNATE_LIBRARIES,
				"Add Hibernate libraries", true));
		options.addOption(new BooleanUserOption(ADD_HSQLDB_LIBRARIES,
				"Add HSQLDB libraries", true));		
		options.addOption(new BooleanUserOption(ANNOTATE_GETTERS,
				"Annotations on getters instead of fields", true));
		options.addOption(new BooleanUserOption(GENERATE_FULL_CLASS_NAMES,
				"Generate full class names (recommended)", true));
		options.addOption(new BooleanUserOption(GENERATE_COLLECTIONS_AS_SET,
				"Generate collections as Set instead of List", true));
		options.addOption(new BooleanUserOption(GENERATE_INTERFACES,
			"Generate interfaces", false));
		return options;
	}

	@Override
	public void updateProject() {
		// Order matters: persistence.xml is written only for JPA with its option set, the helper
		// is always rebuilt, each jar group has its old-variable entries removed before the
		// current ones are added or removed, and the superclass update runs last.
		Project project = getProject();
		IJavaProject javaProject = project.getJavaProject();
		String platform=getPlatform();
		if (JPA.equals(platform)) {
			if (isCreatePersistenceXML()) {
				createPersistenceXML();
			} 
		}			
		buildHibernateHelper();

		boolean addHibernateLibraries = isAddHibernateLibraries();
		removeOldJars(javaProject, properties, "hibernate");		
		addOrRemoveJars(javaProject, properties, "hibernate",
				addHibernateLibraries);
		// Add JPA libraries only if jpa is active
		removeOldJars(javaProject, properties, "jpa");
		// JPA jars are added only when Hibernate libraries are wanted and the platform is JPA; in
		// every other case they are removed.
		addOrRemoveJars(javaProject, properties, "jpa", addHibernateLibraries
				&& JPA.equals(platform));

		boolean addHsqldbLibraries = isAddHsqldbLibraries();
		// Unlike the other two groups, hsqldb has no removeOldJars call.
		addOrRemoveJars(javaProject, properties, "hsqldb", addHsqldbLibraries);
		

		super.updateProject();
	}

	public String getContext() {
		// Substituted for the CONTEXT variable of the persistence.xml template.
		return getProject().getName();
	}

	private void buildHibernateCfgXML() {
		Project project = getProject();
		// A new builder is created and started only when the lookup on the project returns null.
		HibernateCfgBuilder builder = (HibernateCfgBuilder) DynamicParentImpl.getValueByType(project, HibernateCfgBuilder.class);
		if (builder==null) {
			builder = new HibernateCfgBuilder(project);
			builder.start();
		}
		
	}
	
	private void createPersistenceXML() {
		try {
			// The template is a resource next to this class; any failure in loading, filling or
			// writing is reported through CorePlugin.error and not rethrown, so updateProject
			// carries on.
			InputStream in = getClass().getResourceAsStream("persistence.xml.src");
			Template template = new Template(in);
			HashMap<String, String> variables = new HashMap<String,String>();
			variables.put("CONTEXT", getContext()); //$NON-NLS-1$
			InputStream source = template.generateStream(variables);
			Project project = getProject();
			project.createConfFile("META-INF", "persistence.xml", source);
		} catch (Exception e) {
			CorePlugin.error("Could not create persistence.xml", e);
		}
	}

	public void buildHibernateHelper() {
		Project project = getProject();
		// The helper goes into the util package; failures are logged through errorHandler under
		// the helper's qualified name.
		String helperPackage = getUtilPackageName();		
		try {
			HibernateHelperBuilder.createHibernateHelper(project, helperPackage);
		} catch (Exception e) {
			errorHandler.logError("Could not create " + helperPackage + "."
					+ "HibernateHelper", e);
		}
	}

	private void addOrRemoveJars(IJavaProject javaProject,
			Properties properties, String key, boolean add) {
		try {
			// For key "hsqldb" this reads "hsqldb.plugin", "hsqldb.variable", "hsqldb.plugin.lib"
			// and "hsqldb.jars"; absent keys come back as null and are passed on unchanged.
			String plugin = properties.getProperty(key + ".plugin");
			String variable = properties.getProperty(key + ".variable");			
			String lib = properties.getProperty(key + ".plugin.lib");
			String jars = properties.getProperty(key + ".jars");
			EclipseProjectUtils.getInstance().addOrRemoveJars(javaProject, plugin, variable,
					lib, jars, add);
		} catch (Exception e) {
			CorePlugin.error("Could not "
					+ (add ? "add" : "remove") + " " + key + " libraries", e);
		}
	}

	private void removeOldJars(IJavaProject javaProject,
			Properties properties, String key) {
		// Always removes: the same plugin, lib and jar keys as addOrRemoveJars, but the variable
		// comes from key + "-old.variable", e.g. "hibernate-old.variable".
		boolean add=false;
		try {
			String plugin = properties.getProperty(key + ".plugin");
			String variable = properties.getProperty(key + "-old.variable");
			String lib = properties.getProperty(key + ".plugin.lib");
			String jars = properties.getProperty(key + ".jars");
			EclipseProjectUtils.getInstance().addOrRemoveJars(javaProject, plugin, variable,
					lib, jars, add);
		} catch (Exception e) {
			CorePlugin.error("Could not "
					+ (add ? "add" : "remove") + " " + key + " libraries", e);
		}
	}	

	public static final String DAO = "dao";

	public static final String DAO_TARGET = "DAO_TARGET";

	public static final String DAO_CLASS = "DAO_CLASS";

	@ActionMethod
	public ClassifierData newDAO(ClassifierData target) throws JavaModelException, IllegalStateException {
		// For a target named "Customer" this creates "CustomerDAO" in the project's dao package.
		String daoName = target.getName() + "DAO";
		PackageData daoPack = target.getProject().newPackage(getDaoPackageName());
		ClassifierData dao = daoPack.createClass(daoName);
		DAOFactory.createDependencyToPersistentClass(dao, target);
		dao.setStereotype(ClassStereotype.DAO);
		return dao;
	}

	public boolean newDAOIsEnabled(ClassifierData target) {
		// The DAO link is the variable named DAO_CLASS, which newQuery and newQueryIsEnabled later
		// look up.
		return target.canCreateVariable(DAO_CLASS);
	}	

	private static final String PERSISTENT_TEST = "persistentTest";

	private static final String PERSISTENT_TEST_TARGET = "PERSISTENT_TEST_TARGET";

	private static final String PERSISTENT_TEST_CLASS = "PERSISTENT_TEST_CLASS";

	@ActionMethod
	public ClassifierData newPersistentTest(ClassifierData target) {
		// For "Customer" this creates "CustomerPersistentTest" in the target's own package, linked
		// through the PERSISTENT_TEST dependency and given a void test1 operation.
		String testName = target.getName() + "PersistentTest";
		ClassifierData testClass = target.getPackageData().createClass(testName);
		VariableData.createDependency(testClass, target, "1",
				PERSISTENT_TEST_TARGET, "0..1", PERSISTENT_TEST_CLASS,
				PERSISTENT_TEST);
		testClass.setStereotype(ClassStereotype.PERSISTENT_TEST);
		Project project = target.getProject();
		testClass.createOperation(1, project.getVoidType(), "test1");
		return testClass;
	}

	public boolean newPersistentTestIsEnabled(ClassifierData target) {
		return target.canCreateVariable(PERSISTENT_TEST_CLASS);		
	}

	@ActionMethod
	public Query newQuery(VariableData target) {
		// Relies on newQueryIsEnabled having confirmed that the DAO_CLASS reference exists;
		// otherwise daoRef is null here.
		ClassifierData cl = target.getClassifier();
		Variable daoRef = cl.findVariable(DAO_CLASS);
		ClassifierData dao = (ClassifierData) daoRef.getType();

		String methodName = buildQueryName(target);
		// For variable "email" on Customer this adds "findByEmail" to CustomerDAO, returning
		// Customer with multiplicity "*".
		OperationData op = dao.createOperation(1, cl, methodName);
		op.setMultiplicity("*");
		return newQuery(op, target);
	}

	public Query newQuery(OperationData op, VariableData target) {
		TypeRef type = target.getType();
		String varName = target.getName();
		// The parameter copies the variable's type and name with multiplicity "1", and the query
		// compares the variable against it with "=".
		VariableData parameter = VariableData.createVariable(type, varName, "1");
		op.addParameter(parameter);
		Query query = new Query(op, op.getType()).whereParameter(target, "=", parameter);
		op.setQuery(query);
		return query;
	}


	public boolean newQueryIsEnabled(VariableData target) {
		// Only single, non-static, non-final variables qualify, and only when the owning class has
		// an existing DAO reference and that DAO has no operation of the finder name yet, which
		// stops duplicate finders.
		if (target.isMultiple()) {
			return false;
		}
		if (target.isStatic()) {
			return false;
		}
		if (target.isFinal()) {
			return false;
		}
		ClassifierData cl = target.getClassifier();
		Variable daoRef = cl.findVariable(DAO_CLASS);
		if (daoRef==null || !daoRef.exists()) {
			return false;
		}
		ClassifierData dao = (ClassifierData) daoRef.getType();
		String methodName = buildQueryName(target);
		OperationData op = dao.findOperationName(methodName);
		if (op == null) {
			return true;
		}	else {
			return false;
		}
	}

	String buildQueryName(VariableData var) {
		String varName=var.getName();
		// Capitalises the first letter only, e.g. "email" becomes "findByEmail"; an empty name
		// would throw StringIndexOutOfBoundsException from charAt.
		return "findBy"+Character.toUpperCase(varName.charAt(0))+varName.substring(1);
	}

	@ActionMethod(select=true)
	public Tag addTag(ClassifierData target, String value) {
		// A value not listed in CLASS_TAGS is still added, as a tag without parameters.
		Tag tag=addTagImpl(target, value, CLASS_TAGS);
		target.addTag(tag);
		return tag;
	}

	@ActionMethod(select=true)
	public Tag addTag(VariableData target, String value) {
		// Only attribute-type variables take tags; for others nothing is added and null is
		// returned.
		if (target.isAttributeType()) {
			Tag tag=addTagImpl(target, value, ATTRIBUTE_TAGS);
			target.addTag(tag);
			return tag;
		}
		return null;
	}

	private Tag addTagImpl(final TaggedElement target, final String value, final String[] tagValues) {
		// Only the entry whose text before "(" equals value contributes parameters; entries
		// without "(", such as "@Lob", split into one word and are skipped, so "@Column" gets six
		// unset parameters, name through nullable, while "@Lob" gets none.
		Tag tag=new Tag(value);
		for (String s:tagValues) {
			String[] words=s.split("\\(");
			if (words.length>1) {
				 if (!value.equals(words[0])) {
					 continue;
				 }
				 String parameters=words[1];
				 // Strips the closing parenthesis so the last parameter name is clean.
				 if (parameters.endsWith(")")) {
					 parameters=parameters.substring(0, parameters.length()-1);
				 }
				 for (String param:parameters.split(",")) {
					 param=param.trim();
					 tag.createParameterNotSet(param);
				 }
			 }
		}
		return tag;
	}

	public boolean addTagIsEnabled(ClassifierData target) {
		return true;
	}

	public boolean addTagIsEnabled(VariableData target) {
		return true;
	}	

	public List<String> addTagValues(ClassifierData target) {
		// Offers class tag names not yet on the target; a class that already has @Table is offered
		// @SecondaryTable, @Embeddable and @MappedSuperclass.
		return addTagValuesImpl(target, CLASS_TAGS);
	}

	public List<String> addTagValues(VariableData target) {
		// Non-attribute variables get null, matching addTag, which adds nothing for them.
		if (target.isAttributeType()) {
			return addTagValuesImpl(target, ATTRIBUTE_TAGS);
		}
		return null;
	}

	private List<String> addTagValuesImpl(final TaggedElement target, final String[] tagValues) {
		HashSet<String> tagNames=new HashSet<String>();
		// Existing names are collected first so each tag name is offered at most once per element.
		for(Tag tag: target.getTags()) {
			tagNames.add(tag.getName());
		}
		ArrayList<String> list=new ArrayList<String>();
		for (String s:tagValues) {
			if (!tagIsApplicableFor(target, s)) {
				continue;
			}
			// Drops the parameter list so only the bare tag name is offered.
			String tagName = s.split("\\(")[0];
			if (!tagNames.contains(tagName)) {
				list.add(tagName);
			}
		}
		return list;
	}

	private boolean tagIsApplicableFor(Object target, String tag) {
	    // @GeneratedValue is offered only to variables with the ID stereotype; every other tag,
	    // and every other target type, is applicable.
	    if (tag.equals(PersistentFactory.GENERATED_VALUE_TAG)) {
	    	if (target instanceof VariableData) {
	    		VariableData var=(VariableData) target;
	    		return VariableStereotype.ID.equals(var.getStereotype());
	    	}
	    }
		return true;
	}	

	/**
	 * Creates a new composite primary key class.
	 */
	public ClassifierData newCompositeId(ClassifierData target) {
		// Any existing primary key is removed first, so the new association named "id" becomes the
		// key; for "Order" the class "OrderId" is created in the same package with two long
		// fields, id1 and id2.
		Variable pk=target.getPrimaryKey();
		if (pk!=null) {
			target.removeVariable(pk);
		}
		String idName=target.getName()+"Id";
		ClassifierData idClass=target.getPackageData().createClass(idName);
		idClass.createVariable(getProject().getLongType(), "id1","1");
		idClass.createVariable(getProject().getLongType(), "id2","1");
		VariableData id = VariableData.createAssociation(idClass, "id","0..1");
		// The association is marked composite and carries the ID stereotype, so the id class is
		// embedded as the key and the new "id" variable is offered @GeneratedValue.
		id.setRelationType(Variable.RelationType.Composite);
		id.setStereotype(VariableStereotype.ID);
		target.addVariable(id);
		idClass.setStereotype(ClassStereotype.JAVA_BEAN);
		return idClass;
	}
	
	public boolean newCompositeIdIsEnabled(ClassifierData target) {
		Variable pk=target.getPrimaryKey();
		// Disabled only when the existing key is not an attribute type, as with the association
		// created by newCompositeId; a class with no key, or with a plain attribute key,
		// qualifies.
		if (pk!=null && !pk.isAttributeType()) {
			return false;
		}
		return true;		
	}
	
	@Override
	public Tag newClassTag(ClassifierData cl) {
		Tag tag;		
		// Both Hibernate platforms, and an unset platform, fall to the "@hibernate" branch.
		if (JPA.equals(getPlatform())) {
			tag = new Tag("@Table");
		} else {
			tag = new Tag("@hibernate");
		}
		return tag;
	}

	@Override
	public Tag newVariableTag(VariableData var) {
		Tag tag;
		// Mirrors newClassTag: "@Column" for JPA, "@hibernate" otherwise.
		if (JPA.equals(getPlatform())) {
			tag = new Tag("@Column");
		} else {
			tag = new Tag("@hibernate");
		}
		return tag;
	}

}
