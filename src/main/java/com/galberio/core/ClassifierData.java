/*
 * Models a Java class or interface for a design project, holding either designed content in
 * dynamic lists or an Eclipse IType whose fields and methods are imported lazily. Variables and
 * operations start out null and are built on first use by initVariables and initOperations, and
 * accessor operations are folded into property variables. Most lookups walk the superclass chain
 * through getSuperClassifierData and stop at the first classifier that is not a ClassifierData.
 * Code is produced by a CodeFactory chosen from the class stereotype, and the nested
 * RunClassBuilder rebuilds with the current factory when it is re-evaluated. start expects both
 * member lists to exist, and XStreamConverter saves and restores the persistent fields.
 */
package com.galberio.core;

import com.galberio.actions.ActionDelegate;
import com.galberio.actions.ActionMethod;
import com.galberio.codegen.AbstractCodeGenerator;
import com.galberio.codegen.CodeFactory;
import com.galberio.codegen.CodeGenerator;
import com.galberio.codegen.Generated;
import com.galberio.codegen.hibernate.PersistentFactory;
import com.galberio.commons.ui.progress.ProgressHandler;
import com.galberio.core.plugin.CorePlugin;
import com.galberio.data.Data;
import com.galberio.data.DataList;
import com.galberio.data.IDataList;
import com.galberio.data.NameConflictException;
import com.galberio.data.NameException;
import com.galberio.data.NameProperty;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicBoolean;
import com.galberio.dynamic.DynamicList;
import com.galberio.dynamic.DynamicString;
import com.galberio.dynamic_util.Validator;
import com.galberio.types.JavaTypes;
import com.galberio.ui.InputText;
import com.galberio.ui.InputTextDialog;
import com.galberio.util.JoinIterator;
import com.galberio.util.NamedObjects;
import com.galberio.xstream.GeneralXStreamConverter;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;

/** ClassifierData contains parts that are common both to Class and Interface.
 * Java interfaces and classes are differentiated dynamically through the interface field.
 */
public class ClassifierData extends AbstractClassifier implements NameProperty, DesignedJavaElement {
    /**
     * List names passed to the dynamic lists, which unmarshal also uses as keys when reading the
     * same lists back.
     */
    private static final String INTERFACES = "interfaces";
    private static final String OPERATIONS = "operations";
    private static final String VARIABLES = "variables";
    private static final String TAGS = "tags";
    /**
     * Name of the operation that designObjects creates when no operation holds designed objects
     * yet.
     */
    public static final String INIT_OBJECTS = "initObjects";
    private static Logger log = Logger.getLogger(ClassifierData.class);

    /**
     * Read through get for normal access and through getStatic in the copy-time and logging paths
     * such as getNameStatic and toString.
     */
    private DynamicString name = new DynamicString(this, "name");
    /**
     * Only a ClassifierData value here extends the superclass chain walks; any other TypeRef ends
     * them.
     */
    private DynamicTypeRef superclass = new DynamicTypeRef(this, "superclass");
    private DynamicList<TypeRef> interfaces = new DynamicList<TypeRef>(this, INTERFACES);
    /**
     * Lazily created by getOuterClass and reset to null when the imported type is not a nested
     * type.
     */
    private transient ClassRef outerClass;
    private DynamicStereotype<ClassStereotype> stereotype = new DynamicStereotype<ClassStereotype>(this, "stereotype");
    /**
     * Null until initOperations, addOperation, the name constructor or unmarshal creates it;
     * getOperationCountStatic and start read it without checking.
     */
    private DynamicList<Operation> operations = null;
    /**
     * Null until initVariables, the name constructor or unmarshal creates it, so variables() can
     * return null.
     */
    private DataList<Variable> variables = null;
    private DynamicList<Tag> tags = new DynamicList<Tag>(this, TAGS);
    /**
     * Defaults to false, so a new classifier is a class until setInterface(true) is called.
     */
    private DynamicBoolean iface = new DynamicBoolean(this, "interface", false);
    /**
     * Result of the last factory.generateCode call, passed back to the factory on the next run and
     * saved as "generatedFiles".
     */
    private Generated generated = null;
    private DynamicBoolean ignoreCase = new DynamicBoolean(this, "ignoreCase", false);
    /**
     * Resolved Eclipse type for imported classifiers; null for designed ones and, after unmarshal,
     * until getImportedCode has looked it up.
     */
    private transient IType importedCode;
    /**
     * True means the classifier was saved as imported and its IType still has to be looked up;
     * getImportedCode clears it when it runs the lookup.
     */
    private boolean findImportedCode = false;
    /**
     * Created and started once in start, then stopped or disposed with the classifier.
     */
    private transient RunClassBuilder rebuild = null;
    /**
     * Set from outside; isDirty treats a missing generator as dirty.
     */
    private transient AbstractCodeGenerator codeGenerator;
    /** Error handling. */
    private transient ErrorList errors = new ErrorList(this) {
        private String nameError;

        @Override
        protected void evaluate() {
            // The previous name error is removed before re-checking, so at most one name message
            // from this evaluator is held; renaming from an illegal to a legal identifier removes
            // the old message and adds nothing.
            if (this.nameError!=null) ClassifierData.this.clearError(this.nameError);
            nameError = JavaTypes.checkLegalJavaIdentifier(getName(), false);
            if (nameError!=null) add(nameError);
        }
    };

    /**
     * Leaves operations and variables null; they are filled later by lazy initialization or by
     * unmarshal.
     */
    public ClassifierData() {
    }

    /**
     * Builds an imported classifier around an existing Eclipse type; findImportedCode stays false,
     * so getImportedCode returns this type without searching, and the member lists stay null so
     * they are imported on first use.
     */
    ClassifierData(IType type) throws JavaModelException {
        this();
        Validator.checkNotNull(type, "type");
        this.importedCode = type;
        this.findImportedCode = false;
        this.name.set(type.getTypeQualifiedName());
        // Checks that looking the type up again by its name in its own package finds it too.
        assert (importedCode != null) == (findJavaCodeIn(type.getPackageFragment()) != null) : importedCode+" != "+findJavaCodeIn(type.getPackageFragment());
        assert isImported() : "not imported";
    }

    /**
     * Builds a designed classifier with empty member lists and one constructor operation, so it is
     * not treated as imported.
     */
    public ClassifierData(String name) {
        this();
        Validator.checkNotNull(name, "name");
        this.name.set(name);
        this.importedCode = null;
        this.findImportedCode = false;

        this.operations = new DynamicList<Operation>(this, OPERATIONS);
        this.variables = new DataList<Variable>(this, VARIABLES);
        createConstructor();
        // Need not start constructor - it will be started explicitly when start is called
    }

