package com.galberio.core;

import com.galberio.data.AbstractData;
import com.galberio.types.JavaTypes;
import com.thoughtworks.xstream.converters.SingleValueConverter;

public class BasicType extends AbstractData implements TypeRef, ProjectElement {

	private String name;

	public BasicType() {}

	/**
	 * Null is not rejected. The asserts only fire when assertions are enabled.
	 */
	public BasicType(String className) {
		name = className;
		assert (getName() != null);
		assert (getFullName() != null);
	}

	public String getName() {
		return name;
	}

	/**
	 * @see com.galberio.data.NameProperty#getNameStatic()
	 */
	public String getNameStatic() {
		return name;
	}

	/**
	 * {@link com.galberio.data.Data#getId()}
	 */
	public String getId() {
		return name;
	}

	/**
	 * @see com.galberio.core.Classifier#getPackage()
	 */
	public DesignedPackage getPackage() {
		// Throws ClassCastException if the superior is not a DesignedPackage.
		return (DesignedPackage)getSuperior();
	}

	/**
	 * {@link com.galberio.core.Classifier#getPackageName()}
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
	 * {@link com.galberio.core.TypeRef#getFullName()}
	 */
	public String getFullName() {
		return name;
	}

	/**
	 * Return the name of the class for code generation. For inner classes
	 * it is the full name of the class (with package)
	 * and for other classes it is the name of the class.
	 *
	 * {@link com.galberio.core.TypeRef#getGeneratedName()}
	 */
    public String getGeneratedName() {
		return getFullName();
	}

	public boolean isCollectionType() {
		return false;
	}

	public boolean isDesignedCode() {
		return false;
	}

	/**
	 * Lets XStream store a BasicType as just its name. fromString builds a new instance with no
	 * superior, so the package is not kept.
	 */
	public static class XStreamConverter implements SingleValueConverter {

		/**
		 * @see com.thoughtworks.xstream.converters.SingleValueConverter#canConvert(Class)
		 */
		@SuppressWarnings("unchecked")
		public boolean canConvert(Class type) {
			// Matches the exact class only, not subclasses.
			if (type == BasicType.class) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * @see com.thoughtworks.xstream.converters.SingleValueConverter#fromString(java.lang.String)
		 */
		public Object fromString(String text) {
			return new BasicType(text);
		}

		/**
		 * @see com.thoughtworks.xstream.converters.SingleValueConverter#toString(java.lang.Object)
		 */
		public String toString(Object obj) {
			return ((BasicType)obj).name;
		}

	}

	//~ Methods

	public boolean isAttributeType() {
		// Always an attribute type and never an object type. Void is decided by the name alone.
		return true;
	}
	public boolean isObjectType() {
		return false;
	}
	public boolean isSimpleType() {
		return true;
	}
	public boolean isVoidType() {
		return JavaTypes.isVoid(getName());
	}
}
