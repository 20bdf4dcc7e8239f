/*
 * Base for generators of a method body, keeping the owning GenerateMethod and a dirty flag.
 * Subclasses call makeDirty when their inputs change and clearDirty after the body has been
 * rebuilt; isDirty reports the current state.
 */
package com.galberio.codegen;

import com.galberio.dynamic.DerivedValue;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.dom.MethodDeclaration;

public abstract class GenerateBody extends DerivedValue {
    private static final Logger log = Logger.getLogger(GenerateBody.class);

    protected final GenerateMethod generateMethod;

    private boolean dirty = false;

    public GenerateBody(GenerateMethod generateMethod) {
        super(generateMethod, "generateBody");
        this.generateMethod = generateMethod;
    }

    public abstract void generateBody(MethodDeclaration method);

    /**
     * Call this to make a method dirty
     */
    protected void makeDirty() {
        // The debug check avoids building the message string when debug logging is off.
        if (log.isDebugEnabled())
            log.debug(this + ": makeDirty");
        dirty = true;
    }

    protected void clearDirty() {
        if (log.isDebugEnabled())
            log.debug(this + ": clearDirty");
        dirty = false;
    }

    public boolean isDirty() {
        return dirty;
    }

}