    /**
     * Adds the default constructor through addOperation, which places it in the operations list
     * and makes this classifier its type.
     */
    private void createConstructor() {
        OperationData op = OperationData.createConstructor(this);
        op.setAccess(1);
        addOperation(op);
        assert op.getType() == this : "constructor type";
        assert op.getTypeName() != null : "constructor typeName";
    }

    public void setIgnoreCase(boolean value) {
        this.ignoreCase.set(value);
    }

    /**
     * Returns null when the classifier sits in a package that is not a PackageData, or in none.
     */
    public PackageData getPackageData() {
        DesignedPackage pack = getPackage();
        return pack instanceof PackageData ? (PackageData) pack : null;
    }

    /**
     * Returns the cached type unless a lookup is pending. A pending lookup runs only once the
     * classifier belongs to a PackageData; the flag is cleared before searching, so a failed
     * search is not repeated, logs a warning and leaves the result null, while a
     * JavaModelException is rethrown as a RuntimeException.
     */
    private IType getImportedCode() {
        if (!findImportedCode) return importedCode;
        if (importedCode == null && getPackageData() != null) {
            if (log.isDebugEnabled()) log.debug("Import "+getNameStatic(), new Exception());
            findImportedCode = false;
            try {
                importedCode = findJavaCodeIn(getPackageData().getJavaPackage());
            } catch (JavaModelException e) {
                throw new RuntimeException("Could not find type '"+getPackageData().getNameStatic()+"."+getNameStatic()+"'", e);
            }
            if (importedCode == null) {
                log.warn("Could not find type '"+getPackageData().getNameStatic()+"."+getNameStatic()+"'");
            }
        }
        return importedCode;
    }

    /**
     * Looks for a compilation unit named after the classifier and a type of the same name inside
     * it; for name "Order" it asks for "Order.java" and then type "Order". A null package gives
     * null.
     */
    private IType findJavaCodeIn(IPackageFragment javaPackage) {
        if (javaPackage == null) {
            log.debug("findJavaCode: No Java package");
            return null;
        }
        String className = name.getStatic();
        String javaFileName = className + ".java";
        ICompilationUnit cu = javaPackage.getCompilationUnit(javaFileName);
        if (log.isDebugEnabled()) {
            log.debug("findJavaCode: CompilationUnit=" + (cu != null ? cu.getElementName() : "null"));
        }
        if (cu == null) return null;
        IType type = cu.getType(className);
        if (log.isDebugEnabled()) {
            log.debug("findJavaCode: Type=" + (type != null ? type.getElementName() : "null"));
        }
        return type;
    }

    /**
     * Runs once per classifier: a later call returns at once because the list exists. On a
     * JavaModelException an empty list is installed, so the failure is logged once and not
     * retried.
     */
    protected void initVariables() {
        try {
            if (variables != null) return;
            variables = new DataList<Variable>(this, VARIABLES, findVariables());
            for (Iterator<Variable> i = variables.iterator(); i.hasNext();) {
                Variable var = i.next();
                // Each imported or accessor-derived variable is attached to this classifier as its
                // superior.
                var.setSuperior(this);
            }
        } catch (JavaModelException err) {
            log.error("Could not find variables of " + getNameStatic(), err);
            variables = new DataList<Variable>(this, VARIABLES);
        }
    }

    /**
     * Searches this classifier first and then each ClassifierData superclass, so a variable in a
     * subclass hides one of the same name higher up. With ignoreCase set the key is uppercased, so
     * "id" finds a member named "ID".
     */
    public Variable findVariable(String varName) {
        varName = ignoreCase.get() ? varName.toUpperCase() : varName;
        for (ClassifierData cl = this; cl != null; cl = cl.getSuperClassifierData()) {
            Variable var = cl.findVariableButNotInSuperclasses(varName);
            if (var != null) return var;
        }
        return null;
    }

    /**
     * Expects varName already uppercased by the caller when ignoreCase is set, because only the
     * member name is converted here.
     */
    private Variable findVariableButNotInSuperclasses(String varName) {
        initVariables();
        for (Variable var : getVariables()) {
            String memberName = var.getName();
            memberName = ignoreCase.get() ? memberName.toUpperCase() : memberName;
            if (varName.equals(memberName)) {
                return var;
            }
        }
        return null;
    }
    
    /** Find variable using static values (use during copy). */
    Variable findVariableStatic(String varName) {
        varName = ignoreCase.getStatic() ? varName.toUpperCase() : varName;
        for (ClassifierData cl = this; cl != null; cl = cl.getSuperClassifierData()) {
            cl.initVariables();
            for (Iterator<Variable> i = cl.variables.getStatic().iterator(); i.hasNext();) {
                Variable var = i.next();
                String memberName = var.getNameStatic();
                memberName = ignoreCase.getStatic() ? memberName.toUpperCase() : memberName;
                if (varName.equals(memberName)) {
                    return var;
                }
            }
        }
        return null;
    }

    /**
     * Allows creation when this classifier, without its superclasses, has no variable of that
     * name, or the one found no longer exists or its type no longer exists.
     */
    public boolean canCreateVariable(String varName) {
    	Variable var = findVariableButNotInSuperclasses(ignoreCase.get() ? varName.toUpperCase() : varName);
        if (var == null) return true;
        if (!var.exists()) return true;
        if (!var.getType().exists()) return true;
        return false;
    }


    /** Return array of associations to the given Classifier. 
     * 
     * Fields of the super classes are included too.
     */
    public Variable[] findAssociationsTo(Classifier to) {
        ArrayList<Variable> associations = new ArrayList<Variable>();
        for (ClassifierData cl = this; cl != null; cl = cl.getSuperClassifierData()) {
            cl.initVariables();
            for (Iterator<Variable> i = cl.variables.iterator(); i.hasNext(); ) {
                Variable var = i.next();
                if (var.isAttributeType()) {
                    // the type is not a class - don't look at it
                } else if (var.getTo()==null) {
                    log.warn("Find associations to "+var.getName()+".to == null, type="+var.getTypeName());
                } else if (to.isA(var.getTo())) {
                    associations.add(var);
                }
            }
        }
        return associations.toArray(new Variable[associations.size()]);
    }

    /** Find first variable that has the given stereotype. */
    public Variable findVariableWithStereotype(Stereotype stereotype) {
        for (ClassifierData cl = this; cl != null; cl = cl.getSuperClassifierData()) {
            cl.initVariables();
            for (Variable var : cl.getVariables()) {
                if (stereotype.equals(var.getStereotype())) {
                    return var;
                }
            }
        }
        return null;
    }

    /** Find first variable that has the given stereotype. */
    public Variable findVariableWithStereotype(String stereotype) {
        for (ClassifierData cl = this; cl != null; cl = cl.getSuperClassifierData()) {
            cl.initVariables();
            for (Variable var : cl.getVariables()) {
				Stereotype varStereotype = var.getStereotype();
				if (varStereotype != null && stereotype.equals(varStereotype.getName())) {
					return var;
				}
            }
        }
        return null;
    }

