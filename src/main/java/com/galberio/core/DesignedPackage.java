/*
 * Models a package of designed classes and diagrams that belongs to a Project and maps to a folder
 * of an Eclipse project. Classifiers live in a DataList and diagrams in a DynamicMap keyed by
 * diagram name. The generic add and remove hand each child to the typed methods, and assertions
 * there check the child's superior. The nested XStream converter writes the class list, the
 * diagram list and the ignore-case flag, and reads them back into the existing collections. start
 * restores code generation on designed classifiers, while move first checks that every class only
 * refers to types of this package and then hands the move to the owning Project.
 */
package com.galberio.core;

import com.galberio.data.Data;
import com.galberio.data.DataCollection;
import com.galberio.data.DataList;
import com.galberio.data.NameException;
import com.galberio.dynamic.DynamicMap;
import com.galberio.dynamic.DynamicString;
import com.galberio.graphics.DesignedElement;
import com.galberio.objects.ObjectDiagram;
import com.galberio.ui.InputText;
import com.galberio.ui.InputTextDialog;
import com.galberio.util.NamedObjects;
import com.galberio.xstream.GeneralXStreamConverter;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;
import com.thoughtworks.xstream.converters.Converter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Designed Package Data.
 * 
 * 
 */
public class DesignedPackage extends DataCollection implements ProjectElement, DesignedElement {

	/**
	 * Element name under which the converter writes and reads the diagram list.
	 */
	private static final String DIAGRAMS = "diagrams";

	/**
	 * Element name under which unmarshal looks for the saved class list.
	 */
	private static final String CLASSES = "classes";

	/**
	 * Generic over the package type so subclasses can reuse the same marshalling; XStreamConverter
	 * below binds it to DesignedPackage.
	 */
	protected static abstract class DesignedPackageConverter<T extends DesignedPackage> extends GeneralXStreamConverter<T> {
		protected DesignedPackageConverter(Class<T> clazz) {
			super(clazz);
		}

		@Override
		protected void marshal(T org, XStreamWriter out) {
			super.marshal(org, out);
			// An empty class list is not written at all; unmarshal then reads null and leaves the
			// current list as it is.
			DataList<Classifier> classList = org.classes;
			if (classList != null && !classList.getStatic().isEmpty()) {
				out.writeObject(classList.getName(), classList.getStatic());
			}
			// The map's values are copied into an ArrayList because unmarshal reads the diagrams
			// back as an ArrayList.
			Collection<?> diagrams = ((DesignedPackage) org).diagrams.values();
			if (!diagrams.isEmpty()) {
				out.writeObject(DIAGRAMS, new ArrayList(diagrams));
			}
			// Written only when true, so a missing entry reads back as false through the default
			// given in unmarshal.
			out.writeBooleanIfTrue("ignoreCase", org.classes.isIgnoreCase());
		}

		@Override
		protected void unmarshal(T dup, XStreamReader in) {
			super.unmarshal(dup, in);
			// The whole class list is replaced only when one was saved.
			List classes = in.readObject(dup, CLASSES, ArrayList.class);
			if (classes != null) {
				dup.classes.set(classes);
			}
			List diagrams = in.readObject(dup, DIAGRAMS, ArrayList.class);
			if (diagrams != null) {
				// Each diagram is keyed by its own name, so of two saved diagrams with the same
				// name only the last one stays in the map.
				for (Object obj : diagrams) {
					DiagramData d = (DiagramData) obj;
					((DesignedPackage) dup).diagrams.put(d.getName(), d);
				}
			}
			// Runs only after every diagram is in the map, and is given the diagrams only, not the
			// classes.
			dup.setSuperiorOfChildren(((DesignedPackage) dup).diagrams.values());
			dup.classes.setIgnoreCase(in.readBoolean("ignoreCase", false));
		}
	}

	/**
	 * Name of the Eclipse project, taken from the workspace project in the private constructor.
	 */
	private DynamicString javaProjectName = new DynamicString(this, "projectName");

	private DynamicString name = new DynamicString(this, "name");

