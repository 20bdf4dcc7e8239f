package com.galberio.core;

import com.galberio.actions.ActionMethod;
import com.galberio.actions.MyAction;
import com.galberio.codegen.ASTUtil;
import com.galberio.codegen.AbstractCodeGenerator;
import com.galberio.codegen.AbstractFactory;
import com.galberio.codegen.CodeFactory;
import com.galberio.codegen.SimpleFactory;
import com.galberio.commons.io.IOUtil;
import com.galberio.commons.ui.progress.ProgressHandler;
import com.galberio.commons.ui.properties.AbstractConfigurableElement;
import com.galberio.config.CodeGenerationProperties;
import com.galberio.config.DiagramProperties;
import com.galberio.config.ProjectProperties;
import com.galberio.core.plugin.CorePlugin;
import com.galberio.core.xstream.ReferenceResolver;
import com.galberio.core.xstream.XStreamFactory;
import com.galberio.data.Data;
import com.galberio.data.DataCollection;
import com.galberio.data.NameException;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicMap;
import com.galberio.dynamic.DynamicObject;
import com.galberio.dynamic.DynamicParent;
import com.galberio.dynamic_util.FileUtil;
import com.galberio.dynamic_util.Validator;
import com.galberio.graphics.SymbolResolver;
import com.galberio.jdbcimporter.JDBCConnectionProperties;
import com.galberio.swt.util.DynamicTextFile;
import com.galberio.swt.util.TextFileUtil;
import com.galberio.swt.util.TextIO;
import com.galberio.types.JavaTypes;
import com.galberio.ui.InputText;
import com.galberio.ui.InputTextDialog;
import com.galberio.util.NamedObjects;
import com.galberio.util.Timing;
import com.galberio.xstream.GeneralXStreamConverter;
import com.galberio.xstream.MyXStream;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IImportDeclaration;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;

/**
 * A design project. Its meta-data is stored in an xml-file named objectdesign.odx.
 */
@SuppressWarnings("unchecked")
public class Project extends DataCollection implements ProjectElement {

	/**
	 * Whether text files listen for changes.
	 */
	public static boolean DYNAMIC_UPDATE = true;

	/**
	 * Name of project file.
	 */
	public static final String PROJECT_FILE_XML = "objectdesign.odx";

	/**
	 * For debugging support
	 */
	private static Logger log = Logger.getLogger(Project.class);

	/**
	 * True while the project is being loaded; exists() then returns true.
	 */
	private transient volatile boolean isLoading = false;

	/**
	 * If set, no files are loaded from the workspace project.
	 */
	private transient boolean dontLoadFiles = false;

	// Containers

	/**
	 * All the packages in this project. Key = package name
	 */
	private DynamicMap<String, DesignedPackage> packages = new DynamicMap<String, DesignedPackage>(this, PACKAGES);

	/**
	 * The basic types defined in the project
	 */
	private DynamicMap<String, BasicType> basicTypes = new DynamicMap<String, BasicType>(this, BASIC_TYPES);

	/**
	 * Maps exceptions to the code that handles them. The key is the fullname of the exception. The value is the
	 * handler code.
	 */
	private DynamicMap<String, String> exceptionHandlers = new DynamicMap<String, String>(this, "exceptionHandlers");

	/**
	 * The Eclipse version of the project.
	 */
	private transient IProject wsProject;

	/**
	 * A reference to the java project, if it exists.
	 */
	private transient IJavaProject javaProject;

	/**
	 * Contains the content of resource files. Can be changed from an external editor.
	 */
	private Map<String, DynamicTextFile> dynamicTextFiles = new HashMap<String, DynamicTextFile>();

	/**
	 * A related database project, if any.
	 */
	private Project databaseProject = null;

	/**
	 * Basic project properties
	 */
	private DynamicObject<ProjectProperties> projectProperties = new DynamicObject<ProjectProperties>(this,
			"properties");

	/**
	 * All the available code generators. The key is the name of the specific stereotype. null = root
	 */
	private LinkedHashMap<String, CodeFactory> codeFactories;

	/**
	 * The code generation properties.
	 */
	private DynamicObject<CodeGenerationProperties> codeGenerationProperties = new DynamicObject<CodeGenerationProperties>(
			this, "codeGeneration");

	/**
	 * Properties that applies to the class diagram
	 */
	private DynamicObject<DiagramProperties> diagramProperties = new DynamicObject<DiagramProperties>(this,
			"diagramProperties");

	/**
	 * JDBC connection properties
	 */
	private DynamicObject<JDBCConnectionProperties> jdbcConnection = new DynamicObject<JDBCConnectionProperties>(this,
			"jdbc-connection");

	/**
	 * Converts a project to and from the objectdesign.odx XML. Element names written by marshal
	 * must match what unmarshal reads back; renaming one breaks loading of existing files.
	 */
	public static class XStreamConverter extends GeneralXStreamConverter<Project> {
		/**
		 * Tag used for the root code factory, whose map key is null and so cannot be written as a
		 * tag name.
		 */
		private static final String NO_STEREOTYPE = "None";

		public XStreamConverter() {
			super(Project.class);
		}

		@Override
		protected void marshal(Project project, XStreamWriter out) {
			try {
				// Imported packages are left out, so only the project's own packages reach the
				// XML. No element is written when the list is empty, and unmarshal then treats the
				// packages as absent.
				List<DesignedPackage> tmp = project.getDesignedPackages();
				if (!tmp.isEmpty()) {
					out.writeObject(PACKAGES, tmp);
				}
			} catch (JavaModelException e) {
				throw new RuntimeException("Could not check packages", e);
			}
			
			// Basic types are written only when there is at least one; otherwise the element is
			// omitted.
			Collection<BasicType> basicTypeList = project.basicTypes.getStatic().values();
			if (!basicTypeList.isEmpty()) {
				out.writeObject(BASIC_TYPES, new ArrayList<BasicType>(basicTypeList));
			}
			
			// Store options of code factories
			out.startNode(CODE_GENERATOR_OPTIONS);
			// Entries with a null factory are skipped, so their stereotype gets no options
			// element.
			for (String key: project.codeFactories.keySet()) {
				CodeFactory factory = project.codeFactories.get(key);
				if (factory != null) {
					Properties options = factory.getOptions();
					// Spaces are not allowed in XML element names, so a stereotype name like "Data
					// Access" is written as tag "Data-Access". The null root key is written as
					// "None".
					String tag = key != null ? key.replaceAll(" ","-"): NO_STEREOTYPE;
					out.writeProperties(tag, options);
				}
			}
			out.endNode();
			
			// A section is written only when its DynamicObject is set. The getters below set
			// defaults on first call, so any section that was read or asked for is written back on
			// save.
			this.<ProjectProperties> writeProperties(project.projectProperties, out);
			this.<CodeGenerationProperties> writeProperties(project.codeGenerationProperties, out);
			this.<DiagramProperties> writeProperties(project.diagramProperties, out);
			this.<JDBCConnectionProperties> writeProperties(project.jdbcConnection, out);
			
		}

		private <T extends AbstractConfigurableElement> void writeProperties(DynamicObject<T> obj, XStreamWriter out) {
			AbstractConfigurableElement data = obj.getStatic();
			if (data != null) {
				out.writeProperties(obj.getName(), data.getOptions());
			}
		}

