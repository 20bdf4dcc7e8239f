package com.galberio.classes;

import com.galberio.core.Variable;

import java.util.List;

/** Interface to provide a way to prompt the user for a variable. */
public interface SelectVariable
{
   /**
    * @param title used by UI
    * @return the selected variable or null
    */
   Variable selectVariable(String title, String message, List<Variable> variables, String[] variableNames);
   
}