	/**
	 * Project-relative folder path; stays unset when no folder is given, and getFolder then
	 * returns null.
	 */
	private DynamicString path = new DynamicString(this, "path");

	private DynamicMap<String, DiagramData> diagrams = new DynamicMap<String, DiagramData>(this, "diagrams");

	protected DataList<Classifier> classes = new DataList<Classifier>(this, "classes");

	/**
	 * Transient, so it is not serialized; isOk and getErrors read it.
	 */
	protected transient ErrorList errors = new ErrorList(this);

	private static final long serialVersionUID = 3257846601702979125L;

	private static final int version = 4;

	public DesignedPackage() {
	}

	/**
	 * The package name is the fragment's dotted element name; the folder is null when the
	 * fragment's resource is not a folder.
	 */
	DesignedPackage(IPackageFragment pack) throws JavaModelException {
		this(pack.getJavaProject().getProject(), packageFolder(pack), pack.getElementName());
		assert name.getStatic().equals(pack.getElementName()) : name.getStatic() + " != " + pack.getElementName();
	}

	public boolean isImported() throws JavaModelException {
		return false;
	}

	/**
	 * Returns null when the fragment's resource is missing or not a folder, and the private
	 * constructor then leaves path unset.
	 */
	private static IFolder packageFolder(IPackageFragment pack) throws JavaModelException {
		IResource resource = pack.getCorrespondingResource();
		if (resource instanceof IFolder) {
			return (IFolder) resource;
		}
		return null;
	}

	/**
	 * Derives the name from the folder path by turning slashes into dots, so the project-relative
	 * path "src/com/x" gives "src.com.x"; the assertions check that the stored path resolves back
	 * to the same folder.
	 */
	DesignedPackage(IProject wsProject, IFolder directory) {
		this(wsProject, directory, directory.getProjectRelativePath().toString().replaceAll("/", "."));
		IFolder f = wsProject.getFolder(path.getStatic());
		assert directory != null : "directory";
		assert directory.equals(f) : directory + " != " + f;
	}

	/**
	 * Shared constructor: a project is required, a folder is optional.
	 */
	private DesignedPackage(IProject wsProject, IFolder directory, String name) {
		if (wsProject == null) throw new IllegalArgumentException("No Eclipse Project");
		javaProjectName.set(wsProject.getName());
		if (directory != null) {
			path.set(directory.getProjectRelativePath().toString());
		}
		this.name.set(name);
	}

	/**
	 * Sets only the name; the project name and path stay unset.
	 */
	public DesignedPackage(String name) {
		this.name.set(name);
	}

	/**
	 * Forwards to the class list; the converter also saves this flag.
	 */
	void setIgnoreCase(boolean ignoreCase) {
		classes.setIgnoreCase(ignoreCase);
	}

	/**
	 * Detaches each diagram and disposes the ClassifierData classes, then drops both collections
	 * and the superior. After this call, any method that touches diagrams or classes throws a
	 * NullPointerException.
	 */
	void clear() {
		for (DiagramData diagram : diagrams.values()) {
			diagram.clear();
			diagram.setSuperior(null);
		}
		diagrams = null;
		for (Classifier c : classes.getStatic()) {
			if (c instanceof ClassifierData) {
				((ClassifierData) c).dispose();
			}
		}
		classes = null;
		setSuperior(null);
	}

	public String getName() {
		return name.get();
	}

	@Override
	public String getNameStatic() {
		return name.getStatic();
	}

	/**
	 * The id is the package name, so it changes when the package is renamed.
	 */
	public String getId() {
		return getName();
	}

	/**
	 * The superior must be a Project, or the cast fails; it is null before the package is added to
	 * one.
	 */
	public Project getProject() {
		return (Project) getSuperior();
	}

