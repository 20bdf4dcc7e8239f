/*
 * Generates a Java interface from a model classifier by overriding hooks of the bean code
 * generator. The type is made public and marked as an interface, and the classifier's superclass
 * becomes its single extended interface. No fields, toString, equals or hashCode are produced.
 * Constructors are skipped, and accessors and operations are emitted only for members whose access
 * code is 1, always without a body. Collection types, collection implementations and the variable
 * generator are taken from the classifier's main code generator, so interface signatures use the
 * same collection types that generator chooses.
 */
package com.galberio.codegen;

import com.galberio.core.ClassifierData;
import com.galberio.core.MemberData;
import com.galberio.core.OperationData;
import com.galberio.core.TypeRef;
import com.galberio.core.VariableData;

import org.apache.log4j.Logger;

/**
 * Generate Java code for an Interface.
 *
 */
public class InterfaceCodeGenerator extends AbstractBeanCodeGenerator {

    private static final Logger log = Logger.getLogger(InterfaceCodeGenerator.class);

    /**
     * When false, setExtends leaves the interface list untouched, so existing extends entries are
     * not rewritten.
     */
    private boolean generateExtends = true;

    /**
     * Generate code based on ClassifierData that is an UML model.
     */
    public InterfaceCodeGenerator(AbstractFactory<?> factory, ClassifierData cl) {
        super(factory, cl);
    }

    @Override
    protected String getNameSuffix() {
        return null;
    }

    public void setGenerateExtends(boolean generateExtends) {
        this.generateExtends = generateExtends;
    }

    @Override
    public boolean isInterface() {
        return true;
    }

    @Override
    protected void buildType(GenerateType data) {
        data.setName(this.getTypeName());
        data.setPublic(true);
        data.setInterface(true);
        setExtends(data);
    }

    protected void setExtends(GenerateType data) {
        if (!generateExtends)
            return;

        TypeRef superClass = cl.getSuperClass();
        // An empty array, not null, states that no extended interface is wanted when the
        // superclass is missing or does not exist.
        String[] interfaces = new String[0];

        if (superClass != null && superClass.exists()) {
            // An interface cannot have a superclass, so the model superclass is emitted as the one
            // extended interface, using its short name.
            interfaces = new String[] { shortTypeName(superClass.getFullName()) };
        }

        data.setInterfaces(interfaces);
    }

    @Override
    protected boolean buildField(VariableData var, GenerateField data) {
        // Reports false for every variable; interfaces get no generated fields.
        return false;
    }

    @Override
    protected void buildAccessors(
            VariableData var, com.galberio.codegen.AbstractCodeGenerator.GenerateMemberMap<GenerateMethod> accessors) {

        // only public variables
        if (var.getAccess() != 1)
            return;
        super.buildAccessors(var, accessors);
    }

    @Override
    protected void buildToString(GenerateMemberMap<GenerateMethod> methods) {
        // Do not rebuild toString for interfaces
    }

    @Override
    protected boolean generateEqualsAndHashCode() {
        return false; // equals and hashcode does not belong in interfaces
    }

    @Override
    protected boolean generateOperation(OperationData op, GenerateMethod data) {
        if (op.isConstructor())
            return false; // never construct interfaces
        // only public operations
        if (op.getAccess() != 1)
            return false;

        final String name = op.getName();
        final String memberType = getMemberType(op, false);
        if (log.isDebugEnabled())
            log.debug("generateOperation: " + name);
        data.setName(name);

        data.setType(memberType);
        data.setGeneratedName(op.getGeneratedName());
        data.setArrayDimensions(op.getArrayCount());
        data.buildExceptions(op);
        GenerateParameter[] parameters = buildParameters(op);
        data.setParameters(parameters);
        // Example: an operation that is not single, not a simple type and not an array has as its
        // return type the main generator's collection type, parameterized with the local name of
        // the element type. Any other operation gets no type arguments.
        if (generateJava5() && !op.isSingle() && !op.isSimpleType() && op.getArrayCount() == 0) {
            String typeParam = localName(op.getType()); // Collection type without type parameter
            data.setTypeArguments(typeParam);
        } else {
            data.setTypeArguments();
        }
        // The null body leaves the method abstract, as interface methods need.
        data.setBody(null);
        // The name actually used is written back into the model operation, so later generations
        // can find the same method.
        op.setGeneratedName(data.getName());
        return true;
    }

    @Override
    protected String getMemberType(MemberData member, boolean impl) {
        // The impl flag picks the implementation class; otherwise the declared collection type is
        // used. Non-collections use their short type name.
        if (typeIsCollection(member)) {
            if (impl)
                return getCollectionImpl(member);
            else
                return getCollectionType(member);
        } else
            return shortTypeName(member);
    }

    @Override
    protected String getCollectionType(MemberData member) {
        AbstractCodeGenerator mainGenerator = cl.getCodeGenerator();
        return mainGenerator.getCollectionType(member);
    }

    @Override
    protected String getCollectionImpl(MemberData member) {
        AbstractCodeGenerator mainGenerator = cl.getCodeGenerator();
        return mainGenerator.getCollectionImpl(member);
    }

    @Override
    protected boolean typeIsCollection(MemberData member) {
        // A member counts as a collection only when it is neither simple nor single and has no
        // array dimensions; arrays keep their element type name.
        if (!member.isSimpleType() && !member.isSingle() && member.getArrayCount() == 0)
            return true;
        return false;
    }

    @Override
    protected VariableGenerator getVariableGenerator() {
        AbstractCodeGenerator mainGenerator = cl.getCodeGenerator();
        // Returns null when the main generator is not a bean code generator.
        if (mainGenerator instanceof AbstractBeanCodeGenerator)
            return ((AbstractBeanCodeGenerator) mainGenerator).getVariableGenerator();
        else
            return null;
    }

}
