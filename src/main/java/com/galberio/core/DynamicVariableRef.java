/*
 * Refers to a Variable that is written out through ResolveVariable and read back as a pending
 * ResolveVariable. resolveElement later looks the Variable up in a Project.
 */
package com.galberio.core;

import com.galberio.core.xstream.ResolveVariable;
import com.galberio.dynamic.DynamicParent;
import com.galberio.xstream.DynamicElementRef;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

public class DynamicVariableRef extends DynamicElementRef<Variable> {

    private transient ResolveVariable resolve;

    public DynamicVariableRef(DynamicParent parent, String name) {
        super(parent, name, null);
    }

    public DynamicVariableRef(DynamicParent parent, String name, Variable value) {
        super(parent, name, value);
    }

    public void marshal(XStreamWriter out) {
        Variable variable = get();
        ResolveVariable.marshalVariable(out, getName(), variable);
    }

    public void unmarshalReference(XStreamReader in) {
        // Only stores a resolver labelled with this reference's toString; nothing is looked up
        // until resolveElement runs.
        resolve = new ResolveVariable(toString(), in);
    }

    @Override
    public Variable resolveElement(Object context) {
        // Needs unmarshalReference to have run first, or resolve is null; the context must be a
        // Project.
        Project project = (Project)context;
        return resolve.resolveElement(project);
    }
}