		@Override
		public void unmarshal(Project project, XStreamReader in) {
			// Each package gets the project as its superior, because the XML does not hold that
			// link.
			List<DesignedPackage> packages = (List<DesignedPackage>) in.readObject(project, PACKAGES, ArrayList.class);
			if (packages != null) {
				for (DesignedPackage p : packages) {
					project.packages.put(p.getNameStatic(), p);
					p.setSuperior(project);
				}
			}
			List<BasicType> basicTypes = (List<BasicType>) in.readObject(project, BASIC_TYPES, ArrayList.class);
			if (basicTypes != null) {
				for (BasicType t : basicTypes) {
					project.basicTypes.put(t.getNameStatic(), t);
					t.setSuperior(project);
				}
			}
			
			// Skipped when a constructor already filled the map, since a second initCodeFactories
			// call throws IllegalStateException. Otherwise the factories must exist before their
			// options can be applied.
			if (project.codeFactories == null) {
				// The code factories must exist before their options are read
				project.initCodeFactories();
			}
			if (in.moveDownOptional(CODE_GENERATOR_OPTIONS)) {
				String tag;
				while((tag = in.moveDown()) != null) {
					// Reverses the mapping in marshal. "None" gives the null root key, and '-'
					// turns back into a space. Options for a tag with no matching factory are read
					// and then dropped.
					String key = NO_STEREOTYPE.equals(tag) ? null : tag.replaceAll("-"," ");
					Properties options = in.readProperties();
					CodeFactory factory = project.codeFactories.get(key);
					if (factory != null) {
						factory.setOptions(options);
					}
					// Closes the element for this tag whether or not its options were used, so the
					// next moveDown starts at the following tag.
					in.endElement();
				}
				in.endElement(); // CODE_GENERATOR_OPTIONS
			}
			
			this.<ProjectProperties> readProperties(project, project.projectProperties, in, ProjectProperties.class);
			this.<CodeGenerationProperties> readProperties(project, project.codeGenerationProperties, in,
					CodeGenerationProperties.class);
			this.<DiagramProperties> readProperties(project, project.diagramProperties, in, DiagramProperties.class);
			this.<JDBCConnectionProperties> readProperties(project, project.jdbcConnection, in,
					JDBCConnectionProperties.class);
		}

		private <T extends AbstractConfigurableElement> void readProperties(Project project, DynamicObject<T> obj,
				XStreamReader in, Class<T> clazz) {
			// An absent element leaves the DynamicObject unset, so the matching getter later
			// creates defaults.
			if (in.moveDownOptional(obj.getName())) {
				try {
					// Every properties class must have a public constructor taking a
					// DynamicParent, and the project is passed as that parent. Any reflection or
					// reading failure aborts the load as a RuntimeException.
					Constructor<T> constructor = clazz.getConstructor(DynamicParent.class);
					T data = constructor.newInstance(project);
					Properties options = in.readProperties();
					data.setOptions(options);
					obj.set(data);
					in.endElement();
				} catch (Exception e) {
					throw new RuntimeException("Could not instantiate " + clazz.getName(), e);
				}
			}
		}

		@Override
		protected void writeObject(Object obj, XStreamWriter out) {
			// PackageData is tested first so these packages get the "javaPackage" tag and are read
			// back as PackageData rather than as plain DesignedPackage.
			if (obj instanceof PackageData) {
				out.writeObject("javaPackage", obj);
			} else if (obj instanceof DesignedPackage) {
				out.writeObject("package", obj);
			} else {
				super.writeObject(obj, out);
			}
		}

		@Override
		protected Object readObject(Object current, XStreamReader in) {
			// Same order as writeObject: "javaPackage" first, then "package", then the general
			// converter.
			Object obj = in.readObject(current, "javaPackage", PackageData.class);
			if (obj != null) {
				return obj;
			}

			obj = in.readObject(current, "package", DesignedPackage.class);
			if (obj != null) {
				return obj;
			}
			return super.readObject(current, in);
		}
	}

	/**
	 * These are element names in the project XML. Changing them makes existing files unreadable.
	 */
	private static final String CODE_GENERATOR_OPTIONS = "codeGenerators";
	private static final String BASIC_TYPES = "basicTypes";
	private static final String PACKAGES = "packages";

	public Project() {
		// No workspace project is attached, so getName returns "Project[not ready]" and file
		// access returns null until one is set.
		initCodeFactories();
	}

	public Project(IProject p) {
		// A workspace project is required. The Java project is looked up by the same name and may
		// be null.
		if (p == null) {
			throw new IllegalArgumentException("project");
		}

		wsProject = p;
		javaProject = findJavaProject(p);
		initCodeFactories();
	}

	Project(IProject p, IJavaProject javaProject, boolean dontLoadFiles) {
		if (p == null) {
			throw new IllegalArgumentException("project");
		}

		wsProject = p;
		this.javaProject = javaProject;
		// When set, getFile and getTextFile return null, so no workspace files are read or written
		// for this project.
		this.dontLoadFiles = dontLoadFiles;
		initCodeFactories();
	}

	/**
	 * Points to another project in the workspace that contains "database tables".
	 * 
	 * @param p
	 */
	public void setDatabaseProject(Project p) {
		databaseProject = p;
	}

	public Project getDatabaseProject() {
		return databaseProject;
	}

	// Returns the name of the project
	public String toString() {
		return "Project " + getNameStatic();
	}

	/** {@inheritDoc} */
	public boolean exists() {
		// During loading the design model does not yet know this project. Returning true lets
		// exists() assertions pass while references are resolved and the project starts.
		if (isLoading) {
			return true;
		} else {
			return DesignModel.getInstance().projectExists(this);
		}
	}

	public Project getProject() {
		return this;
	}

	public void setJavaProject(IJavaProject p) {
		this.javaProject = p;
	}

	public void clear() {
		for (DesignedPackage pack : packages.values()) {
			pack.clear();
		}
		// After this, packages and basicTypes are null, so any later method that reads them throws
		// NullPointerException.
		basicTypes = null;
		packages = null;
		wsProject = null;
		javaProject = null;
	}

	public String getName() {
		// The name, id and toString all depend on the workspace project. Before one is attached
		// they report "Project[not ready]".
		if (wsProject != null) {
			return wsProject.getName();
		} else {
			return "Project[not ready]";
		}
	}

	public String getNameStatic() {
		return getName();
	}

	public String getId() {
		return getName();
	}

	public IProject getEclipseProject() {
		return wsProject;
	}

	public IJavaModel getJavaModel() {
		// Throws NullPointerException when there is no Java project.
		IJavaModel javaModel = getJavaProject().getJavaModel();
		assert javaModel != null : "javaModel != null";

		return javaModel;
	}

	public IJavaProject getJavaProject() {
		return javaProject;
	}

	/**
	 * Return all the packages at this level in the hierarchy.
	 */
	public DesignedPackage[] getPackages() {
		Collection<DesignedPackage> c = packages.values();
		return c.toArray(new DesignedPackage[c.size()]);
	}

	/**
	 * Used to generate the xml file.
	 */
	private List<DesignedPackage> getDesignedPackages() throws JavaModelException {
		ArrayList<DesignedPackage> tmp = new ArrayList<DesignedPackage>();
		for (DesignedPackage pack : packages.getStatic().values()) {
			// Only packages not marked as imported are saved to the XML.
			if (!pack.isImported()) {
				tmp.add(pack);
			}
		}
		return tmp;
	}

