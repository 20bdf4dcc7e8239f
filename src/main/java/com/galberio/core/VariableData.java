package com.galberio.core;

import com.galberio.actions.ActionDelegate;
import com.galberio.actions.ActionMethod;
import com.galberio.codegen.ASTBuilder;
import com.galberio.codegen.CodeFactory;
import com.galberio.data.DataCollection;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicInt;
import com.galberio.dynamic.DynamicString;
import com.galberio.types.JavaTypes;
import com.galberio.types.SqlTypes;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;

public class VariableData extends MemberData implements Variable {

	private static final Logger log=Logger.getLogger(VariableData.class);

	private static final boolean UML_SYNTAX=true;
	
	private DynamicString initialValue=new DynamicString(this,"value");
	private DynamicOperationRef getter=new DynamicOperationRef(this,"get-method");
	private DynamicOperationRef setter=new DynamicOperationRef(this,"set-method");
	private DynamicOperationRef adder=new DynamicOperationRef(this,"add-method");
	private DynamicOperationRef remover=new DynamicOperationRef(this,"remove-method");
	private DynamicVariableRef inverse=new DynamicVariableRef(this,"inverse");
	private DynamicString inverseMultiplicity=new DynamicString(this,"inverseMultiplicity");
	private DynamicString association=new DynamicString(this,"association");
	// Relation type code, 0 means association
	private DynamicInt relationType=new DynamicInt(this,"type",0);
	// Watch for changes in type, remove from parent if type is removed and add again if it reappears
	private transient WatchType watch;

	public static VariableData createVariable(String type, String name, String multiplicity) {
		return createVariable(new TypeName(type), name, multiplicity);
	} 
		
	public static VariableData createVariable(TypeRef type, String name, String multiplicity) {
		VariableData var = new VariableData(type, multiplicity, 0, name);
		return var;
	}
	
	public static VariableData createAssociation(Classifier type, String name, String multiplicity) {
		return new VariableData(type, multiplicity, 0, name);
	}

	@Deprecated
	public static VariableData createAssociation(Classifier type, String name) {
		// The multiplicity defaults to "0..1".
		return new VariableData(type, "0..1", 0, name);
	}

	public static VariableData createVariable(TypeRef type, String name) {
		return new VariableData(type, multiplicityOf(type), 0, name);
	}

	public static VariableData createVariable(TypeRef type, int arrayCount, String name) {
		return new VariableData(type, null, arrayCount, name);
	}
	
	public static VariableData createBidirectionalAssociation(ClassifierData from,ClassifierData to,
			String multiplicity,String name,
			String inverseMultiplicity,String inverseName, String associationName) {
		VariableData assoc=from.createVariable(to,name,multiplicity);
		VariableData inverse=to.createVariable(from,inverseName,inverseMultiplicity);
	    // Link both sides first, because setAssociationName copies the name to the inverse only if
	    // the inverse is already linked.
	    assoc.setInverse(inverse);
		if (associationName!=null) assoc.setAssociationName(associationName);
		return assoc;		
	}
	
	public static VariableData createDependency(ClassifierData from,ClassifierData to,
			String multiplicity,String name,
			String inverseMultiplicity,String inverseName, String associationName) {
		VariableData dependency=createBidirectionalAssociation(from, to, multiplicity, name, inverseMultiplicity, inverseName, associationName);
		VariableData inverse=dependency.getInverse();
		// Both ends are marked: the forward side is a Dependency and the inverse side is an
		// InverseDependency.
		dependency.setRelationType(RelationType.Dependency);
		inverse.setRelationType(RelationType.InverseDependency);
		return dependency;
	}
	
	/**
	 * Cycles 0..1, then 1, then *, then back to 0..1. Any other value, such as "1..*", restarts at
	 * "0..1". A null argument throws NullPointerException.
	 */
	public static String nextMultiplicity(String multiplicity) {
		if (multiplicity.equals("0..1")) return "1";
		if (multiplicity.equals("1")) return "*";
		return "0..1";
	}
	
