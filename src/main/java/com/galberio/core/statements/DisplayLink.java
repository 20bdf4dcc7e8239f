/*
 * Shows the link for one association from an existing object symbol, and draws the target object
 * when it is not already in the diagram. drawIn resolves the target symbol first, then the link,
 * and reuses the symbols it created on earlier draws. undoDraw removes only the symbols this
 * statement created. Code generation yields an empty statement.
 */
package com.galberio.core.statements;

import com.galberio.codegen.GenerateEmptyStatement;
import com.galberio.codegen.GenerateJava;
import com.galberio.core.ObjectAssociation;
import com.galberio.core.ObjectRef;
import com.galberio.core.Variable;
import com.galberio.dynamic_util.Validator;
import com.galberio.objects.LinkSymbol;
import com.galberio.objects.ObjectDiagram;
import com.galberio.objects.ObjectSymbol;

public class DisplayLink extends BasicStatement {

   private ObjectSymbol objectSymbol;
   private Variable assoc;
   /**
    * Target symbol created by this statement; it is kept so that a redraw after undo adds the same
    * symbol again.
    */
   private ObjectSymbol drawTo;
   private LinkSymbol drawLink;
   /**
    * The target that drawLink was built for; being transient, it is null after deserialization,
    * which forces a new link.
    */
   private transient ObjectSymbol drawLinkTo;

   private static final long serialVersionUID = 8114474754546288272L;

   public DisplayLink(ObjectSymbol objectSymbol, Variable assoc) {
      Validator.checkNotNull(objectSymbol, "object symbol");
      Validator.checkNotNull(assoc, "association");
      this.objectSymbol = objectSymbol;
      this.assoc = assoc;
   }

   @Override
   public void drawIn(ObjectDiagram diagram) {
      // 1. Find a target object
      ObjectRef from = objectSymbol.getObjectRef();
      ObjectAssociation var = new ObjectAssociation(from, assoc);
      ObjectSymbol to = diagram.findObjectSymbol(var);
      if (to == null) {
         if (drawTo == null) {
            drawTo = diagram.drawObject(var);
         } else {
            diagram.add(drawTo);
         }
         to = drawTo;
      }
      // 2. Find a link
      LinkSymbol link = diagram.findLink(objectSymbol, to, assoc.getName());
      if (link == null) {
         // The stored link is reused only if it points at the same target symbol; otherwise a new
         // link replaces it.
         if (drawLink == null || drawLinkTo != to) {
            drawLink = new LinkSymbol(objectSymbol, to, assoc);
            drawLinkTo = to;
         }
         diagram.add(drawLink);
         link = drawLink;
      }
      // The link is selected whether it was found or newly added.
      diagram.select(link);
   }

   @Override
   public void undoDraw(ObjectDiagram diagram) {
      // Remove in reverse order
      if (drawLink != null) {
         diagram.remove(drawLink);
      }
      if (drawTo != null) {
         diagram.remove(drawTo);
      }
   }

   @Override
   protected GenerateJava generateCodeElement() {
      // There is no attribute value change
      return new GenerateEmptyStatement();
   }
}