	/**
	 * With a null target the user picks from every other project. The project and name lists are
	 * filled in step, so the chosen index maps to the right project, and cancelling (a negative
	 * index) returns without any change.
	 */
	public void move(Project moveTo) throws Exception {
		Project moveFrom = getProject();
		if (moveTo == null) {
			ArrayList<Project> projects = new ArrayList<Project>();
			ArrayList<String> projectNames = new ArrayList<String>();
			for (Project p : DesignModel.getInstance().getProjects()) {
				if (p == moveFrom) continue;
				projects.add(p);
				projectNames.add(p.getNameStatic());
			}
			String[] array = projectNames.toArray(new String[projectNames.size()]);
			InputText inputHandler = NamedObjects.getInstance().create(InputText.class, InputTextDialog.class);
			int selection = inputHandler.select("Move Package", "Select new project", array);
			if (selection < 0) return;
			String projectName = projectNames.get(selection);
			moveTo = projects.get(selection);
		}

		// move package
		checkIfPackageCanBeMovedToAnotherProject();
		// The check above throws before anything is moved, so a failed check leaves the package in
		// its old project.
		moveFrom.movePackage(this, moveTo);
	}

	/**
	 * Stops at the first class that fails, with an IllegalStateException naming that class.
	 */
	private void checkIfPackageCanBeMovedToAnotherProject() throws Exception {
		for (Classifier c : getClassifiers()) {
			checkIfClassCanBeMovedToAnotherProject(c);
		}
	}

	/**
	 * An imported class blocks the move outright; otherwise every variable type and every
	 * operation is checked.
	 */
	private void checkIfClassCanBeMovedToAnotherProject(Classifier c) {
		if (!c.isDesignedCode()) throw new IllegalStateException("Cannot move class " + c.getName() + " because it is imported.");
		// Check class variables
		for (Variable var : c.getVariables()) {
			checkIfVariableCanBeMovedToAnotherProject(c, var);
		}
		for (Operation op : c.getOperations()) {
			checkIfOperationCanBeMovedToAnotherProject(c, op);
		}
	}

	/**
	 * Checks the return type, then each parameter type, then any query, and throws on the first
	 * reference outside this package.
	 */
	private void checkIfOperationCanBeMovedToAnotherProject(Classifier c, Operation op) {
		// Check operation return type
		TypeRef opType = op.getType();
		if (!isTypeInThisPackage(opType)) {
			throw new IllegalStateException("Cannot move class " + c.getName() + " because operation " + op.getName()
					+ " references a class in another package.");
		}

		// check operation parameters
		for (Variable param : op.getParameters()) {
			TypeRef paramType = param.getType();
			if (!isTypeInThisPackage(paramType)) {
				throw new IllegalStateException("Cannot move class " + c.getName() + " because operation " + op.getName()
						+ " parameter " + param.getName() + " references a class in another package.");
			}
		}

		// Check query
		Query query = op.getQuery();
		if (query != null) {
			checkIfQueryCanBeMovedToAnotherProject(c, op, query);
		}
	}

	/**
	 * A TypeRef is checked by its classifier, and a Variable or Operation by the package of the
	 * class that owns it. Any other kind of reference, null included, throws a RuntimeException.
	 */
	private void checkIfQueryCanBeMovedToAnotherProject(Classifier c, Operation op, Query query) {
		for (Object ref : query.getReferences()) {
			if (ref instanceof TypeRef) {
				if (!isTypeInThisPackage((TypeRef) ref)) {
					throw new IllegalStateException("Cannot move class " + c.getName() + " because query " + op.getName()
							+ " references a class in another package.");
				}
			} else if (ref instanceof Variable) {
				Variable var = (Variable) ref;
				Classifier cl = var.getClassifier();
				if (cl.getPackageData() != this) {
					throw new IllegalStateException("Cannot move class " + c.getName() + " because operation " + op.getName() + " query"
							+ " references a class in another package.");
				}
			} else if (ref instanceof Operation) {
				Operation opRef = (Operation) ref;
				Classifier cl = opRef.getClassifier();
				if (cl.getPackageData() != this) {
					throw new IllegalStateException("Cannot move class " + c.getName() + " because operation " + op.getName() + " query"
							+ " references a class in another package.");
				}
			} else {
				throw new RuntimeException("Not implemented for class " + (ref == null ? "null" : ref.getClass().getName()));
			}
		}
	}