	/**
	 * Returns the designed object classes in all packages.
	 */
	public Classifier[] getDesignedClasses() {
		List<Classifier> classes = new LinkedList<Classifier>();

		DesignedPackage[] packages = getPackages();
		for (DesignedPackage p : packages) {

			// Only PackageData packages are searched. Classifiers must be classes, object types
			// and designed code.
			if (p instanceof PackageData) {
				PackageData pack = (PackageData) p;
				for (Classifier c : pack.getClassifiers()) {
					if (c.isClass() && c.isObjectType() && c.isDesignedCode()) {
						classes.add(c);
					}
				}
			}
		}
		return classes.toArray(new Classifier[classes.size()]);
	}

	/**
	 * Returns the classifiers with the given stereotype in all packages.
	 */
	public List<Classifier> getClassifiersWithStereotype(ClassStereotype stereotype) {
		List<Classifier> list = new ArrayList<Classifier>();

		for (DesignedPackage pack : getPackages()) {
			Classifier[] classes = pack.getClassifiersWithStereotype(stereotype);
			list.addAll(Arrays.asList(classes));
		}

		return list;
	}

	/**
	 * Find a specific class with a given name and stereotype.
	 * 
	 * @param className
	 * @param stereotype
	 * @return null if not found or if several were found
	 */
	public Classifier findClassWithStereotype(String className, ClassStereotype stereotype) {
		List<Classifier> classList = getClassifiersWithStereotype(stereotype);
		Classifier found = null;
		// A second match makes the result ambiguous, so null is returned with a warning rather
		// than either class. className must not be null.
		for (Classifier cl : classList) {
			if (className.equals(cl.getName())) {
				if (found != null) {
					log.warn("Several " + (stereotype != null ? stereotype.getStereotypeText() + " " : "")
							+ "classes '" + className + "' found in the project.");
					return null;
				} else {
					found = cl;
				}
			}
		}
		return found;
	}

	/**
	 * Gets the class data that corresponds to type. If it does not already exist, then create it.
	 */
	public Classifier getClassifier(IType type) throws JavaModelException {
		PackageData pack = createPackage(type.getPackageFragment());
		return pack.createClassifier(type);
	}

	/**
	 * Returns the type of an element declared in fromType, given the element's type signature. Falls back to
	 * java.lang.Object if the type is not found.
	 */
	public TypeRef getClassifierByElementSignature(IType fromType, String signature) throws JavaModelException {
		String className = Signature.toString(signature);
		
		// Step 1. See if the class is found directly in the project
		IJavaProject aProject = fromType.getJavaProject();
		ICompilationUnit cu = fromType.getCompilationUnit();
		TypeRef cl = getClassifierByElementSignature(aProject, cu, signature);
		
		if (cl == null) {
			// Step 2. This could be an inner class.
			IType[] types = fromType.getTypes();
			IType innerType = findType(types, className);
			
			// Example: fromType "Outer" and signature text "Outer.Inner" give innerName "Inner",
			// which is then matched against the direct member types.
			if (innerType == null
					&& className.startsWith(fromType.getElementName() + ".")) {
				// The name may be qualified with the enclosing type
				String innerName = className.substring(fromType.getElementName().length() + 1);
				innerType = findType(types, innerName);
			}

			if (innerType != null) {
				assert innerType.exists() : "innerType " + className + " does not exist";
				return getClassifier(innerType);
			}
		}

		// The fallback is java.lang.Object. The result can still be null if Object itself is not
		// found in the Java project.
		if (cl == null) {
			log.warn("getClassifierByElementSignature: Did not find '" + className + "'");
			cl = getClassifierByName(fromType.getJavaProject(), null, "java.lang.Object");
		}
		return cl;
	}

	/**
	 * Returns a type with the provided name.
	 * 
	 * @param types
	 * @param className
	 * @return null if not found
	 */
	private IType findType(IType types[], String className) {
		// Matches the simple element name exactly. An empty array gives null.
		for (int i = 0; i < types.length; i++) {
			String typeName = types[i].getElementName();

			if (className.equals(typeName)) {
				return types[i];
			}
		}

		return null;
	}

	/**
	 * Returns a simple type or a classifier for the given type signature.
	 * 
	 * @return null if the class is not found
	 */
	@Deprecated
	private TypeRef getClassifierByElementSignature(IJavaProject aProject, ICompilationUnit javaFile, String signature)
			throws JavaModelException {
		// Precondition: the signature must not be an array type.
		int arrayCount = Signature.getArrayCount(signature);
		assert arrayCount == 0 : "Arrays are not supported";

		String className = Signature.toString(signature);
		if (JavaTypes.isSimple(className)) {
			return getSimpleType(className);
		} else {
			return getClassifierByName(aProject, javaFile, className);
		}
	}

	/**
	 * A wrapper for IJavaProject.findType(...) that falls back to searching the compilation units of the packages.
	 */
	private static IType findTypeInJavaProject(IJavaProject aProject, String packName, String className)
			throws JavaModelException {
		long time = Timing.start();
		// Example: packName "java.lang" and className "String" give fullName "java.lang.String".
		// With no packName, className must already be fully qualified.
		String fullName = packName != null ? packName + "." + className : className;

		IType type;
		if (packName != null) {
			type = aProject.findType(packName, className);
		} else {
			type = aProject.findType(className);
		}

		if (type != null) {
			Timing.logTime("findTypeInJavaProject-found-fast", fullName, time);
			return type;
		} else {
			time = Timing.logTime("findTypeInJavaProject-found-nothing-1", fullName, time);

			// Slow path: only the top-level types of each compilation unit are compared,
			// restricted to packName when it is given.
			IPackageFragment packageFragments[] = aProject.getPackageFragments();
			for (IPackageFragment pack : packageFragments) {
				if (packName == null || packName.equals(pack.getElementName())) {
					IType t = findTypeInPackage(pack, fullName);
					if (t != null) {
						Timing.logTime("findTypeInJavaProject-found-slow", fullName, time);
						return t;
					}
				}
			}
			Timing.logTime("findTypeInJavaProject-found-nothing-2", fullName, time);
			return null;
		}
	}

	private static IType findTypeInPackage(IPackageFragment pack, String fullName) throws JavaModelException {
		for (ICompilationUnit cu : pack.getCompilationUnits()) {
			for (IType t : cu.getTypes()) {
				if (fullName.equals(t.getFullyQualifiedName())) {
					return t;
				}
			}
		}
		return null;
	}

	static IType findTypeInProject(IJavaProject aProject, ICompilationUnit javaFile, String className)
			throws JavaModelException {
		long time = Timing.start();
		IType ret = findTypeInProject2(aProject, javaFile, className);
		Timing.logTime("findTypeInProject", className, time);
		return ret;
	}

