package com.galberio.build;

/**
 * Builder of the stereotype "Java Bean". The bean gets a public no-argument constructor whose body
 * calls the designed-objects method of the class, or stays empty when there is none. The accessors
 * are not built here: the code generator makes them from the variables.
 *
 * A project file "JavaBeanClassBuilder.groovy" can replace this class.
 */
public class JavaBeanClassBuilder extends ClassBuilder {

  @Override
  protected void build() {
    callInitObjects(createConstructor());
  }

  /**
   * Empties the constructor body. The constructor itself stays in the class.
   */
  @Override
  protected void clear() {
    clearConstructor();
  }
}
