/*
 * Keeps a value reference's type, name and value in dynamic fields created with this object as
 * their parent, and hands the parent bookkeeping of adding, removing, iterating and disposing
 * values to a private delegate. Subclasses supply buildExpression to turn the reference into a JDT
 * expression, and references sort by name.
 */
package com.galberio.core;

import com.galberio.data.NameProperty;
import com.galberio.dynamic.DynamicObject;
import com.galberio.dynamic.DynamicParent;
import com.galberio.dynamic.DynamicParentImpl;
import com.galberio.dynamic.DynamicString;
import com.galberio.dynamic.DynamicValue;
import com.galberio.dynamic_util.Validator;
import com.galberio.util.Util;

import java.util.Iterator;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Expression;

public abstract class AbstractValueRef implements ChangeableValueRef, NameProperty, DynamicParent, Comparable<ValueRef> {

	/**
	 * Marked transient, so Java serialization skips it. Field initialisers run in declaration
	 * order, so this delegate already exists while the dynamic fields below are built with this
	 * object as parent.
	 */
	private transient DynamicParentImpl dynamicParentDelegate = new DynamicParentImpl();


    private DynamicTypeRef type = new DynamicTypeRef(this, "type");
    private DynamicString name = new DynamicString(this, "name");
    private DynamicObject<Value> value = new DynamicObject<Value>(this, "value");



	public AbstractValueRef() {
		super();
	}

	/**
	 * Null type or name is rejected by Validator before anything is stored; the value may be null.
	 */
	public AbstractValueRef(TypeRef type, String name, Value value) {
		Validator.checkNotNull(type, "type");
		Validator.checkNotNull(name, "name");
		this.type.set(type);
		this.name.set(name);
		this.value.set(value);
	}


	public boolean exists() {
		return true;
	}



	@Override
	public String toString() {
		return Util.className(this) + (name!=null?(" " + name.getStatic()):"");
	}

    /**
     * The same instance gives 0 without reading names; otherwise two distinct references with
     * equal names also compare as 0.
     */
    public int compareTo(ValueRef ref) {
    	if (ref == this) { return 0; }
    	return name.getStatic().compareTo(ref.getName());
    }

    public Variable getVariable() {
		return null;
	}

    @Override
    public TypeRef getType() {
    	return type.get();
    }
    @Override
    public void setName(String name) {
		this.name.set(name);
    }
    @Override
    public String getName() {
    	return name.get();
    }
    public Value getValue() {
    	return value.get();
    }
    public void setValue(Value v) {
    	value.set(v);
    }

    @Override
    public boolean isObjectMember() {
    	return false;
    }

	public abstract Expression buildExpression(AST ast);


	/**
	 * The reference reports no dynamic parent of its own, even though it acts as parent for its
	 * fields.
	 */
	public DynamicParent getDynamicParent() {
		return null;
	}


	public void addValue(DynamicValue value) {
		dynamicParentDelegate.addValue(value);
	}


	public void removeValue(DynamicValue value) {
		dynamicParentDelegate.removeValue(value);
	}


	public Iterator<DynamicValue> iterateValues() {
		return dynamicParentDelegate.iterateValues();
	}


	public void dispose() {
		dynamicParentDelegate.dispose();
	}

}
