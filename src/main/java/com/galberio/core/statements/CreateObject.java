/*
 * Creates a designed object of a class, calling a constructor if one is given, and keeps the
 * reference to the object it produces. Every constructor ends in the four-argument one, which
 * passes the parameter list from the static getParameters to Call and stores the class and the
 * created reference. While modeling, modelIn puts a call symbol into the diagram, and drawIn later
 * swaps it for an object symbol of the created object. Outside modeling, drawIn draws the object
 * symbol directly. undoDraw removes both symbols, and generateCodeElement turns the statement into
 * Java object creation.
 */
package com.galberio.core.statements;

import com.galberio.codegen.GenerateCreateObject;
import com.galberio.codegen.GenerateJava;
import com.galberio.codegen.GenerateSaveObjectInSession;
import com.galberio.core.ChangeableObjectRef;
import com.galberio.core.ClassStereotype;
import com.galberio.core.Classifier;
import com.galberio.core.ClassifierData;
import com.galberio.core.DesignedObject;
import com.galberio.core.LocalVariable;
import com.galberio.core.ObjectRef;
import com.galberio.core.Operation;
import com.galberio.core.OperationStereotype;
import com.galberio.core.SimpleObjectRef;
import com.galberio.core.Stereotype;
import com.galberio.core.TypeRef;
import com.galberio.core.Value;
import com.galberio.core.ValueRef;
import com.galberio.core.Variable;
import com.galberio.core.statements.ui.CallSymbol;
import com.galberio.core.statements.ui.ValueSymbol;
import com.galberio.dynamic_util.Validator;
import com.galberio.objects.LinkSymbol;
import com.galberio.objects.ObjectDiagram;
import com.galberio.objects.ObjectSymbol;

import java.awt.Point;

import org.apache.log4j.Logger;

/**
 * The create object statement for creating objects to the design.
 */
public class CreateObject extends Call {

   /**
    * Logger for this class
    */
   private static final Logger log = Logger.getLogger(CreateObject.class);
   /**
    * Class whose object is created; getType, toString and getParameters all read it.
    */
   private Classifier theClass;
   /**
    * Reference to the created object, which also serves as the declared variable for code
    * generation; the assert in the full constructor requires it to be non-null.
    */
   private ChangeableObjectRef createdValue;
   /**
    * Transient, so it is not serialized; when set, it replaces automatic placement of the call or
    * object symbol.
    */
   private transient Point objectLocation = null;

   public CreateObject() {}

   /**
    * Create a new object of a class without calling a constructor.
    * @param type call a class type
    */
   public CreateObject(Classifier type, String objName) {
      // Passing a null constructor means the object is created without a constructor call, and the
      // reference comes from createSimpleObjectRef.
      this(type, null, objName);
   }

   /**
    * Call a constructor of a class
    * @param constructor call the constructor
    */
   public CreateObject(Operation constructor, String objName) {
      // The class is taken from the constructor itself, so the class-membership check in the
      // four-argument constructor always passes for this path.
      this(constructor.getClassifier(), constructor, objName);
      Validator.checkNotNull(constructor, "constructor");
   }

   /**
    * Call a constructor of a class. If no constructor is give, do create
    * a new object without calling.
    * @param type call a class type
    * @param constructor call the constructor or null to create without parameters
    * @param objName name for an object
    */
   public CreateObject(Classifier type, Operation constructor, String objName) {
      // A fresh DesignedObject wrapped in a reference named objName becomes the created value, and
      // no parameter values are given.
      this(type, constructor, createSimpleObjectRef(type, objName), null);
   }

   /**
    * Create a new object, calling the constructor if one is given.
    * @param type class type
    * @param createdObject created object
    */
   public CreateObject(Classifier type, Operation constructor, ChangeableObjectRef createdObject) {
      this(type, constructor, createdObject, null);
   }

