package com.galberio.codegen;

import com.galberio.actions.ErrorHandler;
import com.galberio.commons.ui.dialogs.ErrorDialogHandler;
import com.galberio.commons.ui.progress.ProgressHandler;
import com.galberio.core.MemberData;
import com.galberio.core.OperationData;
import com.galberio.core.Project;
import com.galberio.core.Tag;
import com.galberio.core.TagParameter;
import com.galberio.core.TypeRef;
import com.galberio.core.Variable;
import com.galberio.core.VariableData;
import com.galberio.core.plugin.CorePlugin;
import com.galberio.dynamic_util.StringUtil;
import com.galberio.util.NamedObjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.PackageDeclaration;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.QualifiedType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.TagElement;
import org.eclipse.jdt.core.dom.TextElement;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeLiteral;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jface.text.Document;
import org.eclipse.text.edits.TextEdit;

/**
 * Generate Java AST and store into a file. <p> Strategy: <ol>
 * <li>Parse the file (which may be empty) into an AST and keep the AST.</li>
 * <li>Add new methods and fields to the AST, but reuse existing methods and
 * fields.</li> <li>Tag all generated methods and fields in the javadoc, so
 * they can be recognized and updated later.</li> <li>Remove old generated
 * methods and fields that have not been reused.</li> </ol>
 */
public abstract class ASTBuilder {
    private static final Logger log = Logger.getLogger(ASTBuilder.class);

    private static ErrorHandler errorHandler = NamedObjects.getInstance().create(ErrorHandler.class,
            ErrorDialogHandler.class);

    /**
     * Stored without '@'. javadocTag adds it when writing the tag.
     */
    private static final String GENERATED_TAG = "generated";

    /** Set to false to generate code before Java 5. */
    boolean generateJava5 = true;

    static final boolean FORCE = true; // for save(FORCE);

    /**
     * JLS3 provides the modifier lists, annotations and parameterized types this builder uses.
     */
    private final int javaLevel = AST.JLS3;

    private String generatedTag = GENERATED_TAG;

    private ICompilationUnit cu;

    /** Keeps the entire file contents. */
    private Document doc;

    /** The set of member methods and fields that existed before we started. */
    private List oldMembers;

    /**
     * If non-null, then the source to parse, instead of reading from
     * the file.
     */
    private String source;

    protected AST ast;

    /** The entire compilation unit. */
    protected CompilationUnit compilationUnit;

    /** The single 'public class name' type declaration. */
    private TypeDeclaration currentType;

    private MethodDeclaration currMethod;

    private NormalReverseEngineering reverseEngineering = new NormalReverseEngineering();

    public void mockAST() {
        // This creates a bare AST without a compilation unit, so methods that use compilationUnit
        // or currentType are not available after it.
        ast = AST.newAST(AST.JLS3);
    }

    private void setCurrentType(TypeDeclaration t) {
        currentType = t;

        if (t != null)
            oldMembers = new LinkedList(t.bodyDeclarations());
        else
            oldMembers = null;
    }

    /**
     * The 'public class name' type this code generator mainly works with.
     *
     * @return the type or null.
     */
    protected TypeDeclaration currentType() {
        return currentType;
    }

    /**
     * The currently ongoing method.
     */
    protected MethodDeclaration currentMethod() {
        return currMethod;
    }

    void setCurrentMethod(MethodDeclaration d) {
        currMethod = d;
    }

    protected ASTBuilder(ICompilationUnit cu) throws JavaModelException {
        this();
        this.cu = cu;
        // initDocument calls the overridable analyzeCode during construction as well.
        initDocument();
    }

    /**
     * Creates a code generator for a file which may or may not exist yet.
     *
     * @param srcRoot   source root folder in which packages are organized.
     * @param fullName  fully qualified name of main class that we work with
     */
    protected ASTBuilder(IPackageFragmentRoot srcRoot, String fullName) throws JavaModelException {
        this();

        int lastDot = fullName.lastIndexOf('.');
        String typeName = (lastDot >= 0) ? fullName.substring(lastDot + 1) : fullName;
        // Only the simple name comes from fullName. The package comes from getPackageName, which
        // runs here during construction, before any subclass field is initialized. Example:
        // "a.b.Order" gives "Order.java".
        IPackageFragment pack = createPackage(srcRoot);

        // Create file.
        cu = pack.getCompilationUnit(typeName + ".java");

        initDocument();
    }

    protected ASTBuilder() {
    }

    public void setGeneratedTag(String tag) {
        generatedTag = tag;
    }

    private void initDocument() throws JavaModelException {
        // A unit that does not exist yet is parsed as an empty document.
        if (cu.exists())
            doc = new Document(cu.getSource());
        else
            doc = new Document();
        analyzeCode(doc);
    }

    /**
     * Save the changes made to AST to the file. Old generated members that
     * were not reused are removed first.
     *
     * @param monitor   progress handling
     */
    public void save(IProgressMonitor monitor) throws JavaModelException {
        // This has to run before storeCode, because the rewrite only writes changes already
        // recorded on the AST. Members removed later would stay in the file.
        removeOldGeneratedMembers();
        storeCode(doc);
        // The file is created only here. Its contents are the rewritten document, and FORCE lets
        // the save proceed.
        if (!cu.exists()) {
            String fileName = getTypeName() + ".java";
            IPackageFragment codePackage = (IPackageFragment) cu.getParent();
            codePackage.createCompilationUnit(fileName, doc.get(), FORCE, monitor);
            codePackage.save(monitor, FORCE);
        } else {
            // An existing file's buffer is replaced as a whole by the rewritten document.
            cu.getBuffer().setContents(doc.get());
            cu.save(monitor, FORCE);
        }
    }

    protected void analyzeCode(Document doc) {
        ASTParser parser = ASTParser.newParser(javaLevel); // javadoc can be null if AST level is 2 (too old)
        parser.setSource(doc.get().toCharArray());
        compilationUnit = (CompilationUnit) parser.createAST(null);
        // Recording must start right after parsing and before any node changes. storeCode later
        // turns the recorded changes into text edits against this same document, so doc must still
        // hold exactly the parsed text at that point.
        compilationUnit.recordModifications();
        ast = compilationUnit.getAST();
    }

    /**
     * Parse a partial Java file consisting of 0 or more statements.
     *
     * @param fragment  statements to parse.
     * @return          a block with the parsed fragment.
     */
    protected Block reverseEngineerStatements(String fragment) {
        return reverseEngineering.reverseEngineerStatements(ast, fragment);
    }

    public ICompilationUnit getCompilationUnit() {
        return cu;
    }

    public TypeDeclaration getType() {
        return currentType();
    }

    public abstract String getTypeName();

    public abstract String getPackageName();

    /**
     * Build any java package that is missing and needed for our class.
     *
     * @return the package.
     */
    protected IPackageFragment createPackage(IPackageFragmentRoot srcRoot) throws JavaModelException {
        IProgressMonitor monitor = ProgressHandler.getCurrent();
        // An existing package is returned as it is. Failure to get one ends in a RuntimeException.
        IPackageFragment newPackage = srcRoot.createPackageFragment(getPackageName(), FORCE, monitor);
        if (newPackage != null && newPackage.exists())
            return newPackage;
        throw new RuntimeException("Could not create package '" + getPackageName() + "'");
    }

