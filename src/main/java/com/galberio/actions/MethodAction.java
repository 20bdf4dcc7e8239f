/*
 * Turns a reflected method into a menu and popup action. The constructor builds the text and finds
 * a matching getter, setTarget binds the receiver and prepares the argument array, isEnabled asks
 * an optional companion method, and doAction calls the method on the target. setTarget must run
 * before doAction, because the argument array is created there.
 */
package com.galberio.actions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * An action that invokes a method on the target object
 */
public class MethodAction extends ObjectAction {
	private static Logger log = Logger.getLogger(MethodAction.class);
	private final Method method;
	private final Method getter;
	private Object target;
	private Object[] parameters;

	public MethodAction(Method method) {
		this(method,null);
	}
	public MethodAction(Method method,String value) {
		super(method.getName(),value);
		setMenuAction(true);
		setPopupAction(true);
		this.method = method;
		getter = findGetter(method);
		setText(getActionText(method));
	}
	
	public String toString() {
		return "MethodAction "+getName();
	}

	/**
	 * Without a target the action is disabled; otherwise a public no-argument method named method
	 * name plus "IsEnabled" (for save, saveIsEnabled) must return Boolean.TRUE when it exists, and
	 * a missing method or null result counts as enabled.
	 */
	public boolean isEnabled() {
		if(target==null) return false;
		Object enabled = getActionProperty("IsEnabled");
		if(enabled!=null && !Boolean.TRUE.equals(enabled))
			return false;
		return true;
	}

	private Object getActionProperty(String property) {
		try {
			Method propertyMethod = findActionPropertyMethod(method, property);
			if(propertyMethod==null) return null;
			return propertyMethod.invoke(target);
		} catch(Exception e) {
			log.warn("Could not get "+property+" on "+target);
			return null;
		}
	}
	
	public void setTarget(Object target) {
		this.target = target;
		// One slot per declared parameter; slots nothing fills are passed as null.
		parameters = new Object[method.getParameterTypes().length];
		// For a one-argument setter with a Boolean getter, the current value sets the check mark
		// and its negation becomes the argument: isVisible returning true gives checked and
		// setVisible(false), so running the action toggles it.
		if(getter!=null && parameters.length==1) {
			try {
				Object currentValue = getter.invoke(target);
				if(currentValue instanceof Boolean) {
					Boolean booleanValue = (Boolean)currentValue;
					setChecked(booleanValue);
					parameters[0] = !booleanValue;
				}
			} catch (IllegalAccessException e) {
				throw new RuntimeException("Could not get value of: "+getter.getName());
			} catch (InvocationTargetException e) {
				throw new RuntimeException("Could not get value of: "+getter.getName(),e.getCause());
			}
		}
	}
	
	public void doAction() throws Exception {
		String value = getValue();
		// A fixed value from the constructor goes into the last slot and replaces the toggled
		// value of a one-argument setter.
		if(value!=null && parameters.length>0) {
			int paramNo=parameters.length-1;
			log.debug("doAction: parameters["+paramNo+"] = "+value);
			parameters[paramNo] = value;
		}
		try {
			method.invoke(target, parameters);
		} catch(InvocationTargetException e) {
			Throwable cause = e.getCause();
			if(cause instanceof Exception)
				throw (Exception) cause;
			throw e;
		}
	}
	
	/**
	 * Missing methods give null instead of an exception, which isEnabled reads as enabled.
	 */
	Method findActionPropertyMethod(Method method,String property) {
		String propertyMethodName = method.getName()+property;
		try {
			return method.getDeclaringClass().getMethod(propertyMethodName);
		} catch (SecurityException e) {
			throw new RuntimeException("Could not get Method: "+propertyMethodName);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

}