	static IType findTypeInProject2(IJavaProject aProject, ICompilationUnit javaFile, String className)
			throws JavaModelException {

		long time = Timing.start();

		IType type = null;

		// Lookup order: the file's own package, then the default package, then java.lang, then the
		// file's imports. The first hit wins. The own-package step is skipped for the default
		// package.
		IPackageFragment ownPackage = javaFile != null ? (IPackageFragment) javaFile.getParent() : null;
		if (ownPackage != null && !ownPackage.isDefaultPackage()) {
			String packName = ownPackage.getElementName();
			String fullName = (packName != null ? packName + "." : "") + className;
			type = findTypeInPackage(ownPackage, fullName);
			time = Timing.logTime("findTypeInProject2-in-same-package", "", time);
		}

		if (type == null) {
			// Without a package name, IJavaProject.findType takes the class name as fully
			// qualified, so a plain name here matches only default-package types.
			type = findTypeInJavaProject(aProject, null, className);
			time = Timing.logTime("findTypeInProject2-in-default-package", "", time);
		}

		if (type != null) {
			return type;
		}

		// java.lang
		type = findTypeInJavaProject(aProject, "java.lang", className);
		time = Timing.logTime("findTypeInProject2-in-java-lang", "", time);

		if (type != null) {
			return type;
		}

		// Test if class name matches imported name
		if (javaFile != null) {
			for (IImportDeclaration decl : javaFile.getImports()) {
				// The import is either a single type like "java.lang.Exception" or on demand like
				// "java.lang.*"
				String importName = decl.getElementName();
				int lastDot = importName.lastIndexOf('.');

				if (decl.isOnDemand()) {
					// Strip the trailing ".*"
					String packageName = importName.substring(0, lastDot);
					type = findTypeInJavaProject(aProject, packageName, className);
				} else {
					// This could be something like "foo.Bar.MyUtil" where MyUtil is imported.
					// First we check that the tail is className
					int index = importName.lastIndexOf(className);
					if (index == lastDot + 1 && index + className.length() == importName.length()) {
						// The whole import name is used as the fully qualified name.
						type = findTypeInJavaProject(aProject, null, importName);
					}
				}
				if (type != null) {
					if (log.isDebugEnabled()) {
						log.debug("findTypeInProject import=" + decl.getElementName() + ", className=" + className
								+ ": type=" + type.getElementName());
					}
					time = Timing.logTime("findTypeInProject2-found-in-imported-package", "", time);
					return type;
				}
			}
		}
		time = Timing.logTime("findTypeInProject2-in-imported-package", "", time);

		return null;
	}

	/**
	 * Looks up a class name in all Java projects of the workspace.
	 * 
	 * @param className
	 * @param javaFile
	 *            The file the name is used in, for its package and imports
	 * @return null if not found
	 * @throws JavaModelException
	 */
	public TypeRef getClassifierByName(String className, ICompilationUnit javaFile) throws JavaModelException {
		Validator.checkNotNull(className, "class name");

		// Names with generic arguments cannot be looked up. A stack trace is logged to show the
		// caller.
		if (className.indexOf("<") >= 0) {
			log.warn("Cannot search for template name '" + className + "'", new Exception());
			return null;
		}

		if (JavaTypes.isSimple(className)) {
			return getSimpleType(className);
		} else {
			// className is not a simple type and has no generic arguments.

			IJavaProject[] projects = getJavaModel().getJavaProjects();

			Classifier found = null;
			// Every Java project in the workspace is searched even after a hit. Each hit goes
			// through getClassifier, which adds the package and classifier to this project, but
			// only the first hit in model order is returned.
			for (int i = 0; i < projects.length; i++) {
				assert projects[i] != null : "projects " + i;
				assert projects[i].getProject() != null : "project[" + i + "].project";

				Classifier cl = getClassifierByName(projects[i], javaFile, className);
				if (cl != null && found == null) {
					found = cl;
				}
			}
			return found;
		}
	}

	private Classifier getClassifierByName(IJavaProject aProject, ICompilationUnit javaFile, String className)
			throws JavaModelException {
		IType type = findTypeInProject(aProject, javaFile, className);

		if (type != null) {
			return getClassifier(type);
		}
		if (log.isDebugEnabled()) {
			log.debug("getClassifierByName: Did not find " + className + " in project "
					+ aProject.getElementName());
		}
		return null;
	}

	/**
	 * Finds a simple type or returns null. Doesn't check if the identifier is a true class identifier.
	 */
	public TypeRef findSimpleType(String typeName) {
		// Returns null for anything JavaTypes does not treat as simple, so no BasicType is created
		// for class names.
		if (JavaTypes.isSimple(typeName)) {
			return getSimpleType(typeName);
		} else {
			return null;
		}
	}

	/**
	 * Returns a simple type, creating it if needed. Will not test if the identifier is for true class.
	 * 
	 * @param typeName
	 */
	private TypeRef getSimpleType(String typeName) {
		// BasicTypes are cached by name, so repeated calls return the same instance. The name
		// itself is not validated here.
		BasicType cl = basicTypes.get(typeName);
		if (cl == null) {
			cl = new BasicType(typeName);
			addSafe(basicTypes, typeName, cl);
		}
		return cl;
	}

	public TypeRef getVoidType() {
		return getSimpleType("void");
	}

	public TypeRef getIntType() {
		return getSimpleType("int");
	}

	public TypeRef getShortType() {
		return getSimpleType("short");
	}

	public TypeRef getLongType() {
		return getSimpleType("long");
	}

	public TypeRef getBooleanType() {
		return getSimpleType("boolean");
	}

	public TypeRef getCharType() {
		return getSimpleType("char");
	}

	public TypeRef getByteType() {
		return getSimpleType("byte");
	}

	public TypeRef getFloatType() {
		return getSimpleType("float");
	}

	public TypeRef getDoubleType() {
		return getSimpleType("double");
	}

	public void add(Data d) throws NameException {
		// Only packages can be children of a project. Any other Data throws
		// IllegalArgumentException.
		if (d instanceof DesignedPackage) {
			add(packages, d.getName(), d);
		} else {
			throw new IllegalArgumentException(d.getClass().getName());
		}
	}

	public void remove(Data d) {
		if (d instanceof DesignedPackage) {
			remove(packages, d.getName(), d);
		} else {
			throw new IllegalArgumentException(d.getClass().getName());
		}
	}

	public void movePackage(DesignedPackage pack, Project to) {
		if (to == this) {
			throw new IllegalArgumentException("Cannot move to same project");
		}
		String packName = pack.getNameStatic();
		String toProjectName = to.getNameStatic();
		log.info("movePackage(" + packName + ", to=" + toProjectName + ")");

		// The name clash is checked before removing, so a rejected move leaves the package in this
		// project.
		if (to.packages.get(packName) != null) {
			throw new IllegalArgumentException("Project '" + toProjectName
					+ "' already contains a package with name: '" + packName + "'");
		}
		remove(pack);
		to.add(pack);
	}

	/**
	 * Return the OperationData that corresponds to a IMethod.
	 */
	public Operation getOperation(IMethod method) throws JavaModelException {
		assert exists() : "exists";

		// get the ClassifierData
		IType type = method.getDeclaringType();
		// The IType must map to a ClassifierData, or a ClassCastException follows.
		ClassifierData cl = (ClassifierData) getClassifier(type);
		if (cl == null) {
			throw new RuntimeException("Did not find type " + type.getElementName());
		}

		assert cl.getProject() == this;
		assert cl.exists() : "cl.exists";

		Operation op = cl.findOperation(method);

		// A method with no matching operation throws rather than returning null.
		if (op == null) {
			throw new IllegalArgumentException("Did not find operation " + method.getElementName());
		}
		assert op != null : "op " + method.getElementName();
		assert op.exists() : "op " + method.getElementName() + " exists";

		return op;
	}

	public Data findData(IJavaElement javaElement) throws JavaModelException {
		// Only types and methods are mapped. Any other Java element gives null.
		if (javaElement instanceof IType) {
			return getClassifier((IType) javaElement);
		} else if (javaElement instanceof IMethod) {
			return getOperation((IMethod) javaElement);
		}
		return null;
	}

