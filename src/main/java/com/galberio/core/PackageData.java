/*
 * Mirrors a designed package onto an Eclipse Java package: the source folder is found by a root
 * name stored relative to the Java project, and the package fragment is looked up or created on
 * first use and then cached. Classes are created and removed through it, and removed classes are
 * remembered until the next save. On save, every designed class (or only the dirty ones)
 * regenerates its code and the files of removed classes are deleted. XML schema and
 * HibernateHelper generation can be switched on per package, and the nested converter persists
 * them as flags.
 */
package com.galberio.core;

import com.galberio.actions.ActionMethod;
import com.galberio.actions.DeleteData;
import com.galberio.actions.UnsafeRunnable;
import com.galberio.codegen.hibernate.HibernateHelperBuilder;
import com.galberio.codegen.xml.GenerateXmlSchema;
import com.galberio.commons.ui.progress.ProgressHandler;
import com.galberio.core.plugin.CorePlugin;
import com.galberio.data.NameException;
import com.galberio.dynamic.DynamicParentImpl;
import com.galberio.dynamic_util.StringUtil;
import com.galberio.ui.InputText;
import com.galberio.ui.InputTextDialog;
import com.galberio.util.NamedObjects;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;

public class PackageData extends DesignedPackage {

	/**
	 * Writes the root name and two flags. On reading, a true flag recreates the generator object
	 * bound to the package instead of restoring stored state.
	 */
	public static class XStreamConverter extends DesignedPackageConverter<PackageData> {

		public XStreamConverter() {
			super(PackageData.class);
		}

		@Override
		protected void marshal(PackageData org, XStreamWriter out) {
			super.marshal(org, out);
			out.writeString("rootName", org.packageFragmentRootName);
			// The schema flag comes only from whether a schema generator object exists, not from
			// any setting of its own.
			out.writeBooleanIfTrue("generateXmlSchema", org.generateXmlSchema != null);
			out.writeBooleanIfTrue("generateHibernateHelper", org.isGenerateHibernateHelper());
		}

		@Override
		protected void unmarshal(PackageData dup, XStreamReader in) {
			super.unmarshal(dup, in);
			// A missing root name reads back as null, so getPackageFragmentRoot then finds no
			// matching folder and records an error.
			dup.packageFragmentRootName = in.readString("rootName", null);
			if (in.readBoolean("generateXmlSchema", false))
				dup.generateXmlSchema = new GenerateXmlSchema(dup);
			if (in.readBoolean("generateHibernateHelper", false))
				dup.setGenerateHibernateHelper(true);
		}

	}

	private static Logger log = Logger.getLogger(PackageData.class);
	/**
	 * Path of the source folder relative to the Java project. A project at "/p" with a root at
	 * "/p/src/main/java" gives "src/main/java".
	 */
	private String packageFragmentRootName;
	private GenerateXmlSchema generateXmlSchema = null;

	/**
	 * Applied by createClass to each new class. createClassifier does not apply it.
	 */
	private DynamicStereotype<ClassStereotype> defaultClassStereotype = new DynamicStereotype<>(this, "defaultClassStereotype");

	// Classes removed from the package since the last save, so that the corresponding files
	// can be deleted when the package is saved.
	private transient Hashtable<Classifier, Classifier> removedClasses = new Hashtable<>();

	/**
	 * Transient, so it is not persisted. getJavaPackage resolves it lazily after loading.
	 */
	private transient IPackageFragment thePackage;

	public PackageData() {
	}

	/** Create a package from an Eclipse Java package. */
	PackageData(IPackageFragment pack) throws JavaModelException {
		super(pack);
		// The root name is found by stripping the project path plus "/" from the root path, the
		// same rule getPackageFragmentRoot uses when it compares names.
		IPackageFragmentRoot root = (IPackageFragmentRoot) pack.getParent();
		if (root != null) {
			IJavaProject javaProject = root.getJavaProject();
			packageFragmentRootName = StringUtil.removeStart(root.getPath().toString(), //
					javaProject.getPath() + "/");
		}
		thePackage = pack;

		IResource pd = pack.getCorrespondingResource();
		IProject wsProject = pack.getJavaProject().getProject();
		IFolder f = getFolder(wsProject);
		// An editable package must have a resource that matches the folder derived from the
		// project. A read-only one must yield no folder.
		if (!pack.isReadOnly()) {
			assert pd != null : "package corresponding resource is null";
			assert f != null : "folder is null";
			assert pd.toString().equals(f.toString()) : pd + " != " + f;
		} else {
			assert f == null : pd + " != " + f;
		}

	}