   /**
    * Create a new object, calling the constructor if one is given.
    * @param type class type
    * @param createdObject created object
    */
   public CreateObject(Classifier type, Operation constructor, ChangeableObjectRef createdObject, LocalVariable[] paramValues) {
      // The call is named after the class, and the parameters come from the static getParameters
      // because instance fields are not yet set while super runs.
      super(constructor, type.getName(), getParameters(type, constructor), paramValues);
      Validator.checkNotNull(type, "class");
      // Membership is tested by reference identity, so a constructor whose getClassifier is a
      // different Classifier instance is rejected.
      if (constructor != null && constructor.getClassifier() != type) {
         throw new IllegalArgumentException("constructor is not member of class");
      }
      this.theClass = type;
      this.createdValue = createdObject;
      assert createdObject != null;
   }

   /**
    * Builds a new DesignedObject of the type and wraps it in a named reference; being static, it
    * can run inside a this(...) call before the instance exists.
    */
   public static SimpleObjectRef createSimpleObjectRef(Classifier type, String objName) {
      DesignedObject createdObject = new DesignedObject(type);
      SimpleObjectRef createdValue = new SimpleObjectRef(type, objName, createdObject);
      assert createdValue.getValue() == createdObject;
      return createdValue;
   }

   @Override
   public String toString() {
      return "CreateObject " + theClass.getName();
   }

   /** {@inheritDoc} */
   @Override
   public TypeRef getType() {
      return theClass;
   }

   public ObjectRef getCreatedObject() {
      return createdValue;
   }

   /** {@inheritDoc} */
   @Override
   public Value getValue() {
      return createdValue.getValue();
   }

   public String getMessageName() {
      // A create call has no method name, so the fixed stereotype text stands in as the message
      // name.
      return "<<create>>";
   }

   /**
    * @param point location where the created object is drawn
    */
   public void setObjectLocation(Point point) {
      this.objectLocation = point;
   }

   @Override
   public void modelIn(ObjectDiagram inpDiagram) {
      // Setting objectDiagram is what makes isModeling return true until drawIn or undoDraw clears
      // it.
      this.objectDiagram = inpDiagram;
      // The call symbol is created once and reused on later modelIn calls.
      if (callSymbol == null) {
         callSymbol = new CallSymbol(this);
      }
      ValueSymbol returnedSymbol = getReturnedSymbol();
      if (returnedSymbol != null) {
         // A returned symbol already in the diagram is swapped in place for the call symbol.
         if (inpDiagram.contains(returnedSymbol)) {
            inpDiagram.replace(returnedSymbol, callSymbol);
         } else {
            // Centres the call symbol on the returned symbol, e.g. centre (100,80) with a 40x20
            // call symbol gives location (80,70).
            callSymbol.setLocation(returnedSymbol.getCenterX() - callSymbol.getW() / 2, returnedSymbol.getCenterY() - callSymbol.getH() / 2);
            inpDiagram.add(callSymbol);
         }
      } else {
         // With no returned symbol, the stored location is used if set; otherwise the diagram
         // places the symbol before it is added.
         if (objectLocation != null) {
            callSymbol.setLocation(objectLocation);
         } else {
            inpDiagram.place(callSymbol);
         }
         inpDiagram.add(callSymbol);
      }
      assert callSymbol.getDiagram() == inpDiagram;
      callSymbol.update();
      showParameters(inpDiagram);
      assert isModeling() : "isModeling";
   }

   /**
    * Return the constructor parameters, or the class's creation parameters
    * when members are set at creation.
    */
   private static Variable[] getParameters(Classifier cl, Operation op) {
      // A class without a constructor whose stereotype sets members at creation takes its
      // parameters from the class's constructor parameters.
      if (setMembersAtCreation(cl, op)) {
         return ((ClassifierData) cl).getConstructorParameters();
      }
      if (op != null) {
         return op.getParameters();
      }
      // An empty array rather than null, so callers can always iterate the result.
      return new Variable[0];
   }

   @Override
   public Variable[] getParameters() {
      // Recomputed from the current operation each time instead of being cached.
      return getParameters(theClass, getOper());
   }

