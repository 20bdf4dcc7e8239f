package com.galberio.core;

import com.galberio.dynamic_util.Converter;
import com.galberio.graphics.DesignedElement;

/**
 * A value in the dynamic model.
 */
public interface Value extends DesignedElement {
	
   /**
    * Converter from a Value object to its String representation.
    */
   public static final Converter<Value> STRING_CONVERTER = new Converter<Value>() {
      // A null value throws NullPointerException. The text is whatever getValueString returns.
      public String convert(Value v) {
         return v.getValueString();
      }
   };

	/**
	 * True while executing.
	 */
	public abstract boolean isExecuting();

	/**
	 * Return the string representation of the value that it represents.
	 */
	public abstract String getValueString();

	/**
	 * Return the value of the member or collection element.
	 */
	public abstract Value getValue(String selectionOrArrayIndex);

	/**
	 * Update the value of the member or collection element.
	 */
	public abstract void setValue(String selectionOrArrayIndex, Value value);

	/**
	 * Return the type of this value.
	 */
	public abstract TypeRef getType();

	/**
	 * Return the variable types and names declared by this value.
	 */
	public abstract String[] getVariableTypes();
	/**
	 * This is the names counterpart of getVariableTypes; the comment above covers both.
	 */
	public abstract String[] getVariableNames();

}
