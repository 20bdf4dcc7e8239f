package com.galberio.build;

import com.galberio.codegen.hibernate.HibernateHelperBuilder;
import com.galberio.core.VariableData;

import java.lang.reflect.Modifier;

/**
 * Builder of the stereotype "Persistent Test". Besides the TestCase superclass, the test class
 * gets a private field named {@link #HELPER} that its constructor sets to the HibernateHelper
 * instance. The generated session code calls its methods, e.g. "helper.getSession()".
 *
 * A project file "PersistentTestClassBuilder.groovy" can replace this class.
 */
public class PersistentTestClassBuilder extends UnitTestClassBuilder {

  /** Name of the field that holds the HibernateHelper instance. */
  public static final String HELPER = "helper";

  /**
   * The field type follows the configured helper package, so it is set again on every build.
   */
  @Override
  protected void build() {
    super.build();
    String helperClass = HibernateHelperBuilder.getConfiguredClassName(cl);
    VariableData helper = cl.createVariable(helperClass, HELPER);
    helper.setAccess(Modifier.PRIVATE);
    // A field initializer can only be a literal or "new ...", and the helper's constructor is
    // private, so the constructor assigns the instance.
    setMethodBody(createConstructor(), HELPER + " = " + helperClass + "." + HibernateHelperBuilder.GET_INSTANCE + "();\n");
  }

  @Override
  protected void clear() {
    VariableData helper = (VariableData) cl.findVariable(HELPER);
    if (helper != null) {
      cl.removeVariable(helper);
    }
    clearConstructor();
    super.clear();
  }
}
