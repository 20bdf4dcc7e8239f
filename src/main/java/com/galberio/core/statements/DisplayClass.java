/*
 * Draws class symbols for one or more classifiers into an object diagram and removes them again on
 * undo. drawIn skips any class that already has a symbol in the diagram. It remembers only the
 * symbols it added, so undoDraw removes exactly those and then forgets them. No code is generated.
 */
package com.galberio.core.statements;

import com.galberio.classes.ClassSymbol;
import com.galberio.codegen.GenerateJava;
import com.galberio.core.Classifier;
import com.galberio.graphics.Symbol;
import com.galberio.objects.ObjectDiagram;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DisplayClass extends BasicStatement {

   /**
    * Logger for this class
    */
   private static final Logger log = Logger.getLogger(DisplayClass.class);

   /**
    * Set by the constructors; drawIn iterates over it directly.
    */
   private Classifier[] classes;
   /**
    * Transient list of the symbols this statement added; it stays null until the first symbol is
    * added.
    */
   private transient List<ClassSymbol> symbols = null;
   /**
    * Used only when exactly one class is displayed.
    */
   private Point location;

   private static final long serialVersionUID = -5481589604204982604L;

   public DisplayClass() {
   }

   /**
    * Create a statement that shows a class in the diagram; undo
    * removes (hides) it again.
    * @param aClass class to be shown
    */
   public DisplayClass(Classifier aClass) {
      this.classes = new Classifier[] { aClass };
   }

   public DisplayClass(Classifier[] aClass) {
      this.classes = aClass;
   }

   public void setLocation(int x, int y) {
      this.location = new Point(x, y);
   }

   @Override
   public void drawIn(ObjectDiagram diagram) {
      log.debug("drawIn: draw " + (classes != null ? classes.length : "no") + " classes");
      for (Classifier cl : classes) {
         List<Symbol> symbols = diagram.findDataSymbols(cl);
         if (!symbols.isEmpty()) {
            log.debug("drawIn: " + cl.getNameStatic() + " is already drawn");
         } else {
            ClassSymbol symbol = new ClassSymbol(cl);
            // Only a single class uses the fixed location; with two or more classes, the diagram
            // places each one.
            if (location != null && classes.length == 1) {
               symbol.setLocation(location);
            } else {
               diagram.place(symbol);
            }
            diagram.add(symbol);
            // Remember drawn symbols so that undoDraw can remove them
            if (this.symbols == null) {
               this.symbols = new ArrayList<ClassSymbol>();
            }
            this.symbols.add(symbol);
         }
      }
   }

   @Override
   public void undoDraw(ObjectDiagram diagram) {
      log.debug("undoDraw: remove " + (symbols != null ? symbols.size() : "no") + " class symbols");
      if (symbols != null) {
         for (ClassSymbol symbol : symbols) {
            diagram.remove(symbol);
         }
      }
      // Reset, so the next drawIn starts a fresh list.
      symbols = null;
   }

   @Override
   public GenerateJava[] generateCode() {
      // Null because showing classes produces no code.
      return null;
   }
}