	/**
	 * Look up a Java type by its full name in this project and its required projects.
	 * 
	 * @param fullName
	 *            "aPackage.Foo"
	 * @return null if not found
	 * @throws JavaModelException
	 */
	public Classifier getClassifierByFullName(String fullName) throws JavaModelException {
		IType type = findTypeInReferencedProjects(fullName);
		if (type == null) {
			return null;
		} else {
			return getClassifier(type);
		}
	}

	/**
	 * Looks only in the local project
	 */
	public Classifier getClassifierInProjectByFullName(String fullName) throws JavaModelException {
		IType type = findType(fullName);

		if (type == null) {
			return null;
		} else {
			return getClassifier(type);
		}
	}

	/**
	 * Searches in the current project and in all its (directly) dependent projects
	 * 
	 * @param fullName
	 * @return null if not found
	 * @throws JavaModelException
	 */
	private IType findTypeInReferencedProjects(String fullName) throws JavaModelException {
		IJavaProject p = getJavaProject();

		// Without a Java project this returns null. findType below throws instead.
		if (p == null) {
			return null;
		}

		IType type = p.findType(fullName);
		if (type != null) {
			return type;
		}

		// Only directly required projects are searched, not theirs in turn. Missing or
		// non-existent projects are skipped.
		for (String projectName : p.getRequiredProjectNames()) {
			IJavaProject aProject = getJavaModel().getJavaProject(projectName);

			if (aProject != null && aProject.exists()) {
				type = aProject.findType(fullName);
				if (type != null) {
					return type;
				}
			}
		}

		return null;
	}

	/**
	 * Searches only in the current project.
	 * 
	 * @param fullName
	 * @return null if not found
	 * @throws JavaModelException
	 */
	public IType findType(String fullName) throws JavaModelException {
		// Unlike findTypeInReferencedProjects, a missing Java project is an error here.
		if (javaProject == null) {
			throw new IllegalStateException("javaProject is null");
		}
		IType type = javaProject.findType(fullName);
		return type;
	}

	/**
	 * 
	 * @param packageName
	 *            Can be null, then the user must enter a name.
	 */
	@ActionMethod
	public PackageData newPackage(String packageName) throws JavaModelException, IllegalStateException {
		InputText inputHandler = NamedObjects.getInstance().create(InputText.class, InputTextDialog.class);

		if (packageName == null) {
			String suggestion = getProjectProperties().getRootPackage();
			// Example: root package "org.example" gives the suggestion "org.example.pack1". With
			// no root it is "pack1".
			if (suggestion == null || suggestion.equals("")) {
				suggestion = "pack1";
			} else {
				suggestion += ".pack1";
			}

			packageName = inputHandler.input("New Package", "Enter package name:", suggestion);
			// The user cancelled the dialog.
			if (packageName == null) {
				return null;
			}
		}

		DesignedPackage p = findPackage(packageName);

		if (p instanceof PackageData) {
			return (PackageData) p;
		}

		// The name is taken by a package that is not a PackageData, so none can be created under
		// it.
		if (p != null) {
			log.warn("Could not create PackageData '" + packageName + "' because a DesignedPackage already exists");
			return null;
		}

		// Create the package in the first source root
		for (IPackageFragmentRoot srcDir : javaProject.getPackageFragmentRoots()) {
			if (!srcDir.isArchive()) {
				if (log.isDebugEnabled()) {
					log.debug("createPackage: Using source root " + srcDir.getElementName());
				}
				srcDir.open(null);

				IPackageFragment pack = srcDir.createPackageFragment(packageName, true, null);
				return createPackage(pack);
			}
		}
		throw new IllegalStateException("No source directories are defined in project "
				+ javaProject.getElementName());
	}

	public PackageData createPackage(IPackageFragment pack) throws JavaModelException {
		// Returns the existing entry, so repeated calls for the same fragment give one
		// PackageData.
		PackageData p = findPackage(pack);
		if (p != null) {
			return p;
		}

		if (log.isDebugEnabled()) {
			log.debug("createPackage pack=" + pack.getElementName());
		}

		// Not existing in this project.
		p = new PackageData(pack);
		addSafe(packages, p.getName(), p);
		return p;
	}

	/**
	 * Create a designed package.
	 * 
	 * @param directory
	 *            Must be a child of the project
	 */
	public DesignedPackage createPackage(IFolder directory) throws JavaModelException {
		String packageName = packageName(directory);
		DesignedPackage p = findPackage(packageName);
		if (p != null) {
			return p;
		}

		p = new DesignedPackage(wsProject, directory);
		addSafe(packages, packageName, p);
		return p;
	}

	/**
	 * Quickly find the DesignedPackage
	 */
	public DesignedPackage findPackage(IFolder directory) {
		try {
			String packageName = packageName(directory);
			return findPackage(packageName);
		} catch (JavaModelException e) {
			CorePlugin.warning("Find package", e);
			return null;
		}
	}

	/**
	 * Remove src-dir and replace "/" with "."
	 * 
	 * @throws JavaModelException
	 */
	private String packageName(IFolder directory) throws JavaModelException {
		String path = directory.getProjectRelativePath().toString();

		if (javaProject != null) {
			for (IPackageFragmentRoot root : javaProject.getPackageFragmentRoots()) {
				if (!root.isArchive()) {
					String rootName = root.getElementName();
					// Example: path "src/com/foo" with a source root named "src" gives "com.foo".
					// Only the first matching root is stripped.
					if (path.startsWith(rootName + "/")) {
						path = path.substring(rootName.length() + 1);
						return path.replaceAll("/", ".");
					}
				}
			}
		}

		// Without a Java project or a matching root, the whole project-relative path is used, e.g.
		// "docs/a" gives "docs.a".
		return path.replaceAll("/", ".");
	}

	public DesignedPackage getTables() {
		// The key is not a legal Java package name, so it cannot collide with a real package.
		DesignedPackage p = findPackage("<databaseTables>");
		if (p == null) {
			p = new DesignedPackage("");
			p.setIgnoreCase(true);
			addSafe(packages, "<databaseTables>", p);
		}
		return p;
	}

	/**
	 * Returns a package. If needed, a new one will be created at the top level.
	 * 
	 * @param packageName
	 */
	public PackageData getPackage(String packageName) throws JavaModelException, IllegalStateException,
			ClassCastException {
		DesignedPackage p = findPackage(packageName);
		if (p != null) {
			// Throws ClassCastException if the name belongs to a plain DesignedPackage. A new
			// package is created without a dialog, since packageName is not null here.
			return (PackageData) p;
		} else {
			return newPackage(packageName);
		}
	}

	/**
	 * Combines project-root-package + subPackage
	 */
	public String getProjectPackageName(String subPackage) {
		String root = getProject().getProjectProperties().getRootPackage();
		if (root == null || root.equals("")) {
			return subPackage;
		} else {
			// Example: root "org.example" and subPackage "model" give "org.example.model".
			return root + "." + subPackage;
		}
	}

	/**
	 * A very quick operation to find a package with the specific name.
	 */
	public DesignedPackage findPackage(String packageName) {
		Validator.checkNotNull(packageName, "packageName");
		return packages.get(packageName);
	}

	public PackageData findPackage(IPackageFragment pack) {
		Validator.checkNotNull(pack, "pack");
		// Packages are keyed by name only, so same-named fragments from different Java projects
		// share one entry. The cast fails if that name belongs to a plain DesignedPackage.
		DesignedPackage pd = packages.get(pack.getElementName());
		return (PackageData) pd;
	}

