/*
 * Base for modelable statements: objectDiagram holds the diagram being modeled in, and isModeling
 * is true exactly while that field is non-null.
 */
package com.galberio.core.statements;

import com.galberio.objects.ObjectDiagram;

public abstract class ModelableStatement extends BasicStatement implements Modelable {

   /**
    * Transient, so a deserialized statement is not modeling.
    */
   protected transient ObjectDiagram objectDiagram;

   public abstract void modelIn(ObjectDiagram diagram);

   /** {@inheritDoc} */
   @Override
   public boolean isModeling() {
      if (objectDiagram != null) {
         return true;
      }
      return false;
   }

}
