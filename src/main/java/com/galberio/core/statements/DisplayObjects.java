/*
 * Base for statements that draw a list of object references into an object diagram. Subclasses
 * hand their list to setObjects; when the list has four or more entries, a selection dialog lets
 * the user choose, and only the chosen references are kept. drawIn draws each kept reference, and
 * undoDraw removes them by reference. No code is generated.
 */
package com.galberio.core.statements;

import com.galberio.codegen.GenerateJava;
import com.galberio.core.ObjectInfo;
import com.galberio.core.ObjectRef;
import com.galberio.core.TypeRef;
import com.galberio.core.Value;
import com.galberio.dynamic_util.Converter;
import com.galberio.objects.ObjectDiagram;
import com.galberio.objects.ObjectSymbol;
import com.galberio.ui.SelectDialog;
import com.galberio.ui.SelectText;
import com.galberio.util.NamedObjects;

import java.awt.Point;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Represents display objects statement. Statement is used for
 * drawing objects to the object diagram. When there are many objects,
 * the user selects which of them are displayed.
 */
public abstract class DisplayObjects extends BasicStatement {

   /**
    * Label shown in the selection dialog, e.g. name a, type Item and attributes x=1, y=2 give
    * a:Item[x=1,y=2].
    */
   private static class ObjectRefToString implements Converter<ObjectRef> {
      @Override
      public String convert(ObjectRef obj) {
         StringBuffer buf = new StringBuffer();
         buf.append(obj.getName());
         // Add object type
         TypeRef type = obj.getType();
         if (type != null) {
            buf.append(":").append(type.getName());
         }
         // Add an object value
         Value value = obj.getValue();
         if (value != null) {
            // Add object attributes
            int attributes = 0;
            String[] variables = value.getVariableNames();
            for (String var : variables) {
               // Skip id
               if (var.equals("id"))
                  continue;
               Value objectValue = value.getValue(var);
               // Skips null values and ObjectInfo values, so only plain attributes are listed.
               if (objectValue != null && !(objectValue instanceof ObjectInfo)) {
                  // The first attribute opens the bracket and later ones add a comma; the bracket
                  // is closed only if at least one attribute was written.
                  if (attributes == 0) {
                     buf.append("[");
                  } else {
                     buf.append(",");
                  }
                  buf.append(var).append("=").append(objectValue.getValueString());
                  attributes++;
               }
            }
            if (attributes > 0) {
               buf.append("]");
            }
         }
         return buf.toString();
      }
   }

   /**
    * Lists of this size or larger go through selection; three or fewer are shown as they are.
    */
   private static final int MANY_OBJECTS = 4;

   /**
    * Logger for this class
    */
   private static final Logger log = Logger.getLogger(DisplayObjects.class);

   /**
    * Transient, so the chosen objects are not serialized.
    */
   private transient List<ObjectRef> objects;

   /**
    * Applied only when exactly one object is drawn.
    */
   private Point location = null;

   protected DisplayObjects() {
   }

   public void setLocation(int x, int y) {
      this.location = new Point(x, y);
   }

   protected void setObjects(List<ObjectRef> objects) {
      if (objects != null && objects.size() >= MANY_OBJECTS) {
         SelectText c = NamedObjects.getInstance().create(SelectText.class, SelectDialog.class);
         // The user's selection replaces the list, so only the selected references are drawn and
         // undone.
         objects = c.selectMany("Display Objects", "Select objects to display", objects, new ObjectRefToString());
      }
      this.objects = objects;
   }

   @Override
   public void drawIn(ObjectDiagram diagram) {
      log.debug("drawIn: draw " + (objects != null ? objects.size() : "no") + " objects");
      if (objects != null) {
         for (ObjectRef objectRef : objects) {
            ObjectSymbol symbol = diagram.drawObject(objectRef);
            // The location is set on the symbol after drawObject has returned it.
            if (objects.size() == 1 && location != null) {
               symbol.setLocation(location);
            }
         }
      }
   }

   @Override
   public void undoDraw(ObjectDiagram diagram) {
      log.debug("undoDraw: remove " + (objects != null ? objects.size() : "no") + " objects");
      if (objects != null) {
         for (ObjectRef objectRef : objects) {
            diagram.removeObject(objectRef);
         }
      }
   }

   /** {@inheritDoc} */
   @Override
   public GenerateJava[] generateCode() {
      return null;
   }
}
