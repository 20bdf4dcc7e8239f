/*
 * Collects ImportClass entries under unique names and turns them into a DesignedPackage of the
 * project. build makes three passes over the classes in insertion order. buildClass creates or
 * reuses each classifier, build then sets up variables whose types may point to other classes'
 * classifiers, and postBuild links inverse variables, which needs every variable already built.
 * The package receives its classifier list last.
 */
package com.galberio.import_classes;

import com.galberio.core.Classifier;
import com.galberio.core.DesignedPackage;
import com.galberio.core.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.JavaModelException;

public class ImportPackage {
	private static final Logger log = Logger.getLogger(ImportPackage.class);

	String name;
    private LinkedList<ImportClass> classes = new LinkedList<ImportClass>();
	private HashMap<String, ImportClass> classNames = new HashMap<String, ImportClass>();

	public ImportPackage() {
	}
	
	public void setPackageName(String packageName) {
		name = packageName;
	}
	
	public void build(Project project)
	    throws JavaModelException, IllegalStateException
	{
		log.debug("build: name='" + name + "'");
		DesignedPackage pack = project.newPackage(name);
		ArrayList<Classifier> classList = new ArrayList<Classifier>();
		// This pass must finish for every class before any variable is built, because variable
		// types resolve to other ImportClass.cl values.
		for (ImportClass cl : classes) {
			cl.buildClass(pack);
			assert cl.cl != null : cl+" cl";
			classList.add(cl.cl);
		}
		for (ImportClass cl : classes) {
			cl.build();
		}
		for (ImportClass cl : classes) {
			cl.postBuild();
		}
		pack.setClasses(classList);
	}
	
	public ImportClass addClass(String name)
	    throws IllegalArgumentException
	{
		// Rejecting duplicates keeps classes and classNames one-to-one.
		if (classNames.containsKey(name)) throw new IllegalArgumentException("Duplicate "+name);
		ImportClass cl = new ImportClass(this, name);
		classes.add(cl);
		classNames.put(name, cl);
		return cl;
	}

	/**
	 * @return the ImportClass or null if not found
	 */
	public ImportClass findClass(String className) {
		return classNames.get(className);
	}

	/**
	 * Hands out the field itself, so callers see and change the live list.
	 */
	List<ImportClass> getClasses() {
		return classes;
	}
}
