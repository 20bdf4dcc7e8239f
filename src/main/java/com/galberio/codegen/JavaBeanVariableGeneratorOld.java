/*
 * Fills GenerateField and GenerateMethod descriptors for one variable with JavaBeans semantics: a
 * field, a getter, a setter, and add and remove methods that work through the getter's result.
 * Each build method sets the member's name, type, parameters, access and modifiers from the
 * VariableData. It then attaches a body object that produces the statements. The add and remove
 * bodies are templates whose ${...} placeholders are filled from the maps returned by
 * buildVariables. setCodeGenerator must be called before buildField, buildGet or buildSet, because
 * they call the stored bean generator.
 */
package com.galberio.codegen;

import com.galberio.core.VariableData;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.core.dom.Modifier;

/**
 *	Variable generator that builds get/set/add/remove methods for data with JavaBeans semantics.
*/
public class JavaBeanVariableGeneratorOld extends VariableGenerator {
/**
 * This is the same object handed to the superclass, kept here with its bean-specific type so the
 * build methods can call generateAccessors, generateJava5 and localName.
 */
protected AbstractBeanCodeGenerator generator;

public void setCodeGenerator( AbstractBeanCodeGenerator generator )
	{ super.setCodeGenerator(generator); this.generator = generator; }

/**
 *	Generate the AST for the given variable data - this does the variable and the initializer.
 *	The field is private if accessors are generated for it.
 */
public boolean buildField( VariableData var, GenerateField data ) {
	generator.generateFieldAndInitializer(var, data);

	// A field that gets accessors is forced private; otherwise the variable's own access is
	// converted to JDT modifier flags.
	if (generator.generateAccessors(var))
		data.setAccess(Modifier.PRIVATE);
	else
		data.setAccess(ASTBuilder.reflectToJDTModifiers(var.getAccess()));
	data.setModifiers(ASTBuilder.reflectToJDTModifiers(var.getModifiers()));
	return true;
	}
/**
 *	Generate the AST for getting the given variable.
 */
public boolean buildGet( VariableData var, GenerateMethod data )
	{
	String type = typeName(var);
	String name = var.getName();
	// Fails early and names the classifier, because the getter name below is derived from the
	// variable name.
	if (name == null) throw new IllegalArgumentException(var.getClassifier().getNameStatic()+": variable.name=null");
	String getterName = ASTBuilder.getterName(type, name);
	data.setName(getterName);
	data.setType(type);
	data.setArrayDimensions(var.getArrayCount());
	// Type arguments are set only for Java 5 output on a member that is not simple, not single and
	// has no array dimensions; the local name of the member's type becomes the argument.
	if (generator.generateJava5() && !var.isSimpleType() && !var.isSingle() && var.getArrayCount() == 0) {
		String typeParam = generator.localName(var.getType());
		data.setTypeArguments(typeParam);
		}
	else
		data.setTypeArguments();
	data.setBody(new GenerateGetBody(data, var));
	data.setAccess(var.getAccess());
	data.setModifiers(var.getModifiers());
	data.setTags(var.getTags());
	return true;
	}
/**
 *	Generate the AST for setting the given variable.
 */
public boolean buildSet( VariableData var, GenerateMethod data )
	{
	String type = typeName(var);
	String varName = var.getName();
	// A static variable's setter parameter gets a leading underscore, e.g. a static variable count
	// gives the parameter _count, while an instance variable count keeps count.
	String paramName = var.isStatic() ? "_"+varName : varName;
	String genericType = null;
	
	// This is the same collection test as in buildGet; genericType stays null for every other
	// variable.
	if (generator.generateJava5() && !var.isSingle() && !var.isSimpleType() && var.getArrayCount() == 0) {
		genericType = generator.localName(var.getType());
		}
		
	String setterName = ASTBuilder.setterName( varName );
	data.setName(setterName);
	data.setType("void");
	data.setParameters( new GenerateParameter(type, paramName, genericType, var.getArrayCount()) );
	data.setAccess(ASTBuilder.reflectToJDTModifiers(var.getAccess()));
	data.setModifiers(ASTBuilder.reflectToJDTModifiers(var.getModifiers()));
	// The inherited generatePropertySupport decision chooses between the property-support body and
	// the plain set body.
	if (generatePropertySupport(var))
		data.setBody(new GenerateSetPropertyBody(data, var));
	else
		data.setBody(new GenerateSetBody(data, var));
	return true;
	}
/**
 *	Generate the AST for adding an item to the given variable.
 */
public void buildAdd( VariableData var, GenerateMethod data )
	{
	String varName = var.getName();
	String paramName = varName;
	String paramType = shortTypeName(var);
	// The method name is the "add" prefix joined to the variable name by accessorName; the
	// parameter reuses the variable name and takes its short type name.
	String methodName = accessorName("add",varName);
	data.setName(methodName);
	data.setType("void");
	data.setAccess(var.getAccess());
	data.setModifiers(var.getModifiers());
	data.setParameters( new GenerateParameter(paramType,paramName) );
	// The body calls the getter and adds to what it returns, so it depends on the getter generated
	// for the same variable.
	data.setBody(new GenerateAddBodyCode(data, var));
	}

/**
 * Template body for add methods; buildVariables maps Var to accessorName with an empty prefix and
 * maps param to the variable name.
 */
private static class GenerateAddBodyCode extends GenerateTemplateBody {
	private final VariableData var;
	public GenerateAddBodyCode(GenerateMethod generateMethod, VariableData var)
		{ super(generateMethod, "get${Var}().add(${param});"); this.var = var; }
	public Map<String,String> buildVariables() {
		String varName = var.getName();
		String paramName = varName;
		Map<String,String> variables = new HashMap<String,String>();
		variables.put("var", varName);
		variables.put("Var", ASTBuilder.accessorName("", varName));
		variables.put("param", paramName);
		return variables;
		}
	}
/**
 *	Generate the AST for removing an item from the given variable.
 */
public void buildRemove( VariableData var, GenerateMethod data )
	{
	typeName(var);
	String varName = var.getName();
	String paramName = varName;
	String paramType = shortTypeName(var);
	String methodName = accessorName("remove",varName);
	data.setName(methodName);
	data.setType("void");
	data.setAccess(var.getAccess());
	data.setModifiers(var.getModifiers());
	data.setParameters( new GenerateParameter(paramType,paramName) );
	// As with add, the body calls the getter and removes from what it returns.
	data.setBody(new GenerateRemoveBodyCode(data, var));
	}

private static class GenerateRemoveBodyCode extends GenerateTemplateBody {
	private final VariableData var;
	public GenerateRemoveBodyCode(GenerateMethod generateMethod, VariableData var)
		{ super(generateMethod, "get${Var}().remove(${param});"); this.var = var; }
	/**
	 * Supplies the Var and param placeholders used by the remove template.
	 */
	public Map<String,String> buildVariables() {
		String varName = var.getName();
		String paramName = varName;
		Map<String,String> variables = new HashMap<String,String>();
		variables.put("Var", ASTBuilder.accessorName("", varName));
		variables.put("param", paramName);
		return variables;
		}
	}

}
