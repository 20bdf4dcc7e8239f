package com.galberio.core.xstream;

import com.galberio.core.Classifier;
import com.galberio.core.Project;
import com.galberio.core.Variable;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

/**
 * Utility class to marshal and resolve a variable reference.
 * 
 */
public class ResolveVariable {

	private final String source;
	private String className;
	private String varName;
	
	public static void marshalVariable(XStreamWriter out, String name, Variable var) {
		if (var == null || !var.exists())
			return;
		Classifier cl = var.getClassifier();
		String className = cl.getFullName();
		out.writeRef(name, "class", className, "name", var.getNameStatic());
	}

	/**
	 * Constructor.
	 * 
	 * @param source is description of reference in case not found.
	 * @param in is reader
	 */
	public ResolveVariable(final String source, XStreamReader in) {
		this.source = source;
		this.className = in.getAttribute("class");
		this.varName = in.getAttribute("name");
	}

	/**
	 * Resolve when project is all loaded up.
	 * 
	 * @param project is project to resolve against.
	 * @return resolved variable
	 */
	public Variable resolveElement(Project project) {
		Classifier cl = project.findClassifier(className);
		if (cl == null)
			throw new RuntimeException(source + ": Class '" + className + "' not found.");
		Variable var = cl.findVariable(varName);
		if (var == null)
			throw new RuntimeException(source + ": Variable '" + varName + "' not found in class "
				+ className);
		return var;
	}

}
