package com.galberio.classes;

import com.galberio.core.Classifier;
import com.galberio.data.DataView;
import com.galberio.graphics.TypeHandler;

/**
 * A symbol representing a classifier (class, enum or interface).
 */
public interface ClassifierSymbol extends DataView {
	
	/** Get the classifier to display. */
    public Classifier getClassifier();

    /** Get name of classifier. */
    public String getName();

    /**
     * Open editor to modify the class name.
     */
    public TypeHandler typeName();
}
