/*
 * Models a call of one operation on a target object, or on no object for static operations,
 * optionally declaring a named result. The constructor checks the target against the operation's
 * classifier and chooses a result holder by return type. Attribute types get a simple value ref,
 * operations returning multiple values get a collection ref, and all other types get an object ref
 * to a new DesignedObject. For diagrams, modelIn places a CallSymbol, drawIn adds a symbol for the
 * result, and undoDraw removes the call and result symbols again. generateCodeElement turns the
 * call into a GenerateCall carrying the parameter values and the result declaration.
 */
package com.galberio.core.statements;

import com.galberio.codegen.GenerateCall;
import com.galberio.codegen.GenerateJava;
import com.galberio.core.AbstractValueRef;
import com.galberio.core.Classifier;
import com.galberio.core.DesignedObject;
import com.galberio.core.DesignedValueCollection;
import com.galberio.core.LocalVariable;
import com.galberio.core.ObjectRef;
import com.galberio.core.Operation;
import com.galberio.core.SimpleMultiValueRef;
import com.galberio.core.SimpleObjectRef;
import com.galberio.core.SimpleValue;
import com.galberio.core.SimpleValueRef;
import com.galberio.core.TypeRef;
import com.galberio.core.Value;
import com.galberio.core.ValueRef;
import com.galberio.core.statements.ui.CallSymbol;
import com.galberio.core.statements.ui.ValueSymbol;
import com.galberio.dynamic_util.Validator;
import com.galberio.graphics.LineSymbol;
import com.galberio.objects.LinkSymbol;
import com.galberio.objects.ObjectDiagram;
import com.galberio.objects.ObjectSymbol;

import org.apache.log4j.Logger;

/**
 * <p>
 * Call of a method, optionally with a named returned value. 
 * </p>
 */
public class CallMethod extends Call {
	private static final Logger log = Logger.getLogger(CallMethod.class);

	/** Call onObject.method(). May be null for static or class scope calls. */
	private ObjectRef onObject;
	/** The returned reference. May be null! */
	private AbstractValueRef returnedValue;
	/** The returned value. May be null! */
	private Value returned;

	/** In Modeling only: The symbol for the call object, if any. */
	private ObjectSymbol callObjectSymbol;
	/** In Modeling only: The symbol for the link to the call object, if any. */
	private LineSymbol callLink;

	//-------------------------------------------------------------------------------
	
	public CallMethod(ObjectRef obj, Operation op, String retName) {
		this(obj, op, retName, null);
		
	}
	/**
	 * 
	 * @param obj may be null for static or class scope calls
	 * @param op
	 * @param retName
	 * @param paramValues
	 */
	public CallMethod(ObjectRef obj, Operation op, String retName, LocalVariable[] paramValues) {
		super(op, op.getName(), op.getParameters(), paramValues);
		assert getOper() == op;
		Validator.checkNotNull(op, "operation");
		// An instance operation requires a target object.
		if (!op.isStatic() && obj == null)
			throw new NullPointerException("object");
		// The type is only checked when the reference has a variable; the target type must then be
		// a Classifier that isA the operation's classifier.
		if (obj!=null && obj.getVariable() != null) {
			TypeRef objType = obj.getType();
			if (!(objType instanceof Classifier) || !((Classifier)objType).isA(op.getClassifier())) {
				throw new IllegalArgumentException(op.getName()+" is not a member of "+obj.getType().getName());
			}
		}
		this.onObject = obj;
		
		TypeRef type = op.getType();
		// No result holder is created when retName is null or the operation returns void, so
		// getValue and getDeclaredVariable then return null.
		if (retName != null && !type.isVoidType()) {
			if (type.isAttributeType()) {
				Value value = new SimpleValue(type, null);
				this.returned = value;
				this.returnedValue = new SimpleValueRef(type, retName, value);
			} else if (op.isMultiple()) {
				this.returned = new DesignedValueCollection(type, retName);
				this.returnedValue = new SimpleMultiValueRef(type, retName, returned);
			} else {
				this.returned = new DesignedObject(type);
				this.returnedValue = new SimpleObjectRef(type, retName, returned);
				assert this.returned != null;
				assert this.returnedValue.getValue() == this.returned;
				assert getValue() != null;
			}
		}
	}
	
	public CallMethod() {
		super();
	}
	

	public String getMessageName() {
		return getOper().getName();
	}

	public AbstractValueRef getDeclaredVariable() {
		return this.returnedValue;
	}

	public ValueRef getValueRef() {
		return returnedValue;
	}
	
	public Value getValue() {
		if (this.returnedValue != null) {
			return this.returnedValue.getValue();
		}
		return null;
	}
	
	public TypeRef getType() {
		return getOper().getType();
	}
	
	public String getTypeText() {
		return "call";
	}

	public void setLocation(int x, int y) {
		// Only the first call creates and places the symbol; later calls keep the existing
		// location and log a warning.
		if (this.callSymbol != null) {
			log.warn("Call symbol location is already set");
			return;
		} else {
			this.callSymbol = new CallSymbol(this);
			this.callSymbol.setLocation(x, y);
		}
	}
	