	/**
	 * Load a project from an Eclipse resource (=IProject).
	 * 
	 * @param p
	 * @return null if no file could be found
	 */
	static Project loadProject(IProject p) {

		try {
			IFile file = getProjectFileXml(p);
			// No project file means this is not a design project, and null is returned.
			if (!file.exists()) {
				return null;
			}

			// The file is refreshed so getContents reads what is on disk and does not fail on an
			// out-of-sync resource.
			if (!file.isSynchronized(IResource.DEPTH_ONE)) {
				CorePlugin.warning("Project file is out of sync with the file system. Refresing "
						+ file.getFullPath(), null);
				file.refreshLocal(IResource.DEPTH_ONE, null);
			}

			ProgressHandler.setTaskName("Loading project");

			CorePlugin.info("Loading project from " + file.getFullPath());
			Project project = loadXmlProject(p, file.getContents());

			return project;
		} catch (IOException e) {
			MyAction.errorHandler().showError("Load Project", "Error in project file.", e);
			return null;
		} catch (Exception e) {
			MyAction.errorHandler().showError("Load Project", "Error loading project.", e);
			return null;
		} finally {
			// Pairs with dontStartYet in loadXmlProject and runs on every exit, including the null
			// returns and caught errors.
			DerivedValue.cancelStart();
		}
	}

	private static Project loadXmlProject(IProject p, InputStream in) throws CoreException, IOException {
		// Derived values are held back while the XML is parsed and references are resolved.
		// startNow releases them only after a successful load.
		DerivedValue.dontStartYet();
		ReferenceResolver.start();
		SymbolResolver.start(false);
		Project project;
		try {
			project = loadXmlProject(in);
			// Set before references are resolved and before start(), so exists() reports true
			// throughout. It is cleared only after start() returns.
			project.isLoading = true;
			// Both fields are transient and not in the XML, so they are attached after parsing.
			project.wsProject = p;
			project.javaProject = findJavaProject(p);
			ReferenceResolver.resolveReferences(project);
		} finally {
			// The resolvers are cleaned up even when parsing or resolution fails.
			SymbolResolver.cleanUp();
			ReferenceResolver.cleanUp();
		}

		DerivedValue.startNow();
		// Packages are started only after derived values are released.
		project.start();
		project.isLoading = false;
		return project;
	}

	public static Project loadXmlProject(InputStream in) throws IOException {
		MyXStream xstream = XStreamFactory.getFactory().createXStream();
		Project project;
		try {
			project = (Project) xstream.fromXML(in);
		} finally {
			// The stream is closed after parsing. The returned project has no workspace or Java
			// project attached.
			in.close();
		}
		return project;
	}

	static IJavaProject findJavaProject(IProject p) {

		// Find the Java project (has the same name). If it exists.
		IWorkspaceRoot workspaceRoot = p.getWorkspace().getRoot();
		IJavaModel javaModel = JavaCore.create(workspaceRoot);
		String projectName = p.getName();

		IJavaProject javaProject = javaModel.getJavaProject(projectName);
		// JavaCore returns a handle even for non-Java projects. exists() decides, and null means
		// no Java project.
		if (javaProject.exists()) {
			return javaProject;
		} else {
			return null;
		}
	}

	/**
	 * Gets a certain project data file. Call it the "Project file"
	 */
	private static IFile getProjectFileXml(IProject p) {
		IFile file = p.getFile(PROJECT_FILE_XML);
		return file;
	}

	public IResource getCorrespondingResource() {
		return getProjectFileXml(wsProject);
	}

	public IFile getFile(String fileName) {
		// Returns null when file loading is disabled or no workspace project is attached.
		// Otherwise it returns a handle that may not exist.
		if (dontLoadFiles || wsProject == null) {
			return null;
		}

		IFile file = wsProject.getFile(fileName);
		return file;
	}

	public void createTextFile(IFile file, InputStream in) throws IOException, CoreException {
		String content = FileUtil.readText(new InputStreamReader(in));
		TextIO textIO = NamedObjects.getInstance().create(TextIO.class, TextFileUtil.class);
		textIO.saveText(content, file, null);
	}

	/**
	 * The location of the project in the file system.
	 */
	public IPath getPath() {
		return wsProject.getLocation();
	}

	private Properties loadPropertiesFile(String fileName) {
		try {
			IFile file = getFile(fileName);
			if (file == null || !file.exists()) {
				return null;
			}

			if (!file.isSynchronized(IResource.DEPTH_ONE)) {
				file.refreshLocal(IResource.DEPTH_ONE, null);
			}
			Properties properties = new Properties();

			InputStream in = file.getContents();
			try {
				properties.load(new BufferedInputStream(in));
			} finally {
				in.close();
			}
			return properties;
		} catch (Exception e) {
			log.error("Could not load " + fileName, e);
			throw new RuntimeException("Could not load " + fileName, e);
		}
	}

	private void savePropertiesFile(String fileName, Properties properties, String comment) throws IOException,
			CoreException {
		IFile file = getFile(fileName);
		if (file == null) {
			return; // Files are not available for this project.
		}

		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		properties.store(buf, comment);
		buf.close();
		InputStream contents = new ByteArrayInputStream(buf.toByteArray());

		boolean force = true;

		if (!file.exists()) {
			file.create(contents, force, null);
		} else {
			file.setContents(contents, force, false, null);
		}
		contents.close();
	}

	public void start() {
		log.info("start");
		super.start();
		// The packages are copied first, so a package may change the map while starting. The
		// project itself starts before its packages.
		for (DesignedPackage pack : new LinkedHashSet<DesignedPackage>(packages.getStatic().values())) {
			pack.start();
		}
	}

	// The packages are disposed before the project itself.
	public void dispose() {
		// The packages are copied first, so disposing may change the map.
		for (DesignedPackage pack : new LinkedHashSet<DesignedPackage>(packages.getStatic().values())) {
			pack.dispose();
		}
		super.dispose();
	}

	public void saveIn() throws Exception {
		ProgressHandler.setTaskName("Saving project");
		save();
	}

	@ActionMethod
	public void save() throws Exception {
		saveInternal(false);
	}

	@ActionMethod
	public void saveAll() throws Exception {
		saveInternal(true);
	}

	/**
	 * 
	 * @param saveAll
	 *            Passed on to every package's save.
	 * @throws Exception
	 */
	private void saveInternal(boolean saveAll) throws Exception {
		IProgressMonitor monitor = ProgressHandler.getCurrent();

		ProjectProperties props = getProjectProperties();
		// Conf files are only created when missing. An existing file is never overwritten here.
		if (props.createHibernateProperties()) {
			InputStream source = getClass().getResourceAsStream("hibernate.properties.src");
			createConfFile("hibernate.properties", source);
		}

		if (props.createLog4JProperties()) {
			InputStream source = getClass().getResourceAsStream("log4j.properties.src");
			createConfFile("log4j.properties", source);
		}

		// Save all packages
		ArrayList<DesignedPackage> tmp = new ArrayList<DesignedPackage>(packages.values());

		for (DesignedPackage pack : tmp) {
			pack.save(saveAll);
		}

		if (monitor != null) {
			monitor.setTaskName("Saving project file");
		}

		// Create the XML file
		MyXStream xstream = XStreamFactory.getFactory().createXStream();
		IFile file = getProjectFileXml(wsProject);

		// The project XML is written last, after every package save.
		String xml = xstream.toXML(this);
		IOUtil.saveText(xml, file, monitor);
		logSaveDiagnostics();
	}