	private void checkIfVariableCanBeMovedToAnotherProject(Classifier c, Variable var) {
		// Check variable typeRef
		TypeRef varType = var.getType();
		if (!isTypeInThisPackage(varType)) {
			throw new IllegalStateException("Cannot move class " + c.getName() + " because variable " + var.getName()
					+ " references a class in another package.");
		}
	}

	/**
	 * Only Classifier types are checked; null and any other TypeRef count as being in this
	 * package.
	 */
	private boolean isTypeInThisPackage(TypeRef type) {
		if (type instanceof Classifier) {
			Classifier cl = (Classifier) type;
			if (cl.getPackageData() != this) return false;
		}
		return true;
	}

	/**
	 * Each class is cast to ClassifierData, so any other Classifier throws a ClassCastException.
	 * For example, two classes with 3 and 1 variables report "Variables: 4".
	 */
	public String getStatistics() {
		int classCount = 0;
		int varCount = 0;
		int opCount = 0;
		for (Classifier c : classes.getStatic()) {
			ClassifierData cl = (ClassifierData) c;
			classCount++;
			varCount += cl.getVariableCountStatic();
			opCount += cl.getOperationCountStatic();
		}
		return "Package " + this.getNameStatic() + " Classes: " + classCount + ", Variables: " + varCount + ", Operations: " + opCount;
	}

	/**
	 * Needs the superior to be set, because the folder is resolved in the owning project's Eclipse
	 * project.
	 */
	public IFolder getFolder() {
		return getFolder(getProject().getEclipseProject());
	}

	/**
	 * Returns null when no path is stored; otherwise it returns the workspace handle, whether or
	 * not the folder exists.
	 */
	IFolder getFolder(IProject wsProject) {
		if (path == null) return null;
		String pathName = path.get();
		if (pathName == null) return null;
		return wsProject.getFolder(pathName);
	}

	public IFile getFile(String fileName) {
		IFolder dir = getFolder();
		IFile file = dir.getFile(fileName);
		return file;
	}

	/**
	 * The DataCollection helper registers the diagram under its name and may throw NameException;
	 * the assertion then expects this package to be its superior.
	 */
	public void addDiagram(DiagramData diagram) throws NameException {
		add(diagrams, diagram.getName(), diagram);
		assert diagram.getSuperior() == this;
	}

	public void removeDiagram(DiagramData diagram) {
		remove(diagrams, diagram.getName(), diagram);
		assert diagram.getSuperior() == null;
	}

	/**
	 * Goes through the helper so the map key follows the new name.
	 */
	public void renameDiagram(DiagramData diagram, String newName) throws NameException {
		rename(diagrams, diagram, diagram.getName(), newName);
	}

	/**
	 * Returns a snapshot array; changing it does not change the map.
	 */
	public DiagramData[] getDiagrams() {
		return diagrams.values().toArray(new DiagramData[diagrams.size()]);
	}

	public DiagramData findDiagram(String name) {
		return diagrams.get(name);
	}

	/**
	 * Returns the first ObjectDiagram whose model equals the given one, or null; model must not be
	 * null.
	 */
	public ObjectDiagram findObjectDiagram(DesignedObjects model) {
		for (DiagramData diagram : diagrams.values()) {
			if (diagram instanceof ObjectDiagram) {
				ObjectDiagram objectDiagram = (ObjectDiagram) diagram;
				if (model.equals(objectDiagram.getModel())) {
					return objectDiagram;
				}
			}
		}
		return null;
	}

	public String newDiagramName(String baseName) {
		return newName(diagrams, baseName);
	}

	/**
	 * ClassifierData instances are started once they are in the list; removeClassifier stops them
	 * the same way.
	 */
	public void addClassifier(Classifier cl) {
		classes.add(cl);
		if (cl instanceof ClassifierData) {
			((ClassifierData) cl).start();
		}
	}