    /**
     * Returns the first variable, searching subclass first, that carries a tag with exactly this
     * name.
     */
    public Variable findVariableWithTag(String tagName) {
        for (ClassifierData cl = this; cl != null; cl = cl.getSuperClassifierData()) {
            cl.initVariables();
            for (Variable var : cl.getVariables()) {
                for (Tag tag : var.getTags()) {
                    if (tagName.equals(tag.getName())) {
                        return var; 
                    }
                }//for
            }
        }
        return null;
    }

    /** Create a not in use variable name. */
    public String newVariableName(String baseName) {
        if (variables == null) initVariables();
        baseName = Character.toLowerCase(baseName.charAt(0)) + (baseName.length() > 0 ? baseName.substring(1) : "");
        return variables.newName(baseName, false);
    }

    /** Iterate through all members (variables and operations) of this classifier. */
    public Iterator<MemberData> iterateMembers() {
        initVariables();
        initOperations();
        return new JoinIterator(new Iterator[] { variables.iterator(), operations.iterator() });
    }

    /**
     * Returns a fresh array, so callers can keep it while the list changes.
     */
    public Operation[] getOperations() {
        initOperations();
        return operations.toArray(new Operation[operations.size()]);
    }

    /**
     * Unlike getOperations this does not trigger an import, and gives an empty array for imported
     * classes or when no list exists yet.
     */
    public Operation[] getDesignedOperations() {
        if (isImported() || operations == null) return new Operation[0];
        return operations.toArray(new Operation[operations.size()]);
    }

    /**
     * Scans only this classifier's operations, not its superclasses.
     */
    public Operation[] getConstructors() {
        if (operations == null) initOperations();
        ArrayList<Operation> list = new ArrayList<Operation>();
        for (Iterator<Operation> i = operations.iterator(); i.hasNext(); ) {
            Operation op = i.next();
            if (op.isConstructor()) list.add(op);
        }
        return list.toArray(new Operation[list.size()]);
    }

    /** Number of operations using static values (for use during copy). */
    int getOperationCountStatic() {
        return operations.getStatic().size();
    }
    
    /** Get array of all non-static, non-constructor methods declared in this class. */
    public Operation[] getAllMethods() {
        ArrayList<Operation> list = new ArrayList<Operation>();
        HashMap<String,Operation> used = new HashMap<String,Operation>();
        for (Classifier cl = this; cl != null; cl = null) {
            for (Operation op : cl.getOperations()) {
                if (op.isConstructor() || op.isStatic()) continue;
                if (op.getAccessMethodType() == 0 || op.getAccessMethodType() == 1) {
                    String signature = op.getSignature();
                    if (used.get(signature) == null) {
                        used.put(signature, op);
                        list.add(op);
                    }
                }
            }
        }
        return list.toArray(new Operation[list.size()]);
    }

    /**
     * Runs once; for imported classes the list is filled from the Eclipse methods, for designed
     * classes without a list it starts empty. Every operation is made a member of this classifier.
     */
    void initOperations() {
        if (operations != null) return;
        operations = new DynamicList<Operation>(this, OPERATIONS, findEclipseOperations());
        for (Iterator<Operation> i = operations.iterator(); i.hasNext(); ) {
            Operation op = i.next();
            op.setSuperior(this);
            assert op.getSuperior() == this : op.getNameStatic()+" superior";
        }
    }

    /** Find operation for method with the given signature. */
    public OperationData findOperation(String signature) {
        initOperations();
        for (Iterator<Operation> i = operations.iterator(); i.hasNext(); ) {
            OperationData op = (OperationData) i.next();
            String sig = op.getSignature();
            if (sig.equals(signature)) return op;
        }
        return null;
    }

    /** Find operation with the given name. */
    public OperationData findOperationName(String aName) {
        initOperations();
        for (Iterator<Operation> i = operations.iterator(); i.hasNext(); ) {
            OperationData op = (OperationData) i.next();
            String opName = op.getName();
            if (opName.equals(aName)) return op;
        }
        return null;
    }

    /** Find operation with the given name and number of parameters. 
     * @throws RuntimeException is several operations with the same number of parameters are found.
     */
    public Operation findOperation(String operName, int numParams, boolean searchInSuperclasses) {
        for (ClassifierData cl = this; cl != null; ) {
            Operation found = null;
            for (Operation op: cl.getOperations()) {
                if (operName.equals(op.getName()) && op.getParameters().length == numParams) {
                    if (found != null) {
                        throw new RuntimeException("Several functions " + operName + " with " + numParams + (numParams == 1 ? "argument" : "arguments") + " in class " + cl.getNameStatic());
                    }
                    found = op;
                }
            }
            if (found != null) return found;
            cl = searchInSuperclasses ? cl.getSuperClassifierData() : null;
        }
        return null;
    }

    /** Find operation with the given signature. */
    public Operation findOperation(String signature, boolean searchInSuperclasses) throws ReverseEngineeringException {
        for (ClassifierData cl = this; cl != null;) {
            Operation found = null;
            for (Operation op : cl.getOperations()) {
                if (signature.equals(op.getSignature())) {
                    return op;
                }
            }
            cl = searchInSuperclasses ? cl.getSuperClassifierData() : null;
        }
        return null;
    }

    /** Find constructor with the given number of arguments. */
    public OperationData findConstructor(int numParams) {
        OperationData found = null;
        for (Operation op : getOperations()) {
            if (op.isConstructor() && op.getParameters().length == numParams) {
                if (found != null) {
                    throw new RuntimeException("Several constructors with " + numParams + (numParams == 1 ? " argument" : " arguments")
                            + " in class " + getNameStatic() + ".");
                }
                found = (OperationData) op;
            }
        }
        return found;
    }

    /**
     * The list must exist, since no lazy initialization is done before removal.
     */
    public void removeOperation(Operation op) {
        assert operations != null : "no operations";
        remove(operations, op);
    }

    /**
     * Picks an unused name from the operations list using a base chosen by stereotype.
     */
    public String newOperationName() {
        if (operations == null) initOperations();
        String baseName = operationNameBase();
        return newName(operations, baseName);
    }

    /**
     * Test stereotypes get "test" as base name and every other stereotype, including none, gets
     * "oper"; the stereotype is read as a static value.
     */
    private String operationNameBase() {
        Stereotype stype = (Stereotype) stereotype.getStatic();
        if (ClassStereotype.UNIT_TEST.equals(stype)
                || ClassStereotype.EJB_TEST.equals(stype) 
                || ClassStereotype.DBUNIT_TEST.equals(stype) 
                || ClassStereotype.PERSISTENT_TEST.equals(stype))
            return "test";
        else
            return "oper";
    }

