/*
 * Supplies the persistent-test variant of the test factory: each classifier gets a
 * PersistentTestCodeGenerator bound to this factory, no generator options are offered, and classes
 * are built through a Groovy builder for PersistentTestClassBuilder.
 */
package com.galberio.codegen.hibernate;

import com.galberio.build.ClassBuilder;
import com.galberio.build.PersistentTestClassBuilder;
import com.galberio.codegen.AbstractCodeGenerator;
import com.galberio.codegen.AbstractTestFactory;
import com.galberio.codegen.CodeGeneratorOptions;
import com.galberio.core.ClassifierData;

public class PersistentTestFactory extends AbstractTestFactory
{

   @Override
   public AbstractCodeGenerator createGeneratorImpl(ClassifierData c)
   {
      return new PersistentTestCodeGenerator(this, c);
   }

   @Override
   public CodeGeneratorOptions getOptionTypes()
   {
      // A new, empty option set, so there is nothing for the user to configure.
      CodeGeneratorOptions options = new CodeGeneratorOptions();
      return options;
   }

   @Override
   protected ClassBuilder createClassBuilder()
   {
      return createGroovyBuilder(PersistentTestClassBuilder.class);
   }
}
