package com.galberio.core;

public interface Variable extends MemberInfo {

	public static enum RelationType { Association, Aggregate, Composite, Dependency, InverseDependency; 
		/**
		 * Only the two dependency kinds are metadata; Association, Aggregate and Composite are
		 * not.
		 */
		public boolean isMetaData() {
			return this == Dependency || this == InverseDependency;
		}
	}
	/**
	 * These int codes skip 2, so they do not match RelationType ordinals: Composite has ordinal 2,
	 * but COMPOSITION is 3, and DEPENDENCY is 4 while Dependency is ordinal 3.
	 */
	public static final int ASSOCIATION = 0;
	public static final int AGGREGATE = 1;
	public static final int COMPOSITION = 3;
	public static final int DEPENDENCY = 4;
	public static final int INVERSE_DEPENDENCY = 5;

	/**
	 * The relation type according to {@link RelationType}.
	 */
	public RelationType getRelationType();

	public boolean isCollection();

	/** Whether you can change the value of the Variable. */
	public boolean readOnly();

	/**
	 * Return the accessor operation of the given kind.
	 */
	public Operation getAccessor(int kind);

	/**
	 * Name of the set method.
	 */
	public String getSetMethodName();

	/**
	 * Name of the get method.
	 */
	public String getGetMethodName();
	
	/**
	 * Return the classifier that holds this Variable.
	 */
	public Classifier getFrom();
	
	/**
	 * Return the type at the other end.
	 */
	public TypeRef getTo();
	
	/**
	 * This returns an int, unlike getRelationType, so compare it with the constants above and
	 * never with an enum ordinal.
	 */
	public int getRelationType2();

	/**
	 * Returns if it is an Aggregation rather than Association.
	 */
	public boolean isAggregate();

	/**
	 * Returns if it is a Composition rather than Association.
	 */
	public boolean isComposite();

	/**
	 * Returns the inverse end of a two-directional association.
	 */
	public VariableData getInverse();

	/** Return the multiplicity of the other end. */
	public String getInverseMultiplicity();

	/**
	 * Return the logical association name.
	 */
	public String getAssociationName();

	/**
	 * The originally declared type.
	 */
	public TypeRef getDeclaredType();

	public String getDefaultValue();

	public String getInitialValue();
	
	public VariableType variableType();

	/**
	 * Returns true if iterating all values in this collection is allowed.
	 */
	public boolean canIterate();

	
}
