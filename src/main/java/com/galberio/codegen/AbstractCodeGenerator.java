/*
 * Turns one model class (`cl`) into a Java compilation unit in the Eclipse workspace and writes it
 * to disk. `generate(ICompilationUnit, boolean)` picks the target package and file, loads and
 * analyzes the existing source, and optionally drops the remembered generators. It then rebuilds
 * member generators from the model, generates them and writes the document back, either in place
 * or as a new unit that replaces the old one. Four `GenerateMemberMap`s (fields, constructors,
 * accessors, methods) carry generators from one run to the next: `prepare` opens a fresh map,
 * `build` reads old entries and puts new ones, and `store` swaps them in. A `Regenerate` derived
 * value tied to `cl` raises a dirty flag, which `isDirty` combines with the dirty state of every
 * stored member generator.
 */
package com.galberio.codegen;

import com.galberio.codegen.hibernate.PersistentFactory;
import com.galberio.commons.ui.progress.ProgressHandler;
import com.galberio.core.ClassStereotype;
import com.galberio.core.Classifier;
import com.galberio.core.ClassifierData;
import com.galberio.core.DesignedObjects;
import com.galberio.core.MemberData;
import com.galberio.core.ObjectRef;
import com.galberio.core.Operation;
import com.galberio.core.OperationData;
import com.galberio.core.Project;
import com.galberio.core.Query;
import com.galberio.core.Stereotype;
import com.galberio.core.Tag;
import com.galberio.core.TagParameter;
import com.galberio.core.TagUtils;
import com.galberio.core.TypeRef;
import com.galberio.core.Variable;
import com.galberio.core.VariableData;
import com.galberio.core.VariableStereotype;
import com.galberio.core.plugin.CorePlugin;
import com.galberio.core.statements.DesignedStatement;
import com.galberio.core.statements.SetAttribute;
import com.galberio.core.statements.SetLink;
import com.galberio.data.DeriveValue;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicParent;
import com.galberio.dynamic.DynamicParentImpl;
import com.galberio.dynamic.DynamicTransientBoolean;
import com.galberio.dynamic.DynamicValue;
import com.galberio.dynamic_util.Template;
import com.galberio.dynamic_util.Validator;
import com.galberio.types.JavaTypes;
import com.galberio.util.MultiKey;
import com.galberio.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.TagElement;
import org.eclipse.jdt.core.dom.TextElement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jface.text.Document;

/**
 * Common code generation base class.
 */
public abstract class AbstractCodeGenerator extends ASTBuilder implements CodeGenerator, DynamicParent {
	private static final Logger log = Logger.getLogger(AbstractCodeGenerator.class);

	public static final String TRANSACTION_OBJECT = "tx";
	public static final String SESSION_OBJECT = "session";

	protected static final String LIST_TYPE = "java.util.List";
	protected static final String LIST_IMPL = "java.util.ArrayList";
	protected static final String SET_TYPE = "java.util.Set";
	public static final String SET_IMPL = "java.util.HashSet";
	protected static final String MAP_TYPE = "java.util.Map";
	protected static final String MAP_IMPL = "java.util.HashMap";

	/** Maps collection interface types to their implementation classes. */
	protected static final Map<String, String> TYPE_IMPL = new HashMap<String, String>();
	static {
		TYPE_IMPL.put(LIST_TYPE, LIST_IMPL);
		TYPE_IMPL.put(SET_TYPE, SET_IMPL);
		TYPE_IMPL.put(MAP_TYPE, MAP_IMPL);
	}

	/**
	 * Handles the dynamic values so we don't implement that in each generator.
	 */
	private final DynamicParentImpl delegate = new DynamicParentImpl();

	/**
	 * When null, `getNameSuffix` returns null, so type names and superclass names get no suffix.
	 */
	protected final AbstractFactory factory; // may be null
	/**
	 * Overrides the model's package name when set; while null, `getPackageName` falls back to
	 * `cl.getPackageName()`.
	 */
	private String packageName;
	/**
	 * Set to true by `Regenerate.evaluate` and back to false by `Regenerate.clearDirty`; `isDirty`
	 * checks it before looking at any member.
	 */
	private DynamicTransientBoolean dirty = new DynamicTransientBoolean(this, "dirty", false);
	/**
	 * Created lazily by `restore` or `regenerateCode`, whichever runs first, and then reused for
	 * the life of this generator.
	 */
	private Regenerate regenerate;

