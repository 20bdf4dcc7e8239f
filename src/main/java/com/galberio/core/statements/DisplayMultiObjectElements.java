/*
 * Shows each element of a collection value as a separate object. The list of element references is
 * built once in the constructor and then handed to DisplayObjects for selection and drawing.
 */
package com.galberio.core.statements;

import com.galberio.core.ObjectRef;
import com.galberio.core.SimpleObjectRef;
import com.galberio.core.TypeRef;
import com.galberio.core.Value;
import com.galberio.core.ValueCollection;
import com.galberio.core.ValueRef;
import com.galberio.dynamic_util.Validator;

import java.util.ArrayList;
import java.util.List;

public class DisplayMultiObjectElements extends DisplayObjects {

   private ValueRef multiValueRef;

   public DisplayMultiObjectElements() {
   }

   /**
    * @param multiValueRef reference to a collection whose elements are displayed
    */
   public DisplayMultiObjectElements(ValueRef multiValueRef) {
      Validator.checkNotNull(multiValueRef, "multiValueRef");
      this.multiValueRef = multiValueRef;
      List<ObjectRef> objectList = new ArrayList<ObjectRef>();
      Value value = multiValueRef.getValue();
      // A value that is not a collection leaves the list empty, so nothing is drawn.
      if (value instanceof ValueCollection) {
         ValueCollection multiValue = (ValueCollection) value;
         TypeRef type = multiValue.getType();
         List<Value> elements = multiValue.getElements();
         for (int i = 0; i < elements.size(); i++) {
            Value element = elements.get(i);
            // Elements get the collection name plus an index, e.g. items[0], items[1], and all of
            // them share the collection's type.
            String name = multiValue.getName() + "[" + i + "]";
            ObjectRef objectRef = new SimpleObjectRef(type, name, element);
            objectList.add(objectRef);
         }
      }
      // With four or more elements, the user picks which ones to show.
      setObjects(objectList);
   }
}