    /**
     * Reuses the operation that already holds designed objects; otherwise creates or reuses a
     * zero-parameter void operation named initObjects with access 2 and turns on object design for
     * it.
     */
    public OperationData designObjects() {
        OperationData operation = getDesignedObjects();
        if (operation == null) {
            TypeRef voidType = getProject().getVoidType();
            operation = createOperation(2, voidType, INIT_OBJECTS);
            operation.designObjects();
            return operation;
        }
        return operation;
    }

    /**
     * First operation, in list order, whose designed objects are present; null if none.
     */
    public OperationData getDesignedObjects() {
        for (Operation op : getOperations()) {
            OperationData oper = (OperationData) op;
            DesignedObjects objects = oper.getObjects();
            if (objects != null) {
                return oper;
            }
        }
        return null;
    }

    /**
     * Routes each member kind to its own add method; any other Data type is rejected with
     * IllegalArgumentException.
     */
    public void add(Data d) throws NameConflictException {
        if (d instanceof Variable) {
            addVariable((Variable) d);
        } else if (d instanceof Operation) {
            addOperation((Operation) d);
        } else if (d instanceof Tag) {
            addTag((Tag) d);
        } else {
            throw new IllegalArgumentException("Cannot add "+d.getClass().getName());
        }
    }

    /**
     * Mirrors add; variables are removed directly from the list, which must already exist.
     */
    public void remove(Data d) {
        if (d instanceof Variable) {
            variables.remove((Variable) d);
        } else if (d instanceof Operation) {
            removeOperation((Operation) d);
        } else if (d instanceof Tag) {
            removeTag((Tag) d);
        } else {
            throw new IllegalArgumentException("Cannot remove "+d.getClass().getName());
        }
    }

    /**
     * Returns the raw list without initializing it, so it can be null for a classifier whose
     * variables have not been built.
     */
    public IDataList<Variable> variables() {
        return variables;
    }
    /**
     * Initializes first and returns a fresh array copy.
     */
    public Variable[] getVariables() {
        initVariables();
        return variables.toArray(new Variable[variables.size()]);
    }
    /**
     * Like getDesignedOperations: never imports, and is empty for imported classes or a missing
     * list.
     */
    public Variable[] getDesignedVariables() {
        if (isImported() || variables == null) return new Variable[0];
        return variables.toArray(new Variable[variables.size()]);
    }

    /** Return number of variables, using static value (for use during copy). */
    int getVariableCountStatic() {
        return variables.getStatic().size();
    }
    
    /**
     * Keeps this classifier's variables that are non-static, single-valued and not stereotyped
     * <<id>>; superclass variables are not included.
     */
    public Variable[] getConstructorParameters() {
        initVariables();
        ArrayList<Variable> list = new ArrayList<Variable>(variables.size());
        for (Iterator<Variable> i = variables.iterator(); i.hasNext(); ) {
            Variable var = i.next();
            Stereotype varStereotype = var.getStereotype();
            if (!var.isStatic() && !var.isMultiple() && !VariableStereotype.ID.equals(varStereotype)) {
                list.add(var);
            }
        }
        return list.toArray(new Variable[list.size()]);        
    }

    /** Get primary key variable.
     * The primary key is a variable with the stereotype <<id>>.
     */
    public Variable getPrimaryKey() {
        for (Variable var : getVariables()) {
            if (VariableStereotype.ID.equals(var.getStereotype())) {
                return var;
            }
        }
        return null;
    }

    /** Get array of all fields, including superclasses. */
    public Variable[] getAllVariables() {
        ArrayList<Variable> list = new ArrayList<Variable>();
        HashMap<String, Variable> used = new HashMap<String, Variable>();
        for (ClassifierData cl = this; cl != null; cl = cl.getSuperClassifierData()) {
            Variable[] vars = cl.getVariables();
            for (int ms = 0; ms < vars.length; ms++) {
                Variable var = vars[ms];
                if (used.get(var.getName()) == null) {
                    list.add(var);
                    used.put(var.getName(), var);
                }
            }
        }
        return list.toArray(new Variable[list.size()]);
    }

    /**
     * Joins package and class name with a dot, for example "com.x" and "Order" give "com.x.Order";
     * a null or empty package name yields just "Order".
     */
    public String getFullName() {
        String packageName = getPackageName();
        if (packageName != null && packageName.length() > 0) {
            return packageName + "." + getName();
        } else {
            return getName();
        }
    }

    /**
     * Appends the code factory's name suffix, if there is a factory and it supplies one, to the
     * full name.
     */
    public String getGeneratedName() {
        String generatedName = getFullName();
        CodeFactory factory = getCodeFactory();
        if (factory != null) {
            String suffix = factory.getNameSuffix();
            if (suffix != null) {
                generatedName += suffix;
            }
        }
        return generatedName;
    }



    public String getNameStatic() {
        return name.getStatic();
    }

    public String toString() {
        return getNameStatic();
    }

    /** Return ID of this classifier. */
    public String getId() {
        return name.get();
    }

    public String getName() {
        return name.get();
    }

    @ActionMethod
    public void move(PackageData moveTo) throws JavaModelException {
        DesignedPackage moveFrom = this.getPackage();
        if (moveTo == null) {
            ArrayList<PackageData> packages = new ArrayList<PackageData>();
            ArrayList<String> packageNames = new ArrayList<String>();
            for(DesignedPackage p : getProject().getPackages()) {
                if (p != moveFrom && p instanceof PackageData && !p.isImported()) { 
                    PackageData pack = (PackageData) p;
                    packages.add(pack);
                    packageNames.add(pack.getNameStatic());
                }
            }
            String newPackage = "<New package>";
            packageNames.add(newPackage);
            
            String[] array = packageNames.toArray(new String[packageNames.size()]);
            InputText inputHandler = NamedObjects.getInstance().create(InputText.class, InputTextDialog.class);
            int selection = inputHandler.select("Move Class", "Select new package", array);
            if (selection<0) return;
            String packageName = packageNames.get(selection);
            if (newPackage.equals(packageName)) {
                moveTo = getProject().newPackage(null);
                if (moveTo == null) {
                	// Aborted - not move at all
                	return;
                }
            } else {
                // The two lists are filled in step, and the new-package entry is last, so any
                // other selection index is valid in packages.
                moveTo = packages.get(selection);    
            }
        }
        // The source package performs the actual move.
        log.info("move: from=" + moveFrom.getNameStatic()+", to="+moveTo.getNameStatic());
        moveFrom.moveClassifier(this, moveTo); 
    }

    /**
     * Imported classes cannot be moved.
     */
    public boolean moveIsEnabled() {
        return !isImported();
    }

