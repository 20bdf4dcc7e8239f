/*
 * Adds JavaBean-style members to the members that SimpleCodeGenerator builds. Getters, setters,
 * add and remove methods are delegated to a VariableGenerator that each subclass supplies. When
 * the option "generate-property-support" is on, it also emits name constants, a
 * PropertyChangeSupport field and listener methods. It can also build equals and hashCode, and it
 * generates a companion DTO through a DTOCodeGenerator that is kept between calls. build() fetches
 * the variable generator before the base build runs, and each accessor builder skips delegation
 * while it is null.
 */
package com.galberio.codegen;

import com.galberio.actions.ErrorHandler;
import com.galberio.codegen.hibernate.DTOCodeGenerator;
import com.galberio.commons.ui.dialogs.ErrorDialogHandler;
import com.galberio.core.ClassifierData;
import com.galberio.core.Stereotype;
import com.galberio.core.TypeRef;
import com.galberio.core.Variable;
import com.galberio.core.VariableData;
import com.galberio.core.VariableStereotype;
import com.galberio.dynamic_util.Template;
import com.galberio.groovy.GroovyObjectCache;
import com.galberio.util.MultiKey;
import com.galberio.util.NamedObjects;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.Type;

/**
 * Generates Java code "JavaBean" style.
 *
 */
public abstract class AbstractBeanCodeGenerator extends SimpleCodeGenerator {

	/** Name and key of the generated PropertyChangeSupport field. */
	static final String PROPERTY_SUPPORT_OBJECT = "propertySupport";
	/**
	 * Shared by all instances, one cache a default class. Each is created once, from the project
	 * of the first factory that asks, and later projects reuse it.
	 */
	private static Map<Class, GroovyObjectCache<VariableGenerator>> variableGeneratorCaches = new HashMap<Class, GroovyObjectCache<VariableGenerator>>();
	protected final ErrorHandler errorHandler = NamedObjects.getInstance().create(ErrorHandler.class, ErrorDialogHandler.class);
	/**
	 * Set on every build() and may be null when the Groovy lookup fails, so every use checks for
	 * null first.
	 */
	private VariableGenerator variableGenerator;
	/**
	 * When false, buildOperations emits only toString, and buildAccessors never adds the add and
	 * remove methods.
	 */
	private boolean generateOperations = true;
	/**
	 * Created on the first generateDTO call and reused afterwards with an updated package. It is
	 * disposed and reset to null by disposeDTOGenerator.
	 */
	private DTOCodeGenerator dtoGenerator = null;

	public AbstractBeanCodeGenerator(AbstractFactory factory, ClassifierData c) {
		super(factory, c);
	}

	public void setGenerateOperations(boolean b) {
		this.generateOperations = b;
	}

	@Override
	protected void build() {
		// Fetched before super.build() so that any hook in this class called during the base build
		// sees the generator for this build.
		variableGenerator = getVariableGenerator();
		if (variableGenerator != null) {
			variableGenerator.setCodeGenerator(this);
		}
		super.build();
	}

	/**
	 * Has to be implemented by subclasses so that they
	 * can build the set, get, add and remove methods differently.
	 * @return a VariableGenerator.
	 */
	protected abstract VariableGenerator getVariableGenerator();

	/**
	 * Without a factory, the default class is instantiated through its no-argument constructor.
	 * Otherwise the object comes from the static cache for that class. Any exception is logged and
	 * null is returned, which every caller here tolerates.
	 */
	protected VariableGenerator getGroovyVariableGenerator(Class defaultClass) {
		try {
			if (factory == null) { // no factory: use the default class directly
				return (VariableGenerator) defaultClass.newInstance();
			}
			if (!variableGeneratorCaches.containsKey(defaultClass)) {
				variableGeneratorCaches.put(defaultClass, new GroovyObjectCache(factory.getProject(), defaultClass));
			}
			return variableGeneratorCaches.get(defaultClass).getObject();
		} catch (Exception e) {
			errorHandler.logError("Could not create Groovy VariableBuilder: " + defaultClass.getName(), e);
		}
		return null;
	}

	@Override
	protected void buildFields(GenerateMemberMap<GenerateField> list) {
		super.buildFields(list);
		// Only the exact string "true" enables it (see getOptionBoolean). Each property variable
		// then gets a name constant, followed by the single support field.
		if (getOptionBoolean("generate-property-support")) {
			for (Variable v : cl.getVariables()) {
				VariableData var = (VariableData) v;
				if (isProperty(var)) {
					buildPropertyName(list, var);
				}
			}
			buildPropertySupport(list);
		}
	}

