package com.galberio.core.statements.ui;

import com.galberio.core.DesignColors;
import com.galberio.core.DesignedMethod;
import com.galberio.core.OperationData;

import java.awt.Color;

/**
 * This class represents a symbol for an operation, that is the operation
 * specified in an OperationData. There is no visibility mark. The text is
 * shown in the error color when the operation is not ok.
 */
public class OperationSymbol extends ValueSymbol {
    private OperationData operation;

    /**
     * Create an OperationSymbol for the given method.
     */
    public OperationSymbol(DesignedMethod inpMethod) {
        super(inpMethod, inpMethod.getName(), true, Visibility.NONE);
        // The operation is captured once, and textColor reads it on every paint, so the method
        // must supply a non-null operation.
        operation = inpMethod.getOperation();
        setAttributesVisible(false);
    }

    /** Transparent line color */
    public Color lineColor(boolean sel) {
        return null;
    }
    
    @Override
    public Color textColor(boolean sel) {
    	// A failing operation shows the error color whether or not it is selected.
    	if (!operation.isOk()) {
    		return DesignColors.ERROR_COLOR;
    	} else 
    	return super.textColor(sel);
    }
}
