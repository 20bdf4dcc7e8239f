package com.galberio.core.statements;

import com.galberio.codegen.GenerateJava;
import com.galberio.codegen.GenerateJavaFromText;
import com.galberio.dynamic_util.Validator;
import com.galberio.objects.ObjectDiagram;
import com.thoughtworks.xstream.converters.SingleValueConverter;

/**
 * Statement that can contain any java code. Idea
 * is that user can type full java code declarations inside
 * statements. This makes full java code possible beside of
 * the graphics mode.
 */
public class FreeTextStatement extends BasicStatement {

   /**
    * Emitted verbatim as Java; the text is not parsed or checked.
    */
   private String javaCode;

   public FreeTextStatement(String javaCode) {
      // Null is rejected, but an empty string is accepted.
      Validator.checkNotNull(javaCode, "javaCode");
      this.javaCode = javaCode;
   }

   public FreeTextStatement() {
   }

   @Override
   public String toString() {
      return "FreeTextStatement[" + javaCode + "]";
   }

   public String getJavaCode() {
      return javaCode;
   }

   /**
    * Free text never adds anything to the diagram, so undo has nothing to remove either.
    */
   @Override
   public void drawIn(ObjectDiagram diagram) {
      // Does not draw anything
   }

   @Override
   public void undoDraw(ObjectDiagram diagram) {
      // Does not draw anything
   }

   @Override
   protected GenerateJava generateCodeElement() {
      // Return java code as text
      return new GenerateJavaFromText(javaCode);
   }

   /**
    * XStream converter that stores the statement as its java code text.
    */
   public static class XStreamConverter implements SingleValueConverter {
      @Override
      public boolean canConvert(Class type) {
         // Matches the exact class only; subclasses are not converted.
         if (type == FreeTextStatement.class)
            return true;
         return false;
      }

      @Override
      public Object fromString(String str) {
         // Create object from the text content
         return new FreeTextStatement(str);
      }

      @Override
      public String toString(Object obj) {
         // Only the code text is stored; nothing else of the statement survives serialization.
         return ((FreeTextStatement) obj).javaCode;
      }
   }

}
