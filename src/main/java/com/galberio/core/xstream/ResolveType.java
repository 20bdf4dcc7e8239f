package com.galberio.core.xstream;

import com.galberio.core.AttributeType;
import com.galberio.core.BasicType;
import com.galberio.core.Classifier;
import com.galberio.core.ClassifierData;
import com.galberio.core.Project;
import com.galberio.core.TypeName;
import com.galberio.core.TypeRef;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Utility class for reading and resolving XML Type references such as
 * classifier references and basic types.
 * 
 */
public class ResolveType {

	private static Logger log = Logger.getLogger(ResolveType.class);

	final static String ATTRIBUTE_TYPE = "attributeType";
	final static String BASIC_TYPE = "basicType";
	final static String CLASS = "class";

	private String className;
	private String basicType;
	private String attributeType;
	private String typeName;

	@Override
	public String toString() {
		return "ResolveType["
			+ (className != null ? " className=" + className : "")
			+ (basicType != null ? " basicType=" + basicType : "")
			+ (attributeType != null ? " attributeType=" + attributeType : "")
			+ (typeName != null ? "typeName=" + typeName : "")
			+ "]";
	}
	
	public String getTypeName() {
		if (className != null)
			return className;
		if (basicType != null)
			return basicType;
		if (attributeType != null)
			return attributeType;
		if (typeName != null)
			return typeName;
		return null;
	}

	/**
	 * Utility method marshals a reference to a type in
	 * XStream.
	 * 
	 * @param out is XML output writer.
	 * @param name is name of parameters.
	 * @param value is TypeRef to be written, may be null.
	 * @param writeNameIfNotExists if true written name of type that does not exist, if false, make it null
	 */
	public static void marshalTypeRef(final XStreamWriter out, final String name, final TypeRef value, boolean writeNameIfNotExists) {
		if (value instanceof ClassifierData) {
			if (!value.exists()) {
				if (writeNameIfNotExists)
					out.writeString(name, value.getFullName());
			} else
				out.writeRef(name, CLASS, value.getFullName());
		} else if (value instanceof BasicType) {
			out.writeRef(name, BASIC_TYPE, value.getFullName());
		} else if (value instanceof AttributeType) {
			out.writeRef(name, ATTRIBUTE_TYPE, value.getFullName());
		} else
			out.writeString(name, value != null ? value.getFullName() : null);
	}
	
	/**
	 * Marshall a list of TypeRef objects.
	 * 
	 * @param out is XML output writer.
	 * @param listName is name of list.
	 * @param elementName is name of elements.
	 * @param list is list.
	 */
	public static void marshalTypeRefList(final XStreamWriter out, String listName, String elementName, List<TypeRef> list) {
		if (list == null || list.isEmpty())
			return;
		out.startNode(listName);
			for (TypeRef t : list) 
				marshalTypeRef(out, elementName, t, false);
		out.endNode();
	}

	/**
	 * Constructor.
	 * 
	 * @param in is XML input reader.
	 */
	public ResolveType(final XStreamReader in) {
		className = in.getAttribute(CLASS);
		basicType = in.getAttribute(BASIC_TYPE);
		attributeType = in.getAttribute(ATTRIBUTE_TYPE);
		typeName = in.getValue();
	}

	ResolveType(String param, String value) {
		if (param.equals(CLASS))
			className = value;
		else if (param.equals(BASIC_TYPE))
			basicType = value;
		else if (param.equals(ATTRIBUTE_TYPE))
			attributeType = value;
		else
			typeName = value;
	}

	/**
	 * Resolves types that need no project: an attribute type or a plain type name,
	 * which is returned as a TypeName even if the type does not exist.
	 * 
	 * @return AttributeType or TypeName; null if a class or basic type must be resolved against a project.
	 */
	public TypeRef resolve() {
		if (className != null || basicType != null)
			return null;
		if (this.attributeType != null) {
			return new AttributeType(this.attributeType);
		}
		if (typeName == null || "".equals(typeName)) {
			throw new RuntimeException("Expected class or value for " + this);
		}
		return new TypeName(typeName);
	}
	
	/**
	 * Resolve to ClassifierData or BasicType.
	 *
	 * @param project is current but perhaps not started project to resolve against.
	 * @return resolved TypeRef, a TypeName if a class is not found.
	 */
	public TypeRef resolveElement(Project project) {
		if (className != null) {
			Classifier type = project.findClassifier(className);
			if (type == null) {
				try {
					type = project.getClassifierByFullName(className);
				} catch (JavaModelException e) {
					log.warn("Could not resolve type: " + className, e);
					return new TypeName(className);
				}
			}
			if (type != null)
				return type;
			else
				return new TypeName(className);
		} else if (basicType != null) {
			TypeRef type = project.findSimpleType(basicType);
			if (type == null)
				throw new IllegalStateException("Could not resolve simple type: " + basicType);
			return type;
		} else if (this.attributeType != null) {
			return new AttributeType(this.attributeType);
		} else if (this.typeName != null) {
			return new TypeName(this.typeName);
		} else {
			throw new IllegalStateException("Need class or " + BASIC_TYPE);
		}
	}

}
