/*
 * Holds an instance of a designed type as a list of VariableValue entries, one per variable of its
 * classifier that useVariable accepts. For a Classifier type, construction starts a FindVariables
 * derived value whose evaluate rebuilds the list to match the classifier's current variables,
 * keeping existing entries, adding missing ones and disposing removed ones; createAndInitialize
 * also fills the list at once. Values are read and written by variable name, and getErrors checks
 * each value against its variable's multiplicity.
 */
package com.galberio.core;

import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Instances of a Designed Class type.
 */
public class DesignedObject extends ObjectInfoBase { 
	private DynamicList<VariableValue> values = new DynamicList<VariableValue>(null, "values");
	/**
	 * Not saved; when set, toString returns it.
	 */
	private transient String name;
	
	/** After a new object has been added to the object model, create and initialize all attributes. 
	 */
	public static DesignedObject createAndInitialize(Classifier type) {
		return new DesignedObject(type, true);
	}
	
	public DesignedObject() {
	}

	/** Creates an DesignedObject with all attributes created, and with no values.
	 * @param cl The ClassifierData of the object's type
	 */
	public DesignedObject(TypeRef cl) {
		// Passes false, so the list is not filled in the constructor but left to the derived
		// value's evaluate.
		this(cl, false);
	}
	private DesignedObject(TypeRef cl,boolean initialize) {
		super(cl);
		init(initialize);
	}
	private void init(boolean initialize) {
		// Other types get no FindVariables, so values stays empty and any lookup by name throws.
		if ( getTypeStatic() instanceof Classifier ) 
			new FindVariables(initialize).start();		
	}
	public void setName(String s) { name = s; }
	public String getName() {return name;}

	/** Keeps the variable values in sync with the variables of the object's classifier. */
	private class FindVariables extends DerivedValue { 
		
		FindVariables(boolean initialize) { 
			super(null,"findVariables");
			// Runs inside the FindVariables constructor, before init calls start.
			if ( initialize )
				initVariables();
		}
		
		private void initVariables() { 
			// The pause is ended in the finally block even if reading the variables throws.
			evaluatePause();
			try {
				Classifier cl = (Classifier)DesignedObject.this.getType();
				Variable[] vars = cl.getAllVariables();
				for ( Variable var : vars ) {
					if ( useVariable(var)) { 
						VariableValue value = new VariableValue(this,var);
						values.add(value);
					}
				}
			}
			finally {
				evaluateContinue();
			}
		}
		

		public void evaluate() {
			// Old entries are keyed by Variable; each variable still in use takes its entry out of
			// the map, so what is left belongs to removed variables.
			Map<Variable,VariableValue> oldValues = new HashMap<Variable, VariableValue>();
			for ( Object v : values.getStatic() ) {
				VariableValue value = (VariableValue)v;
				oldValues.put(value.getVariable(), value);
			}
			int count = 0;
			Classifier cl = (Classifier)DesignedObject.this.getType();
			Variable[] vars = cl.getAllVariables();
			for ( Variable var : vars ) {
				if ( useVariable(var)) {
					count++;
					VariableValue value = oldValues.remove(var);
					// E.g. old entries for a and b with current variables b and c keep b, add c,
					// then dispose and remove a, leaving count 2.
					if ( value == null ) { 
						value = new VariableValue(this,var);
						values.add(value);
					}
				}
			}
			for ( VariableValue old : oldValues.values() ) {
				old.dispose();
				values.remove(old);
			}
			assert values.getStatic().size() == count : "Has "+values.getStatic().size()+
							" attributes in "+cl.getNameStatic()+", expected "+count;
		};
	}
		
	public String toString() {
		if ( name != null )
			return name;
		return "DesignedObject";
	}
	/** Works as toString(), but returns all values for the object */
	public String details() {
		// Produces the name followed by the values in brackets, e.g. Name[v1,v2].
		StringBuffer buf = new StringBuffer(toString());
		buf.append("[");
		String separator = "";
		for ( VariableValue v : values ) {
			buf.append(separator).append(v);
			separator = ",";
		}
		buf.append("]");
		return buf.toString();
	}
	public List<Variable> getVariables() { 
		ArrayList<Variable> variables = new ArrayList<Variable>();
		for ( VariableValue value : values )
			variables.add(value.getVariable());
		return variables; 
	}

	public Value getValue(String varName) {
		VariableValue value = findVariableValue(varName);
		return value.getValue();
	} 
	
	public Value getValue(Variable var) {
		String varName = var.getName();
		return getValue(varName);
	} 
	
	public void setValue(Variable var, Value newValue) {
		String varName = var.getName();
		setValue(varName, newValue);
	} 

	public void setValue(String varName, Value newValue) {
		VariableValue value = findVariableValue(varName);
		value.setValue(newValue);
	}

	/**
	 * Linear search by name returning the first match; an unknown name throws
	 * IllegalArgumentException.
	 */
	private VariableValue findVariableValue(String varName) {
		Iterator<VariableValue> i = values.getStatic().iterator();
		while ( i.hasNext() ) {
			VariableValue value = i.next();
			if ( varName.equals(value.getVariable().getName()) )
			 return value;
		}
		throw new IllegalArgumentException("No variable "+varName+" for "+getType().getFullName()+" objects");
	}
	public boolean exists() { return true; }
	public boolean isExecuting() { return false; }

	public boolean isOk() {
		List<String> errors = getErrors();
		return errors.isEmpty();
	}

	public List<String> getErrors() {
		ArrayList<String> errors = new ArrayList<String>(super.getErrors());
		for ( VariableValue v : values ) {
			Variable var = v.getVariable();
			String mult = var.getMultiplicity();
			Value value = v.getValue();
			// A null value counts as 0, a collection as its element count, anything else as 1.
			int numValues = 
				value == null ? 0 : 
					value instanceof ValueCollection ? ((ValueCollection)value).getElements().size() : 
						1;
			// Multiplicity "1" with no value is reported as unset; any multiplicity but "*" with
			// more than one value is reported, e.g. "0..1" with 2 elements.
			if ( "1".equals(mult) && numValues == 0 )
				errors.add(var.getName()+" is not set");
			else if ( !"*".equals(mult) && numValues > 1 )
				errors.add(var.getName()+" can only have 1 value");
		}
		return errors;
	}

}