	public VariableData() {		
	}
	
	@Override
	public void setSuperior(DataCollection superior) {
        // Detaching from the parent also unlinks the inverse, so the partner keeps no reference to
        // a removed variable.
        if (superior==null) setInverse(null);
        super.setSuperior(superior);
        // The watcher is created only on the first attach. Later detach and attach cycles keep it,
        // so it can add the variable back when its type reappears.
        if (superior!=null && watch==null) watch=new WatchType();
	}
	
	public String getId() {
		return getName();
	}

	public VariableData(TypeRef type, String multiplicity, int arrayCount, String name) {
		super(type, arrayCount, name);
		// A null multiplicity leaves the multiplicity unset. The array factory passes null.
		if (multiplicity!=null) {
			storeMultiplicity(multiplicity);
		}
	}

	VariableData(String typeName, String multiplicity, int arrayCount, String name) {
		super(typeName,arrayCount,name);
		storeMultiplicity(multiplicity);
	}

	public VariableData(TypeRef type, int arrayCount, IField field) throws JavaModelException {
		super(type, arrayCount, field.getElementName());
		// The type name is split at its last dot before any type arguments. For example,
		// "java.util.Date" gives package "java.util" and class "Date". A name without a dot gets
		// the package "".
		String fullName=Signature.toString(field.getTypeSignature());
		int ix=fullName.lastIndexOf('.', fullName.indexOf('<')>=0?fullName.indexOf('<'):fullName.length());
		String packName=ix>0?fullName.substring(0,ix):"";
		String className=ix>0?fullName.substring(ix+1):fullName;
		storeDeclaredType(packName, className);
		setJdtFlags(field.getFlags());
	}

    @Override
    protected void storeInitialValue(String s) {
        setInitialValue(s);
    }

	@Override
	protected void storeDeclaredType(String packageName, String typeName) {
		super.storeDeclaredType(packageName, typeName);
		// The generated initializer depends on the type, so it is recomputed after every type
		// change.
		updateInitialValue();
	}

	/** 
	 * Sets or changes the inverse. 
	 * Both inv.inverse and inverse.inverse will be set.
	 * Previous inverse is cleared.
	 * 
	 * @param inv New inverse.
	 */
	public void setInverse(VariableData inv) {
		// Setting the same inverse again is a no-op. Any real change clears the manual inverse
		// multiplicity, because a linked inverse supplies its own multiplicity.
		Variable old=inverse.getStatic();
		if (old==inv) return;
		inverseMultiplicity.set(null);
		if (old!=null && inv!=null) {
			inverse.set(null);
		}
		// The old partner is detached so it no longer points back at this variable.
		if (old!=null) {
			((VariableData) old).inverse.set(null);
		}
		// The new partner drops its current link before it is pointed back at this variable.
		if (inv!=null && inv.inverse.getStatic()!=null) {
			((VariableData) inv.inverse.getStatic()).inverse.set(null);
			inv.inverse.set(null);
		}
		inverse.set(inv);
		if (inv!=null) inv.inverse.set(this);
		// Invariant after the call: the two sides point at each other, or this side has no
		// inverse.
		assert inverse.getStatic()==inv;
		assert inverse.getStatic()==null || ((VariableData) inverse.getStatic()).inverse.getStatic()==this;
	}

	/** Set an name of an association that is shared bu this variable and its inverse. */
	public void setAssociationName(String name) {
		// Both ends get the same name. The inverse is updated only if it is linked at the time of
		// this call.
		VariableData inv=(VariableData) inverse.getStatic();
		association.set(name);
		if (inv!=null) inv.association.set(name);
	}
	
	/** Return the inverse relation. Usually a variable in the class the variable refers to. */
	public VariableData getInverse() {
		return (VariableData) inverse.get();
	}

	/** Return the multiplicity of the inverse relation. If the inverse is known, it is used.
	 * Otherwise the multiplicity must be set manually, or null is returned.
	 */
	public String getInverseMultiplicity() {
		VariableData inv=getInverse();
		if (inv!=null) {
			return inv.getMultiplicity();
		}
		return inverseMultiplicity.get();
	}
	