    @ActionMethod
    public void setName(String newName) throws NameException {
        if (newName == null) {
            String oldName = getNameStatic();
            InputText inputHandler = NamedObjects.getInstance().create(InputText.class, InputTextDialog.class);
            newName = inputHandler.input("Set Class Name", "Enter new name:", oldName);
            if (newName == null) {
                return;
            }
        }
        Classifier other = getPackage() != null ? getPackage().findClassifier(newName) : null;
        if (other != null && other != this) {
            throw new NameConflictException("'" + newName + "' already exists in " + getPackage().getNameStatic());
        }
        name.set(newName);
    }

    /**
     * Imported classes cannot be renamed.
     */
    public boolean setNameIsEnabled() {
        return !isImported();
    }

    @ActionDelegate
    public CodeFactory getCodeFactory() {
        Project project = getProject();
        ClassStereotype stereotype = getClassStereotype();
        return project.getCodeFactory(stereotype);
    }

    /** Create new class named formed from this class name + 'Id', and use this as composite id for this class. */
    public ClassifierData newCompositeId() {
        ClassifierData target = this;
        Variable pk = target.getPrimaryKey();
        
        // Create composite key class that corresponds to this class
        String idName = target.getName()+"Id";
        ClassifierData idClass = new ClassifierData(idName);
        idClass.setStereotype(ClassStereotype.JAVA_BEAN);
        VariableData id = VariableData.createAssociation(idClass, "id", "0..1");
        id.setRelationType(Variable.RelationType.Composite);
        id.setStereotype(VariableStereotype.ID);
        target.addVariable(id);
        if (pk!=null) target.removeVariable(pk);
        return idClass;
    }

	/**
	 * Only a persistent code factory can enable this; every other factory, or none, gives false.
	 */
	public boolean newCompositeIdIsEnabled() {
		CodeFactory factory = getCodeFactory();
		if (factory instanceof PersistentFactory) {
			PersistentFactory persistentFactory = (PersistentFactory) factory;
			return persistentFactory.newCompositeIdIsEnabled(this);
		}
		return false;
	}

    public void setStereotype(ClassStereotype s) {
        stereotype.set(s);
    }

    public Stereotype getStereotype() {
        return (Stereotype) stereotype.get();
    }
    public ClassStereotype getClassStereotype() {
        return stereotype.get();
    }

    public TypeRef getSuperClass() {
        return superclass.get();
    }

    /** Get super class class data or null if no such class.
     * This function is not public to make class diagrams simpler.
     */
    private ClassifierData getSuperClassifierData() {
        TypeRef superType = getSuperClass();
        return superType instanceof ClassifierData ? (ClassifierData) superType : null;
    }

    /**
     * Ignores a superclass with the same name as the current one. Otherwise it walks up from the
     * new superclass and throws if it reaches this classifier: if A extends B, calling
     * B.setSuperClass(A) walks A, then B, and fails. Evaluation is paused during the walk and
     * resumed in finally, even when the walk throws.
     */
    public void setSuperClass(TypeRef sup) {
        // Set superclass even if not exists
        if (TypeName.isSame(superclass.getStatic(), sup)) return;

        DerivedValue.evaluatePause();
        TypeRef t = sup;
        try {
            // Prevent circular reference
            while (t instanceof Classifier) {
                Classifier c = (Classifier) t;
                if (c == this) throw new IllegalStateException(sup.getName() + " is a superclass of " + getName());
                t = c.getSuperClass();
            }
        } finally {
            DerivedValue.evaluateContinue();
        }

        superclass.set(sup);
    }

    /**
     * Returns only interfaces that still exist, as a new list.
     */
    public List<TypeRef> getInterfaces() {
        ArrayList<TypeRef> list = new ArrayList<TypeRef>();
        for (TypeRef iface : interfaces) {
            if (iface.exists()) {
                list.add(iface);
            }
        }
        return list;
    }
    
    /** Get all interfaces, including interfaces extended from this one. */
    public List<TypeRef> getAllInterfaces() {
        ArrayList<TypeRef> list = new ArrayList<TypeRef>();
        List<TypeRef> myInterfaces = getInterfaces();
        list.addAll(myInterfaces);
        for (TypeRef iface : myInterfaces) {
            if (iface instanceof Classifier) {
                Classifier ifaceClassifier = (Classifier) iface;
                list.addAll(ifaceClassifier.getAllInterfaces());
            }
        }
        return list;
    }
    
    /**
     * Interfaces are matched by full name, so a second reference to the same interface is not
     * added.
     */
    public void addInterface(TypeRef iface) {
        TypeRef found = findInterfaceName(iface);
        if (found == null) {
            interfaces.add(iface);
        }
    }

    /**
     * Removes the stored entry matched by full name, which may be a different object from the
     * argument.
     */
    public void removeInterface(TypeRef iface) {
        TypeRef found = findInterfaceName(iface);
        if (found != null) {
            interfaces.remove(found);
        }
    }

    /**
     * Evaluation is paused while the list is scanned and resumed in finally, even on an early
     * return.
     */
    private TypeRef findInterfaceName(TypeRef iface) {
        DerivedValue.evaluatePause();
        try {
            for (TypeRef t : getInterfaces()) {
                if (iface.getFullName().equals(t.getFullName())) {
                    return t;
                }
            }
            return null;
        } finally {
            DerivedValue.evaluateContinue();
        }
    }

    /** Tells whether this classifier is a Java class or not (can also be Java interface). */
    public boolean isClass() {
        return !isInterface();
    }

    public boolean isInterface() {
        return iface.get();
    }

    public void setInterface(boolean b) {
        iface.set(b);
    }

    /**
     * Only imported types can be nested; Eclipse writes member types as "p.Outer$Inner", so the
     * text before the first '$', "p.Outer", is looked up through the cached ClassRef. Designed
     * classes always return null.
     */
    public Classifier getOuterClass() {
        IType importedCode = getImportedCode();
        if (importedCode == null) return null;
        String fullName = importedCode.getFullyQualifiedName();
        int ix = fullName.indexOf('$');
        if (ix < 0) {
            outerClass = null;
            return null;
        }
        String outerName = fullName.substring(0, ix);
        if (outerClass == null) outerClass = new ClassRef();
        return (Classifier) outerClass.find(outerName);
    }

    /**
     * Code is generated only for classes that are neither imported nor stereotyped as sketches.
     */
    public boolean isDesignedCode() {
        if (isImported() || isSketch()) return false;
        return true;
    }

    public boolean isSketch() {
        ClassStereotype st = getClassStereotype();
        if (st != null && st.isSketch()) return true;
        return false;
    }
    
    /**
     * A pending lookup already counts as imported, so this is true after unmarshal even before the
     * type has been found.
     */
    public boolean isImported() {
        if (findImportedCode || getImportedCode() != null) return true;
        return false;
    }