	private void buildPropertyName(GenerateMemberMap<GenerateField> list, VariableData var) {
		// The key pairs the variable with "propertyName", so each variable has its own constant
		// entry in the field map.
		MultiKey key = new MultiKey(new Object[] { var, "propertyName" });
		GenerateField data = prepareField(list, key);
		String varName = var.getName();
		// A variable "price" becomes PRICE = "price". The initial value always keeps the
		// variable's original spelling.
		String propertyName = getPropertyEventName(varName);
		data.setName(propertyName);
		data.setType("String");
		data.setInitialValue(new GenerateStringLiteral(varName));
		data.setAccess(Modifier.PUBLIC);
		data.setModifiers(Modifier.STATIC | Modifier.FINAL);
		list.put(key, data);
	}

	private void buildPropertySupport(GenerateMemberMap<GenerateField> list) {
		String key = PROPERTY_SUPPORT_OBJECT;
		GenerateField data = prepareField(list, PROPERTY_SUPPORT_OBJECT);
		data.setName(PROPERTY_SUPPORT_OBJECT);
		data.setType("java.beans.PropertyChangeSupport");
		data.setAccess(Modifier.PRIVATE);
		// Transient, so the listener support object is left out when the generated bean is
		// serialized.
		data.setModifiers(Modifier.TRANSIENT);
		list.put(PROPERTY_SUPPORT_OBJECT, data);
	}

	/**
	 * A variable counts as a property only if code is generated for it, it is neither static nor
	 * final, and its stereotype is not ID.
	 */
	boolean isProperty(VariableData var) {
		Stereotype stereotype = var.getStereotype();
		if (generateCodeForVariable(var)
				&& !(var.isStatic() || var.isFinal())
				&& VariableStereotype.ID.equals(stereotype) == false) {
			return true;
		}
		return false;
	}

	static String getPropertyEventName(String varName) {
		String uppercase = varName.toUpperCase();
		// An all-uppercase name such as "URL" would make a constant with the same name as the
		// field, so it becomes URL_PROP. A name like "url" gives plain URL.
		if (varName.equals(uppercase)) {
			return uppercase + "_PROP";
		}
		return uppercase;
	}

	@Override
	protected void buildOperations(GenerateMemberMap<GenerateMethod> methods) {
		// With operations off, the base operations, equals/hashCode and listener methods are all
		// skipped.
		if (!generateOperations) {
			buildToString(methods);
		} else {
			super.buildOperations(methods);
			if (generateEqualsAndHashCode()) {
				buildEquals(methods);
				buildHashCode(methods);
			}
			if (getOptionBoolean("generate-property-support")) {
				// This adds four methods: add and remove, each with and without a leading String
				// property parameter.
				buildPropertySupportMethod(methods, "addPropertyChangeListener", null, "listener", true);
				buildPropertySupportMethod(methods, "addPropertyChangeListener", "property", "listener", true);
				buildPropertySupportMethod(methods, "removePropertyChangeListener", null, "listener", false);
				buildPropertySupportMethod(methods, "removePropertyChangeListener", "property", "listener", false);
			}
		}
	}

	protected boolean generateEqualsAndHashCode() {
		// Read from the project's code generation properties, not from this factory's option map.
		return cl.getProject().getCodeGenerationProperties().isGenerateEquals();
	}

	private void buildPropertySupportMethod(GenerateMemberMap<GenerateMethod> methods, String methodName, String propertyName,
			String paramName, boolean create) {
		// The overloads need distinct keys, for example "removePropertyChangeListener" and
		// "removePropertyChangeListener-property".
		String key = methodName + ((propertyName != null) ? ("-" + propertyName) : "");
		GenerateMethod data = prepareMethod(methods, key);
		data.setName(methodName);
		data.setType("void");
		data.setAccess(Modifier.PUBLIC);
		if (propertyName != null) {
			data.setParameters(new GenerateParameter("String", propertyName), new GenerateParameter("java.beans.PropertyChangeListener",
					paramName));
		} else {
			data.setParameters(new GenerateParameter("java.beans.PropertyChangeListener", paramName));
		}
		// The create flag is true for the add methods and false for the remove methods, and it is
		// passed on to the body generator.
		data.setBody(new GeneratePropertyMethodBody(data, methodName, propertyName, paramName, create));
		methods.put(key, data);
	}

	@Override
	protected String defaultTagType() {
		return "get";
	}