	public void modelIn(ObjectDiagram aDiagram) {
		objectDiagram = aDiagram;
		ValueSymbol returnedSymbol = getReturnedSymbol();
		// Removes any returned symbol left over from an earlier drawing before the call is
		// modelled again.
		if (returnedSymbol != null && aDiagram.contains(returnedSymbol)) {
			aDiagram.remove(returnedSymbol);
		}
		// Static calls have no target symbol; an instance call must find its target's symbol in
		// the diagram.
		if (!getOper().isStatic()) {
			if (callObjectSymbol == null) {
				callObjectSymbol = aDiagram.findObjectSymbol(onObject);
			}
			assert callObjectSymbol != null : "ObjectSymbol "+onObject;
			if (callObjectSymbol == null)
				throw new RuntimeException("Did not find object symbol "+onObject.getName());
		}
		
		if (this.callSymbol == null) {
			// Attempt to place it below the calling object, if possible.
			this.callSymbol = new CallSymbol(this);
			// If the target is at (100, 80) with height 60, the call is placed at (100, 160),
			// below it; if the target is at y 300, the call goes to (100, 280). Without a target,
			// it is placed at (50, 50).
			int symX = 50;
			int symY = 50;
			if (this.callObjectSymbol != null) {
				symX = this.callObjectSymbol.getX();
				symY = this.callObjectSymbol.getY();
				if (symY < 200) {
					symY = symY + this.callObjectSymbol.getH() + 20;
				} else {
					symY = symY - 20;
				}
			}
			this.callSymbol.setLocation(symX, symY);
		}
		objectDiagram.add(this.callSymbol);
		if (this.callObjectSymbol != null) {
			throw new RuntimeException("Not implemented call method links.");
		}
		// By this point callSymbol is always set, which showParameters requires.
		this.callSymbol.update();
		showParameters(objectDiagram);
	}
	
	public void clearModelIn() {
		this.callObjectSymbol = null;
		this.callLink = null;
		setReturnedSymbol(null);
		this.callSymbol = null;
	}
	
	public LineSymbol getCallLink() {
		return this.callLink;
	}
	
	public void drawIn(ObjectDiagram diagram) {
		// In modeling mode the call and link symbols are removed, and only the result is drawn.
		if (isModeling()) {
			removeSymbols(diagram);
		}
		drawReturnSymbol(diagram);
	}

	/**
	 * Draws the returned symbol.
	 */
	private void drawReturnSymbol(ObjectDiagram diagram) {
		TypeRef returnType = getType();
		if (returnType.isVoidType()) {
			return;
		}
		ValueSymbol returnedSymbol = getReturnedSymbol();
		// The returned symbol is created once and cached, and later draws add the same symbol
		// again.
		if (returnedSymbol == null) {
			returnedSymbol = createReturnedSymbol();
			setReturnedSymbol(returnedSymbol);
			if (returnedSymbol == null) {
				return;
			}
			if (callSymbol != null) {
				// Places the result 20 pixels right of the call symbol and 20 pixels below its
				// bottom edge.
				returnedSymbol.setLocation(callSymbol.getX()+20, callSymbol.getY()+callSymbol.getH()+20);
			} else {
				returnedSymbol.setLocation(50, 50);
			}
		}
		diagram.add(returnedSymbol);
	}
	
	/**
	 * Creates a return symbol for the current return type
	 */
	private ValueSymbol createReturnedSymbol() {
		// An object result is drawn only when it holds an object, and other results are drawn as a
		// ValueSymbol; with no named result nothing is drawn.
		if (returnedValue instanceof ObjectRef) {
			ObjectRef returnedObject = (ObjectRef) returnedValue;
			if (returnedObject.getValue() != null) {
				return new ObjectSymbol(returnedObject);
			}
		} else if (returnedValue != null) {
			return new ValueSymbol(returnedValue);
		}
		return null;
	}
	
	public void undoDraw(ObjectDiagram diagram) {
		removeSymbols(diagram);
		ValueSymbol returnedSymbol = getReturnedSymbol();
		if (returnedSymbol != null && diagram.contains(returnedSymbol)) {
			diagram.remove(returnedSymbol);
		}
	}

	/**
	 * Removes the call link and the call symbol from the diagram.
	 */
	private void removeSymbols(ObjectDiagram diagram) {
		if (callLink != null) {
			diagram.remove(callLink);
			callLink = null;
		}
		if (callSymbol != null) {
			diagram.remove(callSymbol);
		}
		// Clearing objectDiagram stops update from repainting a diagram the call no longer appears
		// in.
		this.objectDiagram = null;
	}
	
	public void setLink(LinkSymbol link, ObjectSymbol obj) {
		// Requires the call symbol to exist; links that are not parameter links are ignored.
		if (getCallSymbol().isParameterLink(link)) {
			setParameterLink(link, obj);
		}
	}


	protected GenerateJava generateCodeElement() {
		// onObject is passed as it is, so it is null for static calls.
		GenerateCall generate = new GenerateCall(this.onObject, this.getMethodName());
		generate.setArguments(getParameterValues());
		// A local variable is declared only when the call has a named result.
		if (this.returnedValue != null) {
			generate.declareLocalVariable(getType(), this.returnedValue.getName());
		}
		return generate;
	}
	public ObjectRef getOnObject() {
		return onObject;
	}
	
	public AbstractValueRef getReturnedValue() {
		return returnedValue;
	}

}
