package com.galberio.codegen.hibernate;

import com.galberio.codegen.ASTBuilder;
import com.galberio.codegen.GenerateMethod;
import com.galberio.codegen.GenerateParameter;
import com.galberio.codegen.GenerateTemplateBody;
import com.galberio.codegen.JavaBeanVariableGenerator;
import com.galberio.core.VariableData;

import java.util.HashMap;
import java.util.Map;

/**
 * Variable generator of JPA entities. It builds the Java Bean accessors, except that add and
 * remove are named with the singular, as in HibernateVariableGenerator: "items" gives
 * addItem(Item item) with the body "getItems().add(item);". The collection types come from the
 * code generator.
 *
 * A project file "PersistentVariableGenerator.groovy" can replace or extend this class.
 */
public class PersistentVariableGenerator extends JavaBeanVariableGenerator {

	@Override
	public void buildAdd(VariableData var, GenerateMethod data) {
		buildCollectionMethod(var, data, "add");
	}

	@Override
	public void buildRemove(VariableData var, GenerateMethod data) {
		buildCollectionMethod(var, data, "remove");
	}

	private void buildCollectionMethod(VariableData var, GenerateMethod data, String operation) {
		String paramName = toSingular(var.getName());
		data.setName(accessorName(operation, paramName));
		data.setType("void");
		data.setParameters(new GenerateParameter(shortTypeName(var), paramName));
		data.setAccess(ASTBuilder.reflectToJDTModifiers(var.getAccess()));
		data.setModifiers(ASTBuilder.reflectToJDTModifiers(var.getModifiers()));
		data.setBody(new GenerateCollectionBody(data, var, operation));
	}

	/**
	 * Calls the collection's add or remove through the getter.
	 */
	private class GenerateCollectionBody extends GenerateTemplateBody {
		private final VariableData var;

		public GenerateCollectionBody(GenerateMethod generateMethod, VariableData var, String operation) {
			super(generateMethod, "get${Var}()." + operation + "(${param});");
			this.var = var;
		}

		@Override
		public Map<String, String> buildVariables() {
			Map<String, String> variables = new HashMap<String, String>();
			variables.put("Var", ASTBuilder.accessorName("", var.getName()));
			variables.put("param", toSingular(var.getName()));
			return variables;
		}
	}
}
