/*
 * Serves as the abstract base for statements that invoke an operation. The constructor splits the
 * declared parameters into link (association) values and attribute values, and also keeps one
 * combined array in declaration order. The index-based accessors address the split arrays, while
 * the name- and variable-based lookups scan the combined array. On the diagram side,
 * showParameters attaches the CallSymbol's parameter links to object symbols. A drag of such a
 * link detaches it, and the inner DragParameterLink reattaches it through the subclass's setLink
 * when it is dropped on an object symbol.
 */
package com.galberio.core.statements;

import com.galberio.core.InstanceVariable;
import com.galberio.core.LocalAssociation;
import com.galberio.core.LocalAttribute;
import com.galberio.core.LocalVariable;
import com.galberio.core.ObjectRef;
import com.galberio.core.Operation;
import com.galberio.core.TypeRef;
import com.galberio.core.Value;
import com.galberio.core.ValueRef;
import com.galberio.core.Variable;
import com.galberio.core.statements.ui.CallSymbol;
import com.galberio.core.statements.ui.ValueSymbol;
import com.galberio.dynamic_util.Validator;
import com.galberio.graphics.DragPoint;
import com.galberio.graphics.DragSymbolController;
import com.galberio.graphics.Symbol;
import com.galberio.objects.LinkSymbol;
import com.galberio.objects.ObjectDiagram;
import com.galberio.objects.ObjectSymbol;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements DragSymbolController so the diagram can hand drags of this call's parameter links to
 * handleDragSymbol.
 */
