/*
 * Represents the designed body of one method: a statement block plus an object standing for this,
 * held under an OperationData superior that supplies the classifier, name, type and Java method.
 * The nested XStreamConverter saves and restores it, and setSuperior rebuilds the transient
 * classifier when the method is attached. findVariable resolves names used by statements to this
 * or to associations from it. The first drawIn builds diagram symbols for the operation, this,
 * enclosing instances and non-attribute parameters and caches them; every call re-adds the cached
 * symbols. Adding or removing child data and setting values throw.
 */
package com.galberio.core;

import com.galberio.core.plugin.CorePlugin;
import com.galberio.core.statements.StatementBlock;
import com.galberio.core.statements.ui.OperationSymbol;
import com.galberio.data.Data;
import com.galberio.data.DataCollection;
import com.galberio.data.NameConflictException;
import com.galberio.dynamic.DynamicTransientBoolean;
import com.galberio.dynamic_util.Validator;
import com.galberio.graphics.Symbol;
import com.galberio.objects.ObjectDiagram;
import com.galberio.objects.ObjectSymbol;
import com.galberio.xstream.GeneralXStreamConverter;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.JavaModelException;

public class DesignedMethod extends DataCollection implements Value {
	/**
	 * The this object and the statements are written after the general fields and read back in the
	 * same order, so marshal and unmarshal must stay in step. Statements on this refer to the this
	 * object written before them.
	 */
	public static class XStreamConverter extends GeneralXStreamConverter<DesignedMethod> {
		public XStreamConverter() {
			super(DesignedMethod.class);
		}
		@Override
		protected void marshal(DesignedMethod org, XStreamWriter out) {
			// General fields are written first so that unmarshal, which reads them first, stays
			// aligned.
			super.marshal(org, out);
			out.writeObject("this", org.thisObject);
			org.statements.marshal(out);
		}
		@Override
		protected void unmarshal(DesignedMethod dup, XStreamReader in) {
			super.unmarshal(dup, in);
			dup.thisObject = in.readObject(dup, "this", SimpleObjectRef.class);
			// Reads into the StatementBlock created by the field initializer rather than a new
			// block.
			dup.statements.unmarshal(in);
		}
	}
	
	private StatementBlock statements = new StatementBlock(); 
	/**
	 * Not saved; restored by setSuperior when the method is attached to its operation.
	 */
	private transient ClassifierData classifier;
	private SimpleObjectRef thisObject;
	private ObjectSymbol thisSymbol = null;   
	private OperationSymbol operSym = null;
	/**
	 * Null until the first drawIn, then holds every symbol drawn so later calls can re-add them.
	 */
	private List<Symbol> symbols = null; 
	/**
	 * Transient, so it starts false after every construction, including reading back.
	 */
	private transient DynamicTransientBoolean dirty = new DynamicTransientBoolean(this,"dirty",false);

	/** Creates an empty method implementation for a new method. */
	public DesignedMethod(ClassifierData cl) {
		Validator.checkNotNull(cl, "class");
		this.classifier = cl;
		// The no-argument constructor sets neither this, the classifier nor the this object;
		// setSuperior supplies the last two.
		statements.setSuperior(this);
		initObject(cl);
	}
	public DesignedMethod() {
	}

	private void initObject(Classifier cl) {
		DesignedObject obj = new DesignedObject(cl);
		thisObject = new SimpleObjectRef(cl,"this",obj);
	}
	
	@Override
	public void setSuperior(DataCollection c) {
		// The superior must be an OperationData or null, anything else throws ClassCastException.
		// The this object is made once: a method keeps the one it was made or loaded with.
		OperationData oper = (OperationData)c;
		super.setSuperior(oper);
		// The classifier follows the superior and becomes null when the method is detached.
		classifier = oper!=null ? oper.getClassifier() : null;
		// Builds the this object only when none exists, so an unmarshalled method keeps its
		// read-back object.
		if ( classifier != null && thisObject == null ) {
			initObject(classifier);
		}
	}

	public boolean isExecuting() { return false; }

	public boolean isDesignedCode() { return true; }
	public void setDirty(boolean b) { this.dirty.set(b); }
	public boolean isDirty() { return this.dirty.get(); }

	public List<String> getErrors() { return statements.getErrors(); }

	public boolean isOk() { return statements.isOk(); }

	public IMethod getJavaCode() { return getOperation().getEclipseMethod(); }
	public String getName() {
		OperationData oper = getOperation();
		// Without an operation a fixed placeholder name is returned instead of failing.
		if ( oper == null )
			return "DesignedMethod[not initialized]";
		return "DesignedMethod "+oper.getName()+"()";
	}
	public String getNameStatic() {
		OperationData oper = getOperation();
		if ( oper == null )
			return "DesignedMethod[not initialized]";
		return "DesignedMethod "+oper.getNameStatic()+"()";
	}
	public String getId() { 
		return getName(); 
	}
	public ClassifierData getClassifierData() { return classifier; }
	public OperationData getOperation() { return (OperationData)getSuperior();  }

	public StatementBlock getStatements() { return statements; }
	public ObjectRef getThisObject() { return thisObject; }
	
	public String[] getVariableTypes() { return new String[0]; }
	public String[] getVariableNames() { return new String[0]; }

