package com.galberio.core.statements;

import com.galberio.objects.ObjectDiagram;

/**
 * Can model to the diagram. Object is typically associated
 * with UML Message shape.
 */
public interface Modelable extends DesignedStatement {

   /**
    * Model object to the diagram
    * @param objectDiagram diagram to model in
    */
   public void modelIn(ObjectDiagram objectDiagram);

   /**
    * Return true if diagram is modeling. This is not the same
    * as drawn.
    * @return true if diagram is modeling
    */
   public boolean isModeling();
}
