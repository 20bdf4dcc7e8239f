/*
 * Holds a type reference as a dynamic value that can be read from an XStream stream before the
 * referenced type exists. When unmarshal cannot resolve the type at once, it keeps the resolver in
 * a transient field and registers itself with the shared ProjectElementResolver. A later resolve
 * call sets the value and clears that field. While the field is set, get and getStatic throw
 * NotResolvedException, but exists, getTypeName and getTypeFullName still answer from the pending
 * resolver's type name.
 */
package com.galberio.core;

import com.galberio.core.xstream.ResolveType;
import com.galberio.dynamic.DynamicObject;
import com.galberio.dynamic.DynamicParent;
import com.galberio.types.JavaTypes;
import com.galberio.xstream.NotResolvedException;
import com.galberio.xstream.ProjectElementRef;
import com.galberio.xstream.ProjectElementResolver;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamValue;
import com.galberio.xstream.XStreamWriter;

public class DynamicTypeRef extends DynamicObject<TypeRef> implements ProjectElementRef, XStreamValue {
    /**
     * Non-null only between an unresolved unmarshal and the later resolve call, and so marks the
     * reference as pending.
     */
    private transient ResolveType resolve;
    /**
     * When true, unmarshal keeps a type that resolves at once only if it is a Classifier.
     */
    private final boolean requireClass;

    public DynamicTypeRef(DynamicParent owner, String name) {
        this(owner, name, false);
    }

    public DynamicTypeRef(DynamicParent owner, String name, boolean requireClass) {
        super(owner, name);
        this.requireClass = requireClass;
    }

    @Override
    public TypeRef get() {
        if( resolve!=null ) {
            throw new NotResolvedException(this);
        }
        return super.get();
    }

    @Override
    public TypeRef getStatic() {
        if( resolve!=null ) {
            throw new NotResolvedException(this);
        }
        return super.getStatic();
    }

    /**
     * Skips the pending check, so while loading it returns the last value set instead of throwing.
     */
    public TypeRef getStaticIfResolved() {
        return super.getStatic();
    }

    public boolean exists() {
        if( resolve!=null ) {
            // Not resolved yet, but a reference is waiting to be resolved.
            return true;
        }
        TypeRef type = get();
        if( type!=null && type.exists() ) {
            return true;
        }
        return false;
    }

    public String getTypeName() {
        if( resolve!=null ) {
            String typeName = resolve.getTypeName();
            // Returns the short form that JavaTypes.shortName derives from the pending full name.
            return JavaTypes.shortName(typeName);
        }
        TypeRef type = get();
        assert type!=null : getFullName()+": type=null";
        return type.getName();
    }

    public String getTypeFullName() {
        if( resolve!=null ) {
            String typeName = resolve.getTypeName();
            return typeName;
        }
        TypeRef type = get();
        assert type!=null : getFullName()+": type=null";
        return type.getFullName();
    }

    public void marshal(XStreamWriter out) {
        ResolveType.marshalTypeRef(out, getName(), getStatic(), false);
    }

    public void unmarshal(XStreamReader in) {
        ResolveType resolver = new ResolveType(in);
        TypeRef resolved = resolver.resolve();
        if( resolved!=null ) {
            // With requireClass set, a resolved type that is not a Classifier is ignored and the
            // previous value stays in place.
            if( resolved instanceof Classifier || !requireClass ) {
                set(resolved);
            }
        } else {
            resolve = resolver;
            ProjectElementResolver.instance.resolveLater(this);
        }
    }

    public void resolve(Object context) {
        // The context must be the Project, or the cast fails.
        Project project = (Project)context;
        TypeRef element = resolve.resolveElement(project);
        assert element!=null : getFullName()+": element=null";
        set(element);
        // Cleared only after set, so get and getStatic stop throwing once a value is present.
        resolve = null;
    }

}
