/*
 * Holds one designed object of a classifier together with the statements that set its attributes
 * and links, grouped by variable. Edits through setValue, clearValue, clearAttribute and
 * removeLink notify dependents through a shared DynamicValue. getValues registers the caller as a
 * dependent and drops statements whose variable, link target or target type no longer exists. Two
 * derived values keep the object's name and a variable on the operation's classifier in step:
 * UpdateVariable creates, adopts, renames or removes that variable, and UpdateObject copies the
 * variable's name back onto the object. init must run before start, restart, getValues or any
 * edit, because it sets parent and creates the sentry and the UpdateVariable.
 */
package com.galberio.core;

import com.galberio.core.statements.CreateObject;
import com.galberio.core.statements.DesignedStatement;
import com.galberio.core.statements.SetAttribute;
import com.galberio.core.statements.SetLink;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicValue;
import com.galberio.xstream.ProjectElementRef;
import com.galberio.xstream.ProjectElementResolver;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class DesignedObjectData {
	private DesignedObjects parent;
	private SimpleObjectRef object;
	private CreateObject create;
	/**
	 * Keeps variables in the order they were first set, which is also the order marshal writes
	 * them. A list holds one statement for single-valued or attribute-typed variables and any
	 * number for multiple link variables.
	 */
	private LinkedHashMap<Variable, ArrayList<DesignedStatement>> values = 
	  new LinkedHashMap<Variable, ArrayList<DesignedStatement>>();
	private transient UpdateVariable updateVariable;
	private transient UpdateObject updateObject;
	/**
	 * The classifier variable whose name mirrors this object's name; null until UpdateVariable
	 * creates or adopts one, and reset to null when it is removed.
	 */
	private transient VariableData var;
	private transient DynamicValue valueSentry;
	
	/**
	 * Builds the object and its reference first so that the CreateObject statement can point at
	 * the same SimpleObjectRef that the value statements use.
	 */
	public DesignedObjectData(DesignedObjects parent, Classifier type, String name) {
		// Create the DesignedObject
		DesignedObject obj = new DesignedObject(type);
		obj.setName(name);
		object = new SimpleObjectRef(type, name, obj);
		init(parent);

		create = new CreateObject(type, null, getObject());
	}
	
	/**
	 * Used by unmarshal; parent, the sentry and updateVariable stay null until init is called.
	 */
	public DesignedObjectData() {
	}
	
	@Override
	public String toString() {
		return "DesignedObjectData["+object.getName()+"]";
	}
	
	void init(DesignedObjects parent) {
	  this.parent = parent;
	  valueSentry = new DynamicValue(parent, "values");
	  updateVariable = new UpdateVariable();
	}
	
	public CreateObject getCreateObject() {
		return create;
	}
	
	public boolean exists() {
	  TypeRef objectType = object.getType();
    return objectType.exists();
	}
	
  void start() {
    updateVariable.start();
  }
  
  /**
   * The flag lets the next evaluation adopt an existing classifier variable that already has the
   * object's name; evaluate clears it afterwards.
   */
  void restart() {
    updateVariable.restart = true;
    updateVariable.start();
  }

	public void dispose() {
	  updateVariable.dispose();
	  // updateObject is only created once a variable has been created, adopted or renamed, so it
	  // may still be null here.
	  if (updateObject!=null)
	    updateObject.dispose();
	}
  
	public SimpleObjectRef getObject() {
		return object;
	}
	
	private DesignedObject getDesignedObject() {
		return (DesignedObject) object.getValue();
	}

	public void setValue(Variable variable, DesignedStatement value) {
		if (DesignedObjects.log.isDebugEnabled())
			DesignedObjects.log.debug("setValue: "+object+" "+variable+"="+value);
		ArrayList<DesignedStatement> valueList = values.get(variable);
		if (valueList==null) {
			valueList = new ArrayList<DesignedStatement>();
			values.put(variable, valueList);
		}
		// Example: setting a single-valued variable twice leaves only the second statement, and a
		// multiple attribute-typed variable is replaced the same way; a multiple link variable set
		// twice keeps both statements.
		if (!variable.isMultiple() || variable.isAttributeType())
		  valueList.clear();
		valueList.add(value);
		updateValueListeners();
	}

	/**
	 * Remove the current value for this Multiple attribute. 
	 */
	public void clearAttribute(Variable variable, SetAttribute setOldValue) {
    if (DesignedObjects.log.isDebugEnabled())
      DesignedObjects.log.debug("clearAttribute: "+object+" "+variable);
    // Requires that the variable already has a list. List.remove matches by equals and leaves the
    // list unchanged if the statement is absent.
    List<DesignedStatement> valueList = values.get(variable);
    if(DesignedObjects.log.isDebugEnabled())
      DesignedObjects.log.debug("clearValue: remove "+setOldValue);
    valueList.remove(setOldValue);
    updateValueListeners();
	}

  /**
   * Remove the current value for this Multiple attribute.
   */
	public void clearValue(Variable variable, Value oldValue) {
	  if (oldValue==null)
	    throw new IllegalArgumentException("No old value");
	  if (DesignedObjects.log.isDebugEnabled())
	    DesignedObjects.log.debug("clearValue: "+object+" "+variable);
	  List<DesignedStatement> valueList = values.get(variable);
	  // Only the first link whose target value equals oldValue is removed, and an unmatched value
	  // throws instead of being ignored.
	  SetLink setOldValue = findSetLink(valueList, oldValue);
	  
	  if (setOldValue==null)
	    throw new IllegalArgumentException("No SetLink for "+object+" "+variable);
	  if(DesignedObjects.log.isDebugEnabled())
	    DesignedObjects.log.debug("clearValue: remove "+setOldValue);
	  valueList.remove(setOldValue);
	  updateValueListeners();
	}
	
	public void removeLink(SetLink link) {
	  Variable variable = link.getVariable();
    if (DesignedObjects.log.isDebugEnabled())
      DesignedObjects.log.debug("removeLink: "+object+" "+variable);
    // The list is looked up by the link's own variable, so the link must have been stored under
    // that same variable.
    List<DesignedStatement> valueList = values.get(variable);
    if(DesignedObjects.log.isDebugEnabled())
      DesignedObjects.log.debug("removeLink: remove "+link);
    valueList.remove(link);
    updateValueListeners();
	}

  /**
   * Attribute statements are skipped; each link's target is resolved to its current value and
   * compared with equals.
   */
  private SetLink findSetLink(List<DesignedStatement> valueList, Value oldValue) {
    for (DesignedStatement statement: valueList) {
      if (statement instanceof SetLink) {
        SetLink setLink = (SetLink) statement;
        ObjectRef linkValue = setLink.getTo();
        if (oldValue.equals(linkValue.getValue()))
          return setLink;
      }
    }
    return null;
  }
  
  /**
   * Collects without modifying values. A link matches only if its target is this exact ObjectRef
   * instance (identity, not equals).
   */
  List<SetLink> removeLinksTo(ObjectRef object) {
    ArrayList<SetLink> linksToRemove = new ArrayList<SetLink>();
    for (List<DesignedStatement> valueList: values.values()) {
      for (DesignedStatement statement: valueList) {
        if (statement instanceof SetLink) {
          SetLink link = (SetLink) statement;
          if (link.getTo()==object)
            linksToRemove.add(link);
        }
      }
    }
    return linksToRemove;
  }
	
  /**
   * Get all values that exist. 
   * Variables not existing indicate obsolete values.
   */
	public List<DesignedStatement> getValues(Variable variable) {
	  // Registers before the early return, so a caller that sees an empty list for a missing
	  // variable is still told when values change.
	  registerValueListener();
		ArrayList<DesignedStatement> list = new ArrayList<DesignedStatement>();
		if (!variable.exists())
			return list;
		ArrayList<DesignedStatement> valueList = values.get(variable);
		if (valueList!=null) {
			for (DesignedStatement statement: valueList) {
				if (statement instanceof SetAttribute)
					list.add(statement);
				else if (statement instanceof SetLink) {
					SetLink setLink = (SetLink) statement;
					ObjectRef linkValue = setLink.getTo();
					TypeRef linkType = linkValue.getType();
					// A link survives only if its target is still among the parent's objects and
					// the target's type still exists.
					boolean valueExists = parent.getObjects().contains(linkValue);
					boolean typeExists = linkType.exists();
					if (typeExists && valueExists)
						list.add(statement);
				}
				else {
					list.add(statement);
				}
			}
		}
		return list;
	}
	private void registerValueListener() {
	  valueSentry.registerDerivedValue();
	}

  private void updateValueListeners() {
    valueSentry.updateDerivedValues();
  }

  /**
   * Checks existing values. 
   * When a variable is removed, it could leave obsolete values.
   */
  int countExistingValues() {
    int count = 0;
    for (ArrayList<DesignedStatement> list: values.values())
      for (DesignedStatement statement: list) { 
        if (statement instanceof SetAttribute) {
          SetAttribute set = (SetAttribute) statement;
          if (set.getVariable().exists())
            count ++;
        }
        else if (statement instanceof SetLink) {
          SetLink set = (SetLink) statement;
          if (set.getVariable().exists())
            count ++;
        }
        else {
          count++;
        }
      }
    return count;
  }
	
	/**
	 * When the ObjectName changes, the Operation's Classifier must 
	 * have a matching variable to this DesignedObject.
	 * This listener updates all variables continuously.
	 */
	private class UpdateVariable extends DerivedValue {
	  private boolean restart = false;

	  public UpdateVariable() {
      super(parent, "variable");
    }

    protected void evaluate() {
      try {
        evaluateImpl();
      } finally {
        // Runs in finally so that one restart affects a single evaluation even if evaluateImpl
        // throws.
        restart = false;
      }
    }
	  
	  private void evaluateImpl() {
      OperationData oper = parent.getOperation();
      if (oper==null)
        return;
      
      if (oper.exists()) {
        ClassifierData classifier = oper.getClassifier();
        String objectName = object.getName();
        
        // Make sure var matches objectName
        VariableData found = (VariableData) classifier.findVariableStatic(objectName);
        // With no variable yet, a missing name creates a new variable, while an existing name is
        // adopted only during a restart and is otherwise left alone.
        if (var==null) {
          if (found==null) {
            if (DesignedObjects.log.isDebugEnabled())
              DesignedObjects.log.debug("UpdateVariable: create "+objectName);
            var = new VariableData(object.getType(), "0..1", 0, objectName);
            var.setAccess(1);
            classifier.addVariable(var);
            startUpdateObject();
          }
          else if (restart) {
            var = found;
            startUpdateObject();
          }
        }
        else if (found!=null && found!=var) {
          DesignedObjects.log.debug("UpdateVariable: found duplicate: "+found+", remove "+var);
          classifier.removeVariable(var);
          var=null;
          stopUpdateObject();
        }
        else {
          // Also reached when found is var itself; the rename then changes nothing and
          // UpdateObject is started again.
          DesignedObjects.log.debug("UpdateVariable: rename "+var+" to "+objectName);
          var.setName(objectName);
          startUpdateObject();
        }
      }
      else {
        if (var!=null && var.exists()) {
          DesignedObjects.log.debug("UpdateVariable: operation is removed, remove "+var);
          var.getClassifier().removeVariable(var);
          var = null;
          stopUpdateObject();
        }
      }
    }

    private void startUpdateObject() {
      if (updateObject==null)
        updateObject = new UpdateObject();
      updateObject.start();
    }
	  
    /**
     * Disposing and nulling means the next startUpdateObject builds a fresh listener.
     */
    private void stopUpdateObject() {
      if (updateObject!=null) {
        updateObject.dispose();
        updateObject=null;
      }
    }
	}
	
	private class UpdateObject extends DerivedValue {
	  public UpdateObject() {
      super(parent, "object");
    }

    /**
     * Copies the variable's name onto the object, so renaming the variable renames the object, the
     * reverse of the rename branch in UpdateVariable.
     */
    protected void evaluate() {
	    if (var==null || !var.exists())
	      return;
      String varName = var.getName();
      object.setName(varName);
	  }
	}
	
	
	void marshal(XStreamWriter out) {
    DesignedObjectData org = this;
    out.startNode("object");
    out.write(org.object);
    // Reads through getValues, so obsolete values are left out. A values element is still written
    // if every stored value is filtered away.
    if (!org.values.isEmpty()) {
      out.startNode("values");
      for (Variable var: org.values.keySet())
        for (DesignedStatement statement: org.getValues(var)) {
          if (statement instanceof SetAttribute) {
            SetAttribute setAttribute = (SetAttribute) statement;
            out.writeString(var.getNameStatic(), setAttribute.getValue());
          }
          else if (statement instanceof SetLink) {
            SetLink setLink = (SetLink) statement;
            ObjectRef linkValue = setLink.getTo();
            TypeRef linkType = linkValue.getType();
            boolean valueExists = parent.getObjects().contains(linkValue);
            boolean typeExists = linkType.exists();
            if (typeExists && valueExists) {
              String valueName = linkValue.getName();
              // A link is written as an element named after the variable, with a ref attribute
              // holding the target object's name and no text.
              out.writeRef(var.getNameStatic(), "ref", valueName);
            }
          }
          else
            throw new RuntimeException("Not implemented for: "+statement);
        }
      out.endNode();
    }
    out.endNode();
  }

	/**
	 * Values are parsed now but turned into statements only when the resolver calls resolve. The
	 * returned data has no parent, so init must run before that.
	 */
	static DesignedObjectData unmarshal(XStreamReader in) {
    // Read the object
    if (!in.moveDownOptional("object"))
      return null;
    DesignedObjectData dup = new DesignedObjectData();
    dup.object = new SimpleObjectRef();
    in.read(dup.object);
    // Bound to dup, so the resolver later fills dup's object and values.
    StoreValuesWhenReady getAttributes = dup.new StoreValuesWhenReady("values", in);
    ProjectElementResolver.instance.resolveLater(getAttributes);
    in.endElement();
    return dup;
	}
	private class StoreValuesWhenReady implements ProjectElementRef {
	  private ArrayList<ResolveValue> attributes = new ArrayList<ResolveValue>();
	  
	  public StoreValuesWhenReady(String tag, XStreamReader in) {
	    if (!in.moveDownOptional(tag))
	      return;
	    ResolveValue statement;
	    while ((statement = readValue(object, in))!=null)
	      attributes.add(statement);
	    in.endElement();
	  }
    /**
     * Example: a name element with text abc gives an attribute abc; an owner element with ref o1
     * and no text gives a link to the object named o1; an empty element without ref gives an empty
     * attribute. When text is present any ref is ignored.
     */
    private ResolveValue readValue(SimpleObjectRef object, XStreamReader in) {
      String varName = in.moveDown();
      // A null element name ends the loop in the constructor.
      if (varName==null)
      	return null;
      String ref = in.getAttribute("ref");
      String value = in.getValue();
      // An element with a ref attribute and no text is a link. One with neither text nor ref is an
      // attribute with an empty value.
      if (value==null || value.equals("")) {
        if (ref != null) {
          ResolveValue setLink;
          setLink = new ResolveValue();
          setLink.varName = varName;
          setLink.linkValue = ref;
          in.endElement();
          return setLink;
        } else {
          ResolveValue setAttribute = new ResolveValue();
          setAttribute.varName = varName;
          setAttribute.attributeValue = "";
          in.endElement();
          return setAttribute;
        }
      }
      else {
        ResolveValue setAttribute;
        setAttribute = new ResolveValue();
        setAttribute.varName = varName;
        setAttribute.attributeValue = value;
        in.endElement();
        return setAttribute;
      }
    }
    public void resolve(Object context) {
      Project project = (Project) context;
      Classifier type = (Classifier) object.getType(); 
      // The object's value is initialised before any statement stores into it.
      object.initObjectValue();
      for (ResolveValue v: attributes) {
        // An unknown variable name fails the whole resolve with an exception.
        Variable var = type.findVariable(v.varName);
        if (var==null)
          throw new IllegalArgumentException("No variable '"+v.varName+"' in class "+type);
        if (v.attributeValue!=null) {
          SetAttribute setAttribute = new SetAttribute(object, var, v.attributeValue);
          // setValue records the statement first; storeValue then writes the value into the
          // object.
          setValue(var, setAttribute);
          setAttribute.storeValue();
        }
        else if (v.linkValue!=null) {
        	assert parent!=null : "parent is null, call init()";
        	// Targets are looked up by name among the parent's objects, so they must already be
        	// loaded when resolve runs.
        	SimpleObjectRef toObject = parent.findObject(v.linkValue);
          if (toObject==null) {
            throw new IllegalArgumentException("Object '"+v.linkValue+"' not found");
          }
          // Prepare for access
          toObject.initObjectValue();
          SetLink setLink = SetLink.createSetLink(object, var, toObject);
          // Links go through the parent rather than straight to setValue.
          parent.setLink(setLink);
        }
      }
    }
    
  }

  /**
   * readValue sets exactly one of attributeValue or linkValue, and resolve relies on that to
   * choose the statement type.
   */
  private static class ResolveValue {
    String varName;
    String attributeValue;
    String linkValue;
  }

	
}
