/*
 * Keeps the error messages of its parent in a list named "errors". Callers add, remove and clear
 * entries directly, and evaluate derives nothing.
 */
package com.galberio.core;

import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicList;
import com.galberio.dynamic.DynamicParent;

import java.util.List;

public class ErrorList extends DerivedValue {
    /**
     * Created as a transient list, so its messages are not stored with the parent.
     */
    private transient DynamicList<String> errors;

    public ErrorList(DynamicParent parent) {
        super(parent, "errors");
        errors = new DynamicList<String>(parent, "errors") {
            public boolean isTransient() {
                // the error list is not stored
                return true;
            }
        };
    }

    protected void evaluate() {
        // nothing to evaluate; errors are added and removed explicitly
    }

    public void add(String error) {
        errors.add(error);
    }

    public void addIfNotNull(String error) {
        // Null messages are skipped, so a check result that may be absent can be passed straight
        // in.
        if( error!=null ) {
            errors.add(error);
        }
    }
    public void addAll(List<String> newErrors) {
        errors.addAll(newErrors);
    }

    public void remove(String error) {
        errors.remove(error);
    }

    public List<String> getErrors() {
        return errors.get();
    }
    public void clear() {
        errors.clear();
    }
}
