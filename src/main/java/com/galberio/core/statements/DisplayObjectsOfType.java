package com.galberio.core.statements;

import com.galberio.core.Classifier;
import com.galberio.core.Variable;
import com.galberio.dynamic_util.Validator;

import org.apache.log4j.Logger;

/**
 * Statement that displays objects of a given type in the object diagram.
 */
public class DisplayObjectsOfType extends DisplayObjects {

   /**
    * Logger for this class
    */
   private static final Logger log = Logger.getLogger(DisplayObjectsOfType.class);

   private Classifier type;

   private static final long serialVersionUID = 2795334975642996020L;

   public DisplayObjectsOfType() {
   }

   /**
    * @param type type of objects to display, not null
    */
   public DisplayObjectsOfType(Classifier type) {
      // Null is rejected before the field is set.
      Validator.checkNotNull(type, "type");
      this.type = type;
   }

   @SuppressWarnings("unused")
   private String getPrimaryKey() {
      Variable var = type.getPrimaryKey();
      if (var != null) {
         return var.getName();
      } else {
         throw new IllegalStateException("No primary key is defined for " + type.getName());
      }
   }
}
