/*
 * Generates a data transfer object class for a classifier, named with a "DTO" suffix and placed in
 * a package supplied by the caller. Attributes and single-valued associations are emitted, but
 * many associations only when switched on; operations and Java 5 output are turned off. Special
 * date types become java.util.Date, and references to persistent or JavaBean classifiers are
 * rewritten to their DTO names. The class implements GWT's IsSerializable and extends the DTO of a
 * persistent superclass.
 */
package com.galberio.codegen.hibernate;

import com.galberio.codegen.AbstractBeanCodeGenerator;
import com.galberio.codegen.AbstractFactory;
import com.galberio.codegen.GenerateType;
import com.galberio.codegen.JavaBeanVariableGeneratorOld;
import com.galberio.codegen.VariableGenerator;
import com.galberio.core.ClassStereotype;
import com.galberio.core.Classifier;
import com.galberio.core.ClassifierData;
import com.galberio.core.MemberData;
import com.galberio.core.Stereotype;
import com.galberio.core.TypeRef;
import com.galberio.core.VariableData;
import com.galberio.data.DeriveValue;
import com.galberio.types.JavaTypes;

public class DTOCodeGenerator extends AbstractBeanCodeGenerator {

    public static final String DTO_CLASS_POSTFIX = "DTO"; //$NON-NLS-1$

    private static final String GWT_IS_SERIALIZABLE = "com.google.gwt.user.client.rpc.IsSerializable"; //$NON-NLS-1$

    private static final String[] GWT_INTERFACES = { GWT_IS_SERIALIZABLE };

    /**
     * This field overrides the inherited package name; setPackageName and getPackageName read and
     * write only this field.
     */
    private String packageName;

    private boolean generateManyAssociations = false;

    public DTOCodeGenerator(AbstractFactory factory, ClassifierData cl, String packageName) {
        super(factory, cl);
        this.packageName = packageName;
        setGenerateJava5(false);
        setGenerateOperations(false);
    }

    @Override
    protected VariableGenerator getVariableGenerator() {
        return new JavaBeanVariableGeneratorOld();
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    public void setGenerateManyAssociations(boolean b) {
        generateManyAssociations = b;
    }

    @Override
    public String getTypeName() {
        return super.getTypeName() + DTO_CLASS_POSTFIX;
    }

    @Override
    protected String typeName(MemberData member) {
        String typeName = member.getTypeName();
        if (JavaTypes.isSpecialDateType(typeName)) {
            return "java.util.Date"; //$NON-NLS-1$
        } else {
            return super.typeName(member);
        }
    }

    @Override
    public String shortTypeName(MemberData member) {
        String typeFullName = member.getTypeFullName();
        TypeRef memberType = member.getType();
        // Returns the full type name unless the member's type is a persistent or JavaBean
        // classifier, in which case it returns that classifier's DTO name.
        if (memberType instanceof Classifier && generateDTOForClass((Classifier) memberType)) {
            return convertToDTO(typeFullName);
        } else {
            return typeFullName;
        }
    }

    @Override
    public String shortTypeName(String type) {
        // The name from the base class is looked up in the project, and only names found as
        // persistent or JavaBean classifiers are rewritten.
        String typeName = super.shortTypeName(type);
        if (replaceTypeWithDTO(typeName)) {
            return convertToDTO(typeName);
        } else {
            return typeName;
        }
    }

    private boolean replaceTypeWithDTO(String typeName) {
        Classifier type = cl.getProject().findClassifier(typeName);
        if (type != null && generateDTOForClass(type)) {
            return true;
        }
        return false;
    }

    private boolean generateDTOForClass(Classifier type) {
        Stereotype stereotype = type.getStereotype();
        if (ClassStereotype.PERSISTENT == stereotype || ClassStereotype.JAVA_BEAN == stereotype) {
            return true;
        }
        return false;
    }

    private String convertToDTO(String typeName) {
        String packName = cl.getPackageName();
        // Strips this classifier's package and the following dot, so with package "com.shop" the
        // name "com.shop.Order" becomes "OrderDTO". The name must therefore start with that
        // package.
        return typeName.substring(packName.length() + 1) + DTO_CLASS_POSTFIX;
    }

    @Override
    protected String getMemberType(MemberData member, boolean impl) {
        String typeName = member.getTypeName();
        // Mirrors typeName, so member types also map special date types to java.util.Date.
        if (JavaTypes.isSpecialDateType(typeName)) {
            return "java.util.Date"; //$NON-NLS-1$
        } else {
            return super.getMemberType(member, impl);
        }
    }

    @Override
    protected DeriveValue<String> modifyClassName() {
        return new DeriveValue<String>() {
            public String derive(String className) {
                return className + DTO_CLASS_POSTFIX;
            }
        };
    }

    @Override
    protected void buildType(GenerateType data) {
        super.buildType(data);
        data.setInterfaces(GWT_INTERFACES);
        TypeRef superClass = cl.getSuperClass();
        // Only a persistent superclass is swapped for its DTO name, for example Item becomes
        // ItemDTO; any other superclass set by the base class is left as it is.
        if (ClassStereotype.PERSISTENT.isInstance(superClass)) {
            data.setSuperclass(superClass.getName() + DTO_CLASS_POSTFIX);
        }
    }

    @Override
    protected boolean generateCodeForVariable(VariableData var) {
        // Multi-valued associations follow generateManyAssociations, which is false by default;
        // attributes, even multi-valued ones, and single-valued associations use the base rule.
        if (!var.isAttributeType() && var.isMultiple()) {
            return generateManyAssociations;
        } else {
            return super.generateCodeForVariable(var);
        }
    }

}
