/*
 * Draws an inheritance line from a subclass symbol (end 0) to a supertype symbol (end 1). On start
 * it is dashed when the supertype is an existing interface. evaluateVisible keeps the line only
 * while both ends are visible and the model still records the relation: the subclass lists the
 * interface, or names the class as its direct superclass. deleteIsEnabled checks those conditions
 * for editable data. delete removes the relation from the model and then the line from its
 * diagram.
 */
package com.galberio.classes;

import com.galberio.actions.ActionMethod;
import com.galberio.core.Classifier;
import com.galberio.core.ClassifierData;
import com.galberio.graphics.Diagram;
import com.galberio.graphics.LineSymbol;
import com.galberio.graphics.Symbol;

import org.apache.log4j.Logger;

/** A dynamic line symbol for realization or generalization. */
public class GeneralizationSymbol extends LineSymbol
{
   private static Logger log = Logger.getLogger(GeneralizationSymbol.class);
   
   public GeneralizationSymbol()
   {
   }

   public GeneralizationSymbol(ClassifierSymbol inpFrom, ClassifierSymbol inpTo)
   {
      super((Symbol) inpFrom, (Symbol) inpTo);
   }

   @Override
   public void start()
   {
      super.start();
      
      setSymbol(1, 1);

      Classifier superClass = getSuperClass();
      // Dashed marks realization of an interface; generalization of a class is solid. The check
      // runs in start.
      boolean implementInterface = (superClass != null) && superClass.exists() && superClass.isInterface();
      setDashed(implementInterface);
   }

   @Override
   public boolean evaluateVisible()
   {
      Symbol symbol1 = getEnd(0);
      if ((symbol1 == null) || !symbol1.isVisible())
         return false;
      Symbol symbol2 = getEnd(1);
      // With no end 1, visibility rests on the subclass end alone.
      if (symbol2 == null)
         return true;
      
      if (!symbol2.isVisible())
         return false;

      Classifier subClass = getSubClass();
      if (!subClass.exists())
         return false;
      Classifier superClass = getSuperClass();
      if (!superClass.exists())
         return false;

      // Interfaces match by membership in the subclass's interface list, classes by identity with
      // its direct superclass; an indirect ancestor hides the line.
      if (superClass.isInterface())
         return subClass.getInterfaces().contains(superClass);
      else if (subClass.getSuperClass() == superClass)
         return true;
      
      return false;
   }
   
   public ClassifierSymbol getSubClassSymbol()
   {
      // Both end accessors cast, so ends must be ClassifierSymbols.
      return (ClassifierSymbol) getEnd(0);
   }

   public Classifier getSubClass()
   {
      Symbol symbol1 = getEnd(0);
      if (symbol1 == null)
         return null;
      return ((ClassifierSymbol) symbol1).getClassifier();
   }

   public ClassifierSymbol getSuperClassSymbol()
   {
      return (ClassifierSymbol) getEnd(1);
   }

   public Classifier getSuperClass()
   {
      Symbol symbol2 = getEnd(1);
      if (symbol2 == null)
         return null;
      return ((ClassifierSymbol) symbol2).getClassifier();
   }

   @ActionMethod
   public void delete()
   {
      Diagram d = getDiagram();
      // The casts rely on deleteIsEnabled having returned true, which means both classifiers are
      // ClassifierData.
      ClassifierData subClass = (ClassifierData) getSubClass();
      ClassifierData superClass = (ClassifierData) getSuperClass();
      // The direct superclass link is checked first; the interface is removed only when that link
      // does not match.
      if (subClass.getSuperClass() == superClass)
         subClass.setSuperClass(null);
      else if (subClass.getInterfaces().contains(superClass))
         subClass.removeInterface(superClass);
      
      if (d != null)
         d.remove(this);
   }

   /**
    * True only when both ends resolve to ClassifierData and one of the two relations that delete
    * can undo still exists.
    */
   public boolean deleteIsEnabled()
   {
      Classifier subClass = getSubClass();
      Classifier superClass = getSuperClass();
      if (subClass == null)
         return false;
      if (!(subClass instanceof ClassifierData))
         return false;
      if (superClass == null)
         return false;
      if (!(superClass instanceof ClassifierData))
         return false;
      
      if (subClass.getSuperClass() == superClass)
         return true;
      if (subClass.getInterfaces().contains(superClass))
         return true;
      
      return false;
   }

   public static class XStreamConverter extends LineSymbolConverter<GeneralizationSymbol>
   {
      public static final String NAME = "generalization";

      public XStreamConverter()
      {
         super(GeneralizationSymbol.class);
      }
   }
}
