/*
 * Base for actions that act on a target object and are described by a reflected method. It holds
 * an optional fixed value, leaves setTarget to subclasses, and supplies reflection helpers:
 * getActionText builds menu text from a method, findGetter pairs a one-argument setter with its
 * getter, and findValues finds a companion method named with "Values".
 */
package com.galberio.actions;

import com.galberio.dynamic_util.StringUtil;

import java.lang.reflect.Method;

/**
 * Base action for actions on objects.
 */
public abstract class ObjectAction extends MyAction {
	private String value;
	
	public ObjectAction(String name) {
		super(name);
	}
	public ObjectAction(String name,String value) {
		super(name);
		this.value = value;
	}
	public String getValue() {
		return value;
	}
	public abstract void setTarget(Object target);
	
	
	/**
	 * Boolean setters lose the "set" prefix, so setVisible(boolean) starts as "Visible"; other
	 * methods with parameters and no fixed value get "..." to show more input follows. The name is
	 * then split by StringUtil, the value is appended after a space, and "@" is removed.
	 */
	String getActionText(Method method) {
		String methodName = method.getName();
		Class<?>[] parameterTypes = method.getParameterTypes();
		Class<?> type = (parameterTypes.length>0)?parameterTypes[0]:null;
		if(methodName.startsWith("set") && (type==boolean.class || type==Boolean.class)) {
			methodName = methodName.substring("set".length());
		} else if(value==null) {
			if(parameterTypes.length>0)
				methodName += "...";
		}
		methodName = StringUtil.camelCaseToSeparateWords(methodName);
		if(value!=null)
			methodName += " "+value;
		methodName =StringUtil.remove(methodName,"@");
		return methodName;
	}
	static Method findGetter(Method method) {
		String methodName = method.getName();
		Class<?>[] parameterTypes = method.getParameterTypes();
		// Only one-parameter methods starting with "set" are paired: boolean or Boolean uses "is"
		// (setVisible gives isVisible), other types use "get" (setName gives getName); a missing
		// getter yields null.
		if(parameterTypes.length==1 && methodName.startsWith("set")) {
			Class<?> type = parameterTypes[0];
			String baseName = methodName.substring("set".length());
			String prefix = (type==boolean.class || type==Boolean.class)?"is":"get";

			String getterName = prefix+baseName;
			try {
				return method.getDeclaringClass().getMethod(getterName);
			} catch (SecurityException e) {
				throw new RuntimeException("Could not get Method: "+getterName);
			} catch (NoSuchMethodException e) {
				return null;
			}
		}
		return null;
	}
	/**
	 * Find the method named as the action method + "Values" with the given parameter types.
	 * @param method action method
	 * @param parameterTypes parameter types of the method to find
	 * @return the method
	 * @throws IllegalStateException if there is no such method
	 */
	static Method findValues(Method method, Class<?>[] parameterTypes) {
		// The parameter types must match exactly, and unlike findGetter a missing method is an
		// error rather than null.
		String getterName = method.getName()+"Values";
		try {
			return method.getDeclaringClass().getMethod(getterName,parameterTypes);
		} catch (SecurityException e) {
			throw new RuntimeException("Could not get Method: "+getterName);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException("No method: "+getterName+" in class "+method.getDeclaringClass().getName());
		}
	}
	abstract Method findActionPropertyMethod(Method method,String property);
}