	private void logSaveDiagnostics() {
		if (log.isDebugEnabled()) {
			log.debug("After save: \n" + DerivedValue.getStatistics());
		}

		// Warns about classifiers whose generator still has dirty values after the save.
		for (DesignedPackage pack : packages.getStatic().values()) {
			for (Classifier c : pack.getClassifiersStatic()) {
				if (c instanceof ClassifierData) {
					ClassifierData cl = (ClassifierData) c;
					AbstractCodeGenerator generator = cl.getCodeGenerator();
					if (generator != null) {
						if (generator.isDirty()) {
							log.warn(cl.getNameStatic() + " is still dirty: " + generator.getDirtyValues());
						}
					}
				}
			}
		}

	}

	public void createConfFile(String fileName, InputStream source) throws CoreException {
		createConfFile(null, fileName, source);
	}

	public void createConfFile(String subdir, String fileName, InputStream source) throws CoreException {
		createConfFile(subdir, fileName, source, false);
	}

	public void createOrUpdateConfFile(String subdir, String fileName, InputStream source) throws CoreException {
		createConfFile(subdir, fileName, source, true);
	}

	public InputStream loadConfFile(String subdir, String fileName) throws CoreException {
		// With a subdirectory, confFileDest creates that folder even though this only reads.
		IFile dest = subdir != null ? confFileDest(subdir, fileName) : confFileDest(fileName);
		if (!dest.exists()) {
			return null;
		}
		return dest.getContents();
	}

	/**
	 * 
	 * @param subdir
	 *            Subdirectory of the conf root, or null
	 * @param fileName
	 *            E.g. hibernate.properties
	 * @param source
	 *            Content of file
	 * @param overwrite
	 *            Replace the content of an existing file
	 */
	private void createConfFile(String subdir, String fileName, InputStream source, boolean overwrite)
			throws CoreException {
		IFile dest = subdir != null ? confFileDest(subdir, fileName) : confFileDest(fileName);

		// An existing file is kept unless overwrite is set.
		if (dest.exists() && !overwrite) {
			if (log.isDebugEnabled()) {
				log.debug(dest.getProjectRelativePath() + " exists, not creating.");
			}
			return;
		}

		boolean force = false;
		IProgressMonitor monitor = ProgressHandler.getCurrent();

		if (!dest.exists()) {
			if (log.isDebugEnabled()) {
				log.info("Creating " + dest.getProjectRelativePath());
			}
			// With force false, create fails if a file already exists on disk at that place but is
			// unknown to the workspace.
			dest.create(source, false, monitor);
		} else {
			if (log.isDebugEnabled()) {
				log.info("Updating " + dest.getProjectRelativePath());
			}
			int flags = 0;
			dest.setContents(source, flags, monitor);
		}
	}

	/**
	 * Get any writable source directory. If no one exists, then use project root.
	 * 
	 * @throws JavaModelException
	 */
	private IResource getAnySourceRoot() throws JavaModelException {
		IPackageFragmentRoot packageFragmentRoots[] = javaProject.getPackageFragmentRoots();
		for (int i = 0; i < packageFragmentRoots.length; i++) {
			IPackageFragmentRoot pfr = packageFragmentRoots[i];
			// The first writable root wins. Without one, the Java project's own resource is used,
			// and javaProject must not be null.
			if (!pfr.isReadOnly()) {
				return pfr.getResource();
			}
		}
		return javaProject.getResource();
	}

	/**
	 * Get a file in the conf root.
	 * 
	 * @param fileName
	 * @return The requested file
	 * @throws CoreException
	 */
	public IFile confFileDest(String fileName) throws IllegalStateException, CoreException {

		IResource root = getConfRoot();

		// Only a folder or project can hold the file. Any other resource type throws.
		if (root instanceof IFolder) {
			return ((IFolder) root).getFile(fileName);
		} else if (root instanceof IProject) {
			return ((IProject) root).getFile(fileName);
		} else {
			throw new IllegalArgumentException("Could not create " + fileName + ". Illegal resource type: "
					+ root.getClass().getName());
		}
	}

	/**
	 * Get a file in a subdirectory of the conf root. The subdirectory is created if needed.
	 * 
	 * @param subdir
	 *            Subdirectory of the conf root
	 * @param fileName
	 * @return The requested file
	 * @throws CoreException
	 */
	public IFile confFileDest(String subdir, String fileName) throws CoreException {

		IResource root = getConfRoot();

		IFolder folder;

		if (root instanceof IFolder) {
			folder = ((IFolder) root).getFolder(subdir);
		} else if (root instanceof IProject) {
			folder = ((IProject) root).getFolder(subdir);
		} else {
			throw new IllegalArgumentException("Could not create " + fileName + ". Illegal resource type: "
					+ root.getClass().getName());
		}

		boolean force = false;
		IProgressMonitor monitor = ProgressHandler.getCurrent();
		// Only the last folder level is created. IFolder.create fails when its parent does not
		// exist.
		if (!folder.exists()) {
			folder.create(force, false, monitor);
		}
		return folder.getFile(fileName);
	}

	/**
	 * Get the source root directory for configuration files (e.g. hibernate.properties)
	 * 
	 * @throws IllegalStateException
	 * @throws CoreException
	 */
	private IResource getConfRoot() throws IllegalStateException, CoreException {
		String srcDir = getProjectProperties().getConfRoot();

		// A configured conf root must resolve to a source root of the Java project, or
		// IllegalStateException is thrown.
		if (srcDir != null) {
			IPackageFragmentRoot srcRoot = ASTUtil.createPackageFragmentRoot(getJavaProject(), srcDir);
			if (srcRoot == null) {
				throw new IllegalStateException("conf-dir '" + srcDir + "' not found."
						+ "\nSee Project Properties - HiberObjects and Java Build Path.");
			}
			return srcRoot.getResource();
		} else {
			// If root is not defined
			IResource srcRoot = getAnySourceRoot();
			return srcRoot;
		}
	}

	@SuppressWarnings("deprecation")
	public File getProjectFile(String fileName) {
		// The path is the workspace root location joined with the project name. The project's own
		// location is not consulted.
		File workspaceRoot = getJavaProject().getJavaModel().getWorkspace().getRoot().getLocation().toFile();
		File projectRoot = new File(workspaceRoot, getEclipseProject().getName());
		return new File(projectRoot, fileName);
	}

	/**
	 * Initialize code factories. Called from the constructors, and from the deserializer if not yet done.
	 */
	private void initCodeFactories() {
		// Must run only once per instance. A second call throws.
		if (codeFactories != null) {
			throw new IllegalStateException("codeFactories already initialized");
		}

		// A LinkedHashMap keeps the order of the factories
		codeFactories = new LinkedHashMap<String, CodeFactory>();

		// The root factory goes in first under the null key. LinkedHashMap keeps it first when
		// iterating and in the saved XML.
		storeFactory(new SimpleFactory(), null);

		// Now give every registered stereotype (e.g. Entity) a code generator
		for (ClassStereotype stereotype : ClassStereotype.getClassStereotypes()) {
			createCodeFactory(stereotype);
		}

		// init runs only after every factory is stored. Null entries, for stereotypes that gave no
		// factory, are skipped.
		for (CodeFactory factory : codeFactories.values()) {
			if (factory != null) {
				factory.init();
			}
		}
	}

	/**
	 * Create a code factory for the specific stereotype.
	 */
	@SuppressWarnings("unchecked")
	private CodeFactory createCodeFactory(ClassStereotype stereotype) {
		AbstractFactory<?> factory = stereotype.createCodeFactory();
		storeFactory(factory, stereotype);
		return factory;
	}