    /**
     * Resolves a name in order: relative to the imported compilation unit, as a simple type, by
     * package and class for dotted names or in this package otherwise, by full name, through the
     * default import or java.lang, and finally, for DAO classes, as a persistent class. A
     * JavaModelException is logged and gives null.
     */
    public TypeRef findClassifier(String className) {
        try {
            Project project = getProject();
            IType importedCode = getImportedCode();
            if (importedCode != null) return project.getClassifierByName(className, importedCode.getCompilationUnit());

            TypeRef c;
            c = project.findSimpleType(className);
            if (c != null) return c;

            int ix = className.lastIndexOf('.');
            if (ix > 0) {
                String packName = className.substring(0, ix);
                String clName = className.substring(ix + 1);
                c = project.findClassifier(packName, clName);
            } else {
                c = getPackage().findClassifier(className);
            }
            if (c != null) return c;

            c = project.getClassifierByFullName(className);
            if (c != null) return c;

            // Find default imports (package java.lang if no other default import)
            String defaultImport = JavaTypes.getInstance().getDefaultImport(className);
            if (defaultImport != null) {
                c = project.getClassifierByFullName(defaultImport + "." + className);
            } else {
                c = project.getClassifierByFullName("java.lang." + className);
            }
            if (c != null) return c;

            if (ClassStereotype.DAO.equals(getStereotype())) {
                c = project.findClassWithStereotype(className, ClassStereotype.PERSISTENT);
            }
            return c;
        } catch (JavaModelException err) {
            log.warn("Could not find classifier " + className, err);
            return null;
        }
    }

    /** Find all variables of this class. */
    protected ArrayList<Variable> findVariables() throws JavaModelException {
        log.debug("findVariables");
        Operation[] ops = getOperations();
        assert (getProject() != null) : "add this Classifier to a Project first";
        HashMap<String, VariableData> vars = new HashMap<String, VariableData>();
        IType importedCode = getImportedCode();
        if (importedCode != null) {
            IField[] fields = importedCode.getFields();
            for (int i = 0; i < fields.length; i++) {
                storeField(vars, fields[i]);
            }
            // Each field must produce its own map entry, so field names must be distinct.
            assert vars.size() == fields.length;
        }
        for (int i = 0; i < ops.length; i++) {
            storeAccessor(vars, ops[i]);
        }
        return new ArrayList<Variable>(vars.values());
    }

    /**
     * Collects property variables from the given operations in a fresh map and adds each to this
     * classifier.
     */
    public void storeAccessors(List<OperationData> operations) {
        HashMap<String, VariableData> vars = new HashMap<String, VariableData>();
        for (OperationData op : operations) {
            storeAccessor(vars, op);
        }
        for (VariableData var : vars.values()) {
            addVariable(var);
        }
    }
    
    /**
     * Array dimensions are stripped before resolving the type, so the Signature "[[I" gives array
     * count 2 and element type "I"; the type is resolved relative to the declaring Eclipse type.
     */
    private void storeField(HashMap<String, VariableData> vars, IField field) throws JavaModelException {
        String signature = field.getTypeSignature();
        if (log.isDebugEnabled()) log.debug("storeField: " + field.getElementName());
        int arrayCount = Signature.getArrayCount(signature);
        if (arrayCount > 0) signature = Signature.getElementType(signature);

        TypeRef fieldType = getProject().getClassifierByElementSignature(field.getDeclaringType(), signature);
        assert fieldType != null : "Did not find Classifier " + signature;

        VariableData var = new VariableData(fieldType, arrayCount, field);
        vars.put(var.getName(), var);
    }

    /** Register the property variable of an accessor operation. */
    private void storeAccessor(HashMap<String, VariableData> vars, Operation op) {
        int accessMethodType = op.getAccessMethodType();
        if (accessMethodType == 0) return;
        String varName = op.getPropertyName();
        VariableData var = vars.get(varName);
        if (var == null) {
            var = new VariableData(op.getPropertyInfo().getType(), op.getPropertyMultiplicity(), op.getPropertyInfo().getArrayCount(), varName);
            var.setAccessor(accessMethodType, op);
            assert var.getName().equals(varName) : var.getName() + " != " + varName;
            vars.put(varName, var);
        } else {
            if (!var.setAccessor(accessMethodType, op)) return;
            assert var.getAccessor(accessMethodType) == op;
        }

        // Test that we found the correct type
        assert var.getType() == op.getPropertyType() : getNameStatic() + "." + varName + " type=" + var.getType() + ", " + op + " propertyType="
        + op.getPropertyType();
        // Test that the 'multiplicity' flag is correct 
        assert var.getMultiplicity().equals(op.getPropertyMultiplicity()) : getNameStatic() + "." + varName + " multiplicity=" + var.getMultiplicity() + ", " + op
        + " propertyMultiplicity=" + op.getPropertyMultiplicity();
    }

    /**
     * Simple types get multiplicity "1", everything else "0..1".
     */
    public VariableData createVariable(String typeName, String name) {
        String multiplicity = JavaTypes.isSimple(typeName) ? "1" : "0..1";
        return createVariable(new TypeName(typeName), name, multiplicity);
    }

    public VariableData createVariable(Classifier type, String name) {
        return createVariable(type, name, "0..1");
    }
    
    /**
     * Updates the type and multiplicity of an existing variable with this name rather than adding
     * a duplicate; new variables have array count 0.
     */
    public VariableData createVariable(TypeRef type, String name, String multiplicity) {
        initVariables();
        VariableData var = (VariableData)variables.find2(name);
        if (var == null) {
            var = new VariableData(type, multiplicity, 0, name);
            addVariable(var);
        } else {
            var.setType(type);
            var.setMultiplicity(multiplicity);
        }
        return var;
    }

    /**
     * Reuses a zero-parameter operation of that name in this classifier, changing only its type. A
     * new one gets multiplicity "0" for void, "1" for simple types and "0..1" otherwise.
     */
    public OperationData createOperation(int access, TypeRef type, String operName) {
        OperationData op = (OperationData) findOperation(operName, 0, false);
        if (op == null) {
            op = OperationData.createFunction(type, operName);
            op.setAccess(access);
            String typeName = (type instanceof Classifier) ? ((Classifier) type).getNameStatic() : type.getName();
            String mult;

            if (typeName.equals("void")) mult = "0";
            else if (JavaTypes.isSimple (type.getName())) mult = "1";
            else mult = "0..1";
            op.setMultiplicity(mult);
            addOperation(op);
        } else {
            op.setType(type);
        }
        return op;
    }