	/** Sets an inverse multiplicity if no inverse variable exists. */
	public void setInverseMultiplicity(String mult) {
		inverseMultiplicity.set(mult);
	}
	
	/**
	 * Returns true if this variable is the primary side in a bidirectional relation ship.
	 * The following rules applies:
	 * <ul><li>Without an inverse, it's primary.
	 * <li>The single side of a 1:n relation ship is primary.
	 * <li>If a @JoinColumn or @JoinTable exists on this variable, it's primary;
	 * if one exists on the inverse, it's not.
	 * <li>A @ManyToMany with mappedBy on this variable makes it not primary, on the inverse primary.
	 * <li>Otherwise the variable with the lowest qualified name is primary.
	 * </ul>
	 */
	public boolean isPrimary() {
		VariableData other=getInverse();
		if (other==null) return true;		
		// The many side of a one-to-many is never primary. This is checked before tags, so no tag
		// can override it.
		if (isMultiple() && other.isSingle()) return false;
		if (other.isMultiple() && isSingle()) return true;
		// Tags on this side are checked before tags on the inverse, so a join tag here wins over
		// one there.
		for (Tag tag : getTags()) {
			String tagName = tag.getName();
			if ("@JoinColumn".equals(tagName)) return true;
			if ("@JoinTable".equals(tagName)) return true;
			if ("@ManyToMany".equals(tagName) && TagUtils.findTagParameter(tag, "mappedBy") != null) return false; 			
		}
		for (Tag tag : other.getTags()) {
			String tagName = tag.getName();
			if ("@JoinColumn".equals(tagName)) return false;
			if ("@JoinTable".equals(tagName)) return false;
			if ("@ManyToMany".equals(tagName) && TagUtils.findTagParameter(tag, "mappedBy") != null) return true; 			
		}
		// Tie-break on "Class.variable" strings, so the two ends give opposite answers when the
		// names differ. For example, "Customer.orders" sorts before "Order.customer", so the
		// Customer side is primary.
		String name1=getClassifier().getNameStatic()+"."+getNameStatic();
		String name2=other.getClassifier().getNameStatic()+"."+other.getNameStatic();
		if (name1.compareTo(name2)<0) return true;
		return false;
	}
	
	/** Get the name of an association that is shared bu this variable and its inverse. */
	public String getAssociationName() {
		return association.get();
	}

	/**
	 * Get the JDT java element for this variable: the field if present,
	 * otherwise the getter or setter, or null if none exists.
	 * 
	 * @throws JavaModelException 
	 */	
	public IJavaElement getJavaElement() throws JavaModelException {
        // Returns null when the class has no JDT type. An existing field is preferred over the
        // getter, and the getter over the setter.
        IType type=(IType) getClassifier().getJavaElement();
        if (type==null) return null;
        IField field=type.getField(getName());
        if (field!=null && field.exists()) return field;
		if (getter.getStatic() instanceof OperationData) return ((OperationData) getter.getStatic()).getJavaElement();
		if (setter.getStatic() instanceof OperationData) return ((OperationData) setter.getStatic()).getJavaElement();
		return null;
	}

