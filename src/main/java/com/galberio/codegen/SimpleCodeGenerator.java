package com.galberio.codegen;

import com.galberio.core.ClassifierData;
import com.galberio.core.MemberData;
import com.galberio.core.OperationData;
import com.galberio.core.VariableData;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.ICompilationUnit;

public class SimpleCodeGenerator extends AbstractCodeGenerator {
	private static final Logger log = Logger.getLogger(SimpleCodeGenerator.class);

/**
 * Keyed by generator id. HashMap order is unspecified, so extra classes are generated in no fixed
 * order.
 */
private HashMap<String,AbstractCodeGenerator> extraGenerators = new HashMap<String,AbstractCodeGenerator>();

public SimpleCodeGenerator(AbstractFactory factory, ClassifierData c)
	{ super(factory, c); }

protected void buildType(GenerateType data) {
	super.buildType(data);
	data.setPublic(true);
	data.setTags(cl.getTags());
	}

protected boolean buildField(VariableData var, GenerateField data) {
	generateFieldAndInitializer(var, data);
	data.setAccess(reflectToJDTModifiers(var.getAccess()));
	data.setModifiers(reflectToJDTModifiers(var.getModifiers()));
	data.setTags(var.getTags());
	return true;
	}

protected String defaultTagType() { return "field"; }

/** Generate the AST for the given variable data - this does the variable and the initializer.
*/
protected final void generateFieldAndInitializer(VariableData var, GenerateField data) {
	String declaredType = getMemberType(var, false);

	data.setName(var.getName());
	data.setType(declaredType);
	data.setArrayDimensions(var.getArrayCount());
	// Maps get no single type argument. Here typeIsMap is always false, so it only takes effect
	// where a subclass overrides it.
	if (generateJava5() && typeIsCollection(var) && !typeIsMap(var)) {
		String typeParam = localName(var.getType());
		data.setTypeArguments(typeParam);
		}
	else
		data.setTypeArguments();

	data.setInitialValue( buildInitialValue(var, data) );
	}

public GenerateValue buildInitialValue(VariableData var, GenerateField data) {
	// Collection members start as a new implementation instance. If there is no implementation
	// type, the field has no initializer.
	if (var.isMultiple() && !var.isSimpleType() && var.getArrayCount() == 0) {
		String collectionType = getMemberType(var, true);
		
		if (collectionType != null && !collectionType.equals(""))
			return new GenerateNew(collectionType, data.getTypeArguments());
		//  No collection implementation type, so no initial value.
		else
			return null;
		}
	else {
		// Use the initial value of the variable
		String value = var.getInitialValue();
		if (value == null) return null;
		// For example, "new Foo(1)" gives class Foo with arguments "1", built with the short type
		// name.
		if (value.startsWith("new ")) {
			String className = getClassNameFromNewExpression(value);
			String parameters = getParameterValues(value);
			return new GenerateNew2(shortTypeName(className),parameters);
			}
		else
			return new GenerateSimpleValue(var.getType().getName(), value);
		}
	}

/**
 * Find the class name of a new expression.
 * 
 * Example = new Foo("hello"); =&gt; Foo
 * @param newExpression the new expression
 * @return the class name
 */
public static String getClassNameFromNewExpression(String newExpression) {
	// The expression must contain "("; otherwise indexOf gives -1 and substring throws.
	int index = newExpression.indexOf("(");
	return newExpression.substring("new ".length(), index);
	}
/**
 * Find the constructor argument.
 * 
 * Example = new Foo("hello"); =&gt; "hello"
 * @param newExpression the new expression
 * @return the parameter values
 */
public static String getParameterValues(String newExpression) {
	int open = newExpression.indexOf("("), close = newExpression.lastIndexOf(")");
	// "new Foo()" gives null, because close is open+1. The last ")" is used as the end.
	if (open >= 0 && close >= 0 && close > open+1) {
		return newExpression.substring(open+1,close);
		}
	else
		return null;
	}

protected boolean generateOperation(OperationData op, GenerateMethod data) {
	String memberType = getMemberType(op, false);

	// A constructor takes the class name and has no return type.
	if (op.isConstructor()) {
		data.setName( getTypeName() );
		data.setType(null);
		}
	else {
		data.setName( op.getName());
		data.setType(memberType);
		data.setGeneratedName(op.getGeneratedName());
		}
	
	data.setArrayDimensions(op.getArrayCount());
	data.buildExceptions(op);
	GenerateParameter[] parameters = buildParameters(op);
	data.setParameters(parameters);
	if (generateJava5() && !op.isSingle() && !op.isSimpleType() && op.getArrayCount() == 0) {
		String typeParam = localName(op.getType());
		data.setTypeArguments(typeParam);
		}
	else
		data.setTypeArguments();
	data.setConstructor(op.isConstructor());
	data.setAccess(reflectToJDTModifiers(op.getAccess()));
	data.setModifiers(reflectToJDTModifiers(op.getModifiers()));
	data.setTags(op.getTags());
	// Writes back the name actually used, so the model operation carries the generated name.
	op.setGeneratedName(data.getName());
	data.setBody(new GenerateMethodBody(data, op));
	return true;
	}

/** Get the local type name; for a collection, the collection type, or its implementation type if impl is true. */
protected String getMemberType( MemberData member, boolean impl ) {
	if (typeIsCollection(member)) {
		if (impl)
			return getCollectionImpl(member);
		else
			return getCollectionType(member);
		}
	else
		return shortTypeName(member);
	}

protected boolean typeIsCollection(MemberData member) {
	// Anything that is not simple, not single and not an array is treated as a collection.
	return !member.isSimpleType() && !member.isSingle() && member.getArrayCount() == 0;
	}
/**
 * Subclasses can override this to stop maps from getting collection type arguments.
 */
protected boolean typeIsMap(MemberData member)
	{ return false; }

/**
 * Get the code generator for an extra interface. 
 * @param generatorId - what type of interface
 * @return an interface generator
 */
public AbstractCodeGenerator getCodeGenerator(String generatorId) {
	return extraGenerators.get(generatorId);
	}
/**
 * Set the code generator an extra interface. 
 * @param generatorId - what type of interface
 * @param generator - the interface generator
 */
public void setCodeGenerator(String generatorId, AbstractCodeGenerator generator ) {
	if (log.isDebugEnabled()) log.debug(this +" setCodeGenerator("+ generatorId +", "+ generator +")" );
	extraGenerators.put(generatorId, generator);
	}

/**
 * Override setOptions, so the options get passed on to the extra generators.
 */
@SuppressWarnings("unchecked")
public void setOptions(Map options) {
	// Only generators already registered receive these options. A generator set later does not get
	// them.
	super.setOptions(options);
	for (AbstractCodeGenerator generator : extraGenerators.values())
		generator.setOptions(options);
	}

