package com.galberio.core;

import java.util.List;

/**
 * A method or constructor. Accessors are classified with the MemberInfo codes, and the property
 * accessors return null for non-accessors.
 */
public interface Operation extends MemberInfo {
	public String getName();

	public String getSignature();

	public String getShortSignature();

	/**
	 * Parameters are modelled as Variables.
	 */
	public Variable[] getParameters();

	public List<TypeRef> getThrows();

	public boolean isConstructor();

	public boolean isAbstract();

	public Query getQuery();

	/**
	 * @return GETTER, SETTER, ADDER, REMOVER or NOT_ACCESSOR
	 */
	public int getAccessMethodType();

	/**
	 * If the operation is a getter or setter the information relating to the property is returned. Otherwise null.
	 * The is usually not the operation itself.
	 * 
	 * @return MemberInfo with information on the getter or setter
	 */
	public MemberInfo getPropertyInfo();

	/**
	 * If the operation is a getter or setter the Variable associated with the operation is returned. Otherwise null.
	 * 
	 * @return the Variable if the operation is a getter or setter; otherwise null
	 */
	public Variable getProperty();

	/**
	 * If the operation is a getter or setter the name of the Variable associated with the operation is returned. Otherwise null.
	 * 
	 * @return the Variable name if the operation is a getter or setter; otherwise null
	 */
	public String getPropertyName();

	/**
	 * If the operation is a getter or setter the type of the Variable associated with the operation is returned. Otherwise null.
	 * 
	 * @return the type of the Variable if the operation is a getter or setter;
	 *         otherwise null
	 */
	public TypeRef getPropertyType();

	/**
	 * @return the Multiplicity for this operation
	 */
	public String getPropertyMultiplicity();
}