    public void buildPackageDeclaration() {
        String packName = getPackageName();
        // The default package has an empty name and gets no package declaration.
        if (packName.length() > 0) {
            PackageDeclaration pkg = ast.newPackageDeclaration();
            pkg.setName(name(packName));
            compilationUnit.setPackage(pkg);
        }
    }

    /**
     * Write the contents of the AST to the document.
     */
    public void storeCode(Document doc) {
        // The edits are computed from changes recorded since analyzeCode and applied to doc in
        // place. Any failure is rethrown unchecked.
        TextEdit edits = compilationUnit.rewrite(doc, null);
        try {
            edits.apply(doc);
        } catch (Exception e) {
            throw new RuntimeException("Internal error generating code.", e);
        }
    }

    /**
     * Has this entire type been generated by us?
     *
     * @param type
     *            JDT AST element.
     * @return true if the type is generated.
     */
    public boolean isGenerated(TypeDeclaration type) {
        Javadoc javadoc = type.getJavadoc();
        if (JavadocTagGenerator.findTagElement(javadoc, generatedTag) != null)
            return true;
        else
            return false;
    }

    public boolean isGenerated(BodyDeclaration member) {
        Javadoc javadoc = member.getJavadoc();
        if (JavadocTagGenerator.findTagElement(javadoc, generatedTag) != null)
            return true;
        else
            return false;
    }

    /**
     * Determine class name from the file name.
     *
     * @param file the file (which may not exist).
     *
     * @return the base file name without the ".java" suffix.
     */
    protected String getClassName(ICompilationUnit file) {
        if (file != null) {
            String fileName = file.getElementName();
            // This strips the last five characters. Example: "Order.java" gives "Order". The name
            // must end with ".java".
            return fileName.substring(0, fileName.length() - ".java".length());
        } else
            return null;
    }

    /**
     * Set source to parse instead of reading from the normal file system. The
     * source takes precedence over any contents on disk. Typically used to
     * create default code that does not reside on disk.
     *
     * @param src code to parse
     */
    public void setSource(String src) {
        source = src;
    }

    /**
     * Document with the entire code of the file we are working with.
     *
     * @param file file we read from.
     * @return the document or a newly created document (if the file did not yet exist).
     */
    protected Document getSource(ICompilationUnit file) throws JavaModelException {
        // An explicit source wins, then an existing file, then an empty document.
        if (source != null) {
            return new Document(source);
        } else if (file != null && file.exists()) {
            Document doc = new Document(file.getSource());
            return doc;
        } else {
            return new Document();
        }
    }

    protected TypeDeclaration findType(String typeName) {
        for (Iterator i = compilationUnit.types().iterator(); i.hasNext();) {
            TypeDeclaration aType = (TypeDeclaration) i.next();
            String aTypeName = aType.getName().getIdentifier();
            if (typeName.equals(aTypeName)) {
                // This also takes a fresh member snapshot. No match clears both the type and the
                // snapshot.
                setCurrentType(aType);
                return aType;
            }
        }

        setCurrentType(null);
        return null;
    }

    /**
     * Add the single 'public class' type to the AST.
     */
    public TypeDeclaration type() {
        return type(false);
    }

    /**
     * Adds the 'public class' type to the AST, or reuses an existing one.
     */
    public TypeDeclaration type(boolean isInterface) {
        currentType = findType(getTypeName());
        if (currentType != null) {
            // A reused type takes the requested class or interface kind, keeping its members.
            currentType.setInterface(isInterface);
            return currentType; // reuse the old one
        } else {
            // Create a new type declaration.
            currentType = ast.newTypeDeclaration();
            currentType.setInterface(isInterface);
            currentType.setName(simpleName(getTypeName()));
            // The javadoc must exist before the generated tag is added.
            buildComment(currentType);
            addGeneratedTag(currentType);

            compilationUnit.types().add(currentType);
            // A brand-new type has no earlier members, so nothing is removed on save.
            oldMembers = null;
            return currentType;
        }
    }

    /**
     * Builds type used for variables and method parameters. Arrays are
     * represented by the type being an array of the referred type. Simple types
     * (int, double and so on) are represented by their Java type (i.e.
     * "boolean").
     */
    public Type type(TypeRef c) {
        String name = localName(c);
        return ASTUtil.buildElementType(ast, name);
    }

    protected void setPrivate(BodyDeclaration member) {
        Modifier mod = ast.newModifier(Modifier.ModifierKeyword.PRIVATE_KEYWORD);
        addModifier(member, mod);
    }

