/*
 * Supplies unit-test code generators for classifiers and declares two user options: a source
 * directory and a JUnit 3 libraries flag that defaults to false. Classes are built with a
 * Groovy-backed builder. On project update, the flag decides whether JUnit JARs are added to or
 * removed from the Java project, using JAR details read from a properties resource tied to this
 * class; the base update then runs.
 */
package com.galberio.codegen;

import com.galberio.build.ClassBuilder;
import com.galberio.build.UnitTestClassBuilder;
import com.galberio.commons.ui.properties.BooleanUserOption;
import com.galberio.config.SourceDirUserOption;
import com.galberio.core.ClassifierData;
import com.galberio.core.Project;
import com.galberio.core.plugin.CorePlugin;
import com.galberio.dynamic_util.FileUtil;
import com.galberio.project.EclipseProjectUtils;

import java.util.Properties;

import org.eclipse.jdt.core.IJavaProject;

public class UnitTestFactory extends AbstractTestFactory {

  /**
   * The same key declares the boolean option and reads it back in updateProject, so the two must
   * stay equal.
   */
  private static final String ADD_JUNIT_LIBRARIES = "add-junit3-libraries";

  @Override
  public AbstractCodeGenerator createGeneratorImpl(ClassifierData c) {
    return new UnitTestCodeGenerator(this, c);
  }

  @Override
  public CodeGeneratorOptions getOptionTypes() {
    CodeGeneratorOptions options = new CodeGeneratorOptions();
    options.addOption(new SourceDirUserOption("src-dir", "Source directory"));
    options.addOption(new BooleanUserOption(ADD_JUNIT_LIBRARIES, "Add JUnit 3 libraries", false));
    return options;
  }

  @Override
  protected ClassBuilder createClassBuilder() {
    return createGroovyBuilder(UnitTestClassBuilder.class);
  }

  /**
   * Update the Project to contain any JUnit library.
   */
  @Override
  public void updateProject() {
    Project project = getProject();
    IJavaProject javaProject = project.getJavaProject();
    // Supplies the junit.* keys that addOrRemoveJUnitJars reads.
    Properties properties = FileUtil.loadProperties(UnitTestFactory.class);

    // Null-safe comparison: an unset option or any value other than "true" gives false, which
    // makes the next call remove the JARs rather than add them.
    boolean addJUnitLibraries = "true".equals(getOptions().getProperty(ADD_JUNIT_LIBRARIES));

    addOrRemoveJUnitJars(javaProject, properties, addJUnitLibraries);

    // Runs only after the JUnit JARs have been handled, because a JAR failure is caught below and
    // not rethrown.
    super.updateProject();
  }

  /**
   * Add or remove JUnit JARs depending on this factory's configuration.
   *
   * @param javaProject The Java project to add or remove JUnit JARs from, never <code>null.</code>
   * @param properties Configuration info, never <code>null</code>.
   * @param add Add if <code>true</code>, else remove if <code>false</code>.
   */
  private void addOrRemoveJUnitJars(IJavaProject javaProject, Properties properties, boolean add) {
    try {
      // A missing key yields null, which is passed on unchanged to addOrRemoveJars.
      String plugin = (String) properties.get("junit.plugin");
      String variable = (String) properties.get("junit.variable");
      String lib = (String) properties.get("junit.plugin.lib");
      String jars = (String) properties.get("junit.jars");
      EclipseProjectUtils.getInstance().addOrRemoveJars(javaProject, plugin, variable, lib, jars,
          add);
    } catch (Exception e) {
      // The failure is logged and swallowed, so updateProject still continues to the base update.
      CorePlugin.error("Could not " + (add ? "add" : "remove") + " JUnit libraries", e);
    }
  }
}