	public PackageData(String name) {
		super(name);
	}

	/**
	 * Set the eclipse representation of this package.
	 */
	public void setJavaPackage(IPackageFragment pack) {
		thePackage = pack;
	}

	@Override
	void clear() {
		// Because removedClasses becomes null, removeClassifier and save must not be called on
		// this object after clear.
		removedClasses = null;
		thePackage = null;
		super.clear();
	}

	/**
	 * Find the Eclipse package that is represented, creating it if it does not exist.
	 * 
	 * @return null if no package has been found or created.
	 */
	public IPackageFragment getJavaPackage() throws JavaModelException {
		// Lookup is tried before creation, and the result is cached so later calls skip both
		// steps. The result stays null when no matching source folder exists.
		if (thePackage == null) {
			thePackage = findJavaPackage(getProject());
		}
		if (thePackage == null) {
			// No Java package exist, create it
			thePackage = createJavaPackage(getProject());
		}
		return thePackage;
	}

	@Override
	public boolean isImported() throws JavaModelException {
		// getJavaPackage may create the Eclipse package as a side effect of this check.
		IPackageFragment javaPackage = getJavaPackage();
		if (javaPackage != null) {
			if (javaPackage.isReadOnly())
				return true;
		}
		return false;
	}

	/**
	 * Get the root (source folder) that this package is located in.
	 */
	public IPackageFragmentRoot getPackageFragmentRoot() throws JavaModelException {
		Object pack = getJavaPackage();
		// Walks up the parents until a root is reached. It gives null if it meets an element that
		// does not exist.
		while (pack != null && ((IJavaElement) pack).exists()) {
			if (pack instanceof IPackageFragmentRoot) return (IPackageFragmentRoot) pack;
			pack = ((IJavaElement) pack).getParent();
		}
		return null;
	}

	/**
	 * Find the Eclipse package that is represented.
	 * 
	 * @return null if no package has been found.
	 */
	public IPackageFragment findJavaPackage(Project project) throws JavaModelException {
		IPackageFragmentRoot aRoot = getPackageFragmentRoot(project);
		if (aRoot == null) return null;

		// The static name is used directly as the dotted Java package name inside the root.
		IPackageFragment pack = aRoot.getPackageFragment(getNameStatic());
		if (pack.exists()) {
			return pack;
		}
		return null;
	}

	/**
	 * Create the Eclipse package that is represented.
	 */
	private IPackageFragment createJavaPackage(Project project) throws JavaModelException {
		boolean force = false;
		// The monitor may be null when no progress context is active.
		IProgressMonitor monitor = ProgressHandler.getCurrent();
		String packageName = getNameStatic();
		IPackageFragmentRoot aRoot = getPackageFragmentRoot(project);
		if (aRoot == null) return null;

		IPackageFragment pack = aRoot.createPackageFragment(packageName, force, monitor);
		if (pack != null && pack.exists()) return pack;

		return null;
	}

	/**
	 * Find the source folder of the project that matches the root name of this package.
	 */
	private IPackageFragmentRoot getPackageFragmentRoot(Project project) throws JavaModelException {
		// Errors are reset on each lookup and one message is added on failure, so they always
		// reflect only the latest lookup.
		errors.clear();
		IJavaProject javaProject = project.getJavaProject();
		if (javaProject == null) return null;
		IPackageFragmentRoot[] roots = javaProject.getPackageFragmentRoots();
		for (int ir = 0; ir < roots.length; ir++) {
			IPackageFragmentRoot aRoot = roots[ir];
			String aRootName = StringUtil.removeStart(aRoot.getPath().toString(), javaProject.getPath()
					+ "/");
			{
				// The root must both exist and match the stored name exactly, so a folder with the
				// same name that does not exist is skipped.
				if (aRoot.exists() && aRootName.equals(packageFragmentRootName)) return aRoot;
			}
		}
		errors.add("Source folder '" + packageFragmentRootName + "' not found");
		return null;
	}