	/**
	 * Holds the type-level settings (name, abstract, interface, superclass, interfaces) that
	 * `buildType` fills and `regenerateCode2` generates before any member.
	 */
	private GenerateType generateType = new GenerateType(this);
	private GenerateMemberMap<GenerateField> fields = new GenerateMemberMap<GenerateField>();
	private GenerateMemberMap<GenerateMethod> constructors = new GenerateMemberMap<GenerateMethod>();
	private GenerateMemberMap<GenerateMethod> accessors = new GenerateMemberMap<GenerateMethod>();
	private GenerateMemberMap<GenerateMethod> methods = new GenerateMemberMap<GenerateMethod>();
	/**
	 * The order here fixes the order of prepare, generate, store and dirty checks: fields, then
	 * constructors, accessors and methods. None of the four maps is reassigned in this class, so
	 * the array keeps referring to the live maps.
	 */
	private GenerateMemberMap<? extends GenerateMember>[] allMembers = //
	new GenerateMemberMap<?>[] { fields, constructors, accessors, methods };

	/**
	 * Stays null until `setOptions` is called; every option lookup then yields null or the given
	 * default.
	 */
	private Map<String, String> options;

	/** When set, the existing file in the target package is used if no old file is given. */
	public boolean checkOldFile = true;

	protected final ClassifierData cl;
	/**
	 * Set by `generate` and read by `findOldType`; it is null until `generate` has run once.
	 */
	private String oldClassName;

	public AbstractCodeGenerator(AbstractFactory factory, ClassifierData c) {
		this.factory = factory;
		this.cl = c;
	}

	public boolean exists() {
		return cl.exists();
	}

	public String toString() {
		return getClass().getSimpleName() + ((cl != null) ? " " + cl.getNameStatic() : "");
	}

	/**
	 * Only type-level values are copied from the previous generator; the member maps of this
	 * instance start empty.
	 */
	void setOldValues(AbstractCodeGenerator oldGenerator) {
		if (oldGenerator != null) {
			generateType.setOldValues(oldGenerator.generateType);
		}
	}

	AbstractFactory getFactory() {
		return factory;
	}

	/**
	 * The type name is the model name plus the factory suffix, e.g. model `Customer` with suffix
	 * `Dao` gives `CustomerDao`, and `getFileName` then gives `CustomerDao.java`.
	 */
	public String getTypeName() {
		String typeName = cl.getName();
		String suffix = getNameSuffix();
		if (suffix != null) {
			typeName += suffix;
		}
		return typeName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		if (packageName != null) {
			return packageName;
		} else {
			return cl.getPackageName();
		}
	}

	/**
	 * Rejects a null map through `Validator`; the raw map is stored unchecked as `Map<String,
	 * String>`.
	 */
	public void setOptions(Map options) {
		Validator.checkNotNull(options, "options");
		this.options = options;
	}

	public String getOption(String optionName) {
		if (options == null) {
			return null;
		}
		String value = options.get(optionName);
		return value;
	}

	/**
	 * The default is returned both when no options were set and when the key is absent or maps to
	 * null.
	 */
	public String getOption(String optionName, String defaultValue) {
		if (options != null) {
			String value = options.get(optionName);
			if (value != null) {
				return value;
			}
		}
		return defaultValue;
	}

	public boolean getOptionBoolean(String optionName) {
		String optionValue = getOption(optionName);
		// Only the exact lowercase string `true` counts, so `TRUE`, `yes` or a missing option all
		// give false.
		return "true".equals(optionValue);
	}

	protected String defaultTagType() {
		return "get";
	}

	/**
	 * Invokes automatic regeneration of java code.
	 */
	public Generated generate(final Generated oldGenerated, boolean saveAll) throws Exception {
		ICompilationUnit oldFile = oldGenerated != null ? oldGenerated.getCompilationUnit() : null;
		ICompilationUnit cu = generate(oldFile, saveAll);
		return GeneratedFactory.createGenerated(cu);
	}