	/**
	 * Use the factory for generation of code.
	 * 
	 * @param factory
	 * @param stereotype
	 *            Can be null
	 */
	private void storeFactory(AbstractFactory<?> factory, ClassStereotype stereotype) {
		if (factory != null) {
			factory.setProject(this);
			factory.setStereotype(stereotype);
		}

		// Key is the stereotype name, or null for the root. A null factory is still stored, so the
		// stereotype shows up as a key.
		String key = stereotype != null ? stereotype.getName() : null;
		codeFactories.put(key, factory);
	}

	/**
	 * @param stereotype
	 *            could be null
	 */
	public CodeFactory getCodeFactory(Stereotype stereotype) {
		// Any stereotype passed here must be a ClassStereotype, or a ClassCastException follows.
		ClassStereotype clStereotype = (ClassStereotype) stereotype;

		String key = stereotype != null ? stereotype.getName() : null;
		CodeFactory factory = codeFactories.get(key);

		// Missing or null entries are retried on every call. A newly created factory is stored, so
		// its options are saved with the project.
		if (factory == null) {
			factory = createCodeFactory(clStereotype);
		}

		return factory;
	}

	/**
	 * Obtain the content of a certain resource. Lazy load if needed.
	 * 
	 * @param fileName
	 * @return Null if the file was not found
	 * @throws IOException
	 * @throws CoreException
	 */
	public String getTextFileContent(String fileName) throws IOException, CoreException {
		DynamicTextFile cache = getTextFile(fileName);
		if (cache != null) {
			log.debug("getTextFileContent(" + fileName + "): return from cache");
			return cache.getContent();
		} else {
			log.debug("getTextFileContent(" + fileName + "): null");
			return null;
		}
	}

	/**
	 * Force a new content to be saved.
	 * 
	 * @param fileName
	 *            E.g. MyClass.java
	 * @param content
	 *            E.g. "public class MyClass {}"
	 * @throws CoreException
	 * @throws IOException
	 */
	public void storeTextFile(String fileName, String content) throws IOException, CoreException {
		DynamicTextFile cache = getTextFile(fileName);

		if (cache != null) {
			log.debug("storeTextFile(" + fileName + ")");
			// Without a cache entry, as when file loading is disabled, the content is silently not
			// stored.
			cache.setFileContent(content);
		} else {
			log.debug("storeTextFile(" + fileName + "): not storing text files");
		}
	}

	/**
	 * Get a dynamic text file. Create a new one if needed.
	 * 
	 * @param fileName
	 *            E.g. /src/Foo.java
	 * @return null if files are not loaded for this project
	 * @throws IOException
	 * @throws CoreException
	 */
	private DynamicTextFile getTextFile(String fileName) throws IOException, CoreException {
		// Look in the cache first.
		DynamicTextFile cache = dynamicTextFiles.get(fileName);

		if (cache == null) {
			// Create a new cache object.
			if (wsProject != null && !dontLoadFiles) {
				// Entries backed by the workspace are created only when a workspace project is
				// attached and file loading is allowed.
				cache = new DynamicTextFile(this, wsProject, fileName);
			}

			if (cache != null) {
				// DYNAMIC_UPDATE is read when an entry is created. Changing it later does not
				// affect existing entries.
				if (DYNAMIC_UPDATE) {
					cache.listenForChanges();
				}
				dynamicTextFiles.put(fileName, cache);
			}
		}
		return cache;
	}

	/**
	 * Set the content of a text file in the cache, creating the cache entry if needed.
	 * 
	 * @param fileName
	 * @param content
	 * @throws CoreException
	 * @throws IOException
	 */
	public void setTextFileContent(String fileName, String content) throws IOException, CoreException {
		log.debug("setTextFileContent(" + fileName + (content != null ? "content" : "null") + ")");

		DynamicTextFile cache = dynamicTextFiles.get(fileName);

		if (cache == null) {
			// This entry has no workspace project. getTextFile checks the cache first, so later
			// reads of this name return it even when file loading is disabled.
			cache = new DynamicTextFile(this, fileName);
			cache.setContent(content);
			dynamicTextFiles.put(fileName, cache);
		} else {
			cache.setContent(content);
		}

	}

	/**
	 * Search for a specific class in the project.
	 * 
	 * @param fullName
	 *            E.g. com.galberio.core.Project
	 * @return Could return null
	 */
	public Classifier findClassifier(String fullName) {
		int split = fullName.lastIndexOf('.');
		String packageName;
		String className;
		// Example: "com.galberio.core.Project" gives package "com.galberio.core" and class
		// "Project". A nested name like "a.Outer.Inner" splits as package "a.Outer".
		if (split >= 0) {
			packageName = fullName.substring(0, split);
			className = fullName.substring(split + 1);
		} else {
			packageName = "";
			className = fullName;
		}
		return findClassifier(packageName, className);
	}

	/**
	 * Search for a specific class.
	 * 
	 * @param packageName
	 * @param className
	 * @return Could return null
	 */
	public Classifier findClassifier(String packageName, String className) {
		DesignedPackage p = findPackage(packageName);
		if (p != null) {
			return p.findClassifier(className);
		}
		return null;
	}

	/**
	 * Set the handler for an exception. A null handler removes it.
	 */
	public void setExceptionHandler(TypeRef exception, String handlerCode) {
		// Handlers are keyed by the exception's full name. A null handler removes the entry.
		if (handlerCode != null) {
			exceptionHandlers.put(exception.getFullName(), handlerCode);
		} else {
			exceptionHandlers.remove(exception.getFullName());
		}
	}

	/**
	 * Get the handler for the exception.
	 * 
	 * @param exception
	 * @return null if not found
	 */
	public String getExceptionHandler(TypeRef exception) {
		return getExceptionHandler(exception.getFullName());
	}

	public String getExceptionHandler(String exception) {
		return exceptionHandlers.get(exception);
	}

	public ProjectProperties getProjectProperties() {
		ProjectProperties data = projectProperties.get();
		// The default is stored, not just returned, so later calls share it and the section is
		// written on the next save.
		if (data == null) {
			data = new ProjectProperties(this);
			projectProperties.set(data);
		}
		return data;
	}

	public void setProjectProperties(ProjectProperties data) {
		projectProperties.set(data);
	}

	public DiagramProperties getDiagramProperties() {
		DiagramProperties data = diagramProperties.get();
		if (data == null) {
			data = new DiagramProperties(this);
			diagramProperties.set(data);
		}
		return data;
	}

	public void setDiagramProperties(DiagramProperties data) {
		diagramProperties.set(data);
	}

	public JDBCConnectionProperties getJDBCData() {
		JDBCConnectionProperties data = jdbcConnection.get();
		if (data == null) {
			data = new JDBCConnectionProperties(this);
			jdbcConnection.set(data);
		}

		return data;
	}

	public void setJDBCData(JDBCConnectionProperties data) {
		jdbcConnection.set(data);
	}

	public CodeGenerationProperties getCodeGenerationProperties() {
		CodeGenerationProperties data = codeGenerationProperties.get();
		if (data == null) {
			data = new CodeGenerationProperties(this);
			codeGenerationProperties.set(data);
		}
		return data;
	}

	public void setCodeGenerationProperties(CodeGenerationProperties data) {
		codeGenerationProperties.set(data);
	}

}
