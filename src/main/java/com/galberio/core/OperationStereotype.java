/*
 * Keeps the fixed set of predefined stereotypes for operations, with "transaction" as the only
 * entry. Each constant registers itself in a static list as the class initialises. Callers look
 * stereotypes up by name through get, or take a copy of the whole list.
 */
package com.galberio.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A stereotype when defined on an operation or method.
 */
public class OperationStereotype extends Stereotype {

	/**
	 * This must be declared before the constants, because static initialisers run in text order
	 * and predefineOperationStereotype adds to this list.
	 */
	private static final List<OperationStereotype> predefined = new ArrayList<OperationStereotype>();
	public static final OperationStereotype TRANSACTION = predefineOperationStereotype( "transaction" );

	public static List<OperationStereotype> getOperationStereotypes() {
		// Returns a copy, so callers cannot add to or remove from the registry.
		return new ArrayList<OperationStereotype>(predefined);
	}

	/**
	 * A linear search that returns the first stereotype with an equal name, or null if none
	 * matches.
	 */
	public static OperationStereotype get(String value) {
		for (OperationStereotype s : predefined) {
			if (s.getName().equals(value))
				return s;
		}
		return null;
	}

	private static OperationStereotype predefineOperationStereotype(String name) {
		OperationStereotype stereotype = new OperationStereotype(name);
		predefined.add(stereotype);
		return stereotype;
	}

	/**
	 * Instances created directly are not registered, so get will not find them.
	 */
	public OperationStereotype(String name) {
		super(name);
	}
}