	/**
	 * Builds the AST tree and generates the Java code.
	 * 
	 * @param oldFile May be null
	 * @param saveAll when true all java source is generated
	 * @return The generated compilation unit.
	 */
	public final ICompilationUnit generate(ICompilationUnit oldFile, final boolean saveAll) throws Exception {
		IProgressMonitor monitor = ProgressHandler.getCurrent();
		// The class name found in the old file is remembered for `findOldType`; with no old file
		// or no class found, the model name is used instead.
		oldClassName = getClassName(oldFile);
		if (oldClassName == null) {
			oldClassName = cl.getName();
		}

		IPackageFragment codePackage = getPackage();
		String fileName = getFileName();

		// With no old file given, this looks for a unit of the expected file name in the target
		// package. The handle returned may not exist, which the later `exists()` checks handle.
		if (checkOldFile && oldFile == null) {
			oldFile = codePackage.getCompilationUnit(fileName);
		}

		// The existing source is analyzed before `clearGeneratedCode` and `regenerateCode`, so the
		// rebuild can work against what is already in the file.
		Document doc = getSource(oldFile);
		analyzeCode(doc);
		// After clearing, `prepareField` and `prepareMethod` find no stored generator, so every
		// member gets a fresh generator instead of reusing the previous run's one.
		if (saveAll) {
			clearGeneratedCode();
		}
		regenerateCode();

		storeCode(doc);

		// The file is written in place only when it exists, keeps the same file name and sits in
		// the target package; the buffer is replaced wholesale and saved with force.
		if ((oldFile != null) && oldFile.exists() && fileName.equals(oldFile.getElementName())
				&& oldFile.getParent().equals(codePackage)) {
			oldFile.getBuffer().setContents(doc.get());
			oldFile.save(monitor, true);
			return oldFile;
		}

		// Otherwise a new unit is created (force overwrite) and the old one, if it exists and is a
		// different unit, is deleted. For example, renaming model `Foo` to `Bar` creates
		// `Bar.java` and deletes `Foo.java`.
		ICompilationUnit javaFile = codePackage.createCompilationUnit(fileName, doc.get(), true, monitor);
		if ((oldFile != null) && oldFile.exists() && !oldFile.equals(javaFile)) {
			log.warn("Deleting old file: " + oldFile.getElementName());
			oldFile.delete(true, monitor);
		}
		codePackage.save(monitor, true);
		return javaFile;
	}

	/**
	 * @return The java class generated from the model class.
	 */
	public TypeDeclaration findOldType() {
		return findType(oldClassName);
	}

	/**
	 * Three cases: the model's own package when name and source root are unchanged; an existing
	 * package of the target name in the source root; otherwise a new package created in that root.
	 */
	protected IPackageFragment getPackage() throws Exception {
		IPackageFragment orgPackage = cl.getPackageData().getJavaPackage();
		if (orgPackage == null) {
			throw new IllegalStateException("Package directory '" + cl.getPackage().getName() + "' does not exist.");
		}

		IPackageFragmentRoot srcRoot = getSourceRoot(orgPackage);
		String packageName = getPackageName(); // may have been modified by setPackageName
		String orgPackageName = cl.getPackage().getName();
		// The target name may differ from the model package after `setPackageName`, and the source
		// root may differ through the `src-dir` option; either change moves the lookup to
		// `srcRoot`.
		if (packageName.equals(orgPackageName) && srcRoot.equals(orgPackage.getParent()) && orgPackage.exists()) {
			return orgPackage;
		}

		// check that java directory is matching model name
		assert orgPackageName.equals(orgPackage.getElementName()) : orgPackageName + "!=" + orgPackage.getElementName();

		IPackageFragment packageFragment = srcRoot.getPackageFragment(packageName);
		if ((packageFragment != null) && packageFragment.exists()) {
			return packageFragment;
		}

		return createPackage(srcRoot);
	}

	/**
	 * A `src-dir` option, unless absent or `(default)`, selects a source folder in the same Java
	 * project and fails if none is found; otherwise the model package's own root is used.
	 */
	protected IPackageFragmentRoot getSourceRoot(IPackageFragment orgPackage) throws IllegalStateException, CoreException {
		String srcDir = getOption("src-dir", null);
		if ((srcDir != null) && !"(default)".equals(srcDir)) {
			IPackageFragmentRoot srcRoot = ASTUtil.createPackageFragmentRoot(orgPackage.getJavaProject(), srcDir);
			if (srcRoot == null) {
				throw new IllegalStateException("src-dir '" + srcDir + "' not found." + "\nSee Project Properties - Design Objects and Java Build Path.");
			}
			return srcRoot;
		}
		return (IPackageFragmentRoot) orgPackage.getParent();
	}

	/**
	 * Rebuilds and stores the member generators from the model without generating or writing any
	 * code, then clears all dirty state. Unlike `regenerateCode`, exceptions propagate here, but
	 * `evaluateEnd` still runs.
	 */
	public void restore() {
		log.info(cl.getNameStatic() + " restore");
		if (regenerate == null) {
			regenerate = new Regenerate();
		}
		regenerate.evaluateStart();
		try {
			prepareMembers();
			build();
			storeMembers();
			for (GenerateMemberMap map : allMembers) {
				map.clearDirty();
			}
			regenerate.clearDirty();
		} finally {
			regenerate.evaluateEnd();
		}
	}

	/**
	 * Any exception is reported as a warning and not rethrown. In that case `clearDirty` is
	 * skipped, so the dirty state stays set, and `generate` still goes on to `storeCode`.
	 */
	private void regenerateCode() {
		if (regenerate == null) {
			regenerate = new Regenerate();
		}
		regenerate.evaluateStart();
		try {
			regenerateCode2();
			regenerate.clearDirty();
		} catch (Exception e) {
			CorePlugin.warning("Could not generate code", e);
		} finally {
			regenerate.evaluateEnd();
		}
	}

