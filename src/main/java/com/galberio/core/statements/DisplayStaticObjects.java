/*
 * Holds a static variable whose collection content is to be shown as objects. The constructor
 * rejects null and non-static variables, and drawing and undo come from DisplayObjects.
 */
package com.galberio.core.statements;

import com.galberio.core.Variable;
import com.galberio.dynamic_util.Validator;

import org.apache.log4j.Logger;

/**
 * Statement that shows static collection content.
 */
public class DisplayStaticObjects extends DisplayObjects {

   /**
    * Logger for this class
    */
   private static final Logger log = Logger.getLogger(DisplayStaticObjects.class);

   private Variable variable;

   private static final long serialVersionUID = 2239116039408793324L;

   public DisplayStaticObjects() {
   }

   /**
    * @param variable static collection variable
    */
   public DisplayStaticObjects(Variable variable) {
      Validator.checkNotNull(variable, "variable");
      // Any variable whose isStatic returns false is rejected with IllegalArgumentException.
      if (!variable.isStatic()) {
         throw new IllegalArgumentException(variable.getNameStatic() + " is not static final");
      }
      this.variable = variable;
   }
}
