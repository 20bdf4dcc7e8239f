/*
 * An object reference whose value can also be replaced through setValue.
 */
package com.galberio.core;

public interface ChangeableObjectRef extends ChangeableValueRef, ObjectRef {
}
