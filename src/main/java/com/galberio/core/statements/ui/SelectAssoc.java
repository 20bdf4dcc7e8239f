package com.galberio.core.statements.ui;

import com.galberio.core.Variable;
import com.galberio.objects.ObjectSymbol;

/**
 * An interface for selecting an association from one object to another.
 */
public interface SelectAssoc {
    /**
     * As an interface field this is implicitly public, static and final.
     */
    static final String ID = "SelectLinkAssociation";
	
    /**
     * Finds and selects an association from the class of one object to the
     * class of another object.
     * @param object The object symbol in from
     * @param object2 The object symbol in to
     * @return The association selected, or null if none exists or none is selected.
     */
    Variable selectAssociation(ObjectSymbol object, ObjectSymbol object2)
       throws IllegalArgumentException;
}