    public void setPublic(BodyDeclaration member) {
        Modifier mod = ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD);
        addModifier(member, mod);
    }

    protected void setPublicAbstract(BodyDeclaration member) {
        Modifier mod;

        mod = ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD);
        addModifier(member, mod);

        mod = ast.newModifier(Modifier.ModifierKeyword.ABSTRACT_KEYWORD);
        addModifier(member, mod);
    }

    protected void setAccessAndReflectModifiers(BodyDeclaration member, int access, int modifiers) {
        setAccessAndJdtModifiers(member, reflectToJDTModifiers(access), reflectToJDTModifiers(modifiers));
    }

    /**
     * Set the access modifiers and any other modifiers (static, synchronized,
     * final) for a property, method or type.
     *
     * @param access    access (public, protected or private).
     * @param modifiers any other modifiers (static, final, synchronized).
     * @see Modifier
     */
    public void setAccessAndJdtModifiers(BodyDeclaration member, int access, int modifiers) {
        List modifierList = member.modifiers();
        ArrayList<Modifier> toRemove = new ArrayList<Modifier>();

        List newModifiers = ast.newModifiers(access | modifiers);

        // Every access keyword and every static, final, abstract, synchronized, transient and
        // volatile keyword is removed first. Annotations and any other modifiers stay where they
        // are. Example: access PUBLIC with modifiers STATIC | FINAL gives "public static final".
        for (Object obj : modifierList) {
            if (obj instanceof Modifier) {
                Modifier m = (Modifier) obj;
                if (m.isPublic() || m.isPrivate() || m.isProtected()) {
                    toRemove.add(m);
                } else if (m.isStatic() || m.isFinal() || m.isAbstract() || m.isSynchronized() || m.isTransient()
                        || m.isVolatile()) {
                    toRemove.add(m);
                }
            }
        }
        modifierList.removeAll(toRemove);
        // New keywords are appended after whatever is left, so annotations kept at the front stay
        // ahead of them.
        modifierList.addAll(newModifiers);
    }

    ParameterizedType createGenericType(Type baseType, String genericParameter) {
        // Example: base List with "String" gives List<String>. There is exactly one type argument.
        ParameterizedType parameterizedType = ast.newParameterizedType(baseType);
        Type typeParameter = ASTUtil.buildType(ast, genericParameter);
        parameterizedType.typeArguments().add(typeParameter);
        return parameterizedType;
    }

    public String shortTypeName(MemberData member) {
        return shortTypeName(member.getTypeFullName());
    }

    public String shortTypeName(String type) {
        return shortTypeName(type, getPackageName());
    }

    /**
     * Removes java.lang and local package prefixes.
     *
     * @param type      a type name.
     * @param packName  local package name.
     * @return the shortened type name, or the type name unchanged.
     */
    public static String shortTypeName(String type, String packName) {
        // Example: "java.lang.String" gives "String", and "com.x.Foo" in package "com.x" gives
        // "Foo". "java.util.List" is unchanged. Null, empty and undotted names are returned as
        // they are.
        if (type == null || type.equals("") || type.indexOf('.') < 0)
            return type; // Already short (simple names, no package)
        int ix = type.lastIndexOf('.');
        String typePackage = type.substring(0, ix);

        // Check java.lang and local package
        String packs[] = { "java.lang", packName };
        for (int i = 0; i < packs.length; i++) {
            if (packs[i] != null && packs[i].equals(typePackage))
                return type.substring(ix + 1);
        }

        return type;
    }

    protected Expression fieldAccess(String name, boolean isStatic) {
        if (isStatic) {
            // A static field is referenced by its bare name, and an instance field through this.
            return simpleName(name);
        } else {
            return fieldAccess(name);
        }
    }

    /**
     * Reference a normal field, which must be qualified with 'this.'
     */
    public Expression fieldAccess(String name) {
        FieldAccess fieldAccess = ast.newFieldAccess();
        fieldAccess.setExpression(ast.newThisExpression());
        fieldAccess.setName(simpleName(name));
        return fieldAccess;
    }

    /**
     * Copies a method prototype to a new AST. The new method will not have any
     * statements. It will reuse the old method.
     * <p>
     * To fill in the statements, build a new block and add it the method.
     *
     * @param original  existing method prototype.
     * @return  new method prototype (or null if none should be generated here).
     */
    public MethodDeclaration method(MethodDeclaration original) {
        MethodDeclaration method = null;
        setCurrentMethod(null);

        // Find an old method to reuse, if any.
        String name = original.getName().getIdentifier();
        MethodDeclaration oldMethod = findOldMethod(name);
        if (oldMethod != null) {
            // A reused method keeps its place and its body. Its throws list is cleared so the copy
            // below leaves exactly the prototype's exceptions. A same-named method without the tag
            // was written by hand, and the caller gets null.
            if (isGenerated(oldMethod)) {
                method = oldMethod; // reuse this method
                setCurrentMethod(oldMethod);
                method.thrownExceptions().clear();
            } else {
                // Not generated by us, so the user has written it: leave it alone.
                return null;
            }
        } else {
            method = ast.newMethodDeclaration();
            setCurrentMethod(method);
            method.setName(simpleName(name));
        }
        List orgExceptions = original.thrownExceptions();
        for (Iterator i = orgExceptions.iterator(); i.hasNext();) {
            Name aName = (Name) i.next();
            Name copy = (Name) ASTNode.copySubtree(ast, aName);
            method.thrownExceptions().add(copy);
        }
        // Nodes of the prototype belong to another AST and must be deep-copied into this one
        // before they can be attached.
        Type returnType = (Type) ASTNode.copySubtree(ast, original.getReturnType2());
        method.setReturnType2(returnType);

        // Copy parameters. I copy the AST, instead of just copying names, since
        // they may be anonymous classes and other funky stuff.
        method.parameters().clear();
        for (Iterator i = original.parameters().iterator(); i.hasNext();) {
            SingleVariableDeclaration orgParam = (SingleVariableDeclaration) i.next();
            ASTNode param = ASTNode.copySubtree(ast, orgParam);
            method.parameters().add(param);
        }

        // Add method to the class.
        addOrReplace(currentType().bodyDeclarations(), oldMethod, method);

        // javadoc comment in /** ... */ placed before method.
        buildComment(method, oldMethod);
        addGeneratedTag(method);
        return method;
    }

    /**
     * Look for an old (pre existing) method with the name <code>name</code>.
     * Used to see if a method from disk already exists. If so, we reuse it,
     * instead of replacing it with a newly generated one.
     * <p>
     * Will auto remove the found method from the old members.
     *
     * @param name  the method name we are looking for or 'null' if you are
     *              looking for a constructor.
     * @return      the found old method or 'null'.
     */
    protected MethodDeclaration findOldMethod(String name) {
        if (oldMembers == null)
            return null;

        Iterator i = oldMembers.iterator();
        while (i.hasNext()) {
            BodyDeclaration aMember = (BodyDeclaration) i.next();
            if (aMember.getNodeType() == ASTNode.METHOD_DECLARATION) {
                MethodDeclaration aMethod = (MethodDeclaration) aMember;
                if (name != null) {
                    String aMethodName = aMethod.getName().getIdentifier();
                    if (name.equals(aMethodName)) {
                        // Removing from the list during iteration is allowed here only because the
                        // method returns at once and never advances the iterator again.
                        oldMembers.remove(aMethod);
                        return aMethod;
                    }
                } else if (aMethod.isConstructor()) {
                    // With a null name the first constructor found is taken, whatever its
                    // parameters.
                    oldMembers.remove(aMethod);
                    return aMethod;
                }
            }
        }
        return null;
    }

    /**
     * Adds a report that the method throws an exception. If not, the generated
     * code will not compile (due to java's pedantic exception scheme).
     *
     * @param method    method to add a throws name to.
     * @param name      fully qualified name of exception.
     */
    public final void addException(MethodDeclaration method, String name) {
        if (findException(method, name) != null)
            return; // already there
        // The exception is stored under its shortened name, so java.lang and same-package prefixes
        // are dropped.
        method.thrownExceptions().add(shortName(name));
    }

    private Name findException(MethodDeclaration method, String name) {
        for (Iterator i = method.thrownExceptions().iterator(); i.hasNext();) {
            Name anException = (Name) i.next();
            String aName = ASTUtil.nameToString(anException);
            if (name.equals(aName))
                return anException;
        }
        return null;
    }

    /**
     * Look for a field that exists before the ast generator ran.
     * <p>
     * Will auto remove the found field from the current set.
     *
     * @return the found field (or null)
     */
    FieldDeclaration findOldField(String name) {
        if (oldMembers == null)
            return null;

        Iterator i = oldMembers.iterator();
        while (i.hasNext()) {
            BodyDeclaration aMember = (BodyDeclaration) i.next();
            if (aMember.getNodeType() == ASTNode.FIELD_DECLARATION) {
                FieldDeclaration aField = (FieldDeclaration) aMember;
                // Only the first fragment's name is compared. "int a, b;" is found under "a" but
                // never under "b".
                VariableDeclarationFragment fragment = (VariableDeclarationFragment) aField.fragments().get(0);
                String aFieldName = fragment.getName().getIdentifier();
                if (name.equals(aFieldName)) {
                    oldMembers.remove(aField);
                    return aField;
                }
            }
        }
        return null;
    }

    public static String accessorName(String prefix, String baseName) {
        // Example: ("get", "count") gives "getCount". An empty baseName throws
        // StringIndexOutOfBoundsException.
        return prefix + Character.toUpperCase(baseName.charAt(0)) + baseName.substring(1);
    }

    public static String getterName(String propertyType, String propertyName) {
        // is or get: boolean isBoolean = true.
        String prefix = (propertyType.equals("boolean") ? "is" : "get");
        return accessorName(prefix, propertyName);
    }

    public static String setterName(String propertyName) {
        return accessorName("set", propertyName);
    }

    /**
     * Put the new element into the list at the same place as the old element.
     *
     * @param list          list the element is in.
     * @param oldElement    the element to replace or 'null' if there is no element to replace.
     *
     * @param newElement    the replacement.
     */
    protected static void addOrReplace(List list, Object oldElement, Object newElement) {
        // The same node is already in place. An oldElement that is not in the list gives index -1,
        // and set then throws.
        if (oldElement == newElement)
            return;
        if (oldElement != null) {
            int pos = list.indexOf(oldElement);
            list.set(pos, newElement);
        } else {
            // A new field goes before the first non-field, i.e. after the leading run of fields.
            // Example: for [field, field, method] it lands at index 2. For an empty or all-field
            // list it is appended, like every other element.
            if (newElement instanceof FieldDeclaration) {
                // add field - Put it in an appropriate place after other fields
                for (int index = 0; index < list.size(); ++index) {
                    Object element = list.get(index);
                    if (!(element instanceof FieldDeclaration)) {
                        list.add(index, newElement);
                        return;
                    }
                }

            }
            list.add(newElement);
        }
    }

    /**
     * Creates a new simple name (without package).
     *
     * @param name
     *            simple name to include.
     * @return a simple name.
     */
    public SimpleName simpleName(String name) {
        try {
            // Invalid identifiers still yield a name. A keyword such as "class" gives
            // "ILLEGAL_IDENTIFIER_class", and a name invalid even with the prefix, such as "a-b",
            // gives the bare marker.
            return ast.newSimpleName(name);
        } catch (IllegalArgumentException e) {
            try {
                return ast.newSimpleName("ILLEGAL_IDENTIFIER_" + name);
            } catch (IllegalArgumentException e2) {
                return ast.newSimpleName("ILLEGAL_IDENTIFIER");
            }
        }
    }

    /**
     * Creates a name with java.lang and local package prefixes removed.
     *
     * @param name  fully qualified java type.
     * @return a simple or qualified name.
     */
    public Name shortName(String name) {
        return name(shortTypeName(name));
    }

    /**
     * Returns the name created from the dotted name.
     *
     * @param name  fully qualified java type.
     * @return type name (possibly a simple name).
     */
    public Name name(String name) {
        String nameParts[] = ASTUtil.nameElements(name);
        try {
            return ast.newName(nameParts);
        } catch (IllegalArgumentException e) {
            try {
                // Only the first part is kept under the marker. If even that is invalid, the whole
                // name is reported.
                return ast.newName("ILLEGAL_NAME_" + nameParts[0]);
            } catch (IllegalArgumentException e2) {
                throw new IllegalArgumentException("Illegal name '" + name + "'");
            }
        }
    }

    /**
     * Builds an empty javadoc comment for the declaration.
     *
     * @param decl new class, method, field or other javadoc-able item.
     */
    protected void buildComment(BodyDeclaration decl) {
        buildComment(decl, null);
    }

    /**
     * Builds an empty javadoc comment for the declaration.
     *
     * @param decl      new class, method, field or other javadoc-able item.
     * @param oldDecl   old declaration or null.
     */
    void buildComment(BodyDeclaration decl, BodyDeclaration oldDecl) {
        Javadoc javadoc = copyOldJavadoc(oldDecl);
        if (javadoc == null)
            javadoc = ast.newJavadoc();
        decl.setJavadoc(javadoc);
    }

    /**
     * Add the generated tag to the javadoc to show that the member was
     * generated by us. We can later use this tag to remove generated
     * methods/fields that are no longer generated.
     *
     * @param decl
     *            method/field/type to add the tag to.
     */
    void addGeneratedTag(BodyDeclaration decl) {
        javadocTag(decl, generatedTag);
    }

    /**
     * Makes a copy of the existing javadoc comment. The user may have added
     * information to it.
     *
     * @param oldDecl
     *            old class/member declaration or null.
     * @return copy of javadoc in the old declaration or null if an old declaration was not found.
     */
    private Javadoc copyOldJavadoc(BodyDeclaration oldDecl) {
        if (oldDecl == null || oldDecl.getJavadoc() == null)
            return null;

        return (Javadoc) TagElement.copySubtree(ast, oldDecl.getJavadoc());
    }

    /**
     * Add/Update a tag without text to a member/class.
     */
    protected TagElement javadocTag(BodyDeclaration decl, String tagName) {
        return javadocTag(decl, tagName, null);
    }

    /**
     * Add/Update a tag to a member/class.
     *
     * @param tagName   the name of the tag.
     * @param tagText   the text for the tag or 'null' if no text.
     * @return  the tag.
     */
    public TagElement javadocTag(BodyDeclaration decl, String tagName, String tagText) {
        // Tags are stored with a leading '@'. An empty tagName throws
        // StringIndexOutOfBoundsException here. decl must already have a javadoc.
        if (tagName.charAt(0) != '@')
            tagName = '@' + tagName; // Add leading '@' to all tags

        // lookup old tag with the same name
        TagElement old = JavadocTagGenerator.findTagElement(decl.getJavadoc(), tagName);

        // Create new tag.
        TagElement tag = ast.newTagElement();
        tag.setTagName(tagName);
        if (tagText != null) {
            TextElement text;
            text = ast.newTextElement();
            text.setText(tagText);
            tag.fragments().add(text);
        }

        // Replace the old tag, or add the new one.
        addOrReplace(decl.getJavadoc().tags(), old, tag);

        return tag;
    }

    /**
     * Removing any old methods/fields that has been tagged with old generated
     * code. That is all methods and fields which are not reused and has the
     * auto-generated tag.
     */
    public void removeOldGeneratedMembers() {
        if (oldMembers == null)
            return;

        Iterator i = oldMembers.iterator();
        while (i.hasNext()) {
            BodyDeclaration m = (BodyDeclaration) i.next();
            // Only methods and fields are removed. Types and other members stay even when tagged.
            if ((m instanceof MethodDeclaration || m instanceof FieldDeclaration) && isGenerated(m)) {
                currentType().bodyDeclarations().remove(m);
            }
        }
    }

    public void addInterface(String interfaceName) {
        addType(currentType().superInterfaceTypes(), interfaceName);
    }

    protected Annotation addMarkerAnnotation(BodyDeclaration typeOrMember, String type) {
        List modifiers = typeOrMember.modifiers();
        for (Object m : modifiers) {
            if (m instanceof Annotation) {
                Annotation annotation = (Annotation) m;
                Name typeName = annotation.getTypeName();
                String name = ASTUtil.nameToString(typeName);
                // Names are compared as written, so "Entity" and "a.b.Entity" count as different
                // annotations.
                if (type.equals(name))
                    return annotation; // Already in use
            }
        }

        Annotation annotation = ast.newMarkerAnnotation();
        annotation.setTypeName(ASTUtil.buildName(ast, type));
        addAnnotation(typeOrMember, annotation);
        return annotation;
    }

    /**
     * Add or reuse (the same annotation) an annotation to a member or a type.
     *
     * @param typeOrMember  member or type to annotate.
     * @param type          the fully qualified name of the annotation.
     * @return              the annotation for access (it is a reused existing annotation if it exists).
     */
    protected NormalAnnotation addNormalAnnotation(BodyDeclaration typeOrMember, String type) {
        List modifiers = typeOrMember.modifiers();
        for (Object m : modifiers) {
            // Only normal annotations are matched. A marker of the same name is not reused, and a
            // normal annotation is added next to it.
            if (m instanceof NormalAnnotation) {
                NormalAnnotation annotation = (NormalAnnotation) m;
                Name typeName = annotation.getTypeName();
                String name = ASTUtil.nameToString(typeName);
                if (type.equals(name))
                    return annotation; // Already in use
            }
        }

        NormalAnnotation annotation = createAnnotation(typeOrMember, type);
        return annotation;
    }

    private NormalAnnotation createAnnotation(BodyDeclaration typeOrMember, String type) {
        NormalAnnotation annotation = ast.newNormalAnnotation();
        annotation.setTypeName(ASTUtil.buildName(ast, type));
        addAnnotation(typeOrMember, annotation);
        return annotation;
    }

    /**
     * Adds an annotation to a member. The annotations are automatically ordered
     * so that they come before any other modifiers (public/static/final, and
     * others).
     *
     *
     * @param typeOrMember  member/type to annotate.
     * @param element       annotation to add
     */
    private void addAnnotation(BodyDeclaration typeOrMember, Annotation element) {
        List list = typeOrMember.modifiers();
        for (int i = 0; i < list.size(); i++) {
            Object modifier = list.get(i);
            if (!(modifier instanceof Annotation)) {
                // Inserted before the first keyword, so annotations stay ahead of
                // public/static/final. It is appended when the list holds only annotations or is
                // empty.
                list.add(i, element); // before first non-annotation
                return;
            }
        }
        list.add(element); // No normal modifiers, so just add the annotation.
    }

    /**
     * Removes any annotations on a member/type element. Subclasses should
     * override <code>getAnnotationPrefix()</code> to restrict which annotations
     * to remove as there may be other annotations (not generated code to deal
     * with).
     *
     * @param classOrMember
     *            module or member to remove annotations from.
     */
    protected final void removeAnnotations(BodyDeclaration classOrMember) {
        String namePrefix = getAnnotationPrefix();
        List modifiers = classOrMember.modifiers();
        List<Annotation> found = findAnnotations(classOrMember);
        modifiers.removeAll(found);
    }

    /**
     * Prefix of the annotation names handled by this generator. Subclasses
     * can override this method.
     *
     * @return null in the default implementation, meaning all annotations.
     */
    protected String getAnnotationPrefix() {
        return null;
    }

    protected List<Annotation> findAnnotations(BodyDeclaration classOrMember) {
        String namePrefix = getAnnotationPrefix();
        ArrayList<Annotation> found = new ArrayList();
        List modifiers = classOrMember.modifiers();
        for (Object m : modifiers) {
            if (m instanceof Annotation) {
                Annotation annotation = (Annotation) m;
                Name typeName = annotation.getTypeName();
                String annotationName = ASTUtil.nameToString(typeName);

                // The prefix is compared as text with startsWith. A null prefix selects every
                // annotation.
                if (namePrefix == null || annotationName.startsWith(namePrefix)) {
                    found.add(annotation);
                }
            }
        }
        return found;
    }

    protected void addAnnotationParam(NormalAnnotation annotation, String tagName, String name, Expression value) {
        // Find old parameter, if it exists.
        for (Object v : annotation.values()) {
            MemberValuePair mvp = (MemberValuePair) v;
            String mvpName = ASTUtil.nameToString(mvp.getName());
            // A null name targets the default parameter, which is the pair named "value".
            if (name == null) {
                // Default 'value' parameter
                if (mvpName == null || mvpName.equals("value")) {
                    setAnnotationParamValue(mvp, value);
                    return;
                }
            } else // Named parameter
            if (name.equals(mvpName)) {
                setAnnotationParamValue(mvp, value);
                return;
            }
        }

        // Not an old parameter, so create a new parameter ('value' by default).
        if (name == null)
            name = "value";

        MemberValuePair valuePair = ast.newMemberValuePair();
        valuePair.setName(simpleName(name));
        valuePair.setValue(value);
        annotation.values().add(valuePair);
        if (log.isDebugEnabled())
            log.debug("createAnnotationParam: " + annotation);
    }

    private void setAnnotationParamValue(MemberValuePair mvp, Expression value) {
        // The same node is already attached to this pair, so there is nothing to do.
        if (value == mvp.getValue()) {
            return; // the old and the new value is the same
        } else if (value instanceof ArrayInitializer && mvp.getValue() instanceof ArrayInitializer) {
            ArrayInitializer currValue = (ArrayInitializer) mvp.getValue();
            ArrayInitializer newValue = (ArrayInitializer) value;

            // Merge the arrays. Add new elements to old array.
            while (!newValue.expressions().isEmpty()) {
                // Each element is taken out of the new array before it is added to the old one,
                // since an AST node can have only one parent. Elements already present are not
                // filtered out.
                Expression element = (Expression) newValue.expressions().remove(0);
                currValue.expressions().add(element);
            }
        } else {
            // Simple replacement for new value.
            mvp.setValue(value);
        }
    }

    protected void addModifier(BodyDeclaration member, Modifier mod) {
        for (Object m : member.modifiers()) {
            if (m instanceof Modifier) {
                Modifier mod2 = (Modifier) m;
                // A keyword already present is not added twice. Otherwise keywords are appended in
                // call order, so setPublicAbstract gives "public abstract".
                if (mod2.getKeyword().equals(mod.getKeyword()))
                    return;
            }
        }
        member.modifiers().add(mod);
    }

    protected void addType(List types, String name) {
        for (Object t : types) {
            Type type = (Type) t;
            // Types are compared by their source text, so short and fully qualified spellings
            // differ.
            if (name.equals(ASTUtil.typeToString(type)))
                return; // Already in use
        }
        types.add(ASTUtil.buildType(ast, name));
    }

    protected void removeInterface(String interfaceName) {
        removeType(currentType().superInterfaceTypes(), interfaceName);
    }

    protected void removeName(List names, String name) {
        for (Iterator i = names.iterator(); i.hasNext();) {
            Name aName = (Name) i.next();
            if (aName.getFullyQualifiedName().equals(name))
                i.remove();
        }
    }

    /**
     * Remove a type from a list of types.
     *
     * @param types     list of types.
     * @param typeName  the type to remove.
     */
    private void removeType(List types, String typeName) {
        for (Iterator i = types.iterator(); i.hasNext();) {
            Type aType = (Type) i.next();
            Name aName = null;

            // Only simple and qualified types are compared. Others are reported and left in the
            // list.
            if (aType instanceof SimpleType) {
                aName = ((SimpleType) aType).getName();
            } else if (aType instanceof QualifiedType) {
                aName = ((QualifiedType) aType).getName();
            } else if (aType != null)
                CorePlugin.warning("removeType(" + typeName + "): Not implemented for "
                        + aType.getClass().getSimpleName(), null);

            if (aName != null && aName.getFullyQualifiedName().equals(typeName)) {
                i.remove();
            }
        }
    }

    /**
     * Local name for a type. The local name is the simple name if the type is
     * in the package of the generated class. Otherwise it is the full name.
     *
     * @param c type to build local name for.
     * @return local java name.
     */
    public String localName(TypeRef c) {
        return localName(c, getPackageName());
    }

    /**
     * Local name for a type. The local name is the simple name if the type is
     * in the given package. Otherwise it is the full name.
     *
     * @param c type to build local name for.
     * @param packageName the package within which the type should be for the
     *            name to be shortened.
     * @return local name for the type to use.
     */
    public static String localName(TypeRef c, String packageName) {
        String fullName = c.getFullName();
        String name = c.getName();
        // Example: "com.a.B" gives "B" in package "com.a" but stays "com.a.B" in "com.a.sub".
        if (fullName.equals(packageName + "." + name)) {
            return name;
        } else {
            return fullName;
        }
    }

    /**
     * Convert from the java.lang.reflect modifiers to the JDT modifiers.
     *
     * @param reflect reflect modifiers to set.
     *
     * @return JDT modifiers to set.
     */
    public static int reflectToJDTModifiers(int reflect) {
        // Each flag is copied onto the same bit, so this acts as a mask and relies on reflect
        // flags having the bit values of JDT's Modifier constants. Only the seven flags below
        // pass. Example: PUBLIC | STATIC | TRANSIENT becomes PUBLIC | STATIC.
        int jdt = 0;
        jdt |= convertBit(reflect, Modifier.PUBLIC, Modifier.PUBLIC); // symmetric
        jdt |= convertBit(reflect, Modifier.PRIVATE, Modifier.PRIVATE);
        jdt |= convertBit(reflect, Modifier.PROTECTED, Modifier.PROTECTED);

        jdt |= convertBit(reflect, Modifier.STATIC, Modifier.STATIC);
        jdt |= convertBit(reflect, Modifier.FINAL, Modifier.FINAL);
        jdt |= convertBit(reflect, Modifier.ABSTRACT, Modifier.ABSTRACT);
        jdt |= convertBit(reflect, Modifier.SYNCHRONIZED, Modifier.SYNCHRONIZED);
        return jdt;
    }

    private static int convertBit(int in, int check, int result) {
        return (in & check) != 0 ? result : 0;
    }

    /**
     * Generate code for setting a variable to a method call. The generated code
     * looks as follows: <code><variable> = <object>.<methodName>();</code>
     *
     * @param var
     *            variable to set.
     * @param object
     *            name of object to call method on.
     * @param methodName
     *            the name of the method to call.
     * @return The built expression.
     */
    protected Statement setVariableToMethodCall(VariableData var, String object, String methodName) {
        Assignment set = ast.newAssignment();
        // The variable name is used directly, without the simpleName fallback, so an invalid
        // identifier throws.
        set.setLeftHandSide(ast.newSimpleName(var.getName()));

        MethodInvocation call = ast.newMethodInvocation();
        call.setExpression(name(object));
        call.setName(simpleName(methodName));
        set.setRightHandSide(call);

        return ast.newExpressionStatement(set);
    }

    /**
     * Generate code for a method call. The generated code looks as follows:
     * <code><object>.<methodName>()</code>
     *
     * @param objectName
     *            name of object to call method on.
     * @param methodName
     *            the name of the method to call.
     * @return the expression which calls the method.
     */
    protected MethodInvocation callMethod(String objectName, String methodName) {
        MethodInvocation invocation = ast.newMethodInvocation();
        // Both names must be single identifiers. A dotted objectName throws
        // IllegalArgumentException.
        invocation.setExpression(ast.newSimpleName(objectName));
        invocation.setName(ast.newSimpleName(methodName));
        return invocation;
    }

    static public class AnnotationList {
        /**
         * Keeps first-seen order and one entry per name, so annotations come out in tag order
         * without duplicates.
         */
        private LinkedHashMap<String, AnnotationData> annotations = new LinkedHashMap<String, AnnotationData>();

        public String getText() {
            StringBuffer buf = new StringBuffer();
            for (AnnotationData a : annotations.values()) {
                buf.append(a.getText()).append(StringUtil.NEWLINE);
            }
            return buf.toString();
        }

        public AnnotationData findAnnotation(String name) {
            return annotations.get(name);
        }

        public AnnotationData addAnnotation(String name) {
            AnnotationData data = annotations.get(name);
            if (data == null) {
                data = new AnnotationData(name);
                annotations.put(name, data);
            }
            return data;
        }

        public void removeAnnotation(AnnotationData data) {
            annotations.remove(data.getName());
        }

        /**
         * Adds a javadoc tag to the current annotation list, if the tag name
         * starts with '@' and names an annotation.
         *
         * @param packageName
         *            default package prefix for short annotation names.
         * @param annotationName
         *            the tag name.
         * @param parameters
         *            parameters to the tag that will become annotation
         *            parameters.
         * @return the new or matching existing annotationData, or null if the
         *         tag was not an annotation.
         */
        public AnnotationData addTag(String packageName, String annotationName, TagParameter[] parameters) {
            if (annotationName.startsWith("@")) {
                annotationName = annotationName.substring(1);

                // Unknown annotation - cannot figure out package, and looks
                // lowercase
                if (annotationName.indexOf('.') < 0 && Character.isLowerCase(annotationName.charAt(0)))
                    return null;

                if (annotationName.indexOf('.') < 0 && packageName != null) {
                    // just a local name
                    annotationName = packageName + annotationName;
                }

                if (parameters.length == 0) {
                    // Add tag as an annotation without any parameters
                    return addAnnotation(annotationName);
                } else {
                    // Add tag as an annotation with one or more parameters
                    AnnotationData data = addAnnotation(annotationName);
                    for (TagParameter param : parameters) {
                        // Parameters without a value are skipped. A parameter that fails is
                        // logged, and the rest are still added.
                        if (param.isValueSet()) {
                            String name = param.getName();
                            String value = param.getValue();
                            try {
                                data.addParameter(name, value);
                            } catch (Exception e) {
                                errorHandler.logError("Cannot generate code for " + annotationName + " " + name + "="
                                        + value, e);
                            }
                        }
                    }
                    return data;
                }
            } else
                return null; // not a tag annotation
        }

    }

    // An annotation parameter.
    static public class AnnotationParameter {
        private String name;
        private Object value;

        // Single 'value' annotation.
        public AnnotationParameter(String value) {
            this.name = "value";
            this.value = value;
        }

        // Named parameter; a null value makes paramName the 'value' parameter.
        public AnnotationParameter(String paramName, Object value) {
            // With a null value the first argument becomes the value, e.g. ("x", null) stores
            // value=x. A null paramName with a non-null value keeps the name null, which
            // generateCode passes on as the 'value' parameter.
            if (value == null) {
                this.name = "value";
                this.value = paramName;
            } else {
                this.name = paramName;
                this.value = value;
            }
        }

        public String getText() {
            return name + "=" + value;
        }

        @Override
        public String toString() {
            return "AnnotationParameter[" + name + "=" + value + "]";
        }

        public String getName() {
            return name;
        }

        public Object getValue() {
            return value;
        }
    }

    static public class AnnotationData {
        private String name;
        private LinkedList<AnnotationParameter> parameters = new LinkedList<AnnotationParameter>();

        public AnnotationData(String name) {
            this.name = name;
        }

        public String getText() {
            StringBuffer buf = new StringBuffer();
            buf.append("@").append(name).append("(");
            String separator = "";
            // Example: "@A(x=1,y=2)". An annotation without parameters still gets "()".
            for (AnnotationParameter p : parameters) {
                buf.append(separator).append(p.getText());
                separator = ",";
            }
            buf.append(")");
            return buf.toString();
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<AnnotationParameter> getParameters() {
            return parameters;
        }

        public ArrayInitializer addArray(AST ast) {
            List<AnnotationParameter> parameterList = getParameters();
            // Without parameters, a new array becomes the unnamed parameter and is returned for
            // the caller to fill. A single array parameter is reused, and anything else is
            // rejected.
            if (parameterList.isEmpty()) {
                ArrayInitializer array = ast.newArrayInitializer();
                addParameter(array);
                return array;
            } else if (parameterList.size() == 1 && parameterList.get(0).getValue() instanceof ArrayInitializer) {
                return (ArrayInitializer) parameterList.get(0).getValue();
            } else {
                throw new RuntimeException("Cannot add array parameter to " + parameterList);
            }
        }

        public void addParameter(String parameterName, Object value) {
            parameters.add(new AnnotationParameter(parameterName, value));
        }

        public void addParameter(Object value) {
            // The value is stored under a null name. addAnnotationParam treats that as the 'value'
            // parameter.
            addParameter(null, value);
        }

        @Override
        public String toString() {
            return "AnnotationData[" + name + "]";
        }

        public String getName() {
            return name;
        }

        public void setParameter(String paramName, Object value) {
            // This appends a new entry even when one with that name exists. setParameterValue
            // changes an existing entry in place and ignores unknown names.
            parameters.add(new AnnotationParameter(paramName, value));
        }

        public Object getParameterValue(String name) {
            // The first parameter with that name wins.
            AnnotationParameter param = findAnyParameter(name);
            if (param != null)
                return param.value;
            else
                return null;
        }

        public void setParameterValue(String name, Object value) {
            AnnotationParameter param = findAnyParameter(name);
            if (param != null) {
                param.value = value;
            }
        }

        private AnnotationParameter findAnyParameter(String name) {
            for (AnnotationParameter param : parameters) {
                if (param.name != null && param.name.equals(name)) {
                    return param;
                }
            }
            return null;
        }
    }

    /**
     * Builds the annotation code for a type or member. The reason this method
     * is used rather than just adding annotations as we go is to prevent two
     * annotations with the same name, which would be an error.
     *
     * @param classOrMember
     *            class or member to annotate.
     * @param list
     *            the annotation list build earlier.
     */
    final protected void generateAnnotations(BodyDeclaration classOrMember, AnnotationList list) {
        HashMap<String, Annotation> generated = new HashMap<String, Annotation>();
        for (AnnotationData p : list.annotations.values()) {
            Annotation annotation = generated.get(p.name);
            annotation = generateCode(classOrMember, annotation, p);
            generated.put(p.name, annotation);
        }
    }

    /**
     *
     * @param classOrMember class/field/method to annotate.
     * @param existing      annotation which may be already generated (the name annotation)
     * @param data          new annotation to add.
     * @return              new annotation or the same as the one given.
     */
    protected Annotation generateCode(BodyDeclaration classOrMember, Annotation existing, AnnotationData data) {
        if (log.isDebugEnabled())
            log.debug(this + " generateCode");
        // An annotation with no parameters becomes a marker, and one of the same name already
        // present is reused.
        if (data.parameters.isEmpty()) {
            // Marker annotation
            return addMarkerAnnotation(classOrMember, data.name);
        } else {
            // Normal annotation
            NormalAnnotation normalAnnotation = null;
            if (existing instanceof NormalAnnotation) {
                normalAnnotation = (NormalAnnotation) existing;
            } else if (existing != null) {
                throw new RuntimeException("Cannot generate " + existing.getClass().getName()
                        + " and NormalAnnotation with same name: " + data.name);
            }
            for (AnnotationParameter param : data.parameters) {
                Expression value = buildAnnotationParameter(ast, data.name, param.name, param.value);

                if (normalAnnotation == null) {
                    if (log.isDebugEnabled())
                        log.debug("Create Annotation: " + value);
                    // The annotation is created only once the first parameter value is ready, and
                    // is reused if a normal annotation of that name exists.
                    normalAnnotation = addNormalAnnotation(classOrMember, data.name);
                } else {
                    if (log.isDebugEnabled())
                        log.debug("Update existing Annotation: " + value);
                }
                String paramName = param.name;
                // Example: "fetch.type" becomes "fetch".
                if (paramName != null && paramName.indexOf('.') >= 0) {
                    // Parameter names with dots are not valid simple names,
                    // so only the part before the first dot is used.
                    String parts[] = paramName.split("\\.");
                    paramName = parts[0];
                }
                addAnnotationParam(normalAnnotation, data.name, paramName, value);
            }
            return normalAnnotation;
        }
    }

    /**
     * Builds the sub part of the annotation that contains one parameter or value.
     *
     * @param ast
     * @param name      name of the annotation
     * @param parameterName
     * @param value
     * @return the expression for the value.
     */
    protected Expression buildAnnotationParameter(AST ast, String name, String parameterName, Object value) {
        if (value instanceof Expression) {
            return (Expression) value;
        } else if (value instanceof String) {
            String s = (String) value;
            // Example: "Foo.class" becomes the type literal Foo.class, not a string.
            if (s.endsWith(".class")) {
                String className = StringUtil.removeEnd(s, ".class");
                TypeLiteral typeLiteral = ast.newTypeLiteral();
                typeLiteral.setType(ASTUtil.buildType(ast, className));
                return typeLiteral;
            } else {
                return buildExpression((String) value);
            }
        } else if (value instanceof Boolean) {
            // Example: Boolean.TRUE becomes the literal true.
            return ast.newBooleanLiteral((Boolean) value);
        } else if (value instanceof Number) {
            // The literal is the toString text. Integer 5 gives 5, Double 1.5 gives 1.5, and Long
            // 5 gives 5 with no suffix.
            return ast.newNumberLiteral(value.toString());
        } else {
            // Any other value type, e.g. Character, is rejected.
            throw new RuntimeException("Not implemented: " + value);
        }
    }

    private Expression buildExpression(String s) {
        Expression expression = ASTUtil.buildLiteral(ast, s);
        if (expression != null) {
            return expression; // builtin like double and short types
        } else if (s.contains(".") && !s.contains(" ")) {
            return ASTUtil.buildName(ast, s); // normal name (no prefixes)
        } else {
            StringLiteral string = ast.newStringLiteral();
            string.setLiteralValue(s);
            return string;
        }
    }

    protected Expression prefixValue(String value, String valuePrefix) {
        // Example: "LAZY" with prefix "Kind." gives Kind.LAZY. Null and dotted values give null,
        // which callers must handle.
        if (value != null && value.indexOf('.') < 0) {
            return ASTUtil.buildName(ast, valuePrefix + value);
        } else {
            return null;
        }
    }

    /**
     * Return a single expression or an ArrayInitilizer with several
     * expressions.
     *
     * @param value the value to convert or null if no value.
     * @param valuePrefix prefix to value if the value is short.
     * @return an expression or an array initializer.
     */
    protected Expression buildExpressionOrArray(String value, String valuePrefix) {
        Expression expr;
        if (value == null) {
            expr = null;
        } else if (value.indexOf(',') > 0) {
            // Example: "A,B,c.D" with prefix "X." gives {X.A, X.B, c.D}. split drops trailing
            // empty strings, so "A," yields one element and a plain name X.A instead of an array.
            String elements[] = value.split(",");
            expr = null;
            ArrayInitializer array = null;
            for (String element : elements) {
                if (element.indexOf('.') < 0) {
                    element = valuePrefix + element; // Prefix goes in front of the value.
                }
                Name part = ASTUtil.buildName(ast, element);
                if (expr != null) {
                    if (array == null) {
                        array = ast.newArrayInitializer();
                        array.expressions().add(expr);
                    }
                    array.expressions().add(part);
                } else {
                    expr = part;
                }
            }
            if (array != null) {
                return array;
            } else
                return expr;
        } else {
            return ASTUtil.buildName(ast, valuePrefix + value);
        }
        // Reached only when value is null.
        return expr;
    }

    /**
     * Build the names of the parameters that must be checked for null.
     *
     * @param op
     * @return names of single-valued, non-simple parameters.
     */
    protected List<String> buildParametersToCheck(final OperationData op) {
        final List<String> parametersToCheck = new ArrayList<String>();
        for (Variable param : op.getParameters()) {
            // Only parameters with multiplicity exactly "1" are checked. Simple-typed ones are
            // skipped below.
            if (!"1".equals(param.getMultiplicity()))
                continue;
            if (!param.isSimpleType()) {
                String parameterName = param.getName();
                parametersToCheck.add(parameterName);
            }
        }
        return parametersToCheck;
    }

    protected void buildCheckParametersCode(final Block body, List<String> parametersToCheck) {
        for (String parameterName : parametersToCheck) {
            IfStatement ifStatement = checkParameterCode(parameterName);
            // Checks are appended at the end of body, so call this before adding other statements
            // if the checks are to run first.
            body.statements().add(ifStatement);
        }
    }

    protected IfStatement checkParameterCode(String parameterName) {
        // Build 'parameter == null'
        Expression ifNull = GenerateIf.compareExpression(ast, parameterName, InfixExpression.Operator.EQUALS, "null");

        // Build exception
        ClassInstanceCreation newException = ast.newClassInstanceCreation();
        Type type = ast.newSimpleType(simpleName("IllegalArgumentException"));
        newException.setType(type);

        StringLiteral paramName = ast.newStringLiteral();
        // setEscapedValue takes literal source text, hence the added quotes. The name must not
        // contain a quote or backslash. Example: "order" gives if (order == null) throw new
        // IllegalArgumentException("order");
        paramName.setEscapedValue("\"" + parameterName + "\"");
        newException.arguments().add(paramName);

        // Build throw new exception.
        ThrowStatement throwException = ast.newThrowStatement();
        throwException.setExpression(newException);

        // Build whole statement 'if (parameter == null) { throw ... }
        IfStatement ifStatement = ast.newIfStatement();
        ifStatement.setExpression(ifNull);
        // The throw is the then-statement itself, without a surrounding block.
        ifStatement.setThenStatement(throwException);
        return ifStatement;
    }

    /**
     * Add handlers for exceptions.
     *
     * @param body body to generate code in the end of.
     * @param handleExceptions  list of exceptions to generate exceptions code for.
     * @return the try statement for exceptions.
     */
    protected TryStatement buildExceptionHandlers(final Project project, final Block body,
            List<TypeRef> handleExceptions) {
        TryStatement tryStatement = ast.newTryStatement();
        tryStatement.setBody(ast.newBlock());
        for (TypeRef exception : handleExceptions) {
            String handler = project.getExceptionHandler(exception);
            // Exceptions without a configured handler get no catch clause. Handler code that fails
            // to build is logged and left out, so the try may end up with fewer catches than
            // requested.
            if (handler == null) {
                continue;
            }
            try {
                CatchClause catchClause = buildCatch(exception);
                Block fragmentBlock = reverseEngineerStatements(handler);
                catchClause.setBody(fragmentBlock);
                tryStatement.catchClauses().add(catchClause);
            } catch (Exception e) {
                // Ignore bad exception handling code - just warn.
                log.warn("Exception handling failed: '" + handler + "'", e);
            }
        }
        // The try has an empty body and is appended at the end of body. The caller fills it
        // through the returned statement.
        body.statements().add(tryStatement);
        return tryStatement;
    }

    /**
     * Builds a 'catch (<ExceptionType> e) {' entry.
     *
     * @param exceptionType the type of exceptions to catch.
     * @return a catch clause with an emply body.
     */
    protected CatchClause buildCatch(TypeRef exceptionType) {
        CatchClause catchClause = ast.newCatchClause();
        SingleVariableDeclaration exceptionVar = ast.newSingleVariableDeclaration();
        exceptionVar.setType(type(exceptionType));
        // The catch variable is always named e, so handler fragments must refer to it by that
        // name.
        exceptionVar.setName(simpleName("e"));
        catchClause.setException(exceptionVar);
        return catchClause;
    }

    protected void buildJavadoc(Tag[] tags, BodyDeclaration decl) {
        // Empty javadoc
        if (tags == null || tags.length == 0) {
            return;
        }

        // Create single javadoc text element from tags.
        String text = "";
        for (Tag tag : tags) {
            // Annotation tags are turned into annotations elsewhere, not javadoc text. The
            // remaining tags are joined with "\n".
            if (tag.isAnnotation()) {
                continue; // Skip all annotations
            }
            if (text.length() > 0)
                text += "\n";
            text += tag.getText();
        }

        // Add new tag
        if (text.length() > 0) {
            Javadoc javadoc = decl.getJavadoc();
            TagElement tagElement = ast.newTagElement();
            TextElement textElement = ast.newTextElement();
            textElement.setText(text);
            tagElement.fragments().add(textElement);
            // All existing tags are dropped, the generated tag included, so addGeneratedTag must
            // be called after this method. The declaration must already have a javadoc.
            javadoc.tags().clear();
            javadoc.tags().add(tagElement);
        }
    }

    /**
     * Builds code used for annotations. Tags starting with an '@' sign are
     * interpreted as annotation declarations.
     *
     * @param var
     * @param tags
     * @param annotations
     */
    protected void buildVariableAnnotations(MemberData var, Tag[] tags, AnnotationList annotations) {
        String defaultPack = getAnnotationPrefix();
        for (Tag tag : tags) {
            if (tag.isAnnotation()) {
                annotations.addTag(defaultPack, tag.getName(), tag.getParameters());
            }
        }
    }

    protected NormalAnnotation buildNormalAnnotation(String name) {
        NormalAnnotation annotation = ast.newNormalAnnotation();
        annotation.setTypeName(ASTUtil.buildName(ast, name));
        return annotation;
    }

    /**
     * Adds a name/string value pair to the values of a NormalAnnotation.
     *
     * @param annotation
     * @param name
     * @param value
     */
    protected void addMemberValuePair(NormalAnnotation annotation, String name, String value) {
        StringLiteral valueExpression = ast.newStringLiteral();
        valueExpression.setLiteralValue(value);
        addMemberValuePair(annotation, name, valueExpression);
    }

    protected void addMemberValuePair(NormalAnnotation annotation, String name, Expression value) {
        MemberValuePair mvp = ast.newMemberValuePair();
        mvp.setName(ast.newSimpleName(name));
        mvp.setValue(value);
        annotation.values().add(mvp);
    }

    /**
     * Check if member should be annotated. If 'true' returned, then the client code should do the annotation.
     *
     * @param member
     * @param type  type of annotation
     * @return true if the member should be annotated.
     */
    protected boolean isAnnotatedMember(BodyDeclaration member, String type) {
        // In getter mode, only methods are annotated, and only for type "get". Otherwise every
        // field is, and never a method.
        if (isAnnotateGetters()) {
            if (member instanceof MethodDeclaration) {
                if (type.equals("get"))
                    return true;
            }
        } else if (member instanceof FieldDeclaration) {
            return true;
        }
        return false;
    }

    /**
     * Return true if client code shall annotate getter methods rather than
     * fields. Subclasses can override this method.
     *
     * @return false in the default implementation.
     */
    protected boolean isAnnotateGetters() {
        return false;
    }
}
