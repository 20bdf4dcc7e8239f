package com.galberio.build;

import com.galberio.codegen.AbstractFactory;
import com.galberio.core.Classifier;
import com.galberio.core.ClassifierData;
import com.galberio.core.DesignedMethod;
import com.galberio.core.Operation;
import com.galberio.core.OperationData;
import com.galberio.core.Tag;
import com.galberio.core.TagUtils;
import com.galberio.core.TaggedElement;
import com.galberio.core.TypeName;
import com.galberio.core.TypeRef;
import com.galberio.core.Variable;
import com.galberio.core.VariableData;
import com.galberio.dynamic.DerivedValue;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * This superclass is inherited by a generated class that builds the contents of the class based on a UML design. The contained methods are called from an
 * GalbeRio derived value, but may also be called inside code if needed.
 *
 * The class builds as long as the associated classifier exists.
 */
public abstract class ClassBuilder extends DerivedValue {
  private static final Logger log = Logger.getLogger(ClassBuilder.class);

  protected ClassifierData cl;

  /** Set true if the initialize method has been called. */
  private boolean initialized = false;

  /**
   * Keeps a list of operations that were generated from interface methods, mapped from the interface operation to the generated one.
   */
  private HashMap<OperationData, OperationData> implementedOperations = new HashMap<OperationData, OperationData>();

  /** The interface named in the last updateInterface call, or null. */
  protected String addedInterface;

  /**
   * Create a build object.
   */
  protected ClassBuilder() {
    // Created without a parent. setClassifier supplies it.
    super(null, "ClassBuilder");
  }

  /**
   * Register this design builder with the class.
   */
  public void setClassifier(ClassifierData cl) {
    // evaluate and every helper dereference cl, so this must be called before evaluation.
    cl.addValue(this);
    setParent(cl);
    this.cl = cl;
  }

  @Override
  protected void evaluate() {
    long time = System.currentTimeMillis();
    boolean init = false, build = false;
    // The flag is set before init() runs, so init is never retried, even if it throws. init runs
    // even when the classifier does not exist.
    if (!initialized) {
      initialized = true;
      init = true;
      init();
    }
    if (cl.exists()) {
      build = true;
      build();
    }
    log.debug(getSource() + " -> " + cl.getNameStatic() + (init
        ? " init"
        : "") + (build
        ? " build"
        : "") + ": time taken: " + (System.currentTimeMillis() - time) + " ms");
  }

  /**
   * Called once, on the first evaluation.
   */
  protected void init() {
  }

  /**
   * Stop evaluating and clear the built contents if the class still exists.
   */
  public void remove() {
    // Evaluation is stopped first so a rebuild cannot run while the contents are being cleared.
    stop();
    if (cl.exists()) {
      log.info("clear " + cl.getNameStatic());
      clear();
    }
  }

  /**
   * This method builds the contents of a class from a UML design. It is called on evaluation while the cl exists.
   * The method creates all the necessary contents in the classifier, if those contents do not exist. Contents that exist, will be updated.
   */
  protected void build() {
  }

  /**
   * Remove contents of the build. This is called from remove() if the cl still exists.
   */
  protected void clear() {
  }

  public BuildOperation buildOperation(String type, String name) {
    return new BuildOperation(cl, type, name);
  }

  public BuildOperation buildOperation(TypeRef type, String name) {
    return new BuildOperation(cl, type, name);
  }

  /**
   * Create an empty constructor if there is none created.
   */
  public OperationData createConstructor() {
    OperationData constructor = cl.findConstructor(0);
    if (constructor == null) {
      // Create a complete constructor:
      constructor = AbstractFactory.createConstructor(cl);
      // Holds only if createConstructor registers the new constructor in cl, and is checked only
      // with assertions enabled.
      assert constructor == cl.findConstructor(0);
    }
    return constructor;
  }

