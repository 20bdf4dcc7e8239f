/*
 * Holds the objects that one operation designs, each as a DesignedObjectData in a DynamicList,
 * together with an ObjectDiagram of them. The setAttribute, setLink and removeLink methods keep
 * two things in step: the statement record of each object, and the runtime Value graph, where the
 * inverse end of an association is updated along with the forward end. getStatements turns the
 * existing objects into a flat list of statements. DynamicStatements is a derived value that, each
 * time it is evaluated, tells listeners which statements are new. The nested converter saves
 * objects first and then the diagram, and any object reference inside the diagram is saved and
 * loaded by its object name.
 */
package com.galberio.core;

import com.galberio.core.statements.CreateObject;
import com.galberio.core.statements.DesignedStatement;
import com.galberio.core.statements.SetAttribute;
import com.galberio.core.statements.SetLink;
import com.galberio.core.statements.StatementList;
import com.galberio.core.statements.StatementListener;
import com.galberio.core.xstream.ValueRefReader;
import com.galberio.core.xstream.ValueRefWriter;
import com.galberio.data.Data;
import com.galberio.data.DataCollection;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicList;
import com.galberio.objects.ObjectDiagram;
import com.galberio.util.Util;
import com.galberio.xstream.GeneralXStreamConverter;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Contains all the objects that are being "created" in the operation.
 */
public class DesignedObjects extends DataCollection implements StatementList {
	/**
	 * Reads and writes in a fixed order: the base collection data, then the objects, then the
	 * diagram. Objects must be loaded before the diagram, because the diagram's object references
	 * are resolved against the loaded objects.
	 */
	public static class XStreamConverter extends GeneralXStreamConverter<DesignedObjects> {
		public XStreamConverter() {
			super(DesignedObjects.class);
		}

		@Override
		protected void marshal(DesignedObjects org, XStreamWriter out) {
			super.marshal(org, out);
			// Objects whose exists() is false are not written, so they do not come back after a
			// load.
			for (DesignedObjectData obj : org.objectList.getStatic()) {
				if( obj.exists() )
					obj.marshal(out);
			}
			// The ValueRefWriter is installed only while the diagram is written, so each value
			// reference in the diagram is saved as its object's name under "object". Afterwards it
			// is reset to null.
			ValueRefWriter.current.set(new ValueRefWriter() {
				public void write(XStreamWriter out, ValueRef valueRef) {
					out.writeString("object",valueRef.getName());
				}
			});
			out.writeObject(DIAGRAM, org.diagram );
			ValueRefWriter.current.set(null);
		}

		@Override
		protected void unmarshal(DesignedObjects dup, XStreamReader in) {
			super.unmarshal(dup, in);
			// readObjects must run before the ObjectRefWriter is built, because that writer's name
			// map is filled from dup.objectList.
			ArrayList<DesignedObjectData> objects = readObjects(dup, in);
			// Replaces the empty list that the field initializer created with one that wraps the
			// loaded objects.
			dup.objectList = new DynamicList<DesignedObjectData>(dup, OBJECTS, objects);
			for( DesignedObjectData d : dup.objectList ) {
				// Each loaded object is attached to dup with init before restart is called on it.
				d.init(dup);
				d.restart();
			}
			// Names read under "object" map back to the SimpleObjectRef with that name. A name
			// with no matching object resolves to null.
			ValueRefReader.current.set(new ObjectRefWriter(dup));
			dup.diagram = in.readObject(dup, DIAGRAM, ObjectDiagram.class);
			dup.diagram.init(dup);
			ValueRefReader.current.set(null);
		}

		/**
		 * Keeps reading objects until DesignedObjectData.unmarshal returns null, which marks the
		 * end of the sequence.
		 */
		private ArrayList<DesignedObjectData> readObjects(DesignedObjects dup, XStreamReader in) {
			ArrayList<DesignedObjectData> list = new ArrayList<DesignedObjectData>();
			DesignedObjectData obj;
			while( (obj = DesignedObjectData.unmarshal(in)) != null )
				list.add(obj);
			return list;
		}
	}
	static final Logger log = Logger.getLogger(DesignedObjects.class);
	private static final String OBJECTS = "objects";
	private static final String DIAGRAM = "objectDiagram";
	/**
	 * Objects in creation or load order. Every lookup scans this list from the start.
	 */
	private DynamicList<DesignedObjectData> objectList = new DynamicList<DesignedObjectData>(this,OBJECTS);
	private ObjectDiagram diagram;
	private DynamicStatements dynamicStatements = new DynamicStatements();

