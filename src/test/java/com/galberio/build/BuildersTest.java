/*
 * Tests the stereotype class builders on a Project and a "shop" package held in memory. JUnit 4
 * makes a new instance for each test, so each test gets its own project and package. Each test
 * creates classes in the package, starts a builder by stereotype or through a factory, and checks
 * the operations and statement bodies it produced.
 */
package com.galberio.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galberio.codegen.AbstractFactory;
import com.galberio.codegen.hibernate.DAOFactory;
import com.galberio.core.ClassStereotype;
import com.galberio.core.ClassifierData;
import com.galberio.core.OperationData;
import com.galberio.core.PackageData;
import com.galberio.core.Project;
import com.galberio.core.TypeName;
import com.galberio.core.VariableData;
import com.galberio.core.VariableStereotype;
import com.galberio.core.statements.DesignedStatement;
import com.galberio.core.statements.FreeTextStatement;

import org.junit.Test;

/**
 * The class builders of the stereotypes, run on an in-memory model (no workspace).
 */
public class BuildersTest {

  private final Project project = new Project();

  private final PackageData pack = new PackageData("shop");

  public BuildersTest() {
    // The package is linked to the project here, so every class created in pack belongs to this
    // project and its code factories.
    pack.setSuperior(project);
  }

  /**
   * Fails the test unless the operation's method has exactly one statement; that statement is cast
   * to FreeTextStatement and its Java text is returned.
   */
  private static String body(OperationData operation) {
    DesignedStatement[] statements = operation.getMethod().getStatements().getStatements();
    assertEquals(1, statements.length);
    return ((FreeTextStatement) statements[0]).getJavaCode();
  }

  /**
   * Giving a class the "Java Bean" stereotype starts its JavaBeanClassBuilder, whose no-argument
   * constructor calls the designed-objects method.
   */
  @Test
  public void javaBeanConstructorCallsTheDesignedObjects() throws Exception {
    ClassifierData bean = pack.createClass("Customer");
    OperationData initObjects = bean.designObjects();
    // designObjects runs before the stereotype is set, so the designed-objects method already
    // exists when start runs the builder.
    bean.setStereotype(ClassStereotype.JAVA_BEAN);
    bean.start();

    AbstractFactory<?> factory = (AbstractFactory<?>) project.getCodeFactory(ClassStereotype.JAVA_BEAN);
    assertTrue(factory.findClassBuilder(bean) instanceof JavaBeanClassBuilder);
    // For a designed-objects method named init, the constructor with no parameters must have the
    // body "init();\n".
    assertEquals(initObjects.getName() + "();\n", body(bean.findConstructor(0)));
  }

  /**
   * A DAO gets save, delete, findById and findAll for its target, and loses them when its
   * builder is cleared.
   */
  @Test
  public void daoGetsCrudOperationsOfItsTarget() throws Exception {
    ClassifierData customer = pack.createClass("Customer");
    ClassifierData dao = pack.createClass("CustomerDAO");
    // Links the DAO to its persistent class; build takes that class as the target of the generated
    // operations.
    DAOFactory.createDependencyToPersistentClass(dao, customer);
    DAOFactory factory = DAOFactory.getInstance(project);
    factory.build(dao);

    assertTrue(body(dao.findOperationName("save")).endsWith(".getSession().saveOrUpdate(object);"));
    assertNotNull(dao.findOperationName("delete"));
    assertEquals("Customer", dao.findOperationName("findById").getType().getName());
    assertTrue(body(dao.findOperationName("findAll")).contains("createQuery(\"from Customer\")"));

    // After clear, the generated operations can no longer be found by name, so findOperationName
    // returns null.
    factory.clear(dao);
    assertNull(dao.findOperationName("save"));
    assertNull(dao.findOperationName("findAll"));
  }

  /** findById takes the type of the target's key, also when the key is retyped after a build. */
  @Test
  public void daoFollowsTheKeyTypeOfItsTarget() throws Exception {
    ClassifierData customer = pack.createClass("Customer");
    VariableData id = customer.createVariable("long", "id");
    id.setStereotype(VariableStereotype.ID);
    ClassifierData dao = pack.createClass("CustomerDAO");
    DAOFactory.createDependencyToPersistentClass(dao, customer);
    DAOFactory factory = DAOFactory.getInstance(project);
    factory.build(dao);
    // The key goes from long to String between two builds, so the second build must retype the
    // findById parameter.
    id.setType(new TypeName("String"));
    factory.build(dao);

    assertEquals("String", dao.findOperationName("findById").getParameter(0).getType().getName());
  }

  /**
   * A project file "JavaBeanClassBuilder.groovy" replaces the default builder.
   */
  @Test
  public void groovyBuilderOfTheProjectIsUsed() throws Exception {
    // The Groovy class has no package, so the builder found below has the plain class name
    // "ProjectBeanBuilder"; its build adds a void operation "reset".
    project.setTextFileContent("JavaBeanClassBuilder.groovy", //
        "class ProjectBeanBuilder extends com.galberio.build.JavaBeanClassBuilder {\n" //
            + "  protected void build() { super.build(); buildOperation('void', 'reset').build() }\n" //
            + "}\n");
    ClassifierData bean = pack.createClass("Customer");
    AbstractFactory<?> factory = (AbstractFactory<?>) project.getCodeFactory(ClassStereotype.JAVA_BEAN);
    factory.build(bean);

    assertEquals("ProjectBeanBuilder", factory.findClassBuilder(bean).getClass().getName());
    assertNotNull(bean.findOperationName("reset"));
  }
}
