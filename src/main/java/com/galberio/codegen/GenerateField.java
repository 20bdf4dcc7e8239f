package com.galberio.codegen;

import com.galberio.util.Util;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class GenerateField extends GenerateMember {

	private static final Logger log = Logger.getLogger(GenerateField.class);

	private GenerateValue initialValue;

	public GenerateField(AbstractCodeGenerator builder) {
		super(builder);
	}

	@Override
	public String toString() {
		return new StringBuilder("GenerateField[").append(getName()).append("]").toString();
	}

	/**
	 * Returns the initial value.
	 * 
	 * @return The initial value
	 */
	public GenerateValue getInitialValue() {
		return initialValue;
	}

	/**
	 * Only "new X(...)" expressions are accepted; any other text throws. For example, "new
	 * ArrayList(10)" gives class name "ArrayList" and parameters "(10)", and the parameters keep
	 * their parentheses.
	 */
	public void setInitialValueExpression(String expression) {
		if (expression.startsWith("new ")) {
			// The search for "(" starts after the "new " prefix. With no "(", the class name would
			// be undefined, so the method fails instead of guessing.
			int ix = expression.indexOf("(", "new ".length());
			if (ix < 0) {
				throw new IllegalArgumentException("Missing ( in expression: " + expression);
			}
			String className = expression.substring("new ".length(), ix);
			String parameters = expression.substring(ix);
			GenerateNew2 generateNew = new GenerateNew2(className, parameters);
			this.setInitialValue(generateNew);
		} else {
			throw new IllegalArgumentException("Unsupported expression: " + expression);
		}
	}

	/**
	 * Sets the initial value of the field. No initial value will be created if the parameter is
	 * <code>null</code>.
	 * 
	 * @param initialValue
	 *            The initial value
	 */
	public void setInitialValue(GenerateValue initialValue) {
		// The value is replaced and the field marked dirty only when it really differs. An
		// unchanged value lets generate() keep returning the existing field.
		if (!Util.equalObjects(this.initialValue, initialValue)) {
			this.initialValue = initialValue;
			this.makeDirty();
		}
	}

	/**
	 * Creates or replaces the field. Returns <code>null</code> if an existing field was not
	 * generated, and the existing field if nothing has changed.
	 */
	@Override
	public FieldDeclaration generate() {
		VariableDeclarationFragment jdtVar;
		FieldDeclaration field;

		FieldDeclaration oldField = builder.findOldField(getName());

		// An existing field without the generated marker is left alone (null). A generated one is
		// reused as is while nothing has changed.
		if (oldField != null) {
			if (!builder.isGenerated(oldField)) {
				return null;
			}
			if (!this.isDirty()) {
				return oldField;
			}
		}
		if (log.isDebugEnabled()) {
			log.debug(builder.getTypeName() + "." + getName() + " generate");
		}

		// Build field

		jdtVar = builder.ast.newVariableDeclarationFragment();
		jdtVar.setName(builder.simpleName(this.getName()));
		if (initialValue != null) {
			Expression value = initialValue.getValue(builder.ast);
			jdtVar.setInitializer(value);
		}
		field = builder.ast.newFieldDeclaration(jdtVar);
		Type fieldType = this.newType(builder.ast);
		field.setType(fieldType);
		this.buildModifiers(field);
		// oldField is null for a new field; otherwise the new declaration takes its place.
		ASTBuilder.addOrReplace(builder.currentType().bodyDeclarations(), oldField, field);

		// Comment

		builder.buildComment(field, oldField);
		this.buildJavadoc(field);
		builder.addGeneratedTag(field);

		// Annotations

		this.buildVariableAnnotations(field);

		// Dirty is cleared only after the whole declaration is built. A failure above leaves the
		// member dirty, so it is rebuilt on the next run.
		clearDirty();
		return field;
	}

}
