/*
 * Runs an ActionMethod declared on a delegate object that a getter on the target returns.
 * setTarget stores the target and calls that getter to obtain the delegate. isEnabled,
 * getActionProperty and doAction all use this pair, so setTarget must come first. Companion
 * methods named after the action method plus a suffix supply properties such as enablement.
 */
package com.galberio.actions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * An implementation of ObjectAction constructed with an object
 * with annotated ActionMethod's.
 */
public class DelegateAction extends ObjectAction {
  private static Logger log = Logger.getLogger(DelegateAction.class);

  private final Method getDelegateMethod;
  private final Method method;
  private Object target;
  private Object delegate;

  public DelegateAction(Method getDelegateMethod, Method method) {
    this(getDelegateMethod, method, null);
  }
  public DelegateAction(Method getDelegateMethod, Method method, String value) {
    super(method.getName(), value);
    setMenuAction(true);
    setPopupAction(true);
    this.getDelegateMethod = getDelegateMethod;
    this.method = method;
    setText(getActionText(method));
  }

  @Override
  public String toString() {
    return new StringBuilder().append("DelegateAction ").append(getName()).toString();
  }

  @Override
  public boolean isEnabled() {
    if (target == null) return false;
    if (delegate == null) return false;
    // Example: for a delegate method rename, a public renameIsEnabled with the same parameter
    // types is called; a missing method or a null result leaves the action enabled, while any
    // non-TRUE result disables it.
    Object isEnabled = getActionProperty("IsEnabled");
    if ((isEnabled != null) && (!Boolean.TRUE.equals(isEnabled))) return false;
    return true;
  }

  private Object getActionProperty(String property) {
    try {
      Method method2 = findActionPropertyMethod(method, property);
      if (method2==null) return null;
      // A two-parameter property method also receives the select value, matching the two-argument
      // call doAction makes.
      if (method2.getParameterTypes().length == 2) return method2.invoke(delegate, target, getValue());
      return method2.invoke(delegate, target);
    } catch (Exception e) {
      log.warn(new StringBuilder().append("Could not get ").append(property).append(" on ").append(target).toString());
      return null;
    }
  }

  private Object getDelegate(Object target) {
    if (target == null) return null;
    try {
      return getDelegateMethod.invoke(target);
    } catch (Exception e) {
      log.warn(new StringBuilder().append("Could not invoke: ").append(getDelegateMethod.getName()).toString(), e);
      return null;
    }
  }

  @Override
  public void setTarget(Object target) {
    // Passing null clears both fields, which makes isEnabled return false.
    this.target = target;
    this.delegate = getDelegate(target);
  }

  @Override
  public void doAction() throws Exception {
    Object[] parameters;
    String value = getValue();
    // A select action passes its value as the second argument; a plain action passes only target.
    if (value != null) {
      log.debug(new StringBuilder().append("doAction: parameters[1] = ").append(value).toString());
      parameters = new Object[] {target, value};
    } else {
      parameters = new Object[] {target};
    }
    try {
      method.invoke(delegate, parameters);
    } catch (InvocationTargetException e) {
      Throwable c = e.getCause();
      if (c instanceof Exception) throw (Exception) c;
      throw e;
    }
  }

  @Override
  Method findActionPropertyMethod(Method delegateMethod, String property) {
    // getMethod finds only public methods whose parameter types exactly match the action method's.
    String enableName = new StringBuilder().append(delegateMethod.getName()).append(property).toString();
    try {
      Class<?>[] delegateParameterTypes = delegateMethod.getParameterTypes();
      Method method2 = delegateMethod.getDeclaringClass().getMethod(enableName, delegateParameterTypes);
      return method2;
    } catch (SecurityException e) {
      throw new RuntimeException(new StringBuilder().append("Could not get Method: ").append(enableName).toString());
    } catch (NoSuchMethodException e) {
      return null;        // No such property method
    }
  }
}
