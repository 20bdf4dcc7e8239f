/*
 * Writes a class's hbm.xml mapping file by rendering a Groovy template against the classifier. The
 * file is the class name plus ".hbm.xml" in the given folder, and none is made when the superclass
 * is persistent. The template text comes from the project's hbm.template when the project has one,
 * otherwise from the resource bundled beside this class, and is read again on each call. One
 * lazily created GroovyTemplateGenerator is shared by every instance, and the text it renders is
 * saved through a TextIO.
 */
package com.galberio.codegen.hibernate;

import com.galberio.codegen.IFileGenerator;
import com.galberio.core.ClassStereotype;
import com.galberio.core.Classifier;
import com.galberio.core.ClassifierData;
import com.galberio.core.Project;
import com.galberio.core.TypeRef;
import com.galberio.dynamic_util.FileUtil;
import com.galberio.groovy.GroovyTemplateGenerator;
import com.galberio.swt.util.TextFileUtil;
import com.galberio.swt.util.TextIO;
import com.galberio.util.NamedObjects;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Create a hibernate configuration file.
 */
public class HibernateConfigGenerator implements IFileGenerator {

	public static final String TEMPLATE_GENERATOR = "TemplateGenerator.groovy";
	public static final String TEMPLATE_FILE_NAME = "hbm.template";
	private static final boolean CONFIGURE_TEMPLATE = true;
	private static final Logger log = Logger.getLogger(HibernateConfigGenerator.class);

	/**
	 * Shared by all instances; created once, on first use.
	 */
	private static GroovyTemplateGenerator theGenerator;

	/**
	 * Lazily creates the shared template generator.
	 */
	private static GroovyTemplateGenerator getGenerator() throws Exception {
		// The null check and the creation sit under one lock, so concurrent first calls build only
		// one generator.
		synchronized (HibernateConfigGenerator.class) {
			if (theGenerator == null) {
				theGenerator = new GroovyTemplateGenerator(TEMPLATE_GENERATOR);
			}
		}
		return theGenerator;
	}

	
	/**
	 * Generate the configuration file. The filename is the class name plus .hbm.xml
	 * 
	 * @param folder
	 *            The folder to hold this file.
	 * @return the configuration file, or null if none is generated.
	 * @throws Exception
	 */
	public IFile generateFile(ClassifierData cl, IFolder folder) throws Exception {

		IFile configFile = getConfigFile(cl, folder);
		// A null file means the class is a subclass of a persistent class; nothing is written and
		// null is returned.
		if (configFile != null) {
			generateConfigFile(cl, configFile);
		}
		return configFile;
	}

	/**
	 * Get the config file for the class, or null for subclasses of persistent classes.
	 */
	private IFile getConfigFile(ClassifierData cl, IFolder folder) throws JavaModelException {
		TypeRef superClass = cl.getSuperClass();
		if (ClassStereotype.PERSISTENT.isInstance(superClass)) {
			log.info("Not generating code for subclass " + cl.getNameStatic());
			return null;
		}
		

		// For a class named Order this gives Order.hbm.xml in the package folder.
		String configFileName = cl.getName() + ".hbm.xml";
		IFile configFile = folder.getFile(configFileName);
		return configFile;
	}
	

	/**
	 * Generate the configuration file from the template.
	 * 
	 * @param configFile
	 * @throws Exception
	 */
	private void generateConfigFile(ClassifierData cl, IFile configFile) throws Exception {
		IProgressMonitor monitor = null;
		HbmXmlGenerator hbmGenerator = createGroovyTemplateGenerator(cl);
		String xml = hbmGenerator.generate(cl);
		TextIO textIO = NamedObjects.getInstance().create(TextIO.class, TextFileUtil.class);
		textIO.saveText(xml, configFile, monitor);
	}


	private HbmXmlGenerator createGroovyTemplateGenerator(ClassifierData cl) throws Exception {
		final GroovyTemplateGenerator generator = getGenerator();
		// The template is read once here and captured, so every call to the returned generator
		// renders the same text.
		final String template = getTemplate(cl);
		return new HbmXmlGenerator() {
			public String generate(Classifier c) {
				HashMap<String, Object> binding = new HashMap<String, Object>();
				// The template refers to the classifier through the name "c".
				binding.put("c", c);
				return generator.generate(template, binding);
			}
		};
	}
	
	private String getTemplate(ClassifierData cl) throws IOException, CoreException {
		Project project = cl.getProject();
		String template = project.getTextFileContent(TEMPLATE_FILE_NAME);
		// A project-level hbm.template takes precedence over the bundled one.
		if (template != null) {
			return template; 
		}
		// The relative name resolves against this class's package on the classpath.
		InputStream in = getClass().getResourceAsStream(TEMPLATE_FILE_NAME);
		String templateText = FileUtil.readText(new InputStreamReader(in));
		return templateText;
		
	}

}
