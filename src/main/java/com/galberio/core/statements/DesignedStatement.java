package com.galberio.core.statements;

import com.galberio.codegen.GenerateJava;
import com.galberio.core.DataSuperior;
import com.galberio.core.TypeRef;
import com.galberio.core.ValueRef;
import com.galberio.data.Data;
import com.galberio.data.DataCollection;
import com.galberio.graphics.DesignedElement;
import com.galberio.objects.ObjectDiagram;

import java.util.List;

/**
 * Data statement that can be drawn to {@link ObjectDiagram}. Statement can
 * generate code, contain variable declaration or draw object symbols. 
 */
public interface DesignedStatement extends Data, DesignedElement, DataSuperior {

   public abstract StatementBlock getBlock();

   /**
    * Return true if this statement ends the method block. In other words return true if
    * this is "return" statement
    * @return true if this statement ends a block
    */
   public abstract boolean isClosingBlock();

   /**
    * Whatever this adds to the diagram, undoDraw is expected to remove.
    */
   public abstract void drawIn(ObjectDiagram diagram);

   /**
    * Remove what this statement has drawn from the {@link ObjectDiagram}.
    * @param diagram diagram to remove the symbols from
    */
   public void undoDraw(ObjectDiagram diagram);

   /**
    * Return line number of the statement. Line number is 1,2,...
    * or null, if statements does not have line number to show.
    * @return line number or null, if not defined
    */
   public String getNumber();

   /**
    * Implementations here return null when they generate nothing, so callers must handle null.
    */
   public abstract GenerateJava[] generateCode();

   public abstract ValueRef getDeclaredVariable();

   public abstract List<TypeRef> getThrows();

   public void setSuperiorRecursively(DataCollection superior);

}