	public Value getValue(String varName) {
		return null;
	}
	/**
	 * Children cannot be added or removed; the message carries the class of the rejected data.
	 */
	public void add(Data d) throws NameConflictException {
		throw new RuntimeException(d.getClass().getName());
	}
	public void remove(Data d) {
		throw new RuntimeException(d.getClass().getName());
	}

	/**
	 * The Symbol representing "this" in the diagram.
	 * Will often be null as many methods will not needed a diagram.
	 */
	public ObjectSymbol getObjectSymbol() {
		return thisSymbol; 
	}
	public OperationSymbol getThisOperationSymbol() {
		return operSym; 
	}
	
	/**
	 * Always true, so an operation symbol is always drawn, which the operSym assertion below
	 * depends on.
	 */
	private static final boolean DRAW_OPERATION = true;
	@SuppressWarnings("null")
	public void drawIn(ObjectDiagram diagram) {
		Operation op = getOperation();
		assert ( op != null ) : "operation";
		// Symbols are built only on the first call; later calls go straight to re-adding them.
		if ( symbols != null ) {
			// Already drawn, just re-add them as they may have been cleared.
		} else { 
			symbols = new ArrayList<Symbol>();
			if ( DRAW_OPERATION ) {
				operSym = new OperationSymbol(this); 
				diagram.draw(operSym);
				symbols.add(operSym);
			}
			// Static methods get no this symbol and no enclosing instances.
			if ( ! op.isStatic() ) {
				thisSymbol = new ObjectSymbol(thisObject,this);
				diagram.draw(thisSymbol);
				symbols.add(thisSymbol);
				try {
					if ( thisObject.getType() instanceof Classifier ) {
						Classifier outerClass = (Classifier)thisObject.getType();
						// Walks outward until getOuterClass returns null, drawing one object per
						// enclosing class, e.g. for a class inside Outer inside Top it draws
						// Outer.this then Top.this.
						while ( (outerClass = outerClass.getOuterClass()) != null ) {
							ObjectSymbol sym = drawOuterObject(diagram, outerClass);
							symbols.add(sym);
						}
					}
				} catch (JavaModelException err) {
					CorePlugin.error("Draw outer object failed",err);
				}
			}
			Variable[] parameters = op.getParameters();
			for( int i=0; i<parameters.length; i++ ) {
				try {
					// Attribute-typed parameters get no symbol; a failure on one parameter is
					// reported and the loop goes on with the next.
					if (! parameters[i].isAttributeType() ) {
						ObjectSymbol sym = drawParameterObject(diagram, operSym, parameters[i]);
						symbols.add(sym);
					}
				} catch (JavaModelException err) {
					CorePlugin.error("Draw parameter "+i+" failed",err);
				}
			}
		}
		// Runs on every call, re-adding the cached symbols to the diagram.
		Iterator<Symbol> i = symbols.iterator();
		while(i.hasNext()) {
			Symbol sym = i.next();
			diagram.add(sym);
		}
		assert ( operSym != null ) : "operSym";
		if ( ! op.isStatic() ) {
			assert ( thisSymbol != null ) : "objSym";
			assert ( thisSymbol.getValue() != null ) : "objSym.Value";
		}
	}
	private ObjectSymbol drawOuterObject(ObjectDiagram diagram, TypeRef outerClass) throws JavaModelException {
		// The object is named after the outer class plus .this.
		String outerName = outerClass.getName() + ".this";
		DesignedObject outerValue = new DesignedObject(outerClass);
		SimpleObjectRef outerObject = new SimpleObjectRef(outerClass,outerName,outerValue);  
		ObjectSymbol outerSymbol = new ObjectSymbol(outerObject); 
		diagram.draw(outerSymbol); 
		return outerSymbol;
	}
	
	private ObjectSymbol drawParameterObject(ObjectDiagram diagram, OperationSymbol sym, Variable param) throws JavaModelException {
		DesignedObject paramValue = new DesignedObject(param.getType());
		SimpleObjectRef paramObject = new SimpleObjectRef(param.getType(),param.getName(),paramValue);  
		// Wraps the new object so the symbol refers to it through the parameter variable.
		ObjectRef paramRef = new LocalAssociation(param,paramObject);
		ObjectSymbol paramSymbol = new ObjectSymbol(paramRef); 
		diagram.draw(paramSymbol); 
		return paramSymbol;
	}
	
	/**
	 * "null" gives null, "this" and the empty name give the this object, a classifier variable
	 * gives an association from this, e.g. a field named count gives ObjectAssociation(this,
	 * count); unknown names give null.
	 */
	public ValueRef findVariable(String objectName) {
		if ( objectName.equals("null") )
			return null;
		if (objectName.equals("this"))
			return thisObject;
		if (objectName.equals(""))
			return thisObject;
		Variable var = getClassifierData().findVariable(objectName);
		if (var != null)
			return new ObjectAssociation(thisObject,var);
		return null;
	}
	public List<TypeRef> getThrows() { return statements.getThrows(); }
	
	public String getValueString() { return null; }

	public void setValue(String varName, Value v) {
		throw new RuntimeException("Methods have no variables.");
	}

	public TypeRef getType() { return getOperation().getType(); }
	public boolean isImported() { return getOperation().isImported();  }

}
