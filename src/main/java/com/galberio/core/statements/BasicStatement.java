/*
 * Provides the base behaviour for statements held in a StatementBlock. The statement keeps a
 * back-reference to its block, set through setSuperior, and derives from it its hierarchical
 * number, its name and id, its distinguished name, its operation and whether it exists. It counts
 * as valid when getErrors is empty. The errors come from thrown types that the enclosing operation
 * neither declares nor has a project exception handler for. Code generation wraps the single
 * element that subclasses return from generateCodeElement.
 */
package com.galberio.core.statements;

import com.galberio.codegen.GenerateJava;
import com.galberio.core.OperationData;
import com.galberio.core.Project;
import com.galberio.core.TypeRef;
import com.galberio.core.ValueRef;
import com.galberio.data.DataCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Base implementation of a designed statement inside a statement block.
 * </p>
 */
public abstract class BasicStatement implements DesignedStatement {
	/**
	 * Transient, so it is not serialized; it must be restored through setSuperior after loading.
	 */
	private transient StatementBlock block;

	public String getName() {
		return getNumber().toString();
	}

	public String getNameStatic() {
		return getNumber().toString();
	}

	public String getId() {
		return getName();
	}

	public String getNumber() {
		return calculateNumber(this).toString();
	}

	/**
	 * Numbers are built from the outermost block inward. For a statement at index 0 of a block
	 * that is itself at index 1 of a top-level block, the top-level block yields an empty buffer,
	 * the inner block appends "2.", and the statement appends "1.", giving "2.1.".
	 */
	public static StringBuffer calculateNumber(DesignedStatement statement) {
		StatementBlock parent = statement.getBlock();
		if (parent != null) { // New statements are not in a block.
			return calculateNumber(parent).append(parent.indexOf(statement) + 1).append(".");
		} else {
			return new StringBuffer(20);
		}
	}

	public String getDistinguishedName() {
		// Requires the statement to be in a block; a statement not yet placed throws
		// NullPointerException here.
		return block.getDistinguishedName() + "/" + getName();
	}

	public StatementBlock getBlock() {
		return block;
	}

	public DataCollection getSuperior() {
		return block;
	}

	public void setSuperior(DataCollection superior) {
		// The superior must be a StatementBlock or null; any other DataCollection throws
		// ClassCastException.
		block = (StatementBlock) superior;
	}

	public void setSuperiorRecursively(DataCollection parent) {
		setSuperior(parent);
	}

	public OperationData getOperation() {
		// Returns null when the statement has no block or its block has no method.
		return (block != null && block.getMethod() != null) ? getBlock().getMethod().getOperation() : null;
	}

	public boolean exists() {
		if (block != null && block.exists())
			return true;
		else
			return false;
	}

	public boolean isDesignedCode() {
		return false;
	}

	public boolean isImported() {
		return false;
	}

	public boolean isOk() {
		List<String> errors = getErrors();
		return errors.isEmpty();
	}

	public List<String> getErrors() {
		ArrayList<String> errors = new ArrayList<String>();
		errors.addAll(getUnhandledExceptions());
		return errors;
	}

	private ArrayList<String> getUnhandledExceptions() {
		// Check if all exceptions are handled
		OperationData operation = getOperation();
		// A statement outside an operation reports no exception errors.
		if (operation == null) {
			return new ArrayList<String>();
		}
		ArrayList<String> errors = new ArrayList<String>();
		Project project = operation.getProject();
		List<TypeRef> statementThrows = getThrows();
		for (TypeRef t : statementThrows) {
			// A thrown type is handled if the operation declares it or the project has a handler
			// for it; each unhandled type adds one message.
			if ((!operation.throwsException(t)) && project.getExceptionHandler(t) == null) {
				errors.add("Unhandled exception: " + t.getFullName());
			}
		}
		return errors;
	}

	public List<TypeRef> getThrows() {
		// By default a statement throws nothing; subclasses that throw override this.
		return new ArrayList<TypeRef>();
	}

	public ValueRef getDeclaredVariable() {
		return null;
	}

	public boolean isClosingBlock() {
		return false;
	}

	public GenerateJava[] generateCode() {
		GenerateJava gen = generateCodeElement();
		if (gen != null) {
			return new GenerateJava[] { gen };
		} else {
			// Returns null rather than an empty array when nothing is generated, so callers must
			// check.
			return null;
		}
	}

	protected GenerateJava generateCodeElement() {
		return null;
	}

}
