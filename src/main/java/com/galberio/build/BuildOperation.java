/*
 * Collects the description of one operation (return type, optional new name, access, parameters,
 * throws, javadoc and body) and applies it to a classifier when build() is called. build() reuses
 * the cached operation, or finds it by name, or creates it; only creation copies parameters and
 * throws. For an existing operation it updates the type, multiplicity, access and name. The body
 * comes from the first source that is set: added statements, then literal text, then a template
 * filled from the variables. remove() deletes the operation, and the static setTextualCode()
 * replaces a method body with one free-text statement while derived evaluation is paused.
 */
package com.galberio.build;

import com.galberio.core.ClassifierData;
import com.galberio.core.DesignedMethod;
import com.galberio.core.OperationData;
import com.galberio.core.TypeName;
import com.galberio.core.TypeRef;
import com.galberio.core.Variable;
import com.galberio.core.VariableData;
import com.galberio.core.statements.DesignedStatement;
import com.galberio.core.statements.FreeTextStatement;
import com.galberio.core.statements.StatementBlock;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic_util.Template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BuildOperation {
  private static final Logger log = Logger.getLogger(BuildOperation.class);

  private ClassifierData cl;

  private int access = 1;

  private OperationData operation;

  /**
   * Lookup key for build() and remove(); after a rename it is replaced by newName so that later
   * calls find the renamed operation.
   */
  private String operationName;

  /**
   * Null keeps the current name.
   */
  private String newName;

  private TypeRef type;

  private ArrayList<Variable> parameters = new ArrayList<Variable>();

  private String javadoc;

  private String bodyTemplate;

  private String body;

  /**
   * Stays null until addStatement(); while non-null it takes precedence over body and bodyTemplate
   * in build().
   */
  private ArrayList<DesignedStatement> statements = null;

  private ArrayList<TypeRef> exceptions = new ArrayList<TypeRef>();

  public BuildOperation(ClassifierData cl, String type, String methodName) {
    this(cl, new TypeName(type), methodName);
  }

  public BuildOperation(ClassifierData cl, TypeRef type, String methodName) {
    this.cl = cl;
    this.type = type;
    this.operationName = methodName;
  }

  public void setName(String name) {
    this.newName = name;
  }

  /**
   * A non-TypeRef argument is cast to String, so any other type throws ClassCastException, and
   * null becomes new TypeName(null).
   */
  public void setType(Object type) {
    if (log.isDebugEnabled()) {
      log.debug("setType(" + type + ")");
    }
    if (type instanceof TypeRef) {
      this.type = (TypeRef) type;
    }
    else {
      this.type = new TypeName((String) type);
    }
  }

  /**
   * For example, operationName "run" gives "run()"; after a build with a new name it reflects that
   * name.
   */
  public String getId() {
    return operationName + "()";
  }

  public void setAccess(int access) {
    this.access = access;
  }

  public void setBodyTemplate(String bodyTemplate) {
    this.bodyTemplate = bodyTemplate;
  }

  public void setMethodBody(String body) {
    this.body = body;
  }

  public void setJavadoc(String javadoc) {
    this.javadoc = javadoc;
  }

  public void addParameter(String typeName, String multiplicity, String name) {
    addParameter(new TypeName(typeName), multiplicity, name);
  }

  public void addParameter(TypeRef type, String multiplicity, String name) {
    // The third argument is 0 here, while ClassBuilder fills the same position from
    // getArrayCount().
    VariableData param = new VariableData(type, multiplicity, 0, name);
    parameters.add(param);
  }

  /**
   * Returns the live list, so changes to it affect later builds.
   */
  public List<Variable> getParameters() {
    return parameters;
  }

  public void addThrows(String exception) {
    addThrows(new TypeName(exception));
  }

  public void addThrows(TypeRef exception) {
    this.exceptions.add(exception);
  }

  /**
   * Note, that this is only used if the body is empty.
   */
  public void addStatement(DesignedStatement statement) {
    // Created lazily so that statements stays null until addStatement() is used, which is what
    // lets build() fall through to body or bodyTemplate.
    if (statements == null) {
      statements = new ArrayList<DesignedStatement>();
    }
    statements.add(statement);
  }

  public void build() {
    build(null);
  }

  /**
   * Build the operation, create it if not already existing.
   */
  public void build(Map<String, String> variables) {
    // The lookup runs only on the first build or after remove() has reset the cached operation.
    if (this.operation == null) {
      this.operation = cl.findOperationName(operationName);
      if (log.isDebugEnabled()) {
        log.debug("build " + operationName + ": findOperation");
      }
    }
    if (operation == null) {
      if (log.isDebugEnabled()) {
        log.debug("build " + operationName + ": create(type=" + type + ")");
      }
      operation = OperationData.createFunction(type, newName != null
          ? newName
          : operationName);
      operation.setAccess(access);
      cl.addOperation(operation);

      // Throws clauses and parameters are copied only when the operation is created; an existing
      // operation keeps its own.
      for (TypeRef exception : exceptions) {
        operation.addThrows(exception);
      }
      for (Variable param : parameters) {
        operation.addParameter(param);
      }
    }
    else {
      // Not a new one:
      if (log.isDebugEnabled()) {
        log.debug("build " + operation.getNameStatic() + ": set type=" + type);
      }
      operation.setType(type);
      updateMultiplicity();
      operation.setAccess(access);
      if (newName != null) {
        operation.setName(newName);
      }
    }
    // save the name for removal:
    if (newName != null) {
      // Example: operationName "a" with newName "b" creates or renames the operation to "b", so
      // getId() becomes "b()" and remove() looks up "b".
      operationName = newName;
    }
    // operation is non-null at this point, so exists() decides whether the body and javadoc are
    // applied.
    if (operation != null && operation.exists()) {
      if (statements != null) {
        // Check if we need to add statements:
        DesignedMethod method = operation.designMethod();
        // Statements go only into an empty method, so repeated builds do not duplicate them or
        // overwrite existing code.
        if (method != null && method.getStatements().getStatements().length == 0) {
          for (DesignedStatement statement : statements) {
            method.getStatements().add(statement);
          }
        }
      }
      else if (body != null) {
        setTextualCode(operation, body);
      }
      else if (bodyTemplate != null) {
        // A template needs variables, so build() without arguments throws here when only a
        // template is set.
        if (variables == null) {
          throw new IllegalArgumentException("Missing variables");
        }
        Template template = new Template(bodyTemplate);
        String code = template.generate(variables);
        setTextualCode(operation, code);
      }
      if (javadoc != null) {
        operation.setJavadoc(javadoc);
      }
    }
    else {
      log.debug("build " + operationName + ": operation is deleted");
    }
  }

  /**
   * Example: new type "void" sets "0"; old multiplicity "0" with a non-void type sets "0..1"; any
   * other case leaves the multiplicity unchanged.
   */
  private void updateMultiplicity() {
    if (log.isDebugEnabled()) {
      log.debug("build " + operation.getNameStatic() + ": old multiplicity=" + operation.getMultiplicity());
    }

    // Update multiplicity
    String multiplicity = null;
    String typeName = type.getName();
    if ("void".equals(typeName)) {
      multiplicity = "0";
    }
    else if ("0".equals(operation.getMultiplicity())) {
      // Old method is void:
      multiplicity = "0..1";
    }
    if (multiplicity != null) {
      if (log.isDebugEnabled()) {
        log.debug("build " + operation.getNameStatic() + ": set multiplicity=" + multiplicity);
      }
      operation.setMultiplicity(multiplicity);
    }
  }

  /**
   * Create the textual code of an operation and remove all statements. If the code text is the same as the first element in the code, then do nothing.
   */
  public static void setTextualCode(OperationData operation, String code) {
    // The pause is paired with evaluateContinue() in finally, so evaluation resumes even after the
    // early return or an exception.
    DerivedValue.evaluatePause();
    try {
      DesignedMethod method = operation.designMethod();
      if (method == null) {
        return;
      }
      FreeTextStatement statement = new FreeTextStatement(code);
      StatementBlock methodStatements = method.getStatements();
      if (methodStatements.getStatements().length == 0) {
        methodStatements.addStatement(statement);
      }
      else {
        DesignedStatement st = methodStatements.getStatements()[0];
        // Only the first statement is compared; if it is free text with the same code, the method
        // is left as it is, including any statements after it.
        if (!(st instanceof FreeTextStatement && code.equals(((FreeTextStatement) st).getJavaCode()))) {
          methodStatements.clear();
          methodStatements.addStatement(statement);
        }
      }
    }
    finally {
      DerivedValue.evaluateContinue();
    }
  }

  /**
   * Remove the operation.
   */
  public void remove() {
    if (this.operation == null) {
      log.debug("remove " + operationName + ": findOperation");
      operation = cl.findOperationName(operationName);
    }
    if (operation != null) {
      log.debug("remove " + operationName + ": removeOperation");
      cl.removeOperation(operation);
    }
    // Resetting the cache makes the next build() search again and, if nothing is found, create a
    // new operation.
    operation = null;
  }

}