	/**
	 * Replaces the list as a whole and starts none of the classes, unlike addClassifier.
	 */
	public void setClasses(List<Classifier> importedClasses) {
		classes.set(importedClasses);
	}

	public void removeClassifier(Classifier cl) {
		classes.remove(cl);
		if (cl instanceof ClassifierData) {
			((ClassifierData) cl).stop();
		}
		assert cl.getSuperior() == null;
	}

	/**
	 * Moves the class straight between the two lists, without the start or stop calls of add and
	 * remove.
	 */
	public void moveClassifier(Classifier cl, DesignedPackage to) {
		classes.move(cl, to.classes);
	}

	public Classifier findClassifier(String name) {
		return classes.find2(name);
	}

	/**
	 * Searches every variable of each class, in list order, and returns the first whose
	 * association name matches; name must not be null.
	 */
	public Variable findAssociation(String name) {
		for (Object obj : classes.getStatic()) {
			Classifier c = (Classifier) obj;
			for (Variable v : c.getAllVariables()) {
				if (name.equals(v.getAssociationName())) {
					return v;
				}
			}
		}
		return null;
	}

	public String newClassifierName(String baseName) {
		return classes.newName(baseName, true);
	}

	public Classifier[] getClassifiers() {
		return classes.toArray(new Classifier[classes.size()]);
	}

	List<Classifier> getClassifiersStatic() {
		return classes.getStatic();
	}

	/**
	 * Keeps list order; stereotype must not be null.
	 */
	public Classifier[] getClassifiersWithStereotype(ClassStereotype stereotype) {
		LinkedList<Classifier> list = new LinkedList<Classifier>();
		for (Iterator<Classifier> i = classes.iterator(); i.hasNext();) {
			Classifier c = i.next();
			if (stereotype.equals(c.getStereotype())) {
				list.add(c);
			}
		}
		return list.toArray(new Classifier[list.size()]);
	}

	/**
	 * Sends diagrams and classifiers to their typed methods. Any other type throws
	 * IllegalArgumentException naming its class, and null throws a NullPointerException.
	 */
	@Override
	public void add(Data d) throws NameException {
		if (d instanceof DiagramData) {
			addDiagram((DiagramData) d);
		} else if (d instanceof Classifier) {
			addClassifier((Classifier) d);
		} else {
			throw new IllegalArgumentException(d.getClass().getName());
		}
	}

	@Override
	public void remove(Data d) {
		if (d instanceof DiagramData) {
			removeDiagram((DiagramData) d);
		} else if (d instanceof Classifier) {
			removeClassifier((Classifier) d);
		} else {
			throw new IllegalArgumentException(d.getClass().getName());
		}
	}

	/**
	 * The package counts as ok exactly when its error list is empty.
	 */
	public boolean isOk() {
		return getErrors().isEmpty();
	}

	public List<String> getErrors() {
		return errors.getErrors();
	}

	public boolean isDesignedCode() {
		return true;
	}

	/**
	 * Does nothing for this class.
	 */
	public void save(boolean saveAll) throws Exception {
	}

	/**
	 * The superclass starts first, then each designed class restores code generation and starts.
	 * The loop runs over a copy, so changes to the list during start do not disturb it; every
	 * entry must be a ClassifierData.
	 */
	@Override
	public void start() {
		super.start();
		{
			List<Classifier> all = classes.getStatic();
			all.toString();
			for (Classifier c : new ArrayList<Classifier>(all)) {
				ClassifierData cl = (ClassifierData) c;
				if (cl.isDesignedCode()) {
					cl.restoreCodeGeneration();
					cl.start();
				}
			}
		}
	}

	/**
	 * Disposes every class before the superclass disposes the package; every entry must be a
	 * ClassifierData.
	 */
	@Override
	public void dispose() {
		for (Classifier c : classes.getStatic()) {
			((ClassifierData) c).dispose();
		}
		super.dispose();
	}

	public static class XStreamConverter extends DesignedPackageConverter<DesignedPackage> implements Converter {
		public XStreamConverter() {
			super(DesignedPackage.class);
		}
	}
}
