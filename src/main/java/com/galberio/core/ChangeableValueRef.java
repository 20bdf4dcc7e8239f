/*
 * A value reference whose referenced value can be replaced after creation.
 */
package com.galberio.core;

public interface ChangeableValueRef extends ValueRef {

	public void setValue(Value value);

}
