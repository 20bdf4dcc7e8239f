package com.galberio.import_classes;

import com.galberio.core.ClassStereotype;
import com.galberio.core.ClassifierData;
import com.galberio.core.DesignedPackage;
import com.galberio.core.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ImportClass {
	private static final Logger log = Logger.getLogger(ImportClass.class);

	final ImportPackage pack;

	/**
	 * The database table name,
	 * understandable by a user.
	 */
	public String name;
	
	/**
	 * The database column
	 * for the primary key
	 */
	public String idColumn;

	/**
	 * All variables of this class
	 */
    private List<ImportVariable> variables = new LinkedList<ImportVariable>();
	/**
	 * A repeated name keeps both entries in variables, but findVariable returns only the last one
	 * added.
	 */
	private Map<String, ImportVariable> variableNames = new HashMap<String, ImportVariable>();

	/**
	 * The Java-class imported from the SQL-table
	 */
	public ClassifierData cl;

	public ImportClass(ImportPackage pack, String name) {
		this.pack = pack;
		this.name = name;
	}

	@Override
	public String toString() {
		return "Class " + name;
	}

	public ImportVariable addVariable(String name) {
		ImportVariable var = new ImportVariable(this, name);
        variables.add(var);
        variableNames.put(name, var);
		return var;
	}

	/**
	 * @return the ImportVariable or null if not found
	 */
	public ImportVariable findVariable(String varName) {
		return variableNames.get(varName);
	}

	/**
	 * Creates a new class if not yet existent,
	 * otherwise uses the existing one,
	 * and sets the stereotype to PERSISTENT.
	 */
	public void buildClass(DesignedPackage pack) {
		// Assumes any classifier found under this name is a ClassifierData.
		cl = (ClassifierData)pack.findClassifier(name); // existing class? 
		if (cl == null) {
			cl = new ClassifierData(name);
			log.debug("buildClass: create " + cl);
		} else {
			log.debug("buildClass: found " + cl);
		}
		// Existing classes get the PERSISTENT stereotype as well.
		cl.setStereotype(ClassStereotype.PERSISTENT);
	}
	
	/**
	 * Build itself, and then all of its variables
	 */
	public void build() {
		log.debug("build: name='" + name + "'");
		// buildClass must have run first, because variables read cl.
		for (ImportVariable var : variables) {
			var.build();
		}
	}

	/**
	 * Second build: Builds itself and all of its children again,
	 * but only those stuff, who need the children.
	 */
	public void postBuild() {
		// Must run after build of every class in the package, since inverse links point to
		// variables of other classes.
		log.debug("postBuild: name='" + name + "'");
		for (ImportVariable var : variables) {
			var.postBuild();
		}
		ArrayList<Variable> variableList = new ArrayList<Variable>();
		for (ImportVariable var : variables) {
			var.postBuild();
			// Can be 0 or only 1 variable:
			if (var.variable != null) variableList.add(var.variable);
		}
		// Passes the built variables in import order.
		cl.setVariables(variableList);
	}

	/**
	 * column must not be null; returns the first variable with that column, or null.
	 */
	ImportVariable findVariableByColumn(String column) {
		for (ImportVariable var : variables) {
			if (column.equals(var.column)) return var;
		}
		return null;
	}

}
