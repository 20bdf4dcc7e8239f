/*
 * Builds the list of ObjectAction entries a bean offers by reflecting over its public methods.
 * getActions is the entry point: it checks a class-keyed map and otherwise calls getActionsImpl.
 * getActionsImpl turns each method marked ActionMethod into MethodAction entries. Each method
 * marked ActionDelegate becomes DelegateAction entries, one for each annotated method on the
 * object it returns. When an annotation sets select, getSelectValues calls a values method and one
 * action is added per returned string. Reflection failures are logged and reported through
 * CorePlugin, so one bad method loses only its own actions.
 */
package com.galberio.actions;

import com.galberio.core.plugin.CorePlugin;
import com.galberio.dynamic_util.Validator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

public class ActionMethodUtils {
  private static Logger log = Logger.getLogger(ActionMethodUtils.class);
  private static ActionMethodUtils instance = new ActionMethodUtils();

  public static ActionMethodUtils getInstance() {
    return instance;
  }

  /**
   * Keyed by the target's runtime class, so beans of one class share an entry; as a WeakHashMap it
   * does not keep those classes reachable, and getActions returns a list found here without
   * rebuilding it.
   */
  private Map<Class<?>, List<ObjectAction>> actionMethods = new WeakHashMap<Class<?>, List<ObjectAction>>();
  private ActionMethodUtils() {
  }

  /**
   * Get a list of all ActionMethod's found in the annotated methods in the
   * object.
   * 
   * If no ActionMethod's are found, an empty list is returned.
   * 
   * @param target
   * @return can not be null
   */
  @SuppressWarnings("unchecked")
  public List<ObjectAction> getActions(Object target) {
    Validator.checkNotNull(target, "target");
    List<ObjectAction> list = actionMethods.get(target.getClass());
    if (list != null) {
      log.debug(new StringBuilder().append("getActions(").append(target.getClass().getSimpleName()).append("): returned cached ").append(list).toString());
      return list;
    }
    // Any exception escaping getActionsImpl is reported and replaced by the immutable shared empty
    // list, so callers must not add to the result.
    try {
      list = getActionsImpl(target);
    } catch (Exception e) {
      CorePlugin.error(new StringBuilder().append("Could not get actions for ").append(target).toString(), e);
      list = Collections.EMPTY_LIST;
    }
    log.debug(new StringBuilder().append("getActions(").append(target.getClass().getSimpleName()).append("): return ").append(list).toString());
    return list;
  }

  /**
   * Returns every action whose getName equals name exactly, in the order getActions gives them;
   * the result is a new list, empty when nothing matches.
   */
  public List<ObjectAction> findAction(Object target, String name) {
    if (log.isDebugEnabled()) log.debug(new StringBuilder().append("findAction(").append(target.getClass().getSimpleName()).append(", \"").append(name).append("\")").toString());
    ArrayList<ObjectAction> out = new ArrayList<ObjectAction>();
    List<ObjectAction> actions = getActions(target);
    for (ObjectAction action : actions) {
      if (log.isDebugEnabled()) log.debug(new StringBuilder().append("findAction(").append(target.getClass().getSimpleName()).append(", \"").append(name).append("\"): action.name=")
          .append(action.getName()).toString());
      if (action.getName().equals(name)) out.add(action);
    }
    return out;
  }

  /**
   * The main implementation.
   * 
   * @param target The bean to find ActionMethod's on.
   * @return A list with all ObjectAction found.
   */
  static List<ObjectAction> getActionsImpl(Object target) {
    ArrayList<ObjectAction> list = new ArrayList<ObjectAction>();
    // getMethods includes inherited public methods; a method carrying both annotations is
    // processed twice, once as a delegate getter and once as an action.
    for (Method method : target.getClass().getMethods()) {
      ActionDelegate getDelegate = method.getAnnotation(ActionDelegate.class);
      if (getDelegate != null) {
        getDelegateActions(target, method, list);
      }
      ActionMethod actionMethod = method.getAnnotation(ActionMethod.class);
      if (actionMethod != null) {
        getMethodActions(target, method, actionMethod, list);
      }
    }
    return list;
  }