  /**
   * Sets the body of the operation to a call of the designed objects method, or to an empty body if there is none.
   */
  protected void callInitObjects(OperationData operation) {
    OperationData initObjects = cl.getDesignedObjects();
    // With no designed objects, the body becomes empty text and all existing statements are
    // removed. If the designed-objects method is named x, the body is "x();\n".
    String body = "";
    if (initObjects != null) {
      body += initObjects.getName() + "();\n";
    }
    BuildOperation.setTextualCode(operation, body);
  }

  protected void clearConstructor() {
    OperationData constructor = cl.findConstructor(0);
    if (constructor != null) {
      clearMethod(constructor);
    }
  }

  /**
   * Build the given operations
   */
  protected void buildOperations(BuildOperation[] operations, HashMap<String, String> variables) {
    // Operations are built in array order. variables may be null only if none of them uses a body
    // template.
    for (BuildOperation op: operations) {
      log.debug("buildOperations: " + op.getId());
      op.build(variables);
    }
  }

  /**
   * Remove the given operations
   */
  protected void removeOperations(BuildOperation[] operations) {
    for (BuildOperation op: operations) {
      log.debug("removeOperations: " + op.getId());
      op.remove();
    }
  }

  /**
   * Set the superclass of the class
   */
  public void setSuperClass(String superClass) {
    cl.setSuperClass((superClass != null)
        ? new TypeName(superClass)
        : null);
  }

  /**
   * Return the full name of a superclass. This returns null if there is no superclass.
   */
  public String getSuperClass() {
    TypeRef sup = cl.getSuperClass();
    return (sup != null)
        ? sup.getFullName()
        : null;
  }

  /**
   * Add an interface
   */
  public void addInterface(String iface) {
    cl.addInterface(new TypeName(iface));
  }

  /**
   * Remove an interface
   */
  public void removeInterface(String iface) {
    cl.removeInterface(new TypeName(iface));
  }

  /**
   * Add or remove an interface. The interface of the call before is removed if it has another name, e.g. after a rename.
   */
  protected void updateInterface(String iface, boolean add) {
    if (addedInterface != null && !addedInterface.equals(iface)) {
      removeInterface(addedInterface);
    }
    if (add) {
      addInterface(iface);
    }
    else {
      removeInterface(iface);
    }
    addedInterface = iface;
  }

  /**
   * Update the class to implement public operations from implemented interfaces.
   */
  public void implementInterfaceOperations() {
    // Visit all implemented interfaces
    // Any item in the interface methods should be added to our
    // implemented interfaces. Elements that exist should be updated.
    // Other elements should be removed.

    HashSet<OperationData> removedOperations = new HashSet<OperationData>(implementedOperations.keySet());
    // removedOperations starts with every interface operation copied so far. Each one still found
    // is taken out, and whatever remains has disappeared from the interfaces and gets its copy
    // removed. Interfaces that are not Classifier instances contribute nothing, so their earlier
    // copies are removed too.
    for (TypeRef iface : cl.getAllInterfaces()) {
      if (iface instanceof Classifier) {
        if (log.isDebugEnabled()) {
          log.debug("implementInterfaceOperations: interface " + iface);
        }
        for (Operation op : ((Classifier) iface).getOperations()) {
          OperationData oper = (OperationData) op;
          // Constructors of interfaces are never copied.
          if (!oper.isConstructor()) {
            removedOperations.remove(oper);
            // Check if we have it:
            OperationData dup = implementedOperations.get(oper);
            if (dup != null) {
              if (log.isDebugEnabled()) {
                log.debug("implementInterfaceOperations: update " + op);
              }
              // Yes: update its fields:

              dup.setType(oper.getType());
              dup.setArrayDimensions(oper.getArrayCount());
              dup.setMultiplicity(oper.getMultiplicity());
              dup.setName(oper.getName());
              // find parameters:
              updateParameters(oper, dup);
            }
            else {
              // Not found: create:
              if (log.isDebugEnabled()) {
                log.debug("implementInterfaceOperations: add " + op);
              }
              dup = cl.createOperation(1, oper.getType(), oper.getName());
              dup.setArrayDimensions(oper.getArrayCount());
              dup.setMultiplicity(oper.getMultiplicity());
              updateParameters(oper, dup);
              implementedOperations.put(oper, dup);
            }
          }
        }
      }
    }
    // remove operations that do not exist anymore:
    for (OperationData removed : removedOperations) {
      // A key can exist with no copy in cl, so dup is checked before removal.
      OperationData dup = implementedOperations.remove(removed);
      if (log.isDebugEnabled()) {
        log.debug("implementInterfaceOperations: remove " + removed);
      }
      if (dup != null) {
        cl.removeOperation(dup);
      }
    }
  }