	public void setRootName(String rootName) {
		packageFragmentRootName = rootName;
		// Any "not found" error referred to the old name, so it is dropped.
		errors.clear();
	}

	/**
	 * Create an interface in this package.
	 */
	public ClassifierData createInterface(String interfaceName) throws NameException {
		// If a class of that name already exists, that same object is returned and turned into an
		// interface.
		ClassifierData cl = createClass(interfaceName);
		cl.setInterface(true);
		return cl;
	}

	/**
	 * Create a class in this package.
	 */
	public ClassifierData createClass(String className) throws NameException {
		// An existing designed classifier is returned as is, so calling twice with one name never
		// creates a duplicate.
		ClassifierData cl = (ClassifierData) findClassifier(className);
		if (cl != null) {
			assert cl.isDesignedCode() : "Class " + className + " already exists, but is not designed";
			return cl;
		}
		cl = new ClassifierData(className);
		addClassifier(cl);
		assert cl.getSuperior() == this;

		// The default stereotype is applied only to newly created classes. A null default leaves
		// the stereotype unset.
		ClassStereotype stereotype = defaultClassStereotype.get();
		if (stereotype != null) {
			cl.setStereotype(stereotype);
		}

		assert cl.isDesignedCode() : className + " isDesignedCode";
		return cl;
	}

	@Override
	public void removeClassifier(Classifier cl) {
		super.removeClassifier(cl);
		// The classifier is recorded so that its file is deleted at the next save. The Hashtable
		// maps each key to itself and serves as a set.
		removedClasses.put(cl, cl);
	}

	public Classifier findType(IType type) {
		// Uses the type-qualified name, so a nested type is matched as "Outer.Inner".
		return findClassifier(type.getTypeQualifiedName());
	}

	/**
	 * Find an existing Classifier or create it if missing.
	 */
	Classifier createClassifier(IType type) throws JavaModelException {
		Classifier cl = findType(type);
		if (cl != null) return cl;
		if (log.isDebugEnabled())
			log.debug("createClassifier type=" + type.getElementName());
		cl = new ClassifierData(type);
		// Added directly to the class list, without the stereotype step of createClass.
		classes.addSafe(cl);
		return cl;
	}

	@Override
	public void save(boolean saveAll) throws Exception {
		// The superclass saves first. Then the schema is regenerated, and then the Java files are
		// written.
		super.save(saveAll);
		if (generateXmlSchema != null) {
			generateXmlSchema.generate();
		}
		generateJavaFiles(saveAll);
	}

	/**
	 * Delete the package and all its classes.
	 * 
	 * The corresponding Eclipse package is <em>not</em> deleted if it exists.
	 */
	@ActionMethod
	public void delete() {
		if (DeleteData.confirmDelete(this)) {
			try {
				// Generated files are deleted before the model object. A failure is reported, but
				// the model deletion still goes ahead.
				deleteJavaFiles(classes.getStatic());
			} catch (CoreException e) {
				CorePlugin.error("Could not delete all generated Java files in " + getNameStatic(), e);
			}
			DeleteData.doDelete(this);
		}
	}

	public boolean deleteIsEnabled() {
		try {
			// An imported (read-only) package cannot be deleted. A Java model error also disables
			// deletion.
			return !isImported();
		} catch (JavaModelException e) {
			log.warn("Could not select package", e);
			return false;
		}
	}

	/**
	 * Return true if the HibernateHelper builder is defined for this package.
	 */
	public boolean isGenerateHibernateHelper() {
		// The flag is simply whether a dynamic value named "HibernateHelper" exists on this
		// package.
		HibernateHelperBuilder builder = (HibernateHelperBuilder) //
		DynamicParentImpl.getValueByName(this, "HibernateHelper");
		if (builder != null) return true;
		return false;
	}

	/**
	 * If set start the HibernateHelper builder for this package, if not set delete the builder for this package.
	 */
	public void setGenerateHibernateHelper(boolean set) {
		HibernateHelperBuilder builder = (HibernateHelperBuilder) //
		DynamicParentImpl.getValueByName(this, "HibernateHelper");
		if (set) {
			// A builder is created only when none exists, so repeated true calls do not add more
			// builders.
			if (builder == null)
				builder = new HibernateHelperBuilder(this);
		} else {
			if (builder != null)
				builder.remove();
		}
	}

