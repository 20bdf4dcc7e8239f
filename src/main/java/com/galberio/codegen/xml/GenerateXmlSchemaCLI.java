package com.galberio.codegen.xml;

import com.galberio.commons.io.IOUtil;
import com.galberio.commons.ui.progress.ProgressHandler;
import com.galberio.core.Classifier;
import com.galberio.core.DesignModel;
import com.galberio.core.PackageData;
import com.galberio.core.Project;
import com.galberio.core.plugin.HeadlessHost;
import com.galberio.core.plugin.Start;
import com.galberio.dynamic_util.FileUtil;
import com.galberio.groovy.TemplateGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class GenerateXmlSchemaCLI 
{
   public static final String TEMPLATE_GENERATOR = "TemplateGenerator.groovy";

   static final String TEMPLATE_FILE_NAME = "xsd.template";

   private static Logger log = Logger.getLogger(GenerateXmlSchemaCLI.class);

   private PackageData pack;

   /**
    * Loads the project of the running workspace whose folder holds the XML file, through the
    * design model, and resolves the package, so an unknown package name fails here rather than in
    * generate().
    */
   public GenerateXmlSchemaCLI(String projectFile, String packageName) throws IOException
   {
      log.info("Load project: "+projectFile);
      String projectName = new File(projectFile).getAbsoluteFile().getParentFile().getName();
      Project project = DesignModel.getInstance().getProject(projectName);
      log.info("Find package: "+packageName);
      pack = (PackageData)project.findPackage(packageName);
      if (pack == null)
         throw new IllegalArgumentException("No package '"+packageName+"' in project");
   }
   
	/**
	 * Writes the XML schema of a package of a saved project into the package's folder. The host
	 * boots on the workspace that holds the project's folder; an unknown package ends with its
	 * message and exit status 1.
	 * <p>
	 * Usage: GenerateXmlSchemaCLI &lt;objectdesign.odx&gt; &lt;package&gt;
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: GenerateXmlSchemaCLI <objectdesign.odx> <package>");
			System.exit(2);
		}
		BasicConfigurator.configure();
		HeadlessHost.start(new File(args[0]).getAbsoluteFile().getParentFile().getParentFile(),
				Start.pluginLocation().getPath());
		try {
			new GenerateXmlSchemaCLI(args[0], args[1]).generate();
		} catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			HeadlessHost.stop();
			System.exit(1);
		} finally {
			HeadlessHost.stop();
		}
	}

	/**
	 * Generates a XML schema for the loaded package and its classes.
	 * @throws Exception
	 */
	public void generate() throws Exception {
		IFolder folder = pack.getFolder();
		String schemaName = pack.getName();
		// Keeps only the last segment of the package name: "com.xyz.model" gives model.xsd.
		int ix = schemaName.lastIndexOf(".");
		if (ix >= 0) {
			schemaName = schemaName.substring(ix + 1);
		}
		IFile schemaFile = folder.getFile(schemaName + ".xsd");
      log.info("schemaFile="+schemaFile);
		
		// Create a list of all generatable classes.
		ArrayList<Classifier> classes = new ArrayList<Classifier>();
		for (Classifier c : pack.getClassifiers()) {
			if (c.isDesignedCode()) {
			   classes.add(c);
			}
		}
	   generate(pack.getProject(),classes, schemaFile);
	}

   public void generate(Project project, List<Classifier> classes, IFile schemaFile) throws Exception
   {
      log.info("Generate XML schema for "+classes.size()+" classes");
      boolean force = true;
      // No progress monitor is passed to the delete or the save.
      IProgressMonitor monitor = null;
      // An empty class list means no schema: an existing file is deleted, forced even when out of
      // sync with the file system, and nothing is written.
      if (classes.size() == 0) {
         if (schemaFile.exists())
         {
   			ProgressHandler.setSubTask("Removing XML schema");
            schemaFile.delete(force, monitor);
         }
      }
      else {
         String template = getTemplate(project);
   		String xml = generate(template,classes);
   		boolean overwrite = true;
   		IOUtil.saveText(xml, schemaFile, monitor);
      }
   }

   /**
    * Runs the template with the class list bound as "classes", so the template must use that name.
    */
   String generate(String template, List<Classifier> classes) throws Exception
   {
      log.info("Initializing Groovy template");
      TemplateGenerator tg = new TemplateGenerator();
		tg.setTemplate(template);
		Map<String, Object> binding = new HashMap<String, Object>();
		binding.put("classes", classes);
		String xml = tg.generate(binding);
		return xml;
   }

   /**
    * A project-level xsd.template overrides the copy bundled beside this class. The bundled copy
    * is only read here and never written into the project.
    */
   private String getTemplate(Project project) throws IOException, CoreException
   {
      IFile file = project.getFile(TEMPLATE_FILE_NAME);
      if (!file.exists())
      {
         // Read "master" template
         InputStream in = getClass().getResourceAsStream(TEMPLATE_FILE_NAME);
         // The bundled template is read from the classpath, relative to this class's package.
         return FileUtil.readText(new InputStreamReader(in));
      }
      return project.getTextFileContent(TEMPLATE_FILE_NAME);
   }
}
