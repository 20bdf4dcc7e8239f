package com.galberio.core;

/**
 * Reference to a data type (e.g. return value, field).
 */
public interface TypeRef {

    /**
     * Returns the name of the type.
     */
    public String getName();

    /**
     * Return the full type name, as used for compilation.
     */
    public String getFullName();

    /**
     * Return the name used for source code generation.
     */
    public String getGeneratedName();

    /**
     * Whether the type is a simple type.
     */
    public boolean isSimpleType();

    /**
     * Whether the type is an object type.
     */
    public boolean isObjectType();

    public boolean isAttributeType();

    public boolean isVoidType();

    /**
     * TypeName always returns false here.
     */
    public boolean isCollectionType();

    /**
     * Whether the type exists.
     */
    public boolean exists();

   /**
    * TypeName always returns false here.
    */
   public boolean isDesignedCode();
}