	@Override
	protected boolean buildField(VariableData var, GenerateField data) {
		// Without a variable generator, false is returned.
		if (variableGenerator != null) {
			return variableGenerator.buildField(var, data);
		}
		return false;
	}

	public Type shortType(TypeRef type) {
		String name = shortTypeName(type.getFullName());
		// The full type name is shortened first, and the result is then built as an element type
		// in this generator's AST.
		return ASTUtil.buildElementType(ast, name);
	}

	@Override
	protected void buildAccessors(VariableData var, GenerateMemberMap<GenerateMethod> accessors) {
		// A final variable or one with the READ_ONLY stereotype gets only a getter. Add and remove
		// are built only for a multi-valued, non-simple variable that is not an array (array count
		// 0), and only while operations are generated.
		boolean readOnly = var.isFinal() || VariableStereotype.READ_ONLY.equals(var.getStereotype());
		buildGet(var, accessors);
		if (!readOnly) {
			buildSet(var, accessors);
			if (generateOperations && !var.isSimpleType()) {
				if (var.isMultiple() && var.getArrayCount() == 0) {
					buildAdd(var, accessors);
					buildRemove(var, accessors);
				}
			}
		}
	}

	private void buildGet(VariableData var, GenerateMemberMap<GenerateMethod> accessors) {
		// An existing "getter" entry for the variable is reused. The entry is stored, with its
		// "get" annotations, only when the variable generator reports that it built the method.
		GenerateMethod data = accessors.get(var, "getter");
		if (data == null) {
			data = new GenerateMethod(this);
		}
		if (variableGenerator != null && variableGenerator.buildGet(var, data)) {
			buildVariableAnnotations(var, data, "get");
			accessors.put(var, "getter", data);
		}
	}

	private void buildSet(VariableData var, GenerateMemberMap<GenerateMethod> accessors) {
		GenerateMethod data = accessors.get(var, "setter");
		if (data == null) {
			data = new GenerateMethod(this);
		}
		if (variableGenerator != null && variableGenerator.buildSet(var, data)) {
			buildVariableAnnotations(var, data, "set");
			accessors.put(var, "setter", data);
		}
	}

	private void buildAdd(VariableData var, GenerateMemberMap<GenerateMethod> list) {
		MultiKey key = new MultiKey(new Object[] { var, "add" });
		// Unlike the getter and setter, this entry is put into the map whether or not a variable
		// generator filled it in.
		GenerateMethod data = prepareMethod(list, key);
		if (variableGenerator != null) {
			variableGenerator.buildAdd(var, data);
		}
		list.put(key, data);
	}

	private void buildRemove(VariableData var, GenerateMemberMap<GenerateMethod> list) {
		MultiKey key = new MultiKey(new Object[] { var, "remove" });
		GenerateMethod data = prepareMethod(list, key);
		if (variableGenerator != null) {
			variableGenerator.buildRemove(var, data);
		}
		list.put(key, data);
	}

	@Override
	protected boolean isAnnotateGetters() {
		return true;
	}

	/**
	 * Builds code from a template.
	 * 
	 * @param templateText the code in $foo format.
	 * @param variables used as $variableName in the template.
	 * @return the generated code.
	 */
	private static String buildTemplateCode(String templateText, Map<String, String> variables) {
		Template template = new Template(templateText);
		return template.generate(variables);
	}

	protected void generateDTO(Generated generated, boolean saveAll, String dtoPackage, boolean generateManyAssociations) throws Exception {
		if (dtoGenerator == null) {
			dtoGenerator = new DTOCodeGenerator(factory, cl, dtoPackage);
		} else {
			dtoGenerator.setPackageName(dtoPackage);
		}
		dtoGenerator.setGenerateManyAssociations(generateManyAssociations);
		// The previous DTO file is read from the "dto" slot and handed to the DTO generator, and
		// its result replaces that slot. saveAll is passed through unchanged.
		ICompilationUnit oldJavaFile = generated.getJavaFile("dto");
		ICompilationUnit javaFile = dtoGenerator.generate(oldJavaFile, saveAll);
		generated.addJavaFile("dto", javaFile);
	}

	protected void disposeDTOGenerator() {
		if (dtoGenerator != null) {
			dtoGenerator.dispose();
			dtoGenerator = null;
		}
	}

	@Override
	public void dispose() {
		// The DTO generator is released before the base class disposes its own state.
		disposeDTOGenerator();
		super.dispose();
	}

}