	/**
	 * `prepareMembers` must come first because `put` writes into the map that `prepare` creates.
	 * `generateChangedMembers` must run before `storeMembers`, since `store` swaps that map in and
	 * nulls it, which `getGenerators` reads.
	 */
	private void regenerateCode2() {
		prepareMembers();
		build();
		buildPackageDeclaration();
		generateType.generate();
		generateChangedMembers();
		storeMembers();
		removeOldGeneratedMembers();
	}

	/**
	 * Clear all members for full generation
	 */
	private void clearGeneratedCode() {
		for (GenerateMemberMap map : allMembers) {
			map.clearGenerated();
		}
	}

	private void prepareMembers() {
		for (GenerateMemberMap map : allMembers) {
			map.prepare();
		}
	}

	/**
	 * Checks the type-level flag first, then the generators stored by the last run, and stops at
	 * the first dirty one.
	 */
	public boolean isDirty() {
		if (dirty.get()) {
			if (log.isDebugEnabled()) {
				log.debug(cl + " isDirty: true");
			}
			return true;
		}
		for (GenerateMemberMap<? extends GenerateMember> map : allMembers) {
			for (GenerateMember m : map.generators.values()) {
				if (m.isDirty()) {
					if (log.isDebugEnabled()) {
						log.debug(cl + " isDirty: " + m + " isDirty");
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Lists `regenerate`'s own dirty values followed by `, name` for each dirty member. Before
	 * `regenerate` exists, the text starts with the separator, e.g. `, name`.
	 */
	public String getDirtyValues() {
		StringBuffer buf = new StringBuffer();
		if (regenerate != null) {
			buf.append(regenerate.getDirtyValues());
		}
		for (GenerateMemberMap<? extends GenerateMember> map : allMembers) {
			for (GenerateMember m : map.generators.values()) {
				if (m.isDirty()) {
					buf.append(", ").append(m.getName());
				}
			}
		}
		return buf.toString();
	}

	/**
	 * A derived value attached to this generator with `cl` added as a dynamic-value parent; each
	 * evaluation only raises the `dirty` flag.
	 */
	private class Regenerate extends DerivedValue {
		public Regenerate() {
			super(AbstractCodeGenerator.this, "regenerate");
			addDynamicValueParent(cl);
			if (log.isDebugEnabled()) {
				storeDirtyValues();
			}
			start();
		}

		@Override
		protected void evaluate() {
			if (log.isInfoEnabled()) {
				// Logs only on the transition from clean to dirty, so repeated evaluations while
				// already dirty stay quiet.
				if (!dirty.getStatic()) {
					log.info(cl + " " + getSource() + " -> Regenerate: dirty=true");
				}
			}
			dirty.set(true);
		}

		private void clearDirty() {
			if (log.isInfoEnabled()) {
				log.info(cl + " Regenerate: clearDirty");
			}
			clearDirtyValues();
			dirty.set(false);
		}
	}

	/**
	 * Builds the generators for the type and its members from the model class.
	 */
	protected void build() {
		buildType(generateType);
		buildFields(fields);
		buildConstructors(constructors);
		buildAccessors(accessors);
		buildOperations(methods);
	}

	private void storeMembers() {
		for (GenerateMemberMap map : allMembers) {
			map.store();
		}
	}

	/**
	 * Calls `generate` on every generator put during the current build, not only on changed ones.
	 */
	private void generateChangedMembers() {
		for (GenerateMemberMap<? extends GenerateMember> map : allMembers) {
			for (GenerateMember m : map.getGenerators()) {
				m.generate();
			}
		}
	}

	public final String getFileName() {
		return getTypeName() + ".java";
	}

	/**
	 * The factory suffix is added to the superclass name only when the superclass is a model class
	 * with the same stereotype. For example, `Order` extends `BaseOrder`, both with the same
	 * stereotype and suffix `Dao`, gives `BaseOrderDao`; with different stereotypes it stays
	 * `BaseOrder`. A missing or non-existent superclass gives null. Interface names never get the
	 * suffix.
	 */
	protected void buildType(GenerateType data) {
		data.setName(getTypeName());
		data.setAbstract(isAbstract());
		data.setInterface(isInterface());
		TypeRef superClass = cl.getSuperClass();
		String superClassName = null;
		if (superClass != null && superClass.exists()) {
			superClassName = superClass.getFullName();
			String nameSuffix = getNameSuffix();
			if (nameSuffix != null && superClass instanceof ClassifierData) {
				ClassifierData superCl = (ClassifierData) superClass;
				if (Util.equalObjects(superCl.getStereotype(), cl.getStereotype())) {
					superClassName += nameSuffix;
				}
			}
		}
		data.setSuperclass(superClassName);
		List<TypeRef> interfaces = cl.getInterfaces();
		String[] interfaceNames = new String[interfaces.size()];
		for (int i = 0; i < interfaces.size(); i++) {
			interfaceNames[i] = interfaces.get(i).getFullName();
		}
		data.setInterfaces(interfaceNames);
	}

	/** May return null */
	protected String getNameSuffix() {
		if (factory != null) {
			return factory.getNameSuffix();
		} else {
			return null;
		}
	}

	/**
	 * The generated type is marked abstract as soon as any model operation is abstract.
	 */
	private boolean isAbstract() {
		for (Operation op : cl.getOperations()) {
			if (op.isAbstract()) {
				return true;
			}
		}
		return false;
	}

	public boolean isInterface() {
		return cl.isInterface();
	}

	/**
	 * Tests the `generateJava5` field only, not the project source level that `generateJava5()`
	 * also checks; only tags flagged as annotations are added.
	 */
	protected void buildTypeAnnotationList(AnnotationList annotations) {
		if (!generateJava5) {
			return;
		}
		String prefix = getAnnotationPrefix();
		for (Tag tag : cl.getTags()) {
			if (tag.isAnnotation()) {
				String tagName = tag.getName();
				buildTypeAnnotationData(annotations, prefix, tagName, tag.getParameters());
			}
		}
	}

	protected AnnotationData buildTypeAnnotationData(AnnotationList annotations, String prefix, String tagName,
			TagParameter[] parameters) {
		return annotations.addTag(prefix, tagName, parameters);
	}

	@SuppressWarnings("unchecked")
	TagElement setJavadocTagValues(BodyDeclaration decl, TagElement old, String tagName, String tagText) {
		TagElement tag = ast.newTagElement();
		tag.setTagName(tagName);
		TextElement text = ast.newTextElement();
		text.setText(tagText);

		tag.fragments().add(text);
		addOrReplace(decl.getJavadoc().tags(), old, tag);
		return tag;
	}

	/**
	 * Builds the field generators for the variables of the model class.
	 */
	protected void buildFields(GenerateMemberMap<GenerateField> fields) {
		for (Variable v : cl.getVariables()) {
			VariableData var = (VariableData) v;
			if (generateCodeForVariable(var)) {
				GenerateField data = prepareField(fields, var);
				if (buildField(var, data)) {
					buildVariableAnnotations(var, data, "field");

					fields.put(var, data);
				}
			}
		}
	}

	/**
	 * Looks only in the map stored by the last run, so a key put earlier in the current build is
	 * not found here.
	 */
	protected GenerateField prepareField(GenerateMemberMap<GenerateField> fields, Object key) {
		GenerateField data = fields.get(key);
		if (data == null) {
			data = new GenerateField(this);
		}
		return data;
	}

	protected boolean generateCodeForVariable(VariableData var) {
		// don't generate code for meta data variables
		return !var.getRelationType().isMetaData();
	}

	protected void buildConstructors(GenerateMemberMap<GenerateMethod> constructors) {
		if (isInterface()) {
			return;
		}
		for (Operation constructor : cl.getConstructors()) {
			OperationData op = (OperationData) constructor;
			buildMethod(constructors, op);
		}
	}

	protected void buildAccessors(GenerateMemberMap<GenerateMethod> accessors) {
		for (Variable v : cl.getVariables()) {
			VariableData var = (VariableData) v;
			if (generateCodeForVariable(var)) {
				if (generateAccessors(var)) {
					buildAccessors(var, accessors);
				}
			}
		}
	}

	/**
	 * Only constants (static and final together) are skipped; for example, a static non-final
	 * variable still gets accessors.
	 */
	protected boolean generateAccessors(VariableData var) {
		return !var.isStatic() || !var.isFinal();
	}

	protected void buildAccessors(VariableData var, GenerateMemberMap<GenerateMethod> accessors) {
	};

	protected void buildVariableAnnotations(VariableData var, GenerateMember data, String type) {
		data.annotateVariable(var, type);
	}

	/**
	 * Builds the method generators for the operations of the model class, and for toString().
	 */
	protected void buildOperations(GenerateMemberMap<GenerateMethod> methods) {
		for (Operation op : cl.getOperations()) {
			OperationData oper = (OperationData) op;
			if (!oper.isConstructor()) {
				buildMethod(methods, oper);
			}
		}
		buildToString(methods);
	}

	/**
	 * An operation that `generateOperation` rejects is not put into the new map, so its previous
	 * generator is dropped when the maps are stored.
	 */
	private void buildMethod(GenerateMemberMap<GenerateMethod> methods, OperationData oper) {
		GenerateMethod data = prepareMethod(methods, oper);
		if (generateOperation(oper, data)) {
			buildMethodAnnotations(oper, data);

			methods.put(oper, data);
		}
	}

	protected void buildMethodAnnotations(OperationData oper, GenerateMethod data) {
		data.annotateVariable(oper, "operation");
	}

	protected GenerateMethod prepareMethod(GenerateMemberMap<GenerateMethod> methods, Object key) {
		GenerateMethod data = methods.get(key);
		if (data == null) {
			data = new GenerateMethod(this);
		}
		return data;
	}

	protected abstract boolean generateOperation(OperationData op, GenerateMethod data);

	/**
	 * Special date types become `java.util.Date`. A collection-valued parameter (not simple, not
	 * single, not an array) gets the collection type with the local element type as type argument,
	 * but only when Java 5 generation is active. For example, many-valued `Item items` becomes
	 * `java.util.List` with argument `Item`; otherwise no type arguments are set.
	 */
	protected GenerateParameter[] buildParameters(OperationData op) {
		Variable[] opParameters = op.getParameters();
		GenerateParameter[] result = new GenerateParameter[opParameters.length];
		for (int i = 0; i < opParameters.length; i++) {
			VariableData param = (VariableData) opParameters[i];
			String parameterType = param.getTypeCode();
			if (JavaTypes.isSpecialDateType(parameterType)) {
				parameterType = "java.util.Date";
			}
			result[i] = new GenerateParameter(parameterType, param.getName(), null, param.getArrayCount());
			boolean typeIsCollection = !param.isSimpleType() && !param.isSingle();
			if (generateJava5() && (typeIsCollection && param.getArrayCount() == 0)) {
				result[i].type = getCollectionType(param);
				String typeParam = localName(param.getType());
				result[i].setTypeArguments(typeParam);
			} else {
				result[i].setTypeArguments();
			}
		}
		return result;
	}

	/**
	 * The generator is keyed by the string `toString`, so it survives across runs like model-keyed
	 * members. It is skipped for interfaces and whenever the model has any operation of that name.
	 */
	protected void buildToString(GenerateMemberMap<GenerateMethod> methods) {
		if (isInterface()) {
			return;
		}
		GenerateMethod data;
		String key = "toString";
		data = prepareMethod(methods, key);
		if (generateToString(data)) {
			methods.put(key, data);
		}
	}

	protected boolean generateToString(GenerateMethod data) {
		if (cl.findOperationName("toString") != null) {
			// toString() is defined in the model
			return false;
		}

		data.setName("toString");
		data.setType("String");
		data.setPublic(true);
		data.setBody(new GenerateToString(data, cl));
		return true;
	}

	/**
	 * `build` in this class never calls this; the method is keyed by the string `equals` and is
	 * suppressed by any model operation of that name, whatever its parameters.
	 */
	protected void buildEquals(GenerateMemberMap<GenerateMethod> methods) {
		GenerateMethod data;
		String key = "equals";
		data = prepareMethod(methods, key);
		if (generateEquals(data)) {
			methods.put(key, data);
		}
	}

	protected boolean generateEquals(GenerateMethod data) {
		if (cl.findOperationName("equals") != null) {
			// equals(Object) is defined in the model
			return false;
		}

		data.setName("equals");
		data.setType("boolean");
		data.setParameters(new GenerateParameter("Object", "obj"));
		data.setPublic(true);
		GenerateEquals generateEquals = new GenerateEquals(data, cl);
		data.setBody(generateEquals);
		return true;
	}

	protected DeriveValue<String> modifyClassName() {
		return null;
	}

	/**
	 * As with `buildEquals`, `build` in this class never calls this, and any model operation named
	 * `hashCode` suppresses it.
	 */
	protected void buildHashCode(GenerateMemberMap<GenerateMethod> methods) {
		GenerateMethod data;
		String key = "hashCode";
		data = prepareMethod(methods, key);
		if (generateHashCode(data)) {
			methods.put(key, data);
		}
	}

	protected boolean generateHashCode(GenerateMethod data) {
		if (cl.findOperationName("hashCode") != null) {
			// hashCode() is defined in the model
			return false;
		}

		data.setName("hashCode");
		data.setType("int");
		data.setPublic(true);
		data.setBody(new GenerateHashCode(data, cl));
		return true;
	}

	/**
	 * Natural-id variables win when there are any. Otherwise all non-static, non-final variables
	 * are returned, leaving out ID-stereotyped and metadata ones; e.g. `id` (ID), `name` and a
	 * static final constant give just `name`.
	 */
	public static List<Variable> getIdentityVariables(ClassifierData cl) {
		List<Variable> list = getNaturalId(cl);
		if (!list.isEmpty()) {
			return list;
		}
		for (Variable var : cl.getVariables()) {
			if (!var.isStatic() && !var.isFinal() && !VariableStereotype.ID.equals(var.getStereotype())
					&& !var.getRelationType().isMetaData()) {
				list.add(var);
			}
		}
		return list;
	}

	public static List<Variable> getNaturalId(ClassifierData cl) {
		ArrayList<Variable> list = new ArrayList<Variable>();
		for (Variable var : cl.getVariables()) {
			if (!var.isStatic() && !var.isFinal()) {
				Stereotype stereotype = var.getStereotype();
				if (VariableStereotype.NATURAL_ID.equals(stereotype)) {
					list.add(var);
				}
			}
		}
		return list;
	}

	/**
	 * Outputs code for the objects to be generated in a test method.
	 * 
	 * @param objects Collection of Object-diagram elements
	 * @param generateBlock Block to add code statements to
	 * @param sessionVariable null if session is not used for this block
	 */
	protected void buildObjects(DesignedObjects objects, GenerateBlock generateBlock, String sessionVariable) {
		// {Construct objects}
		List<ObjectRef> objectList = objects.getObjectsToCreate();
		for (ObjectRef object : objectList) {
			TypeRef type = object.getType();
			String objectName = object.getName();

			GenerateCreateObject create = new GenerateCreateObject(type);
			create.setVariable(objectName);
			generateBlock.add(create);
		}
		// set attribute values and links
		List<DesignedStatement> setValues = objects.getValues();
		ArrayList<DesignedStatement> attributes = new ArrayList<DesignedStatement>();
		ArrayList<DesignedStatement> uniqueLinks = new ArrayList<DesignedStatement>();
		ArrayList<DesignedStatement> otherLinks = new ArrayList<DesignedStatement>();
		for (DesignedStatement statement : setValues) {
			if (statement instanceof SetLink) {
				SetLink link = (SetLink) statement;
				if (linkIsUnique(link)) {
					uniqueLinks.add(statement);
				} else {
					otherLinks.add(statement);
				}
			} else if (statement instanceof SetAttribute) {
				attributes.add(statement);
			}
		}
		addToBlock(generateBlock, attributes);

		addToBlock(generateBlock, uniqueLinks);

		if (sessionVariable != null) {
			Project project = objects.getOperation().getProject();

			String saveMethod;
			// JPA projects get `persist` calls on the session variable; all others get `save`.
			if (PersistentFactory.platformIsJPA(project)) {
				saveMethod = "persist";
			} else {
				saveMethod = "save";
			}
			savePersistentObjects(objects, generateBlock, sessionVariable, saveMethod);
		}
		addToBlock(generateBlock, otherLinks);

	}

	/**
	 * @param link
	 * @return true if the association or its inverse has multiplicity 1
	 */
	private boolean linkIsUnique(SetLink link) {
		Variable assoc = link.getVariable();
		if ("1".equals(assoc.getMultiplicity())) {
			return true;
		}
		VariableData inverse = assoc.getInverse();
		if (inverse != null && "1".equals(inverse.getMultiplicity())) {
			return true;
		}
		return false;

	}

	/**
	 * A statement whose `generateCode` returns null adds nothing to the block.
	 */
	private void addToBlock(GenerateBlock generateBlock, ArrayList<DesignedStatement> statements) {
		for (DesignedStatement statement : statements) {
			GenerateJava[] generateStatements = statement.generateCode();
			if (generateStatements != null) {
				for (GenerateJava gen : generateStatements) {
					generateBlock.add(gen);
				}
			}
		}
	}

	/**
	 * Follows the objects' save order and emits a save call only for persistent-stereotype
	 * classes. The cast assumes every object's type is a `Classifier`.
	 */
	private void savePersistentObjects(DesignedObjects objects, GenerateBlock generateBlock, String sessionVariable, String saveMethod) {
		for (ObjectRef object : objects.getObjectsInSaveOrder()) {
			Classifier objectClass = (Classifier) object.getType();
			if (ClassStereotype.PERSISTENT.equals(objectClass.getStereotype())) {
				String objectName = object.getName();
				GenerateCall save = new GenerateCall(sessionVariable, saveMethod);
				save.addArgument(objectName);
				generateBlock.add(save);
			}
		}
	}

	@SuppressWarnings("unchecked") // Type assumed to be TypeRef
	public String buildQueryCode(OperationData operation, Query query) {
		String typeName = localName(operation.getType());
		QueryBuilder queryBuilder = new QueryBuilder();
		return queryBuilder.buildQueryCode(operation, query, typeName);
	}

	private String getTagParamValue(Variable var, String tagName) {
		Tag tag = TagUtils.findTag(var, tagName);
		if (tag == null) {
			return null;
		}
		TagParameter[] parameters = tag.getParameters();
		if ((parameters == null) || (parameters.length == 0)) {
			return null;
		}
		String value = parameters[0].getValue();
		if (value != null) {
			return value;
		}
		return parameters[0].getName();
	}

	/**
	 * Generates code from a template found in the given properties.
	 * 
	 * @param templates Properties where the code templates are found.
	 * @param templateKey Key of the code template.
	 * @param variables Values to substitute in the template.
	 * @return The generated code.
	 */
	public static String buildTemplateCode(Properties templates, String templateKey, Map<String, String> variables) {
		String templateText = templates.getProperty(templateKey);
		assert templateText != null : "No key '" + templateKey + "' in properties";
		Template template = new Template(templateText);
		return template.generate(variables);
	}

	/**
	 * Parses the code text into a statement block and replaces the method's whole body with it.
	 */
	protected void setBody(MethodDeclaration method, String code) {
		Block body = reverseEngineerStatements(code);
		method.setBody(body);
	}

	/**
	 * The base class accepts no field; subclasses override this to fill `data` and return true.
	 */
	protected boolean buildField(VariableData var, GenerateField data) {
		return false;
	}

	/**
	 * Simple, single-valued or array members use their own short type; other members use the
	 * collection type, e.g. a many-valued `Item` gives `java.util.List`.
	 */
	protected String typeName(MemberData member) {
		if (member.isSimpleType() || member.isSingle() || member.getArrayCount() > 0) {
			return shortTypeName(member);
		} else {
			return getCollectionType(member);
		}
	}

	/**
	 * Rethrows a name rejected by the AST with the offending name in the message.
	 */
	Name typeName(TypeRef type) {
		String name = localName(type);
		try {
			return ast.newName(name);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Illegal name '" + name + "'");
		}
	}

	/**
	 * Subclasses can override this pair to map members to set or map types; `TYPE_IMPL` links each
	 * interface name to its implementation.
	 */
	protected String getCollectionType(MemberData member) {
		return LIST_TYPE;
	}

	protected String getCollectionImpl(MemberData member) {
		return LIST_IMPL;
	}

	/**
	 * Keeps track of old and new GenerateMember in a map. This simplifies the move of old generated members to the new
	 * updated members.
	 */
	protected static class GenerateMemberMap<T extends GenerateMember> {
		private LinkedHashMap<Object, T> generators = new LinkedHashMap<Object, T>();
		private LinkedHashMap<Object, T> newGenerators = null;

		/**
		 * Clears only the stored map, which makes the next build create fresh generators.
		 */
		public void clearGenerated() {
			generators.clear();
		}

		public void prepare() {
			newGenerators = new LinkedHashMap<Object, T>();
		}

		/**
		 * Anything not put during this run is dropped from the stored map.
		 */
		public void store() {
			generators = newGenerators;
			newGenerators = null;
		}

		@SuppressWarnings("unchecked")
		public void clearDirty() {
			for (GenerateMember m : generators.values()) {
				((T) m).clearDirty();
			}
		}

		@SuppressWarnings("unchecked")
		public T get(Object key) {
			return generators.get(key);
		}

		@SuppressWarnings("unchecked")
		public T get(Object key1, Object key2) {
			return generators.get(new MultiKey(new Object[] { key1, key2 }));
		}

		public void put(Object key, T value) {
			newGenerators.put(key, value);
		}

		public void put(Object key1, Object key2, T value) {
			newGenerators.put(new MultiKey(new Object[] { key1, key2 }), value);
		}

		/**
		 * A live view of the map being built, valid only between `prepare` and `store`.
		 */
		public Collection<T> getGenerators() {
			return newGenerators.values();
		}
	}

	public void setGenerateJava5(boolean b) {
		generateJava5 = b;
	}

	/**
	 * True if Java 5 generation is enabled and the project's source level is 5.0.
	 */
	public boolean generateJava5() {
		if (generateJava5) {
			return cl.getProject().getCodeGenerationProperties().isSourceLevel_5_0();
		}
		return false;
	}

	public DynamicParent getDynamicParent() {
		return null;
	}

	/**
	 * The dynamic-value bookkeeping is forwarded to `delegate` so that generators need not
	 * implement it themselves.
	 */
	public void addValue(DynamicValue value) {
		delegate.addValue(value);
	}

	public void removeValue(DynamicValue value) {
		delegate.removeValue(value);
	}

	public Iterator<DynamicValue> iterateValues() {
		return delegate.iterateValues();
	}

	public void dispose() {
		delegate.dispose();
	}
}
