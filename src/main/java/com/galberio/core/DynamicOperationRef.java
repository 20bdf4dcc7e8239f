/*
 * Stores a reference to an Operation as its class's full name plus its signature, and resolves it
 * back against a Project after loading.
 */
package com.galberio.core;

import com.galberio.dynamic.DynamicParent;
import com.galberio.xstream.DynamicElementRef;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

public class DynamicOperationRef extends DynamicElementRef<Operation> {

	/**
	 * Transient: filled by unmarshalReference and read by resolveElement.
	 */
	private transient String className;

	private transient String signature;

	public DynamicOperationRef(DynamicParent parent, String name) {
		this(parent, name, null);
	}

	public DynamicOperationRef(DynamicParent parent, String name, Operation value) {
		super(parent, name, value);
	}

	public void marshal(XStreamWriter out) {
		marshal(getName(), get(), out);
	}

	/**
	 * A null or deleted operation writes nothing.
	 */
	public static void marshal(String name, Operation op, XStreamWriter out) {
		if (op == null) return;
		if (!op.exists()) return; // Operation was deleted
		Classifier cl = op.getClassifier();
		String className = cl.getFullName();
		out.writeRef(name, "class", className, //
				"signature", op.getSignature());
	}

	public void unmarshalReference(XStreamReader in) {
		className = in.getAttribute("class");
		signature = in.getAttribute("signature");
	}

	/**
	 * Must run after unmarshalReference, with a Project as context; missing classes or operations
	 * are caught only by the assertions.
	 */
	@Override
	public Operation resolveElement(Object context) {
		Project project = (Project) context;
		Classifier cl = project.findClassifier(className);
		assert cl != null : "Could not find class: " + className;
		Operation op = cl.findOperation(signature);
		assert op != null : "Could not find operation: " + className + "." + signature;
		return op;
	}
}