	public DesignedObjects() {
		diagram = new ObjectDiagram(this);
	}

	/**
	 * The superior is cast to OperationData. getOperation may return null, and several callers
	 * check for that.
	 */
	public OperationData getOperation() {
		return (OperationData) getSuperior();
	}

	public String getId() {
		return getNameStatic();
	}

	/**
	 * With classifier "Order" and operation "place", the result is "Order.place()". When the
	 * operation is the one that cl.getDesignedObjects() returns, the result is just "Order". With
	 * no operation or no classifier, the result is "Objects".
	 */
	public String getName() {
		OperationData oper = getOperation();
		if( oper != null ) {
			ClassifierData cl = oper.getClassifier();
			if( cl != null ) {
				if( oper == cl.getDesignedObjects() )
					return cl.getName();
				return cl.getName() +"."+ oper.getName()+ "()";
			}
		}
		return "Objects";
	}

	@Override
	public String getNameStatic() {
		OperationData oper = getOperation();
		if( oper != null ) {
			ClassifierData cl = oper.getClassifier();
			if( cl != null ) {
				if( oper == cl.getDesignedObjects() )
					return cl.getNameStatic();
				return cl.getNameStatic() +"."+ oper.getNameStatic()+ "()";
			}
		}
		return "Objects";
	}

	/**
	 * Renames the owning operation. Without an operation it throws IllegalStateException.
	 */
	public void setName(String inp) {
		OperationData oper = getOperation();
		if( oper != null ) {
			oper.setName(inp);
			return;
		}
		throw new IllegalStateException("No operation is set");
	}

	public ObjectDiagram getDiagram() {
		return diagram;
	}

	public CreateObject createObject(Classifier type, String name) {
		if( log.isDebugEnabled() )
			log.debug("createObject: type="+type+", name="+name);
		// The new object is added to objectList before start is called. The caller receives the
		// CreateObject statement that the object holds.
		DesignedObjectData data = new DesignedObjectData(this,type,name);
		objectList.add(data);
		data.start();
		CreateObject createObject = data.getCreateObject();
		return createObject;
	}

	/**
	 * Set an attribute variable (with inp value) of an object (inpObj).
	 */
	public void setAttribute(ObjectRef inpObj, Variable inpAttr, String inpValue) {
		SetAttribute set = new SetAttribute(inpObj,inpAttr,inpValue);
		setAttribute(set);
		// The statement is applied first, and only then told that its model is finished.
		set.modelFinished();
	}

	public void setAttribute(SetAttribute statement) {
		if( log.isDebugEnabled() ) log.debug("setAttribute: "+statement);
		ObjectRef object = statement.getObject();
		Variable attribute = statement.getVariable();
		// getObjectRef throws IllegalArgumentException when the ref is not one of this
		// collection's objects.
		DesignedObjectData d = getObjectRef(object);
		d.setValue(attribute, statement);
	}

	public void clearAttribute(SetAttribute statement) {
		if( log.isDebugEnabled() ) log.debug("clearAttribute: "+statement);
		ObjectRef object = statement.getObject();
		Variable variable = statement.getVariable();
		Variable attribute = variable;
		DesignedObjectData d = getObjectRef(object);
		d.clearAttribute(attribute, statement);
		// Besides dropping the statement, the object's runtime value gets a fresh AttributeValue
		// for the variable, keyed by its static name.
		object.getValue().setValue(variable.getNameStatic(), new AttributeValue(variable) );
	}

	/**
	 * Set the object:"toObject" to be associated with the variable:assoc of the objet:"fromObject".
	 */
	public void setLink(ObjectRef fromObject, Variable assoc, ObjectRef toObject) {
		SetLink set = SetLink.createSetLink(fromObject, assoc, toObject);
		setLink(set);
	}

	public void setLink(SetLink statement) {
		if( log.isDebugEnabled() ) log.debug("setLink: "+statement);
		Variable variable = statement.getVariable();
		Variable inverse = variable.getInverse();
		ObjectRef from = statement.getFrom();
		Value fromObject = from.getValue();
		ObjectRef to = statement.getTo();
		// A null target means removal. In that case the old target comes from the statement's
		// previous value.
		if( to != null ) {
			DesignedObjectData d = getObjectRef(from);
			d.setValue(variable, statement);
			// Suppose Order.items has the inverse Item.order. Linking order o to item i adds i's
			// value to o's items collection and sets the order variable of i to o.
			setObjectVariable(fromObject,variable,to);
			if( inverse != null ) {
				Value toObject = to.getValue();
				setObjectVariable(toObject,inverse,from);
			}
		}
		else { // remove link
			Value prevValue = statement.getPrev().getValue();
			removeLink(from, variable, prevValue);
		}
	}

