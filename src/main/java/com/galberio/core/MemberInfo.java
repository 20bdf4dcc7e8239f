/*
 * Declares what the rest of the model can read about a class member: its owning classifier, name,
 * type, access and stereotype, static and final flags, array depth and multiplicity. It also holds
 * the string constants for multiplicity and the integer codes for accessor kinds, so other code
 * can compare against one shared set of values.
 */
package com.galberio.core;

import com.galberio.data.Data;

public interface MemberInfo extends Data, TaggedElement, DesignedJavaElement, ProjectElement {
	public Classifier getClassifier();

	public String getName();

	public TypeRef getType();

	public String getTypeName();

	public String getAccessString();

	public String getUMLAccessString();

	public Stereotype getStereotype();

	public boolean isStatic();

	public boolean isFinal();

	public String getTypeAndArrayCode();

	public int getArrayCount();

	public String getArrayCode();

	public boolean isSimpleType();
	
	public boolean isAttributeType();

	public String getMultiplicity();

	public boolean isSingle();

	public boolean isMultiple();

	//
	// Util fields for multiplicity
	//
	public static final String ZERO_ONE = "0..1";
	/**
	 * Multiplicity values are kept as UML-style text ranges, so single versus many is told apart
	 * by string, for example "0..1" against "*".
	 */
	public static final String ONE = "1";
	public static final String MANY = "*";
	public static final String ZERO = "0";

	// Codes for accessor methods
	public static final int NOT_ACCESSOR = 0;
	/**
	 * Accessor kind codes, as returned by Operation.getAccessMethodType; ObjectVariable passes
	 * GETTER to Variable.getAccessor to look up a getter.
	 */
	public static final int GETTER = 1;
	public static final int SETTER = 2;
	public static final int ADDER = 3;
	public static final int REMOVER = 4;

}
