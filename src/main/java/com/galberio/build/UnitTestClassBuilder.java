package com.galberio.build;

/**
 * Builder of the stereotype "Unit Test". The test class extends the JUnit 3 TestCase, so its
 * public void test methods (newUnitTest creates test1) run as tests. A superclass set by the user
 * is left alone.
 *
 * A project file "UnitTestClassBuilder.groovy" can replace this class.
 */
public class UnitTestClassBuilder extends ClassBuilder {

  public static final String TEST_CASE = "junit.framework.TestCase";

  @Override
  protected void build() {
    if (getSuperClass() == null) {
      setSuperClass(TEST_CASE);
    }
  }

  /**
   * Removes the superclass only if it is still the one build() set.
   */
  @Override
  protected void clear() {
    if (TEST_CASE.equals(getSuperClass())) {
      setSuperClass(null);
    }
  }
}