  /**
   * Invokes the delegate getter once on target, then adds DelegateActions for each ActionMethod on
   * the returned object whose first parameter type accepts target; a null delegate adds nothing.
   */
  @SuppressWarnings("unchecked")
  private static void getDelegateActions(Object target, Method getDelegate, ArrayList<ObjectAction> list) {
    if (log.isDebugEnabled()) log.debug(new StringBuilder().append("getDelegateActions(").append(target.getClass().getSimpleName()).append(", method=").append(getDelegate.getName()).append(")").toString());
    try {
      Object delegate = getDelegate.invoke(target);
      if (delegate == null) return;
      for (Method delegateMethod : delegate.getClass().getMethods()) {
        // Per-method try: a method that throws here, such as an annotated one with no parameters
        // so index 0 is out of range, is logged and skipped while scanning continues.
        try {
          ActionMethod actionMethod = delegateMethod.getAnnotation(ActionMethod.class);
          if (actionMethod != null) {
            if (log.isDebugEnabled()) log.debug(new StringBuilder().append("getDelegateActions: delegateMethod=").append(delegateMethod.getName()).toString());
            Class<?>[] parameterTypes = new Class[] {delegateMethod.getParameterTypes()[0]};
            if (log.isDebugEnabled()) log.debug(new StringBuilder().append("getDelegateActions: parameterTypes=").append(parameterTypes[0].getSimpleName()).toString());
            // A parameter typed as the target's class, a superclass or an implemented interface
            // matches; an unrelated or narrower type skips the method.
            if (!parameterTypes[0].isAssignableFrom(target.getClass())) {
              log.debug(new StringBuilder().append("getDelegateActions: Cannot assign a ").append(target.getClass().getSimpleName()).append(" to parameter; continue").toString());
            } else {
              // The values method is called on the delegate with target as argument; values ["a",
              // "b"] give two DelegateActions on the same method carrying "a" and "b", while a
              // null or empty list gives none.
              if (actionMethod.select()) {
                List<String> values = getSelectValues(delegate, delegateMethod, parameterTypes, target);
                if (log.isDebugEnabled()) log.debug(new StringBuilder().append("getDelegateActions: values=").append(values).toString());
                if (values != null) {
                  for (String value : values) {
                    list.add(new DelegateAction(getDelegate, delegateMethod, value));
                  }
                }
              } else {
                list.add(new DelegateAction(getDelegate, delegateMethod));
              }
            }
          }
        } catch (Exception e) {
          log.warn(new StringBuilder().append("Could not add action method ").append(delegateMethod.getName()).toString(), e);
        }
      }
    } catch (Exception e) {
      log.warn(new StringBuilder().append("Could not invoke ").append(getDelegate.getName()).toString(), e);
    }
  }

  /**
   * Adds MethodAction entries for an ActionMethod on target itself: one plain action, or with
   * select one per value from the values method called with no arguments.
   */
  private static void getMethodActions(Object target, Method actionMethod, ActionMethod annotation, ArrayList<ObjectAction> list) {
    if (log.isDebugEnabled()) log.debug(new StringBuilder().append("getMethodActions(").append(target.getClass().getSimpleName()).append(", method=").append(actionMethod.getName())
        .append(")").toString());
    if (annotation.select()) {
      Class<?>[] parameterTypes = new Class[0];
      List<String> values = getSelectValues(target, actionMethod, parameterTypes, null);
      if (values != null) {
        for (String value : values) {
          list.add(new MethodAction(actionMethod, value));
        }
      }
    } else {
      list.add(new MethodAction(actionMethod));
    }
  }

  /**
   * Finds the values method through MethodAction.findValues, invokes it on target with parameter
   * as its single argument or with none when parameter is null, and casts the result to List.
   */
  @SuppressWarnings("unchecked")
  private static List<String> getSelectValues(Object target, Method actionMethod, Class<?>[] parameterTypes, Object parameter) {
    if (log.isDebugEnabled()) log.debug(new StringBuilder().append("getSelectValues(target=").append(target.getClass().getSimpleName()).append(", method=").append(actionMethod.getName())
        .append(", parameterTypes[0]=").append((parameterTypes.length > 0 ? parameterTypes[0].getSimpleName() : "none")).append(", parameter=")
        .append((parameter != null ? parameter.getClass().getSimpleName() : "null")).append(")").toString());
    Method getValues = MethodAction.findValues(actionMethod, parameterTypes);
    if (log.isDebugEnabled()) log.debug(new StringBuilder().append("getSelectValues: getValues=").append(getValues.getName()).toString());
    try {
      Object[] params = (parameter != null) ? new Object[] {parameter} : new Object[0];
      return (List) getValues.invoke(target, params);
    } catch (InvocationTargetException e) {
      String info = new StringBuilder().append("Could not invoke ").append(getValues.getDeclaringClass().getSimpleName()).append(".").append(getValues.getName())
          .append("(")
          .append((getValues.getParameterTypes().length > 0 ? getValues.getParameterTypes()[0].getSimpleName() : ""))
          .append(")")
          .append(" with parameter ").append((parameter != null ? parameter.getClass().getSimpleName() : "null")).toString();
      log.error(info, e);
      CorePlugin.error(info, e.getCause());
      // null tells the callers to add no actions for this method.
      return null;
    } catch (Exception e) {
      String info = new StringBuilder().append("Could not invoke ").append(getValues.getDeclaringClass().getSimpleName()).append(".").append(getValues.getName())
          .append("(")
          .append((getValues.getParameterTypes().length > 0 ? getValues.getParameterTypes()[0].getSimpleName() : ""))
          .append(")")
          .append(" with parameter ").append((parameter != null ? parameter.getClass().getSimpleName() : "null")).toString();
      log.error(info, e);
      CorePlugin.error(info, e);
      return null;
    }
  }

}