	/**
	 * A variable holding a DesignedValueCollection gets the target added to it. Any other variable
	 * has its value replaced, so a single-valued link overwrites the old target.
	 */
	private void setObjectVariable(Value fromObject, Variable variable, ObjectRef to) {
		String variableName = variable.getName();
		Value objectVariableValue = fromObject.getValue(variableName);
		if( objectVariableValue instanceof DesignedValueCollection ) {
			DesignedValueCollection objectVariableValues = (DesignedValueCollection) objectVariableValue;
			objectVariableValues.add(to.getValue());
		}
		else {
			fromObject.setValue(variableName,to.getValue());
		}
	}

	/**
	 * Drops the statement from the source's record and takes prevValue out of both ends. When
	 * prevValue is null, a collection is left as it is, a single-valued variable is cleared, and
	 * the inverse end is skipped.
	 */
	public void removeLink(ObjectRef from, Variable variable, Value prevValue) {
		Value fromObject = from.getValue();
		Variable inverse = variable.getInverse();
		DesignedObjectData d = getObjectRef(from);
		d.clearValue(variable, prevValue);
		clearObjectVariable(fromObject,variable,prevValue);
		if( inverse != null && prevValue != null ) {
			clearObjectVariable(prevValue,inverse,fromObject);
		}
	}

	/**
	 * Clears the runtime values in the same way as removeLink, but finds the statement to drop
	 * through the SetLink itself. removeObject uses it.
	 */
	public void removeLink2(SetLink link, Value prevValue) {
		ObjectRef from = link.getFrom();
		Variable variable = link.getVariable();
		Value fromObject = from.getValue();
		Variable inverse = variable.getInverse();
		DesignedObjectData d = getObjectRef(from);
		d.removeLink(link);
		clearObjectVariable(fromObject,variable,prevValue);
		if( inverse != null && prevValue != null ) {
			clearObjectVariable(prevValue,inverse,fromObject);
		}

	}

	/**
	 * A single-valued variable is set to null without checking that it held prevValue.
	 */
	private void clearObjectVariable(Value fromObject, Variable variable, Value prevValue) {
		String variableName = variable.getName();
		Value objectVariableValue = fromObject.getValue(variableName);
		if( objectVariableValue instanceof DesignedValueCollection ) {
			DesignedValueCollection objectVariableValues = (DesignedValueCollection) objectVariableValue;
			if( prevValue != null )
				objectVariableValues.remove(prevValue);
		}
		else {
			fromObject.setValue(variableName,null);
		}
	}

	/**
	 * Compares runtime values by identity. Objects whose exists() is false are included.
	 */
	public boolean objectExists(Value object) {
		for (DesignedObjectData d : objectList) {
			if( d.getObject().getValue() == object )
				return true;
		}
		return false;
	}

	/**
	 * Remove an object, and the class variable of the same name if no other
	 * operation of the class has an object with that name.
	 */
	public void removeObject(ObjectRef object) {
		if( log.isDebugEnabled() ) log.debug("removeObject: "+object);
		String objectName = object.getName();
		Value objectValue = object.getValue();
		// An owning operation with a classifier is required here, because neither is checked for
		// null.
		OperationData oper = getOperation();
		ClassifierData cl = oper.getClassifier();
		DesignedObjectData toRemove = getObjectRef(object);
		objectList.remove(toRemove);
		toRemove.dispose();
		// The class variable is kept if another operation of the same classifier still has an
		// object with this name. findObject skips this collection.
		ObjectRef found = findAnotherObject(cl, objectName);
		if( found != null ) {
			if( log.isDebugEnabled() ) log.debug("removeObject: found another object '"+objectName+"' in this class");
		}
		else {
			if( log.isDebugEnabled() ) log.debug("removeObject: found no other object '"+objectName+"' in this class");
			// no other operation uses the name, so remove the class variable
			VariableData attrVar = (VariableData) cl.findVariable(objectName);
			if( attrVar != null ) {
				cl.removeVariable(attrVar);
			}
		}
		// Detaches every remaining link that points at the removed object. objectValue was
		// captured before disposal and is passed as prevValue, so the inverse ends are cleared
		// too.
		for (DesignedObjectData d : objectList) {
			List<SetLink> linksToRemove = d.removeLinksTo(object);
			for (SetLink link : linksToRemove) {
				removeLink2(link,objectValue);
			}
		}
	}

