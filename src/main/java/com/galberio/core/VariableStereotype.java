/*
 * Keeps a registry of predefined variable stereotypes. Each static constant is built through
 * predefineVariableStereotype, which appends it to the shared list, so get can find it by exact
 * name and getVariableStereotypes can return a copy of the list. Instances made directly through
 * the public constructor are not registered.
 */
package com.galberio.core;

import java.util.ArrayList;
import java.util.List;

public class VariableStereotype extends Stereotype {
	
	/**
	 * Declared before the constants because static initializers run in textual order and
	 * predefineVariableStereotype adds to this list.
	 */
	private static final List<VariableStereotype> predefined=new ArrayList<VariableStereotype>();
	
    public static final VariableStereotype ID = predefineVariableStereotype("id");
    public static final VariableStereotype NATURAL_ID = predefineVariableStereotype("natural id");
    public static final VariableStereotype READ_ONLY = predefineVariableStereotype("read-only");

    public static List<VariableStereotype> getVariableStereotypes() {
        return new ArrayList<VariableStereotype>(predefined);
    }

    public static VariableStereotype get(String value) {
		for (VariableStereotype s: predefined) {
			if (s.getName().equals(value)) return s;
		}
		return null;		
	}
	
	private static VariableStereotype predefineVariableStereotype(String name) {
		VariableStereotype stereotype=new VariableStereotype(name);
		predefined.add(stereotype);
		return stereotype;
	}

	public VariableStereotype(String name) {
		super(name);
	}

}
