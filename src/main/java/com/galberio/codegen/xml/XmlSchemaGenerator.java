/*
 * Writes or removes a package's XML schema file from a list of classifiers. An empty list deletes
 * any existing schema. Otherwise the project's xsd.template is read, after the bundled copy is
 * first written into the project if the file is missing. The template is then rendered with one
 * shared Groovy template generator, and the result is saved to the schema file.
 */
package com.galberio.codegen.xml;

import com.galberio.commons.ui.progress.ProgressHandler;
import com.galberio.core.Classifier;
import com.galberio.core.Project;
import com.galberio.dynamic_util.FileUtil;
import com.galberio.groovy.GroovyTemplateGenerator;
import com.galberio.swt.util.TextFileUtil;
import com.galberio.swt.util.TextIO;
import com.galberio.util.NamedObjects;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class XmlSchemaGenerator
{
   public static final String TEMPLATE_GENERATOR = "TemplateGenerator.groovy";

   static final String TEMPLATE_FILE_NAME = "xsd.template";

   private final static Logger log = Logger.getLogger(XmlSchemaGenerator.class);

   /**
    * Passed as the force flag to IFile.delete, so the schema is deleted even if the workspace is
    * out of sync with the disk.
    */
   private static final boolean FORCE = true;

   /**
    * Built lazily by getGenerator and then shared by every instance, so the generator is
    * constructed only once per loaded class.
    */
   private static GroovyTemplateGenerator theGenerator;
   
   private static GroovyTemplateGenerator getGenerator() throws Exception
   {
      // The null check and the assignment share the class lock, so two threads calling at once
      // cannot both construct a generator.
      synchronized (XmlSchemaGenerator.class)
      {
         if (theGenerator == null)
         {
            theGenerator = new GroovyTemplateGenerator(TEMPLATE_GENERATOR);
         }
      }
      return theGenerator;
   }

   public void generate(Project project, List<Classifier> classes, IFile schemaFile) throws Exception
   {
      // A null monitor means the delete and save report no progress.
      IProgressMonitor monitor = null;
      // With no classes there is nothing to describe, so an old schema is removed rather than left
      // stale; if no file exists, nothing is done.
      if (classes.size() == 0)
      {
         if (schemaFile.exists())
         {
            ProgressHandler.setSubTask("Removing XML schema");
            schemaFile.delete(FORCE, monitor);
         }
      }
      else
      {
         String template = getTemplate(project);

         ProgressHandler.setSubTask("Generating XML schema");
         String xml = generate(template, classes);
         // A writer is obtained per call from NamedObjects, with TextIO and TextFileUtil passed as
         // its arguments.
         TextIO textIO = NamedObjects.getInstance().create(TextIO.class, TextFileUtil.class);
         textIO.saveText(xml, schemaFile, monitor);
      }
   }

   String generate(String template, List<Classifier> classes) throws Exception
   {
      // The template sees only one variable, classes, holding the classifiers in list order.
      Map<String, Object> binding = new HashMap<String, Object>();
      binding.put("classes", classes);

      GroovyTemplateGenerator generator = getGenerator();
      String xml = generator.generate(template, binding);
      return xml;
   }

   /**
    * Reading always goes through the project file, so once the bundled template has been copied
    * in, later runs use the project copy and any edits made to it.
    */
   private String getTemplate(Project project) throws IOException, CoreException
   {
      IFile file = project.getFile(TEMPLATE_FILE_NAME);
      if (!file.exists())
      {
         String template = loadTemplate();
         TextIO textIO = NamedObjects.getInstance().create(TextIO.class, TextFileUtil.class);
         textIO.saveText(template, file, null);
      }
      return project.getTextFileContent(TEMPLATE_FILE_NAME);
   }

   String loadTemplate() throws IOException
   {
      // A relative name, so the resource is looked up in this class's package.
      InputStream in = getClass().getResourceAsStream(TEMPLATE_FILE_NAME);
      String template = FileUtil.readText(new InputStreamReader(in));
      return template;
   }
}