    /**
     * Rejects a list with repeated static names before replacing anything, so ["a", "b", "a"]
     * throws at the second "a" and the old list stays. The variables list must already exist.
     */
    public void setVariables(List<Variable> newVariables) {
        if (log.isDebugEnabled()) log.debug(getNameStatic()+": variables.derivedValues="+variables.getDerivedValues());
        // Check that there are no several variables with the same name
        HashSet<String> variableNames = new HashSet<String>();
        for (Variable var : newVariables) {
            String varName = var.getNameStatic();
            if (variableNames.contains(varName)) {
                throw new IllegalArgumentException("Tried to add several variables with same name '" + varName + "' to class "
                        + getNameStatic());
            }
            variableNames.add(varName);
        }
        variables.set(newVariables);
    }
    
    /**
     * Initializes lazily first, so for imported classes the imported variables are loaded before
     * the new one joins them.
     */
    public void addVariable(Variable v) throws NameConflictException {
        if (variables == null) initVariables();
        variables.add(v);
    }

    public void removeVariable(Variable v) {
        assert variables != null : "no variables";
        variables.remove(v);
    }

    /**
     * Creates an empty list when none exists; it does not call initOperations.
     */
    public void addOperation(Operation op) throws NameConflictException {
        if (operations == null) {
            operations = new DynamicList<Operation>(this, OPERATIONS);
        }
        addSafe(operations, op);
    }

    public void addTag(Tag tag) {
        addSafe(tags, tag);
    }

    public void removeTag(Tag tag) {
        remove(tags, tag);
    }

    public Tag findTag(String tagName) {
    	return TagUtils.findTag(this, tagName);
    }

	/**
	 * Returns the existing tag of that name, or creates and adds one.
	 */
	public Tag createTag(String tagName) {
        Tag tag = findTag(tagName);
        if (tag==null) {
            tag = new Tag(tagName);
            addTag(tag);
        }
        return tag;
	}

    /**
     * The first non-annotation tag holds the Javadoc text. Null removes that tag and any other
     * text renames it, adding a new tag if none exists. Each branch returns right after changing
     * the list, so iteration never continues over a modified list.
     */
    public void setJavadoc(String javadoc) {
        if (javadoc == null) {
            for (Iterator<Tag> i = tags.getStatic().iterator(); i.hasNext(); ) {
                Tag tag = i.next();
                if (tag.isAnnotation()) continue;
                tags.remove(tag);
                return;
            }
        } else {
            for (Iterator<Tag> i = tags.getStatic().iterator(); i.hasNext(); ) {
                Tag tag = i.next();
                if (tag.isAnnotation()) continue;
                tag.setName(javadoc);
                return;
            }
            
            Tag tag = new Tag(javadoc);
            addTag(tag);
        }
    }

    public Tag[] getTags() {
        return tags.toArray(new Tag[tags.size()]);
    }

    /**
     * Designed classes get an empty list; a JavaModelException is logged and also gives an empty
     * list.
     */
    protected ArrayList<Operation> findEclipseOperations() {
        try {
            assert (getProject() != null) : "add this Classifier to a Project first";
            IType importedCode = getImportedCode();
            if (importedCode != null) {
                return initOperations(getProject(), importedCode);
            } else {
                return new ArrayList<Operation>();
            }
        } catch (JavaModelException err) {
            log.error("Could not find operations of " + getNameStatic(), err);
            return new ArrayList<Operation>();
        }
    }

    /**
     * Creates one OperationData per Eclipse method, in the order Eclipse returns them.
     */
    ArrayList<Operation> initOperations(Project project, IType type) throws JavaModelException {
        log.info(getNameStatic() + " initOperations");
        ArrayList<Operation> ops = new ArrayList<Operation>();
        IMethod[] methods = type.getMethods();
        for (int i = 0; i < methods.length; i++) {
            IMethod method = methods[i];
            assert method != null: type.getElementName()+" methods["+i+"] is null";
            OperationData op = OperationData.importJavaMethod(project, this, method);
            ops.add(op);
        }
        return ops;
    }

    /**
     * Finds the operation by the signature built from the Eclipse method and binds that method to
     * it.
     */
    public OperationData findOperation(IMethod method) throws JavaModelException {
        String signature = OperationData.buildSignature(getProject(), method);
        OperationData oper = findOperation(signature);
        if (oper!=null) oper.setEclipseMethod(method);
        return oper;
    }

    public boolean isSimpleType() {
        return JavaTypes.isSimple(getName());
    }

    public boolean isCollectionType() {
        return JavaTypes.isCollection(getFullName());
    }

    /**
     * Prefers the first type of the generated compilation unit and returns null if it is missing
     * or no longer exists; without generated code it falls back to the imported type. Any
     * exception is reported as a warning and gives null.
     */
    public IJavaElement getJavaElement() {
        ICompilationUnit generated = getGeneratedCode();
        if (generated != null) {
            IType t;
            try {
                if (generated.getTypes().length <= 0)
                    return null;
                t = generated.getTypes()[0];
                if (!t.exists())
                    return null;
                return t;
            } catch (Exception e) {
                CorePlugin.warning("getJavaElement: " + getNameStatic(), e);
                return null;
            }
        }
        return getImportedCode();
    }

    /**
     * True only for the "sessionProperty" attribute with value "javaElement" when a Java element
     * is present.
     */
    public boolean testAttribute(Object target, String name, String value) {
        if (name.equals("sessionProperty") && value.equals("javaElement")) {
            if (getJavaElement() != null) return true;
            return false;
        } else {
            return false;
        }
    }

    /**
     * Imported and sketch classes are skipped, and a missing factory is logged. The previous
     * result is passed in, so the factory can reuse it, and the new result replaces it.
     */
    void generateCode(boolean saveAll) throws Exception {
    	if (!isDesignedCode()) return;
        ClassStereotype stereotype = getClassStereotype();
        CodeFactory factory = getProject().getCodeFactory(stereotype);
        if (factory == null) {
            log.info("No code factory found for class "+ getFullName());
            return;
        }
        generated = factory.generateCode(this, generated, saveAll);
    }

    public void setCodeGenerator(AbstractCodeGenerator codeGenerator) {
        this.codeGenerator = codeGenerator;
    }

    public AbstractCodeGenerator getCodeGenerator() {
        return codeGenerator;
    }

    /**
     * Does nothing when no code has been generated.
     */
    void deleteCode(IProject eclipseProject) throws CoreException {
        if (generated != null) {
            ProgressHandler.setSubTask("Removing " + getNameStatic());
            log.info("deleteCode: Removing generated Java code: "+generated);
            generated.deleteFiles(eclipseProject);
        }
    }

    private ICompilationUnit getGeneratedCode() {
        return generated != null ? generated.getCompilationUnit() : null;
    }
    
    /**
     * Null when no code has been generated.
     */
    public List<IFile> getGeneratedFiles() {
    	IProject project = getProject().getEclipseProject();
        return generated != null ? generated.getFiles(project) : null;
    }

