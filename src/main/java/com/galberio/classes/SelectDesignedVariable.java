package com.galberio.classes;

import com.galberio.core.Variable;
import com.galberio.graphics.swt.SwtSelectDialog;

import java.util.List;

/**
 * A variable selector which lets the user pick one of the given variables in a dialog.
 */
public class SelectDesignedVariable implements SelectVariable
{
   @Override
   public Variable selectVariable(String title, String message, List<Variable> variables, String[] variableNames)
   {
      // No parent is passed to the dialog. The chosen item is cast back to Variable, or null if
      // nothing is chosen.
      return (Variable) SwtSelectDialog.select(null, title, message, variables, variableNames);
   }
}