	@ActionMethod
	public void setGenerateXML_Schema(final boolean generate) throws Exception {
		ProgressHandler.execute(null, "Generating XML schema", new UnsafeRunnable() {
			@Override
			public void execute() throws Exception {
				// Any running generator is stopped and dropped first, so setting true again
				// restarts generation from a fresh object.
				if (generateXmlSchema != null) {
					generateXmlSchema.stop();
					generateXmlSchema = null;
				}
				if (generate) {
					generateXmlSchema = new GenerateXmlSchema(PackageData.this);
					generateXmlSchema.generate();
				}
			}
		});
	}

	public boolean isGenerateXML_Schema() {
		if (generateXmlSchema != null)
			return true;
		return false;
	}

	@ActionMethod
	public void setStereotypeForNewClasses(ClassStereotype defaultStereotype) {
		InputText inputHandler = NamedObjects.getInstance().create(InputText.class, InputTextDialog.class);
		// The dialog is shown only when no stereotype is passed in.
		if (defaultStereotype == null) {
			List<ClassStereotype> stereotypes = ClassStereotype.getClassStereotypes();
			ArrayList<String> stereotypeNames = new ArrayList<>();
			// Index 0 is "(None)", so the stereotype list is shifted by one. Choosing index 2
			// picks stereotypes.get(1), index 0 clears the default to null, and a negative index
			// cancels.
			stereotypeNames.add("(None)");
			for (ClassStereotype st : stereotypes) {
				stereotypeNames.add(st.getName());
			}
			String[] array = stereotypeNames.toArray(new String[stereotypeNames.size()]);
			int index = inputHandler.select("Package", //
					"Stereotype for new classes:", //
					array);
			if (index < 0)
				return;
			if (index > 0)
				defaultStereotype = stereotypes.get(index - 1);
		}
		defaultClassStereotype.set(defaultStereotype);
	}

	// ========================= generate Java files ==========================

	/**
	 * Generate all java files for this package.
	 */
	private void generateJavaFiles(boolean saveAll) throws Exception {
		ArrayList<ClassifierData> list = new ArrayList<>();
		for (Classifier c : getClassifiers()) {
			if (c instanceof ClassifierData) {
				ClassifierData cl = (ClassifierData) c;

				// A class still in the package must not have its file deleted.
				removedClasses.remove(cl);

				// Only designed classes are regenerated: all of them with saveAll, otherwise just
				// the dirty ones.
				if (cl.isDesignedCode() && (saveAll || cl.isDirty())) list.add(cl);
			}
		}
		// With nothing to generate or delete, the method returns before the progress monitor is
		// touched.
		if (list.isEmpty() && removedClasses.isEmpty()) return;
		// One unit is counted per generated class and one per removed class. For example, 3 dirty
		// classes and 2 removed ones give 5.
		int totalWork = list.size() + removedClasses.size();

		IProgressMonitor monitor = ProgressHandler.getCurrent();
		if (monitor != null) {
			monitor.beginTask("Saving " + getNameStatic(), totalWork);
			monitor.worked(0);
		}

		for (ClassifierData cl : list) {
			log.debug("generateJavaFiles: " + cl.getNameStatic());
			cl.generateCode(saveAll);
			if (monitor != null) monitor.worked(1);
		}
		// Deletion runs after generation. Clearing afterwards keeps the same files from being
		// deleted again at the next save.
		deleteJavaFiles(removedClasses.values());
		removedClasses.clear();
	}

	/**
	 * Delete the java files of the given classes.
	 */
	private void deleteJavaFiles(Collection<Classifier> classList) throws CoreException {
		IProject eclipseProject = getProject().getEclipseProject();
		// Every entry counts one unit of progress, even one that is not a ClassifierData and so
		// has no file deleted.
		for (Classifier removed : classList) {
			if (removed instanceof ClassifierData) {
				ClassifierData cl = (ClassifierData) removed;
				cl.deleteCode(eclipseProject);
			}
			ProgressHandler.setWorked(1);
		}
	}

}
