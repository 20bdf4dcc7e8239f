/*
 * Wraps a single type name string and answers the TypeRef questions from it, passing the simple,
 * attribute and void checks to JavaTypes and reusing the name as both full and generated name. It
 * is persisted either through Java externalization, which writes a version number ahead of the
 * name, or through the nested XStream converter, which writes only the bare name.
 */
package com.galberio.core;

import com.galberio.dynamic.DerivedValue;
import com.galberio.types.JavaTypes;
import com.thoughtworks.xstream.converters.SingleValueConverter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A data element that just holds a type name.
 */
public class TypeName implements TypeRef, Externalizable {

    private String name;

    private static final long serialVersionUID = 2004112701L;

    /** Return whether both types are TypeNames with the same name. */
    static boolean isSame(TypeRef type1, TypeRef type2) {
        // Derived-value evaluation is paused for the comparison and resumed in finally, so it
        // continues even if the comparison throws.
        DerivedValue.evaluatePause();
        try {
            return (type1 instanceof TypeName && type2 instanceof TypeName && type1.getName().equals(type2.getName()));
        } finally {
            DerivedValue.evaluateContinue();
        }
    }

    /** Needed for externalization. */
    public TypeName() {
    }

    /**
     * A null name is rejected here; only the no-arg constructor leaves name null until
     * readExternal fills it.
     */
    public TypeName(String className) {
        if (className == null) throw new IllegalArgumentException("name");
        name = className;
        assert getName() != null;
        assert getFullName() != null;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "TypeName " + name;
    }

    public String getFullName() {
        return name;
    }

    public String getGeneratedName() {
        return getFullName();
    }

    public boolean isSimpleType() {
        return JavaTypes.isSimple(name);
    }

    public boolean isCollectionType() {
        return false;
    }

    public boolean isObjectType() {
        return !isSimpleType();
    }

    public boolean isAttributeType() {
        return JavaTypes.isAttribute(name);
    }

    public boolean isVoidType() {
        return JavaTypes.isVoid(name);
    }

    public boolean exists() {
        return true;
    }

    public boolean isDesignedCode() {
        return false;
    }

    /** Increment version whenever the externalized form is changed. */
    private static int version = 0;

    /**
     * readExternal rejects any other version with IOException, so a stream written with version 1
     * fails to load while this class holds 0.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(version);
        out.writeObject(name);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int ver = in.readInt();
        if (ver != version) throw new IOException("Illegal version " + ver);
        name = (String) in.readObject();
    }

    /** XStream converter for TypeName. */
    public static class XStreamConverter implements SingleValueConverter {
        public boolean canConvert(Class type) {
            if (type == TypeName.class) return true;
            return false;
        }

        /**
         * Goes through the checked constructor, so a null string throws IllegalArgumentException.
         */
        public Object fromString(String str) {
            return new TypeName(str);
        }

        public String toString(Object obj) {
            return ((TypeName) obj).name;
        }
    }

}
