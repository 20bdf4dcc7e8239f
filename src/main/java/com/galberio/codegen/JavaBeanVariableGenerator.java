package com.galberio.codegen;

/**
 * Variable generator of the "Java Bean" stereotype: a private field, get/is and set methods, and
 * add/remove methods that go through the getter, as built by {@link JavaBeanVariableGeneratorOld}.
 *
 * A project file "JavaBeanVariableGenerator.groovy" can replace or extend this class.
 */
public class JavaBeanVariableGenerator extends JavaBeanVariableGeneratorOld {
}