public abstract class Call extends ModelableStatement
	implements Value, Message, DragSymbolController {
	/** The method called. */
	private Operation operation;
	/** Name of the called operation. */
	private String operationName;
	/** All parameter values, in declaration order. */
	private LocalVariable[] allParameters;
	/** All "link" parameter values, in declaration order. */
	private LocalAssociation[] objectParameters;
	/** All "attribute" parameter values, in declaration order. */
	private LocalAttribute[] attributeParameters;
	
	/** The symbol for the returned object, if any. */
	private transient ValueSymbol returnedSymbol;
	/** The symbol for the call. */
	protected transient CallSymbol callSymbol;
	
	//-------------------------------------------------------------------------------
	public Call() {
		super();
	}
	
	/**
	 * For parameters (int a, Customer c, String s), where int and String are attribute types, the
	 * result is allParameters [a,c,s], attributeParameters [a,s] and objectParameters [c]. When
	 * paramValues is given, it is stored as given rather than copied, and it is split by its
	 * runtime classes instead of the declared types.
	 */
	protected Call(Operation op, String name, Variable[] parameters, LocalVariable[] paramValues) {
		this.operation = op;
		this.operationName = name;
		
		// With no declared parameters, all three arrays are empty and any paramValues passed in
		// are ignored.
		if (parameters==null || parameters.length<=0) {
			this.allParameters = new LocalVariable[0];
			this.objectParameters = new LocalAssociation[0];
			this.attributeParameters = new LocalAttribute[0];
			return;
		}
		
		// This first pass only counts each kind, so the split arrays can be sized before they are
		// filled.
		int numAttributeParams = 0;
		int numAssociationParams = 0;
		for (int i=0; i<parameters.length; i++) {
			if (parameters[i].getType().isAttributeType()) {
				numAttributeParams++;
			} else {
				numAssociationParams++;
			}
		}
		if (paramValues == null) {
			this.allParameters = new LocalVariable[numAttributeParams+numAssociationParams];
			this.objectParameters = new LocalAssociation[numAssociationParams];
			this.attributeParameters = new LocalAttribute[numAttributeParams];
			int assocParamNo = 0;
			int attributeParamNo = 0;
			LocalVariable p;
			for (int paramNo=0; paramNo<allParameters.length; paramNo++) {
				Variable parameter = parameters[paramNo];
				if (!parameter.getType().isAttributeType()) {
					p = new LocalAssociation(parameter, null);
					objectParameters[assocParamNo++] = (LocalAssociation)p;
				} else {
					p = new LocalAttribute(parameter);
					attributeParameters[attributeParamNo++] = (LocalAttribute)p;
				} 
				allParameters[paramNo] = p;
			}
			assert assocParamNo == this.objectParameters.length;
			assert attributeParamNo == this.attributeParameters.length;
		} else {
			// This check only runs with assertions enabled; the supplied values must match the
			// declared count.
			assert paramValues.length == numAttributeParams+numAssociationParams : "Num parameters";
			this.allParameters = paramValues;
			objectParameters = new LocalAssociation[numAssociationParams];
			attributeParameters = new LocalAttribute[numAttributeParams];
			int assocParamNo = 0;
			int attributeParamNo = 0;
			for (int paramNo=0; paramNo<allParameters.length; paramNo++) {
				// Any value that is not a LocalAssociation is cast to LocalAttribute, so any other
				// type throws ClassCastException.
				if (allParameters[paramNo] instanceof LocalAssociation) {
					objectParameters[assocParamNo] = (LocalAssociation) allParameters[paramNo];
					assocParamNo++;
				} else {
					attributeParameters[attributeParamNo] = (LocalAttribute) allParameters[paramNo];
					attributeParamNo++;
				} 
			}
			assert assocParamNo == this.objectParameters.length;
			assert attributeParamNo == this.attributeParameters.length;
		}
	}
	
	public Operation getOper() {
		return operation;
	}

	public String getMethodName() {
		return operationName;
	}

	public abstract TypeRef getType();
	
	public boolean isExecuting() {
		return false;
	}

	public boolean isDesignedCode() {
		return false;
	}
	public boolean isImported() {
		return false;
	}
	
	public abstract ValueRef getDeclaredVariable();

	public String[] getVariableTypes() {
		// Uses the declared parameters, so the result is empty when there is no operation.
		Variable[] vars = getParameters();
		String[] varTypes = new String[vars.length];
		for (int i = 0; i < vars.length; i++) {
			varTypes[i] = vars[i].getTypeName();
		}
		return varTypes;
	}

	public String[] getVariableNames() {
		String[] varNames = new String[allParameters.length];
		for (int i = 0; i < allParameters.length; i++) {
			varNames[i] = allParameters[i].getVarName();
		}
		return varNames;
	}

	public List<TypeRef> getThrows() {
		if (operation != null) {
			return operation.getThrows();
		} else {
			return new ArrayList<TypeRef>();
		}
	}
	
	/**
	 * Package-private hook for the call's own value; CallMethod returns the value of its named
	 * result.
	 */
	abstract Value getValue();
	
	public ValueRef getValueRef(Variable par) {
		for (int i = 0; i < allParameters.length; i++) {
			InstanceVariable valueRef = allParameters[i];
			// Matches by identity with the declared Variable, not by name.
			if (valueRef.getVariable() == par) {
				return valueRef;
			}
		}
		return null;
	}
	
	public Value getValue(int lineNo) {
		// lineNo counts attribute parameters only. With (int a, Customer c, String s), getValue(1)
		// returns the value of s.
		return attributeParameters[lineNo].getValue();
	}
	
	public Value getValue(String varName) {
		Variable[] variables = getParameters();
		for (int i= 0; i < variables.length; i++) {
			Variable v = variables[i];
			// Assumes the declared parameters and allParameters share the same order, because
			// index i is reused across the two arrays.
			if (v.getName().equals(varName)) {
				Value val = allParameters[i].getValue(); 
				return val;
			}
		}
		return null;
	}
	
	/** Set parameter i (0-based) to value. */
	public void setValue(int lineNo, String value) {
		// Null is rejected before the array is touched; lineNo counts attribute parameters, as in
		// getValue(int).
		Validator.checkNotNull(value, "value");
		attributeParameters[lineNo].setValueText(value);
	}
	
	public void setReturnedSymbol(ValueSymbol sym) {
		this.returnedSymbol = sym;
	}
	public ValueSymbol getReturnedSymbol() {
		return returnedSymbol;
	}

	public CallSymbol getCallSymbol() {
		return callSymbol;
	}
	
	protected void showParameters(ObjectDiagram diagram) {
		// Without an operation there are no parameter links to show; otherwise callSymbol must
		// already exist.
		if (getOper() == null)
			return;
		if (this.callSymbol == null)
			throw new IllegalStateException("Has no callSymbol");
		for (int i = 0; i < objectParameters.length; i++) {
			Variable var = objectParameters[i].getVariable();
			LinkSymbol link = callSymbol.getParameterLink(var);
			// Every link parameter must have a link symbol on the call symbol, otherwise a
			// RuntimeException is thrown.
			if (link == null)
				throw new RuntimeException("No link symbol for "+var.getName());
			ObjectRef ref = objectParameters[i];
			// A parameter with no value, or one whose object has no symbol in this diagram, leaves
			// its link unattached.
			if (ref.getValue() != null) {
				ObjectSymbol obj = diagram.findObjectSymbol(ref);
				if (obj != null)
					callSymbol.setParameterObject(link, obj);
			}
		}
	}

	public DragPoint handleDragSymbol(Symbol symbol) {
		if (!(symbol instanceof LinkSymbol)) {
			return null;
		}
		LinkSymbol link = (LinkSymbol) symbol;
		if (!callSymbol.isParameterLink(link)) {
			return null;
		}
		// Only this call's own parameter links are dragged, and the link is detached first so its
		// end is free while it moves.
		setLink(link, null);
		assert link.getEnd(1) == null;
		return new DragParameterLink(link);
	}
	
	private class DragParameterLink extends DragPoint {
		private LinkSymbol link;

		public DragParameterLink(LinkSymbol link) {
			// Drags the last point of the line, which is the end that attaches to an object.
			super(link.getDiagram(), link, link.getNumPoints()-1);
			this.link = link;
		}
		
		public void endDragging(final int px, final int py) {
			// The dragged line is excluded from the hit test; a drop anywhere other than an object
			// symbol leaves the link detached and the parameter unset.
			Symbol sym = getDiagram().findSymbolAtExcept(px, py, getLine());
			if (sym instanceof ObjectSymbol) {
				ObjectSymbol obj = (ObjectSymbol)sym;
				setLink(link, obj);
				assert link.getEnd(1) == sym;
			}
		}
	}

	public abstract void setLink(LinkSymbol link, ObjectSymbol obj);

	protected void setParameterLink(LinkSymbol link, ObjectSymbol obj) {
		// Matches the link by its name against the parameter names; the cast assumes the match is
		// a link parameter.
		LocalAssociation var = (LocalAssociation) findParameter(link.getName());
		if (var == null) {
			System.err.println("Call.setLink error: Parameter "+link.getName()+" not found");
			return;
		}
		// A null obj clears the parameter's object reference.
		ObjectRef value = (obj != null) ? obj.getObjectRef() : null;
		var.setValueRef(value);
		if (this.callSymbol != null) {
			callSymbol.setParameterObject(link, obj);
		}
		assert link.getEnd(1) == obj : "setParameterValue did not work";
	}
	
	/** Returns parameter with name <code>name</code>. */
	private LocalVariable findParameter(String name) {
		for (LocalVariable param : this.allParameters) {
			// Linear scan in which the first parameter with a matching name wins.
			if (name.equals(param.getName())) {
				return param;
			}
		}
		return null;
	}
	
	void update() {
		// objectDiagram is non-null only while the call is modelled in a diagram; otherwise there
		// is nothing to repaint.
		if (objectDiagram != null) {
			objectDiagram.repaint();
		}
	}

	/**
	 * Returns the list of declared parameters. 
	 */
	public Variable[] getParameters() {
		if (getOper() == null)
			return new Variable[0];
		return getOper().getParameters();
	}
	
	/**
	 * Returns internal list of parameter values.
	 */
	protected LocalVariable[] getParameterValues() {
		return allParameters;
	}
	
	/**
	 * Returns the values of the declared parameters, in declaration order.
	 */
	public Value[] getParameterValues2() {
		Variable[] parameters = getParameters();
		Value[] values = new Value[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			String parameterName = parameters[i].getName();
			// Looks each value up by name, so with duplicate names every entry gets the first
			// match's value.
			values[i]=getValue(parameterName); 
		}
		return values;
	}
	
	public String getValueString() {
		return null;
	}

	/**
	 * Not implemented.
	 */
	public void setValue(String varName, Value v) {
		assert false : "Not implemented";
	}
	
	public void setParameterLink(int paramNo, ObjectRef object) {
		// paramNo counts link parameters only; an index out of range throws
		// ArrayIndexOutOfBoundsException before the null check runs.
		LocalAssociation param = objectParameters[paramNo];
		if (param == null) {
			throw new IllegalArgumentException("Parameter "+paramNo+" is not a link");
		}
		param.setValueRef(object);
	}
	
}