	/**
	 * Returns the first match, in the order of the classifier's operations.
	 */
	private ObjectRef findAnotherObject(ClassifierData cl, String objectName) {
		Operation[] operations = cl.getOperations();
		for (int i = 0; i < operations.length; i++) {
			OperationData oper = (OperationData) operations[i];
			ObjectRef found = findObject(oper, objectName);
			if( found != null )
				return found;
		}
		return null;
	}
	private ObjectRef findObject(OperationData oper, String objectName) {
		DesignedObjects otherObjects = oper.getObjects();
		if( otherObjects != null && otherObjects != this ) {
			return otherObjects.findObject(objectName);
		}
		return null;
	}

	public List<ObjectRef> getObjects() {
		ArrayList<ObjectRef> list = new ArrayList<ObjectRef>();
		for (DesignedObjectData d : objectList) {
			ObjectRef ref = d.getObject();
			list.add(ref);
		}
		return list;
	}

	/**
	 * Unlike getObjects, leaves out objects whose exists() is false.
	 */
	public List<ObjectRef> getObjectsToCreate() {
		ArrayList<ObjectRef> list = new ArrayList<ObjectRef>();
		for (DesignedObjectData d : objectList) {
			if( d.exists() ) {
				ObjectRef ref = d.getObject();
				list.add(ref);
			}
		}
		return list;
	}

	/**
	 * Return objects in the order to be save to disk successfully, or as close as possible.
	 */
	public List<ObjectRef> getObjectsInSaveOrder() {
		// Example: A has a multiplicity "1" link to B, and B has no such link. In the first pass A
		// is blocked because B remains, while B can be placed, giving [B]. The second pass adds A,
		// giving [B, A]. The loop stops once nothing remains or a pass places nothing.
		ArrayList<ObjectRef> list = new ArrayList<ObjectRef>();
		LinkedHashMap<ObjectRef, DesignedObjectData> remaining = new LinkedHashMap<ObjectRef, DesignedObjectData>();
		for (DesignedObjectData d : objectList) {
			remaining.put(d.getObject(), d);
		}
		int remainingSize;
		do {
			remainingSize = remaining.size();
			// Iterates over a copy, because remaining shrinks during the pass.
			ArrayList<DesignedObjectData> tmp = new ArrayList<DesignedObjectData>(remaining.values());
			for (DesignedObjectData d : tmp) {
				if( canSaveNow(d,remaining) ) {
					ObjectRef ref = d.getObject();
					list.add(ref);
					remaining.remove(ref);
				}
			}
		} while( remaining.size() > 0 && remaining.size() < remainingSize );
		// just add what is left in case of circular links
		for (DesignedObjectData d : remaining.values()) {
			ObjectRef ref = d.getObject();
			list.add(ref);
		}
		return list;
	}

	/**
	 * Only non-attribute variables with multiplicity exactly "1" can block an object. A link to
	 * the object itself never blocks, and neither does a target that is no longer in remaining.
	 * Derived evaluation is paused during the check and resumed in finally, even when an exception
	 * is thrown.
	 */
	private boolean canSaveNow(DesignedObjectData d, Map<ObjectRef, DesignedObjectData> remaining) {
		DerivedValue.evaluatePause();
		try {
			ClassifierData objectClass = (ClassifierData) d.getObject().getType();
			for (Variable variable : objectClass.getAllVariables()) {
				if( variable.isAttributeType() == false && "1".equals(variable.getMultiplicity()) ) {
					List<DesignedStatement> values = d.getValues(variable);
					for (DesignedStatement setValue : values) {
						if( setValue instanceof SetLink ) {
							SetLink setLink = (SetLink) setValue;
							ObjectRef linkTo = setLink.getTo();
							if( linkTo != d.getObject() && remaining.containsKey(linkTo) )
								return false; // can't be saved yet
						}
					}
				}
			}
			return true;
		} finally {
			DerivedValue.evaluateContinue();
		}
	}

	/**
	 * Find an object in this collection by name.
	 * @return The object, or null if not found.
	 */
	public SimpleObjectRef findObject(String objectName) {
		// Returns the first object with that name. A null objectName throws NullPointerException
		// when the list is not empty.
		for (DesignedObjectData d : objectList) {
			SimpleObjectRef object = d.getObject();
			if( objectName.equals(object.getName()) )
				return object;
		}
		return null;
	}

