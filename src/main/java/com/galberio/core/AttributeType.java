package com.galberio.core;

import com.galberio.types.JavaTypes;

public class AttributeType implements TypeRef {


	private String name;

	public AttributeType() {}

	public AttributeType(String typeName) {
		// Null is rejected here. The no-arg constructor leaves the name null.
		if (typeName == null) { throw new IllegalArgumentException("name"); }
		name = typeName;
		assert (getName() != null);
		assert (getFullName() != null);
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "TypeName " + name;
	}

	/**
	 * {@link com.galberio.core.TypeRef#getFullName()}
	 */
	public String getFullName() {
		return name;
	}

	/**
	 * Return the name of the class for code generation. For inner classes
	 * it is the full name of the class (with package)
	 * and for other classes it is the name of the class.
	 * <p>
	 * This makes it the same as the full name.
	 *
	 * {@link com.galberio.core.TypeRef#getGeneratedName()}
	 */
    public String getGeneratedName() {
		// The full name is the plain name, so no package is ever added.
		return getFullName();
	}

    public boolean isSimpleType() {
		return true;
	}

	public boolean isCollectionType() {
		return false;
	}
	public boolean isObjectType() {
		return false;
	}
	public boolean isAttributeType() {
		return true;
	}
	public boolean isVoidType() {
		return false;
	}

	public boolean exists() {
		// isAttributeType is always true, but exists holds only for names JavaTypes recognizes as
		// attributes.
		return JavaTypes.isAttribute(name);
	}

	public boolean isDesignedCode() {
		return false;
	}
}