	/**
	 * Test attribute <tt>sessionProperty</tt> with value <tt>javaElement</tt>.
	 */
	public boolean testAttribute(Object target, String name, String value) {
		if (name.equals("sessionProperty") && value.equals("javaElement")) {
			try {
				// A JavaModelException counts as having no element, so the test answers false.
				if (getJavaElement()!=null) return true;
			} catch (JavaModelException e) {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Binds op as accessor 1 get, 2 set, 3 add or 4 remove. Returns false without binding when
	 * multiplicity or property type do not match. Codes 3 and 4 may retype a variable typed
	 * Object.
	 */
	boolean setAccessor(int accessMethodType,Operation op) {
		// Derived values are held back while type and multiplicity may change. The finally block
		// resumes them on every return and on the exception.
		DerivedValue.evaluatePause();
		
		try {
			// Multiplicity must match as an exact string for every accessor kind.
			if (!getMultiplicity().equals(op.getPropertyMultiplicity())) return false; 
			switch (accessMethodType) {
			case 1: // get method
				// Types are compared by identity, so the operation must refer to this same type
				// object.
				if (getType()!=op.getPropertyType()) return false; 
				getter.set(op);
				break;
			case 2: // set method
				if (getType()!=op.getPropertyType()) return false; 
				setter.set(op);
				break;
			case 3: // add method
				// Test type to be a collection of the class in all fundamental points.
				if (!setPropertyType(op)) return false; 
				adder.set(op);
				break;
			case 4: // remove method
				// Test type to be a collection of the class in all fundamental points.
				if (!setPropertyType(op)) return false; 
				remover.set(op);
				break;
			default:
				throw new IllegalArgumentException("Not an accessor: "+op);
			}
		} finally {
			DerivedValue.evaluateContinue();
		}
		return true;
	}
	
	/**
	 * Get the accessor of the given type (1 get, 2 set, 3 add, 4 remove) for this variable,
	 * or null if it does not exist.
	 * This is not calculated, but is kept up to date as a field in the variable.
	 */
	public Operation getAccessor(int accessMethodType) {
		switch (accessMethodType) {
		case 1:
			return getter.get();
		case 2:
			return setter.get();
		case 3:
			return adder.get();
		case 4:
			return remover.get();
		default:
			throw new IllegalArgumentException(""+accessMethodType);
		}
	}

	public Classifier getFrom() {
		return getClassifier();
	}

	public TypeRef getTo() {
		return getType();
	}

	/**
	 * Relation type code: 0 association, 1 aggregate, 3 composite, 4 dependency, 5 inverse dependency.
	 */
	public int getRelationType2() {
		return relationType.get();
	}
    
	@ActionMethod
	public void setAggregate(boolean b) {
		setRelationType(b?RelationType.Aggregate:RelationType.Association);
	}
	
	public boolean isAggregate() {
		if (getRelationType()==RelationType.Aggregate) return true;
		return false;
	}

	public boolean isComposite() {
		if (getRelationType()==RelationType.Composite) return true;
		return false;
	}

	public void setComposite(boolean b) {
		setRelationType(b?RelationType.Composite:RelationType.Association);
	}

	/**
	 * Attribute types cannot be aggregates.
	 */
	public boolean setAggregateIsEnabled() {
	    return !isAttributeType();
	}

   @ActionDelegate
    public CodeFactory getCodeFactory() {
        Project project=getProject();
        ClassStereotype stereotype=getClassifier().getClassStereotype();
        return project.getCodeFactory(stereotype);
    }

    public void setStereotype(String stereotypeName) {
        VariableStereotype stereotype=null;
        if (stereotypeName!=null) {
            stereotype=VariableStereotype.get(stereotypeName);
            if (stereotype==null) throw new IllegalArgumentException("Variable stereotype '"+stereotypeName+"' does not exist.");
        }
        setStereotype(stereotype);
	}
	
	/**
	 * Codes 0, 1, 3, 4 and 5 must mirror the switch in getRelationType. Code 2 is never written.
	 */
	public void setRelationType(Variable.RelationType aType) {
		int type;
		if (aType==RelationType.Association) {
			type=0;
		} else if (aType==RelationType.Aggregate) {
			type=1;
		} else if (aType==RelationType.Composite) {
			type=3;
		} else if (aType==RelationType.Dependency) {
            type=4;
		} else if (aType==RelationType.InverseDependency) {
		    type=5;
		} else {
			throw new IllegalArgumentException("Illegal relation type: "+relationType);			
		}
		relationType.set(type);
	}
	
	/**
	 * Any stored code other than 0, 1, 3, 4 or 5 throws.
	 */
	public RelationType getRelationType() {
		int type=relationType.get();
		switch (type) {
		case 0: return RelationType.Association;
		case 1: return RelationType.Aggregate;
		case 3: return RelationType.Composite;
		case 4: return RelationType.Dependency;
		case 5: return RelationType.InverseDependency;
		}
		throw new IllegalStateException("Illegal relation type: "+relationType);			
	}
	
	public boolean isRelationTypeEnabled() {
		return !isAttributeType();
	}

	@Override
	protected void storeMultiplicity(String inpMult) {
		super.storeMultiplicity(inpMult);
		// The generated initializer depends on multiplicity, so it is recomputed after every
		// multiplicity change.
		updateInitialValue();
	}
	
	/**
	 * A multiple, non-array variable gets a "new <type code>()" initializer. For example, the type
	 * code ArrayList<Order> gives "new ArrayList<Order>()". When the variable stops being
	 * multiple, only an initializer starting with "new " is dropped, so a value set by hand
	 * survives.
	 */
	private void updateInitialValue() {
		DerivedValue.evaluatePause();
		try {
			if (isMultiple() && getArrayCount()==0) {
				setInitialValue("new "+getTypeCode()+"()");
			} else {
                if (getInitialValue()!=null && getInitialValue().startsWith("new ")) setInitialValue(null);			    
			}
		} finally {
			DerivedValue.evaluateContinue();
		}
	}

	public void setInitialValue(String value) {
		if (log.isDebugEnabled()) log.debug("setInitialValue("+value+"), old value="+initialValue.getStatic());
		initialValue.set(value);
	}
	
	public String getInitialValue() {
		return initialValue.get();
	}

	public boolean isCollection() {
	    String tarr=getTypeAndArrayCode();
		return JavaTypes.isCollection(tarr);
	}

	/**
	 * A variable still typed Object, in either spelling, takes the operation's property type and
	 * becomes "*". Any other variable must already have that exact type and be multiple. Simple
	 * property types are always rejected.
	 */
	private boolean setPropertyType(Operation op) {
	    DerivedValue.evaluatePause();
	    try {
		if (op.getPropertyType().isSimpleType()) {
			return false; // attempt to add an operation to a simple type.
		}
        if (getTypeName().equals("java.lang.Object") || getTypeName().equals("Object")) {
            storeType(op.getPropertyType());
            assert getType()==op.getPropertyType();
            storeMultiplicity("*");
        } else if (getType()!=op.getPropertyType() || !isMultiple()) {
            return false;
        }
	    } finally {
	        DerivedValue.evaluateContinue();
	    }
		return true;
	}
    
	/** 
	 * Returns true if this variable cannot be changes from the outside using
	 * a get<Name> and set<Name> pairs, or numerous add<Name> remove<Name> methods.
	 */
	public boolean readOnly() {
		if (getAccessor(1)!=null && getAccessor(2)==null && getAccessor(3)==null && getAccessor(4)==null) {
			return true;
		}		
		return false;
	}

	/**
	 * Prefers the setter over the adder. Gives a label such as "setName(String)", or "name :
	 * String" when neither accessor exists.
	 */
	public String getSetMethodName() {
	    Operation op=null;
		if (getAccessor(2)!=null) op=getAccessor(2);
		else if (getAccessor(3)!=null) op=getAccessor(3);
		if (op!=null) {
			MemberInfo prop=op.getPropertyInfo();		
			return op.getName()+"("+prop.getType().getName()+prop.getArrayCode()+")";
		} else return getName()+" : "+getTypeAndArrayCode(); 
	}

	public String getGetMethodName() {
		Operation op=null;
		if (getAccessor(1)!=null) op=getAccessor(1);
		if (op!=null) {
			MemberInfo prop=op.getPropertyInfo();		
			return op.getName()+"()"+" : "+prop.getType().getName()+prop.getArrayCode();
		} else return getName()+" : "+getTypeAndArrayCode(); 
	} 

	public String getDefaultValue() {
		String typeName=getTypeName();
		ClassifierData cl=getClassifier();
		if (ClassStereotype.TABLE.equals(cl.getStereotype())) {
			return SqlTypes.defaultValue(typeName);
		} else {
			return JavaTypes.defaultValue(typeName);
		}
	}
	
    /**
     * Chooses how code reads and writes the variable. Table classes use DbUnitColumn, and other
     * classes choose by multiplicity and by which accessors exist.
     */
    public VariableType variableType() {
        ClassifierData cl=getClassifier();
        ClassStereotype stereotype = cl.getClassStereotype();
                
		if (ClassStereotype.TABLE.equals(stereotype)) {
			return new DbUnitColumn(this);
		}		
		String name=getName(); 
        if (isMultiple() && !isAttributeType()) {
            String getterName=ASTBuilder.getterName(getType().getName(),name);
            String adderName=ASTBuilder.accessorName("add",name);
            String removerName=ASTBuilder.accessorName("remove",name);
            // The add/remove strategy needs both an adder and a remover.
            if (getAccessor(3)!=null && getAccessor(4)!=null) { 
                return new MultiPropertyAddRemove(getterName, adderName, removerName);
            } else {
                // && binds tighter than ||, so either the JavaBean stereotype or an existing
                // getter is enough.
                if (stereotype!=null && stereotype.isJavaBean() || getAccessor(1)!=null) {
                    return new MultiPropertyJavaBean(getterName);
                } else {
                    return new MultiPropertyField(this);
                }
            }
        } else {
            String getterName=ASTBuilder.getterName(getType().getName(),name);
            String setterName=ASTBuilder.setterName(name);
            if (stereotype!=null && stereotype.isJavaBean()
                    || getAccessor(1)!=null && getAccessor(2)!=null) {
                return new Property(getterName, setterName);
            } else {
                return new FieldVariable(this);
            }
        }
    }

    /**
     * Only variables typed by a Classifier qualify. A multiple variable also needs a collection
     * type or an array.
     */
    public boolean canIterate() {
        Variable assoc=this;
        if (!(assoc.getType() instanceof Classifier)) return false;
        if (assoc.isSingle()) {
            return true;
        } else if (assoc.isMultiple()) {
            if (assoc.isCollection()) {
                // This one happens in collections ([] or not)
                return true;
            } else if (assoc.getArrayCount()>0) {
                return true;
            }
            return false;
        } else {
            return false;
        }        
    }

    /**
     * Derived value that removes this variable from its class when its type stops existing, and
     * adds it back when the type exists again.
     */
    private class WatchType extends DerivedValue {

    	private DataCollection myClass;
    	private boolean typeExisted;
    	
		public WatchType() {
			super(VariableData.this,"watchType");
			// The class is kept here because getSuperior() is null after removal, but the variable
			// must be added back to this same class.
			myClass=VariableData.this.getSuperior();
			typeExisted=VariableData.this.typeExists();
			start();
		}

		@Override
		protected void evaluate() {
			boolean typeExists = VariableData.this.typeExists();
			if (typeExisted) {
				if (!typeExists && VariableData.this.getSuperior()!=null) {
					if (valueLog.isDebugEnabled()) valueLog.debug(this+" type "+VariableData.this.getTypeName()
							+" is removed, removing this variable");
					// Since the type is removed, we automatically delete this variable
					myClass.remove(VariableData.this);
				}
			} else {
				if (typeExists && VariableData.this.getSuperior()==null) {
					if (valueLog.isDebugEnabled()) valueLog.debug(this+" type "+VariableData.this.getTypeName()
							+" is added, adding this variable");
					myClass.add(VariableData.this);
				}				
			}
			// Only transitions act. A type that stays missing does not trigger another remove, and
			// one that stays present does not trigger another add.
			typeExisted=typeExists;
		}

    }
    public static class XStreamConverter extends MemberDataConverter<VariableData> {

		public XStreamConverter(boolean cleanUp) {
			super(VariableData.class, cleanUp);
		}
	}
   
}
