package com.galberio.core;

import com.galberio.data.DataCollection;
import com.galberio.types.JavaTypes;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Abstract class with common functionality for classes and interfaces.
 */
abstract class AbstractClassifier extends DataCollection implements Classifier {
	//~ Static fields

	private static final Logger log = Logger.getLogger(AbstractClassifier.class);
	private static final boolean DEBUG_IS_A = false;

	//~ Constructors

	public AbstractClassifier() {
		super();
	}

	//~ Methods

	/**
	 * @see com.galberio.core.Classifier#getPackage()
	 */
	public DesignedPackage getPackage() {
		// Throws ClassCastException if the superior is not a DesignedPackage. Returns null while
		// the classifier is not attached to a superior.
		return (DesignedPackage)getSuperior();
	}

	/**
	 * @see com.galberio.core.Classifier#getPackageName()
	 */
	public String getPackageName() {
		return getPackage() != null ? getPackage().getName() : null;
	}

	/**
	 * @see com.galberio.core.Classifier#getProject()
	 */
	public Project getProject() {
		DesignedPackage p = getPackage();
		return p != null ? p.getProject() : null;
	}

	/**
	 * @see com.galberio.core.Classifier#isClass()
	 */
	public boolean isClass() {
		// Defaults to a class. Subclasses that model interfaces must override both isClass and
		// isInterface, because isA and the asserts in the interface checks depend on them.
		return true;
	}

	/**
	 * @see com.galberio.core.Classifier#isInterface()
	 */
	public boolean isInterface() {
		return false;
	}

	/**
	 * @see com.galberio.core.TypeRef#isSimpleType()
	 */
	public abstract boolean isSimpleType();


	/**
	 * @see com.galberio.core.TypeRef#isObjectType()
	 */
	public boolean isObjectType() {
		return !isSimpleType();
	}

	/**
	 * @see com.galberio.core.TypeRef#isAttributeType()
	 */
	public boolean isAttributeType() {
		return JavaTypes.isAttribute(getFullName());
	}

	/**
	 * @see com.galberio.core.TypeRef#isVoidType()
	 */
	public boolean isVoidType() {
		return JavaTypes.isVoid(getName());
	}

	/**
	 * @see com.galberio.core.Classifier#isAbstract()
	 */
	public boolean isAbstract() {
		// A classifier is abstract only if it declares at least one abstract operation. No
		// operations gives false.
		for (Operation op: getOperations()) {
			if (op.isAbstract()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if this classifier is an instance of a classifier.
	 *
	 * @param classifier The classifier that is tested.
	 * @return true if this classifier is an instance of the classifier.
	 */
	public boolean isA(TypeRef classifier) {
		// A null argument is logged and answered with false instead of throwing.
		if (classifier == null) {
			log.warn("classifier is null");
			return false;
		}
		// Check if this is a class and classifier is an interface.
		if (isClass() && classifier instanceof Classifier
				&& ((Classifier)classifier).isInterface()
				&& implementsInterfaceOrSuperInterface(this, (Classifier)classifier)) { return true; }

		// This identity check comes after the interface walk, which only follows this class's own
		// interfaces. Interfaces inherited from a superclass are found by the recursion below.
		if (classifier == this) { // This will also catch 'o instanceof Object'
			return true;
		}

		TypeRef sup = getSuperClass();
		if (sup != null) {
			assert sup != this : "sup = this";
			// Walks up the superclass chain, following only Classifier superclasses. The chain
			// must not form a cycle, because the assert only catches a class that is its own
			// direct superclass.
			if (sup instanceof Classifier && ((Classifier)sup).isA(classifier)) { return true; }
		} else if (classifier.getFullName().equals("java.lang.Object")) {
			// A root class with no superclass still counts as a java.lang.Object, matched by full
			// name.
			return true;
		}

		return false;
	}


	/**
	 * Check if this Classifier (class) implements an interface.
	 *
	 * @param interfaceData The Classifier that represents the interface.
	 * @return True if this Classifier implements interface.
	 */
	public boolean implementsInterface(Classifier interfaceData) {
		assert (isClass()) : getName() + " is not a class";
		assert (interfaceData.isInterface()) : interfaceData.getName()
				+ " is not an interface";

		for (TypeRef anInterface: getInterfaces()) {
			// Compares by identity, not equals, and only against direct interfaces.
			if (interfaceData == anInterface) { return true; }
		}
		return false;
	}


	/**
	 * Check if a type implements an interface directly or through one of its super interfaces.
	 */
	public boolean implementsInterfaceOrSuperInterface(TypeRef myInterface,
			Classifier interfaceData) {
		assert (isClass()) : getName() + " is not a class";
		assert (interfaceData.isInterface()) : interfaceData.getName()
				+ " is not an interface";

		// Non-Classifier types, such as attribute types, have no interfaces to walk.
		if (!(myInterface instanceof Classifier)) { return false; }
		for (TypeRef mySuperInterface: ((Classifier)myInterface).getInterfaces()) {
			if (interfaceData == mySuperInterface) { return true; }
			// Null entries are skipped. Each super interface is searched depth-first.
			if (mySuperInterface != null
					&& implementsInterfaceOrSuperInterface(mySuperInterface,
							interfaceData)) { return true; }
		}
		return false;
	}

	/**
	 * Check if this classifier is instance of a classifier.
	 *
	 * @param className The (full) name of the classifier that is tested.
	 * @return true if this classifier is an instance of the classifier.
	 */
	public boolean isA(String className) {

		// Matching its own full name only counts once the classifier is attached to a superior.
		if (getSuperior() != null && getFullName().equals(className)) { return true; }

		Project project = getProject();
		if (project == null) {
			log.warn("project is null");
			return false;
		}

		// findClassifier may resolve a short name or an alias, not just a full name.
		TypeRef cl = findClassifier(className);
		if (cl != null) {
			return isA(cl);
		} else
			return false;
	}

}