  /**
   * Update the parameters of a duplicate operation if they changed. This simply removes all parameters and adds the correct ones if they do not match.
   */
  private void updateParameters(OperationData original, OperationData dup) {
    // Parameters are rebuilt only when the signatures differ. They are then replaced wholesale,
    // and each one is copied as a new VariableData rather than shared with the interface.
    if (original.getSignature().equals(dup.getSignature())) {
      return;
    }
    if (log.isDebugEnabled()) {
      log.debug("updateParameters(" + original + ")");
    }
    for (Variable param : dup.getParameters()) {
      dup.removeParameter(param);
    }
    for (Variable param : original.getParameters()) {
      dup.addParameter(new VariableData(param.getType(), param.getMultiplicity(), param.getArrayCount(), param.getName()));
    }
  }

  /**
   * Remove all operations duplicated from interfaces.
   */
  public void removeInterfaceOperations() {
    for (Operation op : implementedOperations.values()) {
      if (log.isDebugEnabled()) {
        log.debug("removeInterfaceOperations: remove " + op);
      }
      cl.removeOperation(op);
    }
    // After this, the next implementInterfaceOperations call recreates every copy.
    implementedOperations.clear();
  }

  /**
   * Create a private static final long serialVersionUID for the class with the given value.
   */
  public Variable createSerialVersionUID(long value) {
    VariableData serialVersionUID = cl.createVariable("long", "serialVersionUID");
    serialVersionUID.setStatic(true);
    serialVersionUID.setFinal(true);
    serialVersionUID.setAccess(2);
    // The value is written as decimal text, so 42 becomes the initial value "42".
    serialVersionUID.setInitialValue("" + value);
    return serialVersionUID;
  }

  public void setMethodBody(OperationData operation, String javaCode) {
    log.debug("setMethodBody(" + operation.getNameStatic() + ")\n" + javaCode);
    BuildOperation.setTextualCode(operation, javaCode);
  }

  protected void clearMethod(OperationData constructor) {
    // Only the statements are cleared. The operation itself stays in cl.
    DesignedMethod method = constructor.getMethod();
    if (method != null) {
      method.getStatements().clear();
    }
  }

  /**
   * Helper function to search for a tag while evaluation is paused.
   */
  public Tag findTag(TaggedElement element, String tagName){
    // Evaluation is paused for the lookup and resumed in finally, even if findTag throws.
    pause();
    try {
      return TagUtils.findTag(element, tagName);
    }
    finally {
      play();
    }
  }

  /**
   * Add a tag to this element, or find an existing tag.
   */
  public Tag addTag(TaggedElement element, String tagName){
    // At most one tag is added per call. An existing tag with this name is returned unchanged.
    Tag tag = findTag(element, tagName);
    if (tag == null) {
      tag = new Tag(tagName);
      element.addTag(tag);
    }
    return tag;
  }

  /**
   * Remove a tag from this element.
   */
  public void removeTag(TaggedElement element, String tagName) {
    Tag tag = findTag(element, tagName);
    if (tag != null) {
      element.removeTag(tag);
    }
  }
}