   private static boolean setMembersAtCreation(Classifier cl, Operation op) {
      // True only for a ClassifierData with no constructor whose stereotype is present and says
      // members are set at creation; the stereotype is cast to ClassStereotype.
      if (cl instanceof ClassifierData && op == null) {
         ClassStereotype stereotype = (ClassStereotype) cl.getStereotype();
         if (stereotype != null && stereotype.setMembersAtCreation()) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   @Override
   public void setLink(LinkSymbol link, ObjectSymbol obj) {
      // Only links that the call symbol recognises as parameter links are recorded; any other link
      // is ignored.
      if (getCallSymbol().isParameterLink(link)) {
         setParameterLink(link, obj);
      }
   }

   @Override
   public void drawIn(ObjectDiagram diagram) {
      ValueSymbol returnedSymbol = getReturnedSymbol();
      // Modeling ends here: the call symbol is replaced by the object symbol, which is created on
      // the first draw from the created reference.
      if (isModeling()) {
         if (callSymbol != null) {
            if (returnedSymbol == null) {
               // Both the reference and its object must exist before an object symbol can be
               // built, otherwise IllegalStateException is thrown.
               if (createdValue == null)
                  throw new IllegalStateException("No object reference");
               if (createdValue.getValue() == null)
                  throw new IllegalStateException("No object is created");
               returnedSymbol = new ObjectSymbol(createdValue, this);
               setReturnedSymbol(returnedSymbol);
            }
            // The parameter links are taken out of the diagram before the call symbol is replaced.
            callSymbol.removeParameterLinks(diagram);
            diagram.replace(callSymbol, returnedSymbol);
         }
         // Clearing the diagram makes isModeling false.
         objectDiagram = null;
      } else {
         // Outside modeling, the object symbol is built and placed only once, and it is added only
         // if absent, so repeated drawIn calls do not duplicate it.
         if (returnedSymbol == null) {
            returnedSymbol = new ObjectSymbol(createdValue, this);
            setReturnedSymbol(returnedSymbol);
            if (objectLocation != null) {
               returnedSymbol.setLocation(objectLocation);
            } else {
               diagram.place(returnedSymbol);
            }
         }
         if (!diagram.contains(returnedSymbol)) {
            diagram.add(returnedSymbol);
         }
      }
   }

   @Override
   public void undoDraw(ObjectDiagram diagram) {
      // Each symbol is removed only if present, and both are kept so that a later redraw reuses
      // them; clearing objectDiagram ends modeling.
      if (callSymbol != null) {
         if (diagram.contains(callSymbol)) {
            diagram.remove(callSymbol);
         }
      }
      ValueSymbol returnedSymbol = getReturnedSymbol();
      if (returnedSymbol != null) {
         if (diagram.contains(returnedSymbol)) {
            diagram.remove(returnedSymbol);
         }
      }
      objectDiagram = null;
   }

   @Override
   protected GenerateJava generateCodeElement() {
      ValueRef variable = getDeclaredVariable();
      // The created reference is the declared variable, so it is null only when the no-argument
      // constructor was used.
      if (variable == null) {
         throw new IllegalStateException("No declared value.");
      } else {
         ClassifierData type = (ClassifierData) getType();
         Stereotype objectClassStereotype = type.getStereotype();
         // Classes with the TABLE stereotype produce no code and return null.
         if (ClassStereotype.TABLE.equals(objectClassStereotype)) {
            return null;
         }
         // Emits creation of the class into a local variable named after the created reference,
         // with the parameter values as arguments.
         GenerateCreateObject generate = new GenerateCreateObject(type);
         generate.declareLocalVariable(type, variable.getName());
         generate.setArguments(getParameterValues());
         Stereotype operationStereotype = getOperation().getStereotype();
         // A persistent class created inside a transaction operation has the creation wrapped so
         // the object is saved in the session.
         if (ClassStereotype.PERSISTENT.equals(objectClassStereotype) && OperationStereotype.TRANSACTION.equals(operationStereotype)) {
            return new GenerateSaveObjectInSession(generate);
         } else {
            return generate;
         }
      }
   }

   @Override
   public ValueRef getDeclaredVariable() {
      return createdValue;
   }

}