    /**
     * Without a code generator the class is treated as dirty.
     */
    public boolean isDirty() {
        AbstractCodeGenerator codeGenerator = getCodeGenerator();
        if (log.isDebugEnabled()) {
            if (codeGenerator == null) {
                log.debug(this+" isDirty: codeGenerator=null");
            } else if (codeGenerator.isDirty()) {
            	log.debug(this+" isDirty: codeGenerator.dirty=true");
            }
        }
        return codeGenerator == null || codeGenerator.isDirty();
    }

    public boolean isOk() {
        return getErrors().isEmpty();
    }

    public List<String> getErrors() {
        return errors.getErrors();
    }
    
    public void setError(String error) {
        errors.add(error);
    }

    public void clearError(String error) {
        errors.remove(error);
    }

    /**
     * Non-existing interfaces are collected first and removed together, so the list is not changed
     * while it is being iterated; evaluation is paused throughout and resumed in finally.
     */
    private void dontSaveDeletedInterfaces() {
    	DerivedValue.evaluatePause();
    	ArrayList<TypeRef> deleted = new ArrayList<TypeRef>();
    	try {
    		for (TypeRef iface : interfaces) {
				if (!iface.exists()) {
					deleted.add(iface);
				}
			}
    		interfaces.removeAll(deleted);
    	} finally {
    		DerivedValue.evaluateContinue();
    	}
	}
    
    /**
     * Both member lists must already exist, since their static contents are iterated without a
     * null check; the builder is created and started only on the first call.
     */
    public void start() {
        super.start();
        if (rebuild == null) {
            rebuild = new RunClassBuilder();
            rebuild.start();
        }
        for (Variable v : variables.getStatic()) {
            ((VariableData)v).start();
        }//for
        for (Object op : operations.getStatic()) {
            ((OperationData)op).start();
        }//for
    }

    /**
     * Any failure is logged as a warning rather than thrown, and a missing factory or generator
     * means there is nothing to restore.
     */
    void restoreCodeGeneration() {
        try {
            CodeFactory factory = getProject().getCodeFactory(getClassStereotype());
            if (factory == null) return;
            CodeGenerator codeGenerator = factory.getCodeGenerator(this);
            if (codeGenerator != null) codeGenerator.restore();
        } catch (Exception e) {
            log.warn("Could not restore code generation of "+getNameStatic(), e);
        }
    }

    public void stop() {
        if (rebuild != null) rebuild.stop();
    }

    /** Unregister disposed class. */
    public void dispose() {
        if (rebuild != null) rebuild.dispose();
        if (operations != null) {
            for (Object op : operations.getStatic()) {
                ((OperationData)op).dispose();
            }//for
        }
        if (variables != null) {
            for (Variable v : variables.getStatic()) {
                ((VariableData)v).dispose();
            }//for
        }
        super.dispose();
    }

    /** Clear the old code factory and build this class with the code factory of its stereotype. */
    private class RunClassBuilder extends DerivedValue {
        private CodeFactory factory;

        public RunClassBuilder() {
            super(null, "RunClassBuilder");
        }

        protected void evaluate() {
            long time = System.currentTimeMillis();
            if (log.isDebugEnabled()) log.debug(getSource() + " -> " + this + " " + ClassifierData.this.getNameStatic());

            Project project = ClassifierData.this.getProject();
            // Without a project nothing happens, and the remembered factory stays unchanged.
            if (project == null) return;
            CodeFactory oldFactory = factory;
            ClassifierData cl = ClassifierData.this;
            ClassStereotype newStereotype = cl.getClassStereotype();
            factory = project.getCodeFactory(newStereotype);

            // Clearing runs with evaluation paused and resumed in finally, the same pattern as the
            // other pause blocks; building runs afterwards outside the pause.
            evaluatePause();
            try {
                
            if (oldFactory != null) {
                // Remove extensions from old factory
                oldFactory.clear(cl);
                if (log.isDebugEnabled()) log.debug("RunClassBuilder after clear: " + (System.currentTimeMillis() - time) + " ms");
            }

            } finally {
                evaluateContinue();
            }
            
            if (factory != null) {
                if (log.isDebugEnabled()) log.debug("RunClassBuilder before build: " + (System.currentTimeMillis() - time) + " ms");
                factory.build(cl);
                if (log.isDebugEnabled()) log.debug("RunClassBuilder after build: " + (System.currentTimeMillis() - time) + " ms");
            }
        }
    }

    /** Class that keeps a name of another diagram element.
     * The other diagram element is found in the project based on name.
     * The name is stored, and used to test whether find needs to be done (causing lower lever inspection).
     * This makes operation faster.
     */
    private class ClassRef {
        private String refName;
        private TypeRef refClass;

        public ClassRef() {
        }

        /** Find class with the given name. */
        public TypeRef find(String aName) {
            if (!sameName(aName)) {
                refName = aName;
                if (refName == null)
                    refClass = null;
                else
                    refClass = findClassifier(aName);
            }
            return refClass;
        }

        /**
         * Null-safe equality: two nulls match, a null and a non-null do not.
         */
        private boolean sameName(String aName) {
            if (aName == null) {
                if (refName == null)
                    return true;
                else
                    return false;
            }
            return aName.equals(refName);
        }
    }

    public static class XStreamConverter extends GeneralXStreamConverter<ClassifierData> {
        public XStreamConverter() {
            super(ClassifierData.class);
        }

        /**
         * Before writing, interfaces that no longer exist are removed from the object itself. The
         * "imported" flag is written when the type is known or still pending, and variables are
         * written only when the list exists and is not empty.
         */
        protected void marshal(ClassifierData org, XStreamWriter out) {
            super.marshal(org, out);
            org.dontSaveDeletedInterfaces();
            out.write(org.interfaces);
            out.write(org.tags);
            out.writeBooleanIfTrue("imported", org.importedCode!=null || org.findImportedCode);
            
            // Don't write empty variables
        	DataList<Variable> varList = org.variables;
            if (varList != null && !varList.getStatic().isEmpty()) {
            	out.writeObject(varList.getName(), varList.getStatic());
            }
            out.write(org.operations);
            out.writeObject("generatedFiles", org.generated);
        }

        /**
         * Reads back in the order marshal writes. Tags are reattached to the new object, and the
         * "imported" flag becomes a pending lookup, so the Eclipse type is resolved on first use.
         */
        protected void unmarshal(ClassifierData dup, XStreamReader in) {
            super.unmarshal(dup, in);
            dup.interfaces = in.readDynamicList(dup, INTERFACES);
            dup.tags.unmarshal(dup, in);
            for (Tag tag : dup.tags.getStatic()) {
                tag.setSuperior(dup);
            }
            dup.findImportedCode = in.readBoolean("imported", false);
            dup.variables = in.readDataList(dup, VARIABLES);
            dup.operations = in.readDynamicList(dup, OPERATIONS);
            dup.generated = in.readObject(dup, "generatedFiles", Generated.class);
        }
    }
}