	/**
	 * Matches by reference identity, not by equals.
	 */
	private DesignedObjectData getObjectRef(ObjectRef object) {
		for (DesignedObjectData d : objectList) {
			if( d.getObject() == object )
				return d;
		}
		throw new IllegalArgumentException("Did not find object: "+object);
	}

	public List<DesignedStatement> getValues(ObjectRef object, Variable variable) {
		DesignedObjectData d = getObjectRef(object);
		return d.getValues(variable);
	}

	/**
	 * Adds up value counts only for objects that exist.
	 */
	int countExistingValues() {
		int count = 0;
		for (DesignedObjectData d : objectList) {
			if( d.exists() ) {
				count += d.countExistingValues();
			}
		}
		return count;
	}

	public String newObjectName(String base) {
		ClassifierData cl = getOperation().getClassifier();
		// Object names come from the classifier's variable names. This matches removeObject, which
		// removes the class variable with the same name.
		return cl.newVariableName(base);
	}

	/**
	 * DesignedObjects can not contain anything.
	 * @throws IllegalArgumentException Always
	 */
	@Override
	public void add(Data d) {
		throw new IllegalArgumentException("DesignedObjects does not contain "+Util.className(d));
	}

	/**
	 * DesignedObjects can not contain anything.
	 * @throws IllegalArgumentException Always
	 */
	@Override
	public void remove(Data d) {
		throw new IllegalArgumentException("DesignedObjects does not contain "+Util.className(d));
	}

	/**
	 * Returns the same statements as getStatements but without the CreateObject statements.
	 */
	public List<DesignedStatement> getValues() {
		return getStatements(false);
	}

	public List<DesignedStatement> getStatements() {
		return getStatements(true);
	}

	/**
	 * For each existing object, in list order, the optional CreateObject comes first, then the
	 * values of each variable in getAllVariables order. Null value lists are skipped.
	 */
	private List<DesignedStatement> getStatements(boolean createObjects) {
		ArrayList<DesignedStatement> list = new ArrayList<DesignedStatement>();
		for (DesignedObjectData obj : objectList) {
			if( obj.exists() ){
				ObjectRef object = obj.getObject();
				TypeRef type = object.getType();
				if( createObjects )
					list.add(obj.getCreateObject());
				for (Variable var : getAllVariablesStatic(type)) {
					List<DesignedStatement> statementList = obj.getValues(var);
					if( statementList != null )
						list.addAll(statementList);
				}
			}
		}
		return list;
	}

	private Variable[] getAllVariablesStatic(TypeRef type) {
		// Derived evaluation is paused while the variables are read, and resumed even on failure.
		DerivedValue.evaluatePause();
		try {
			return ((Classifier)type).getAllVariables();
		} finally {
			DerivedValue.evaluateContinue();
		}
	}

	public void addStatementListener(StatementListener listener) {
		// Listeners are called in the order they were added, and adding the same one twice has no
		// effect.
		dynamicStatements.statementListeners.add(listener);
	}
	public void removeStatementListener(StatementListener listener) {
		dynamicStatements.statementListeners.remove(listener);
	}

	private class DynamicStatements extends DerivedValue {
		private HashSet<DesignedStatement> oldStatements = new HashSet<DesignedStatement>();
		private LinkedHashSet<StatementListener> statementListeners = new LinkedHashSet<StatementListener>();

		public DynamicStatements() {
			super(DesignedObjects.this, "statements");
		}

		/**
		 * Every listener is told about each statement that was absent from the last evaluation, so
		 * the first evaluation reports all of them. Statements that disappear produce no callback.
		 * Whether a statement is new depends on its equals and hashCode.
		 */
		protected void evaluate() {
			List<DesignedStatement> currentStatements = DesignedObjects.this.getStatements();
			for (DesignedStatement statement : currentStatements) {
				if( !oldStatements.contains(statement) )
					for (StatementListener listener : statementListeners)
						listener.addedStatement(statement);
			}
			oldStatements.clear();
			oldStatements.addAll(currentStatements);
		}
	}

	/**
	 * If two objects share a name, the one later in the list replaces the earlier one in the map.
	 */
	private static class ObjectRefWriter implements ValueRefReader {
		private HashMap<String, SimpleObjectRef> objectRefs = new HashMap<String, SimpleObjectRef>();

		public ObjectRefWriter(DesignedObjects objects) {
			for (DesignedObjectData d : objects.objectList) {
				SimpleObjectRef obj = d.getObject();
				objectRefs.put(obj.getName(),obj);
			}
		}

		public ValueRef read(XStreamReader in) {
			String ref = in.readString("object");
			return objectRefs.get(ref);
		}
	}
}
