/*
 * Serializes a reference to a Tag as the full name of its owning classifier, plus the member's
 * name or signature when the tag sits on a variable or operation, plus the tag id. Reading is
 * split into two steps: unmarshalReference copies the attributes into transient fields, and
 * resolveElement must run afterwards to look the owner up in a Project and find the tag there.
 */
package com.galberio.core;

import com.galberio.data.DataCollection;
import com.galberio.dynamic.DynamicParent;
import com.galberio.xstream.DynamicElementRef;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

/**
 * XStream reference to a Tag, identified by its owning class, variable or operation and the tag id.
 */
public class TagRef extends DynamicElementRef<Tag> {

    /** These variables are only temporarily set during unmarshalling. */
    private transient String className;
    private transient String varName;
    private transient String opSignature;
    private transient String id;
    
    public TagRef(DynamicParent parent, String name) {
        super(parent, name, null);
    }

    public TagRef(DynamicParent parent, String name, Tag value) {
        super(parent, name, value);
    }

    public void marshal(XStreamWriter out) {
        marshal(getName(), get(), out);
    }

    /**
     * A null tag writes nothing. The attributes depend on the tag's owner: a tag on a variable is
     * written with class, variable and id, one on an operation with class, operation and id, and
     * one on a classifier with class and id. Any other owner throws IllegalArgumentException.
     */
    public static void marshal(String name, Tag tag, XStreamWriter out) {

        if (tag == null) return;
        
        DataCollection parent = tag.getSuperior();
        if (parent instanceof Classifier) {
            Classifier cl = (Classifier) parent;
            out.writeRef(name, "class", cl.getFullName(), new String[] { "id", tag.getId() });
        } else if (parent instanceof Variable) {
            Variable var = (Variable) parent;
            Classifier cl = var.getClassifier();
            out.writeRef(name, "class", cl.getFullName(), new String[] { "variable", var.getNameStatic(), "id", tag.getId() });
        } else if (parent instanceof Operation) {
           Operation op = (Operation) parent;
           Classifier cl = op.getClassifier();
           out.writeRef(name, "class", cl.getFullName(), new String[] { "operation", op.getSignature(), "id", tag.getId() });
        } else {
            throw new IllegalArgumentException("Not supported parent: " + parent);
        }
        
    }

    public void unmarshalReference(XStreamReader in) {
        className = in.getAttribute("class");
        varName = in.getAttribute("variable");
        opSignature = in.getAttribute("operation");
        id = in.getAttribute("id");
    }

    /**
     * The context must be a Project. If both a variable name and an operation signature were read,
     * the variable name wins; with neither, the classifier itself is searched. Each failed lookup
     * throws IllegalStateException instead of returning null, and the tag is found by comparing
     * the stored id with tag names.
     */
    @Override
    public Tag resolveElement(Object context) {
        Project project = (Project) context;
        Classifier cl = project.findClassifier(className);
        if (cl == null) throw new IllegalStateException("Did not find class " + className);
        TaggedElement parent;
        if (varName != null) {
            parent = cl.findVariable(varName);
            if (parent == null) throw new IllegalStateException("Did not find variable " + varName + " in " + className);
        } else if (opSignature != null) {
            parent = cl.findOperation(opSignature);
            if (parent == null) throw new IllegalStateException("Did not find operation " + opSignature + " in " + className);
        } else {
            parent = cl;
        }
        
        
        Tag tag = TagUtils.findTag(parent, id);
        if (tag == null) throw new IllegalStateException("Did not find tag " + id + " in " + parent);
        return tag;
    }

}
