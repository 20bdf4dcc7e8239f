/*
 * Finds which association a message from one object symbol to another should use. Both symbols
 * must have Classifier types, and the sender's class supplies the associations that lead to the
 * receiver's class. The set flag given at construction decides two things: read-only associations
 * are dropped when it is true, and each choice is labelled with its setter or getter name. A
 * selector obtained through NamedObjects then picks one. Null is returned when no association
 * remains.
 */
package com.galberio.core.statements.ui;

import com.galberio.classes.SelectDesignedVariable;
import com.galberio.classes.SelectVariable;
import com.galberio.core.Classifier;
import com.galberio.core.ObjectInfo;
import com.galberio.core.ObjectRef;
import com.galberio.core.TypeRef;
import com.galberio.core.Variable;
import com.galberio.core.VariableData;
import com.galberio.objects.ObjectSymbol;
import com.galberio.util.NamedObjects;
import com.galberio.util.Util;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SelectAssociation implements SelectAssoc {
	private static final Logger log = Logger
			.getLogger(SelectAssociation.class);

	private String title;
	/**
	 * When true, read-only associations are skipped and choices are labelled with setter names;
	 * otherwise every association is kept and labelled with its getter name.
	 */
	private boolean set;

	public SelectAssociation(String title, boolean set) {
		this.title = title;
		this.set = set;
	}

	public Variable selectAssociation(ObjectSymbol from, ObjectSymbol to) {
		ObjectRef fromObject = from.getObjectRef();
		TypeRef type = fromObject.getType();
		// An untyped object raises a RuntimeException, while a type that is not a Classifier
		// raises IllegalArgumentException.
		if (type == null)
			throw new RuntimeException("Not implemented for " + fromObject);
		if (!(type instanceof Classifier)) {
			throw new IllegalArgumentException("Type " + type.getName()
					+ " is not a known class.");
		}
		Classifier cl = (Classifier) type;

		ObjectInfo toObj = to.getObjectInfo();
		TypeRef toType = toObj.getType();
		if (toType == null)
			throw new RuntimeException("Not implemented for " + toObj);
		if (!(toType instanceof Classifier)) {
			throw new IllegalArgumentException("Type " + toType.getName()
					+ " is not a known class.");
		}
		Classifier toCl = (Classifier) toType;

		// Find the associations between the two classes
		Variable[] allAssociations = cl.findAssociationsTo(toCl);
		Vector<Variable> associations = new Vector<Variable>();
		for (int i = 0; i < allAssociations.length; i++) {
			Variable assoc = allAssociations[i];

			// When setting, skip read-only associations
			if (set) {
				if (assoc.readOnly())
					log.info("selectAssocLink: cannot set " + assoc.getName());
				else
					associations.add(assoc);
			} else
				associations.add(assoc);
		}

		log.debug("selectAssocLink: Found " + associations.size()
				+ " associations from " + cl.getName() + " to "
				+ to.getClassifierName());
		if (associations.size() == 0) {
			log.info("No associations exist from " + cl.getName() + " to "
					+ to.getClassifierName());
			return null;
		}

		// Select association
		String[] assocNames = new String[associations.size()];
		// Names are filled in the vector's iteration order, so assocNames[k] labels
		// associations.get(k); with two writable associations, their names land at 0 and 1.
		int index = 0;
		for (Iterator<Variable> i = associations.iterator(); i.hasNext();) {
			Variable var = i.next();
			if (set)
				assocNames[index++] = var.getSetMethodName();
			else
				assocNames[index++] = var.getGetMethodName();
		}

		NamedObjects map = NamedObjects.getInstance();
		SelectVariable selector = map.create(
				SelectVariable.class, SelectDesignedVariable.class);
		// The selector gets the title, a prompt, the filtered associations and their parallel
		// labels. Its choice is cast to VariableData so its endpoints and relation type can be
		// logged.
		VariableData assoc = (VariableData) selector.selectVariable(title,
				"Select association:", associations, assocNames);
		if (assoc != null)
			log.debug("selectAssocLink: association \"" + assoc.getName()
					+ "\" + from " + assoc.getFrom().getName() + " to "
					+ assoc.getTo().getName() + ", relationType="
					+ assoc.getRelationType());
		else
			log.debug("Selected a " + Util.className(assoc));
		return assoc;
	}
}
