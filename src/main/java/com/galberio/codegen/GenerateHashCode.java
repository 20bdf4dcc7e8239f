/*
 * Builds a hashCode body on top of commons-lang HashCodeBuilder. evaluate takes a snapshot of the
 * superclass and identity variable names from the ClassifierData and marks the body dirty;
 * generateBlock turns that snapshot into statements.
 */
package com.galberio.codegen;

import com.galberio.core.ClassifierData;
import com.galberio.core.TypeRef;
import com.galberio.core.Variable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;

public class GenerateHashCode extends GenerateBodyBlock {

	private ClassifierData cl;
	private TypeRef superclass;
	private ArrayList<String> identityVariablesNames = new ArrayList<String>();

	public GenerateHashCode(GenerateMethod generateMethod, ClassifierData cl) {
		super(generateMethod);
		this.cl = cl;
	}

	protected void evaluate() {
		this.superclass = cl.getSuperClass();
		// Extract variable names
		this.identityVariablesNames.clear();
		// The name list was cleared just before, so each evaluate replaces the names instead of
		// appending duplicates.
		List<Variable> identityVariables = AbstractCodeGenerator.getIdentityVariables(cl);
		for (Variable var : identityVariables) {
			String varName = var.getName();
			this.identityVariablesNames.add(varName);
		}
		this.makeDirty();
	}

	@Override
	protected GenerateBlock generateBlock(AST ast) {
		GenerateBlock block = new GenerateBlock();

		String builderClass = "org.apache.commons.lang.builder.HashCodeBuilder";
		GenerateCreateObject builder = new GenerateCreateObject(builderClass);
		builder.declareLocalVariable(builderClass, "builder");

		block.add(builder);

		// Append super class

		if (superclass != null) {
			// Emitted only when the classifier has a superclass; otherwise no appendSuper call
			// appears.
			GenerateCall superHashCode = new GenerateCall("super", "hashCode");
			GenerateCall appendSuper = new GenerateCall("builder", "appendSuper");
			// Nesting the call inline yields builder.appendSuper(super.hashCode()) as one
			// statement.
			appendSuper.addInlineArgument(superHashCode);
			block.add(appendSuper);
		}

		// Append variables

		for (String varName : this.identityVariablesNames) {
			GenerateCall append = new GenerateCall("builder", "append");
			// With identity variables id and code, this emits builder.append(id);
			// builder.append(code); in list order. With none, only the declaration and the return
			// remain.
			append.addArgument(varName);
			block.add(append);
		}

		// return builder.toHashCode();

		GenerateCall toHashCode = new GenerateCall("builder", "toHashCode");
		GenerateReturn returnValue = new GenerateReturn(toHashCode);
		block.add(returnValue);

		return block;
	}

}
