package com.galberio.sequence;

import com.galberio.core.ClassifierData;
import com.galberio.core.OperationData;
import com.galberio.core.TypeName;
import com.galberio.core.TypeRef;
import com.galberio.core.Variable;
import com.galberio.core.VariableData;

import java.util.ArrayList;

/**
 * Generates/Updates an {@link OperationData} from a simple
 * declaration of a operation in a message.
 */
public class BuildOperationFromMessage {

	/**
	 * One "name=value" argument of a message.
	 */
	private static class ParameterData {
		String name;
		String type;
		String multiplicity;
		
		/**
		 * Infers the type from a literal: null/this give Object, quoted text String, numbers int
		 * or float if they hold a '.'; object types get 0..1, primitives 1.
		 */
		public void parseValue(String value) {
			multiplicity = "0..1";
			if (value.equals("null")) {
				type = "Object";
			} else if (value.equals("this")) {
				type = "Object";
			} else if (value.equals("true") || value.equals("false")) {
				type = "boolean";
				multiplicity = "1";
			} else if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
				type = "String";
			} else if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'') {
				type = "char";
				multiplicity = "1";
			} else if (value.length() > 0 && Character.isDigit(value.charAt(0))) {
				if (value.indexOf('.') >= 0) {
					type = "float";
					multiplicity = "1";
				} else {
					type = "int";
					multiplicity = "1";
				}
			} else if (value.length() > 1 && (value.charAt(0) == '-' || value.charAt(0) == '.') && Character.isDigit(value.charAt(1))) {
				if (value.indexOf('.') >= 0) {
					type = "float";
					multiplicity = "1";
				} else {
					type = "int";
					multiplicity = "1";
				}
			} else {
				// we cannot detemine the type...
				type = null;
			}
		
		}
	}
	
	private ClassifierData cl;
	private OperationData op;

	private String operationName;
	private ArrayList<ParameterData> parameters = null;

	/**
	 * Builds the operation from the message on existing
	 * operation. If needed the message is parsed into a name and parameters.
	 * 
	 * @param op the operation to build the on.
	 * @param text the message with the operash
	 */
	public BuildOperationFromMessage(OperationData op, String text) {
		this.op = op;
		parse(text);
	}

	/**
	 * Builds the operation from the message on the classifier. The operation to be returned is created.
	 * 
	 * @param cl the class to build the on.
	 * @param text the message with the operation.
	 */
	public BuildOperationFromMessage(ClassifierData cl, String text) {
		this.cl = cl;
		parse(text);
	}

	/** Parses the message into name and parameters if possible. */
	private void parse(String text) {
		text = text.trim();
		// E.g. "add(x=1)" gives name "add" and "x=1"; a missing ')' takes the rest, and no '('
		// makes the whole text the name with parameters left null.
		int braceStart = text.indexOf('(');
		if (braceStart >= 0) {
			operationName = text.substring(0, braceStart).trim();
			int braceEnd = text.indexOf(')', braceStart + 1);
			String allParameters;
			if (braceEnd >= 0) {
				allParameters = text.substring(braceStart + 1, braceEnd);
			} else {
				allParameters = text.substring(braceStart + 1);
			}
			parseParameters(allParameters);
		} else {
			operationName = text;
		}
	}

	private void parseParameters(String allParameters) {
		ArrayList<ParameterData> tmp = new ArrayList<ParameterData>();
		// "()" yields an empty list, so an update removes every old parameter.
		if (allParameters.trim().equals("")) {
			this.parameters = tmp;
			return;
		}
		// Any malformed argument abandons the list, leaving parameters null; commas inside string
		// literals also split.
		for (String param : allParameters.split(",")) {
			String[] words = param.split("=");
			if (words.length != 2) {
				return;
			}
			ParameterData parameterData = new ParameterData();
			parameterData.name = words[0].trim();
			if (parameterData.name.length() == 0) {
				return;
			}
			String value = words[1].trim();
			parameterData.parseValue(value);
			if  (parameterData.type == null) {
				return;
			}
			tmp.add(parameterData);
		}
		this.parameters = tmp;
	}

	/** @return the resulting operation. */
	public OperationData build() {
		// Exactly one of op or cl is set, depending on the constructor used.
		if (op != null) {
			update();
		} else {
			
			op = create();
		}
		return op;
	}

	/** Updates an existing operation.. */
	private void update() {
		String opName = getOperationName();
		op.setName(opName);
		// Null means no usable parameter list, so the existing parameters stay untouched.
		if (parameters != null) {
			Variable[] oldParameters = op.getParameters();
			for (int i = 0; i < parameters.size(); i++) {
				ParameterData parameterData = parameters.get(i);
				TypeName paramType = new TypeName(parameterData.type);
				// Old parameters are matched by position and only renamed; their types and
				// multiplicities stay.
				if (i < oldParameters.length) {
					VariableData oldParam = (VariableData)oldParameters[i];
					oldParam.setName(parameterData.name);
				} else {
					Variable newParam = new VariableData(paramType, parameterData.multiplicity, 0, parameterData.name);
					op.addParameter(newParam);
				}
			}
			// Old parameters beyond the new count are removed.
			for (int i = parameters.size(); i < oldParameters.length; i++) {
				VariableData oldParam = (VariableData)oldParameters[i];
				op.removeParameter(oldParam);
			}
		}
	}

	/**
	 * Creates a new operation.
	 * @return the created and updated operation.
	 */
	private OperationData create() {
		TypeRef type = getType();
		String opName = getOperationName();
		op = cl.createOperation(java.lang.reflect.Modifier.PUBLIC, type, opName);
		if (parameters != null) {
			for (ParameterData parameterData : parameters) {
				TypeName paramType = new TypeName(parameterData.type);
				Variable newParam = new VariableData(paramType, parameterData.multiplicity, 0, parameterData.name);
				op.addParameter(newParam);
			}
		}
		return op;
	}

	/**
	 * @return the type of the operation, <code>void</code> type is used.
	 */
	private TypeRef getType() {
		// New operations always return void.
		TypeRef type = cl.getProject().getVoidType();
		return type;
	}

	/**
	 * @return the name of the operation
	 */
	private String getOperationName() {
		return (operationName);
	}
}
