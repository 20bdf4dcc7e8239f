/*
 * Models one generated Java method and writes it into the JDT syntax tree of the type the builder
 * is working on. The setters for constructor flag, parameters, exceptions and body mark the member
 * dirty only when the value really changes, and isDirty also reports a dirty body. generate looks
 * up the previously emitted declaration by its old name and returns it untouched when nothing is
 * dirty. Otherwise it rebuilds signature, comment, body, Javadoc and annotations on that node or
 * on a new one, then clears the dirty state. buildTransactionalMethod runs generate on a second
 * instance to emit a private variant that takes a leading session parameter.
 */
package com.galberio.codegen;

import com.galberio.core.OperationData;
import com.galberio.core.TypeRef;
import com.galberio.dynamic_util.Converter;
import com.galberio.dynamic_util.StringUtil;
import com.galberio.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class GenerateMethod extends GenerateMember {
	
	private static final Logger log = Logger.getLogger(GenerateMethod.class);
	
	/**
	 * Name the method was emitted under before; getOldName prefers it, so a rename can still find
	 * and reuse the old declaration.
	 */
	private String generatedName;		// like setMessage
	private boolean isConstructor = false;
	private String[] exceptions = null;
	private GenerateParameter[] parameters = null;
	private GenerateBody body = null;
	
	public GenerateMethod(AbstractCodeGenerator builder) {
		super(builder);
	}
	
	@Override
	public String toString() {
		return new StringBuilder("GenerateMethod[")
				.append(getName()).append("]")
				.toString();
	}

	@Override
	void clearDirty() {
		super.clearDirty();
		if (body != null) {
			body.clearDirty();
			if (body.isDirty()) {
				log.warn(this+": body is still dirty");
			}
		}
	}
	
	@Override
	public boolean isDirty() {
		if (super.isDirty() || body != null && body.isDirty()) {
			return true;
		}
		return false;
	}
	
	public void setGeneratedName(String generatedName) {
        this.generatedName = generatedName;
	}
	
	public void setConstructor(boolean b) {
		// An unchanged flag returns early, so repeated calls do not force a rebuild.
		if (isConstructor == b) {
			return;
		}
		makeDirty();
		isConstructor = b;
	}
	
	public boolean isAbstract() {
		if ((getModifiers() & Modifier.ABSTRACT) != 0) {
			return true;
		}
		return false;
	}
	
	public GenerateBody getBody() {
		return body;
	}
	
	//	set code for this method. When set, the method body is completely replaced by generated code
	public void setBody(GenerateBody body) {
		// The old body is stopped before the new one is started, so at most one body is active for
		// this method.
		if (!bodyChanged(body)) {
			return;
		}
		makeDirty();
		if (this.body != null) {
			this.body.stop();
		}
		this.body = body;
		if (this.body != null) {
			this.body.start();
		}
	}

	/**
	 * A Groovy body counts as changed whenever it is a different instance; any other body counts
	 * as changed only if null-ness or class differs. Example: replacing one GenerateMethodBody
	 * with another GenerateMethodBody returns false and keeps the old body object.
	 */
	private boolean bodyChanged(GenerateBody body) {
		if ((body instanceof GenerateGroovyBody) && body != this.body) {
			return true;
		}
		if ((this.body == null) != (body == null)) {
			return true;
		}
		if (this.body == null && body == null) {
			return false;
		}
		if (this.body.getClass() != body.getClass()) {
			return true;
		}
		return false;
	}
	
	public GenerateParameter[] getParameters() {
		return parameters;
	}
	
	public String getParametersAsJava() {
		return StringUtil.array2string(getParameters(), ",", new Converter<GenerateParameter>() {
			public String convert(GenerateParameter param) {
				return param.toJava();
			}
		});
	}
	
	public void setParameters(GenerateParameter... parameters) {
		if (Util.arrayEquals(this.parameters, parameters)) {
			return;
		}
		makeDirty();
		this.parameters = parameters;
	}
	
	public void setExceptions(String... exceptions) {
		if (Util.arrayEquals(this.exceptions, exceptions)) {
			return;
		}
		makeDirty();
		this.exceptions = exceptions;
	}

	/**
	 * Each thrown type of the operation is converted to the builder's local name, and
	 * setExceptions marks the method dirty only if the resulting array differs.
	 */
	public void buildExceptions(OperationData op) {
		List<TypeRef> opThrows = op.getThrows();
		String[] tmp = new String[opThrows.size()];
	    for (int i = 0; i < opThrows.size(); i++) {
	    	TypeRef e = opThrows.get(i);
			tmp[i] = builder.localName(e);
	    }
        setExceptions(tmp);
	}

	/**
	 * Falls back to the current name when no generated name was set.
	 */
	public String getOldName() {
		if (generatedName != null) {
			return generatedName;
		}
		return getName();
	}

	/*
	 * Return the old declaration unchanged if nothing is dirty.
	 * Otherwise rebuild signature, comment, body and annotations of the old or a new declaration.
	 * Returns null if the old declaration was not generated.
	 */
	@Override
	public MethodDeclaration generate() {
		// The lookup uses the old name, so a renamed method updates its existing declaration
		// instead of adding a second one.
		MethodDeclaration oldMethod = builder.findOldMethod(getOldName());
		if (oldMethod != null && !isDirty()) {
			return oldMethod;
		}
		if (log.isDebugEnabled()) {
			log.debug(builder.getTypeName()+"."+getName()+" generate");
		}
		MethodDeclaration method = null;
		builder.setCurrentMethod(null);
		if (oldMethod != null) {
			// A matching declaration that the builder does not recognise as generated is left
			// alone, and null tells the caller nothing was produced.
			if (!builder.isGenerated(oldMethod)) {
				return null;
			}
			method = oldMethod;
			method.setName(builder.simpleName(getName()));
			builder.setCurrentMethod(oldMethod);
			// Thrown exceptions are cleared only on a reused node; a new node starts without any.
			method.thrownExceptions().clear();
		} else {
			method = builder.ast.newMethodDeclaration();
			builder.setCurrentMethod(method);
			method.setName(builder.simpleName(getName()));
		}
		
		buildModifiers(method);
		
		for (int i = 0; exceptions != null && i < exceptions.length; i++) {
			method.thrownExceptions().add(builder.shortName(exceptions[i]));
		}
		Type returnType = newType(builder.ast);
		if (returnType != null) {
			method.setReturnType2(returnType);
		}
		method.setConstructor(isConstructor);
		// Parameters are cleared first so that a reused declaration does not keep its old
		// parameter list.
		method.parameters().clear();
		if (parameters != null) {
			for (GenerateParameter p : parameters) {
				SingleVariableDeclaration param = p.build(builder);
				method.parameters().add(param);
			}
		}
		
		TypeDeclaration currentType = builder.currentType();
		// The rebuilt node takes the old node's place in the current type, or is added when there
		// was none.
		ASTBuilder.addOrReplace(currentType.bodyDeclarations(), oldMethod, method);
		
		builder.buildComment(method, oldMethod);
		// Abstract methods and interface members get no body; if no body generator is set, a
		// reused declaration keeps its existing body and a new one has none.
		if (isAbstract()) {
			method.setBody(null);
		} else if (builder.isInterface()) {
			method.setBody(null);
		} else if (body != null) {
			body.generateBody(method);
		}
		buildJavadoc(method);
		builder.addGeneratedTag(method);
		buildVariableAnnotations(method);
		buildOperationAnnotations(method);
		// Marks the member as in step with the syntax tree, so the next generate returns the node
		// directly unless something changes.
		clearDirty();
		return method;
	}
	
    protected void buildOperationAnnotations(BodyDeclaration member) {
    	if (variableAnnotationType == "operation") {
        	buildAnnotations(member);
        }
	}

	//	Create a private method for operation 'op' that takes a session as first parameter and has the given body.
	public void buildTransactionalMethod(OperationData op, Block body) {
		// The helper keeps this method's name, type and exceptions and is given the fields
		// directly rather than through the setters, so no dirty flag is raised on it.
		GenerateMethod data = new GenerateMethod(builder);
		data.setName(op.getName());
		data.setGeneratedName(op.getGeneratedName());
		data.setType(getType());
		data.exceptions = exceptions;
		ArrayList<GenerateParameter> list = new ArrayList<GenerateParameter>();
		// The session goes first, followed by this method's own parameters in order.
		list.add(new GenerateParameter("org.hibernate.Session", "session"));
		if (parameters != null) {
			for (GenerateParameter p : parameters) {
				list.add(p);
			}
		}
		data.parameters = list.toArray(new GenerateParameter[list.size()]);
		// The helper has no body generator, so generate builds only the signature; the given block
		// is set afterwards, replacing any earlier body.
		MethodDeclaration transactionMethod = data.generate();
		// Null means a matching declaration was not generated, and then neither the private
		// modifier nor the body is applied.
		if (transactionMethod != null) {
			builder.setPrivate(transactionMethod);
			transactionMethod.setBody(body);
		}
	}
}
