package com.galberio.core;

import com.galberio.data.Data;
import com.galberio.graphics.DesignedElement;

import java.util.List;

/**
 * Class containing information about a classifier.
 * This is most often a Java class but can also be an interface.
 * <p>
 * Types like String and int are not stored in ClassData.
 * These types are defined as attribute types and are not members in
 * the model.
 */
public interface Classifier extends TypeRef, Data, DesignedElement, TaggedElement, ProjectElement {
	//~ Static fields

	public static String CLASS = "class";
	/**
	 * Interface fields are implicitly public static final.
	 */
	public static String INTERFACE = "interface";

	//~ Methods
	/**
	 * @return True for classes and enum.
	 */
	boolean isClass();
	/**
	 * @return True for interfaces.
	 */
	boolean isInterface();

	/**
	 * @return True if this classifier is imported.
	 * The result is false if the classifier is unknown.
	 */
	boolean isImported();

	/**
	 * Check if this class is instance of a class or interface.
	 *
	 * @param classifier The classifier that is tested.
	 * @return true if this class is an instance of the classifier.
	 */
	boolean isA(TypeRef classifier);

	/**
	 * @return The name of the package containing the classifier. Null if no package.
	 */
	String getPackageName();

	/**
	 * @return The stereotype of this classifier.
	 */
	Stereotype getStereotype();

	/**
	 * Get the super class (of the classifier).
	 *
	 * @return The super class of this classifier, or null if there is none.
	 */
	TypeRef getSuperClass();
	/**
	 * AbstractClassifier.isA recurses over this chain, so a class must never become its own
	 * ancestor.
	 */
	void setSuperClass(TypeRef superClass);

	/**
	 * @return The interfaces implemented by this classifier.
	 */
	List<TypeRef> getInterfaces();
	/**
	 * AbstractClassifier walks getInterfaces recursively and does not call this.
	 */
	List<TypeRef> getAllInterfaces();

	/**
	 * @return The variables of the classifier.
	 */
	Variable[] getVariables();

	/**
	 * @return All variables of the classifier including super class.
	 */
	Variable[] getAllVariables();

	/**
	 * Find the primary key variable.
	 * @return The primary key, or null if none.
	 */
	Variable getPrimaryKey();

	/**
	 * @return All methods of the classifier.
	 */
	Operation[] getOperations();
	/**
	 * @return All constructors of the classifier.
	 */
	Operation[] getConstructors();

	/**
	 * Search for a classifier (type or alias).
	 *
	 * @param className The (possibly short) name of the classifier.
	 * @return The classifier if found, otherwise returns null.
	 */
	TypeRef findClassifier(String className);

	/**
	 * Find a method signature.
	 *
	 * @return The operation with the signature, or null.
	 */
	Operation findOperation(String name);

	/**
	 * Find the variables of this classifier that are associations to a class.
	 * If the classifier has several members of the same class, that class is
	 * returned several times.
	 */
	Variable[] findAssociationsTo(Classifier dataclass);



	/**
	 * @return The data for the package containing this class.
	 */
	PackageData getPackageData();

	/**
	 * @return The project containing the class.
	 */
	Project getProject();

	/**
	 * Lookup a variable in the class.
	 *
	 * @param name The name of the variable.
	 * @return The data for the variable, or null if the variable does not exist.
	 */
	Variable findVariable(String name);

	/**
	 * Get all methods of the class. This includes methods inherited from a super class or
	 * interface.
	 */
	Operation[] getAllMethods();

	/**
	 * Get the class surrounding this class or null if this class has no surrounding class.
	 */
	Classifier getOuterClass();

	/**
	 * @return True if the class has abstract methods.
	 */
	boolean isAbstract();
}
