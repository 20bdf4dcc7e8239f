/*
 * Describes one imported column as a variable and builds a VariableData for it on the parent
 * class's classifier. build resolves the type against classes of the same import package, with and
 * without the package prefix, and otherwise through the hibernate2Java mapping or the raw name. It
 * then creates or updates the variable, applies the collected tag parameters and, for inverse
 * variables, pairs up with the target class's variable whose column equals keyColumn. postBuild
 * runs after every variable is built and sets the inverse link from that pairing.
 */
package com.galberio.import_classes;

import com.galberio.core.MemberData;
import com.galberio.core.Tag;
import com.galberio.core.TagParameter;
import com.galberio.core.TagUtils;
import com.galberio.core.TypeName;
import com.galberio.core.TypeRef;
import com.galberio.core.VariableData;
import com.galberio.core.VariableStereotype;
import com.galberio.types.HibernateTypes;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ImportVariable {
	private static final Logger log = Logger.getLogger(ImportVariable.class);

	/**
	 * The parent class
	 */
	final ImportClass clazz;

	/**
	 * The database column content name
	 */
	public String name;

	public String type;

	public String multiplicity = null;

	/**
	 * The database column name
	 */
	public String column;

	/**
	 * Name of the connected key column
	 */
	public String keyColumn;

	/**
	 * Maps tag name to parameter name to value; filled before build and copied onto the variable's
	 * tags by buildTag.
	 */
	private HashMap<String, HashMap<String, String>> tagParameters = new HashMap<String, HashMap<String, String>>();

	/**
	 * True if this is an inverse variable in a 1-x connection.
	 */
	public boolean inverse = false;

	/**
	 * NULL or 0..1 or 1 or 0..*
	 */
	public String inverseMultiplicity = null;

	/**
	 * The variable graphical stereotype
	 */
	public VariableStereotype stereotype;

	/**
	 * The built Java-variable, if one was built.
	 */
	VariableData variable;

	/**
	 * A temporary cache for speedup:
	 * Remember a found Tag when tags are set.
	 */
	private Tag tag;
	
	/**
	 * Partner in a 1-x connection; build sets it on both sides, so a variable can have only one
	 * partner.
	 */
	ImportVariable inverseVar;

	public ImportVariable(ImportClass cl, String name) {
		this.clazz = cl;
		this.name = name;
	}

	/**
	 * Repeated calls for the same tag share one map, and a tag with an empty map is still created
	 * on the variable by buildTag.
	 */
	public Map<String, String> addTag(String tag) {
		HashMap<String, String> attributes = tagParameters.get(tag);
		if (attributes == null) {
			attributes = new HashMap<String, String>();
			tagParameters.put(tag, attributes);
		}
		return attributes;
	}

	public void addTagParameter(String tag, String name, String value) {
		Map<String, String> attributes = addTag(tag);
		// A null value removes the parameter but leaves the tag in place.
		if (value != null) {
			attributes.put(name, value);
		} else {
			attributes.remove(name);
		}
	}

	public void build() {
		log.debug("build: name='" + name + "', type='" + type + "'");
		if (type == null) {
			throw new RuntimeException("Cannot import variable " + clazz.name
					+ "." + name + " without type");
		}
		ImportClass classifierType = clazz.pack.findClass(type);
		if (classifierType == null) {
		    // With package "com.x", type "Order" is looked up as "Order" and then as
		    // "com.x.Order", and type "com.x.Order" is also tried as "Order"; names qualified with
		    // another package get no second lookup.
		    if (type.indexOf(".") < 0) {
		        String fullTypeName = clazz.pack.name+"."+type; // find in same package
                classifierType = clazz.pack.findClass(fullTypeName);
		    } else if (type.startsWith(clazz.pack.name+".")) {
		        // Cuts off the package name plus the dot, e.g. "com.x.Order" becomes "Order".
		        String shortTypeName = type.substring(clazz.pack.name.length()+".".length());
                classifierType = clazz.pack.findClass(shortTypeName);
		    }
		}
		TypeRef variableType;
		if (classifierType != null) {
			variableType = classifierType.cl;
			// References to imported classes default to 0..1 when no multiplicity was given.
			if (multiplicity == null) {
				multiplicity = "0..1";
			}
		} else { // find a Java native type
			String javaType = HibernateTypes.getInstance().hibernate2Java(type);
			if (javaType != null) {
				variableType = new TypeName(javaType);
			} else {
				variableType = new TypeName(type);
			}
			if (multiplicity == null) {
				// For non-class types, MemberData.multiplicityOf derives the default from the
				// type.
				multiplicity = MemberData.multiplicityOf(variableType);
			}
		}
		// Reusing an existing variable lets a repeated import update its type and multiplicity in
		// place; only new variables get setAccess(1).
		variable = (VariableData) clazz.cl.findVariable(name);
		if (variable == null) {
			variable = VariableData.createVariable(variableType, name,
					multiplicity);
			variable.setAccess(1);
		} else { // set type & multiplicity again
			variable.setType(variableType);
			variable.setMultiplicity(multiplicity);
		}
		variable.setInverseMultiplicity(inverseMultiplicity);
		buildTag();
		// Pairing happens only for an inverse variable that has a keyColumn and whose type
		// resolved to an imported class.
		if (inverse && keyColumn != null && classifierType != null) {
			log.debug("build: inverse, keyColumn=" + keyColumn + ", classifierType=" + classifierType);
			inverseVar = classifierType.findVariableByColumn(keyColumn);
			if (inverseVar != null) {
				// Two inverse variables that name the same key column make the second one fail
				// here.
				if (inverseVar.inverseVar != null) {
					throw new RuntimeException(
						"Cannot connect '" + name
							+ "' with '" + inverseVar.name
							+ "', because it is already connected to '" + inverseVar.inverseVar.name + "'"
					);
				}
				log.debug("buildVariable: name='" + name + "', inverse='" + inverseVar.name + "'");
				inverseVar.inverseVar = this;
			}
		}

		if (stereotype != null) {
			variable.setStereotype(stereotype);
		}
	}

	private void buildTag() {
		for (String tagName : tagParameters.keySet()) {
			Tag tag = createTag(tagName);
			HashMap<String, String> parameters = tagParameters.get(tagName);
			log.debug("buildTag: name=" + tagName + ", parameters=" + parameters);
			// Each parameter either updates the value of the matching existing tag parameter or is
			// created on the tag.
			if (!parameters.isEmpty()) {
				for (String name : parameters.keySet()) {
					String value = parameters.get(name); 
					TagParameter param = TagUtils.findTagParameter(tag, name);
					if (param == null) {
						tag.createParameter(name, value);
					} else {
						param.setValue(value);
					}
				}
			}
		}
	}

	/**
	 * Reuses an existing tag, if one exists.
	 */
	private Tag createTag(String tagName) {
		// The found or newly created tag is also kept in the tag field.
		tag = TagUtils.findTag(variable, tagName);
		if (tag == null) {
			tag = new Tag(tagName);
			variable.addTag(tag);
		}
		return tag;
	}

	void postBuild() {
		if (inverseVar != null) {
			log.debug("postBuild: name='"+name+"', inverse='" + inverseVar.name + "', connect now");
			// inverseVar.variable is set only once its own build has run, which is why linking
			// waits for postBuild; an inverse already present on the variable is kept.
			if (variable.getInverse() == null) variable.setInverse(inverseVar.variable);
		}
	}

	@Override
	public String toString() {
		return name
			+ ": type=" + type
			+ (column != null ? ", column=" + column : "")
			+ (multiplicity != null ? ", multiplicity=" + multiplicity : "")
			+ (!tagParameters.isEmpty() ? ", tags="+tagParameters : "");
	}

}