  /**
     Generate the primary java class, then the extra classes.
	 */
public Generated generate(Generated oldGenerated, boolean saveAll) throws Exception {
	// Generate primary java class
	Generated generated = super.generate(oldGenerated, saveAll);
	generateExtraClasses(generated, saveAll);

	return generated;
	}
public void dispose() {
	// The extra generators are disposed and forgotten before the primary generator is.
	disposeInterfaceGenerators();
	super.dispose();
	}
protected void generateExtraClasses( Generated generated, boolean saveAll ) throws Exception {
	for (String generatorId : extraGenerators.keySet()) {
		AbstractCodeGenerator generator = extraGenerators.get(generatorId);
		ICompilationUnit oldJavaFile = generated.getJavaFile(generatorId);

		// If the main java file and the extra java file are the same,
		// then generate the extra class without an old java file.
		if (oldJavaFile != null) {
			String oldJavaFileName = oldJavaFile.getElementName();
			String mainJavaFileName = generated.getCompilationUnit().getElementName();
			if (log.isDebugEnabled()) log.debug("mainJavaFile="+ mainJavaFileName +", oldJavaFile="+ oldJavaFileName);
			if (oldJavaFileName.equals(mainJavaFileName))
				oldJavaFile = null;
			}

		// Each extra file is stored under its generator id, which is the key read back on the next
		// run.
		ICompilationUnit javaFile = generator.generate(oldJavaFile, saveAll);
		generated.addJavaFile(generatorId, javaFile);
		}
	}

protected void disposeInterfaceGenerators() {
	for (AbstractCodeGenerator generator : extraGenerators.values())
		generator.dispose();
	// Cleared so that a second dispose does not dispose the same generators again.
	extraGenerators.clear();
	}

}
