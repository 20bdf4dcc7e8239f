package com.galberio.codegen.xml;

import com.galberio.commons.ui.progress.ProgressHandler;
import com.galberio.core.Classifier;
import com.galberio.core.PackageData;
import com.galberio.dynamic.DerivedValue;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;

/**
 * Derived value that generates the XML schema of a package.
 */
public class GenerateXmlSchema extends DerivedValue {

	private static Logger log = Logger.getLogger(GenerateXmlSchema.class);

	public GenerateXmlSchema(PackageData pack) {
		super(pack, "generateXmlSchema");
	}

	private PackageData getPack() {
		return (PackageData) getParent();
	}

	/**
	 * Nothing is computed on evaluation; the schema is written only when generate() is called.
	 */
	protected void evaluate() {
	}


	/**
	 * Generates a XML schema for the parent package and its classes.
	 * @throws Exception
	 */
	public void generate() throws Exception {
		PackageData pack = getPack();
		log.info("generateXmlSchema: " + pack.getNameStatic());
		IFolder folder = pack.getFolder();
		String schemaName = pack.getName();
		// Only the last segment of a dotted package name names the file: "com.xyz.model" gives
		// model.xsd in the package folder.
		int ix = schemaName.lastIndexOf(".");
		if (ix >= 0) {
			schemaName = schemaName.substring(ix + 1);
		}
		IFile schemaFile = folder.getFile(schemaName + ".xsd");
		
		// Create a list of all generatable classes.
		ArrayList<Classifier> schemaClasses = new ArrayList<Classifier>();
		for (Classifier c : pack.getClassifiers()) {
			// Only designed-code classifiers go into the schema. If none qualify, the list is
			// empty and the generator removes any existing schema file.
			if (c.isDesignedCode()) {
				schemaClasses.add(c);
			}
		}
		ProgressHandler.setSubTask("Generating XML schema");
		XmlSchemaGenerator generator = new XmlSchemaGenerator();
		generator.generate(pack.getProject(), schemaClasses, schemaFile);
	}

	/**
	 * Always dirty.
	 */
	public boolean isDirty() {
		return true;
	}

}
