package com.galberio.classes;

import com.galberio.actions.ActionMethod;
import com.galberio.codegen.AbstractFactory;
import com.galberio.codegen.CodeFactory;
import com.galberio.codegen.hibernate.PersistentFactory;
import com.galberio.core.ClassStereotype;
import com.galberio.core.Classifier;
import com.galberio.core.ClassifierData;
import com.galberio.core.DesignColors;
import com.galberio.core.DynamicTypeRef;
import com.galberio.core.MemberData;
import com.galberio.core.MemberInfo;
import com.galberio.core.Operation;
import com.galberio.core.OperationData;
import com.galberio.core.PackageData;
import com.galberio.core.Project;
import com.galberio.core.Stereotype;
import com.galberio.core.Tag;
import com.galberio.core.TypeRef;
import com.galberio.core.Variable;
import com.galberio.core.VariableData;
import com.galberio.core.VariableStereotype;
import com.galberio.data.ChangeNameCommand;
import com.galberio.data.NameException;
import com.galberio.data.NameProperty;
import com.galberio.data.SetCommand;
import com.galberio.data.UndoManager;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicInt;
import com.galberio.dynamic.DynamicList;
import com.galberio.dynamic.DynamicTransientInt;
import com.galberio.dynamic.GetProperty;
import com.galberio.dynamic_util.Validator;
import com.galberio.graphics.Justification;
import com.galberio.graphics.RectSymbol;
import com.galberio.graphics.Symbol;
import com.galberio.graphics.TypeHandler;
import com.galberio.xstream.ProjectElementRef;
import com.galberio.xstream.ProjectElementResolver;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.JavaModelException;

public 
class ClassSymbol extends RectSymbol implements ClassifierSymbol {

	/**
	 * The max length of a line of text in the attribute and operation 
	 * compartments. 
	 */
	private static final int MAX_LENGTH = 40;
	

	/**
	 * GetProperty for a dynamic property that give the position of a member line.
	 */

	public class AttributePos implements GetProperty<Point> {
		
		private Variable member;
		
		public AttributePos(Variable member) {
			// Only members of this symbol's classifier are accepted.
			if (member.getSuperior() != dataRef.getStatic()) {
				throw new IllegalArgumentException(member.getName()+" is not a member of "+dataRef.getStatic().getName());
			}
			this.member = member;
		}
		public Point get() {
			// The line is looked up on every call, so the position follows reordering. A hidden
			// member gives -1.
			int lineNo = getAttributeLine(member);
			return getLinePos(ATTRIBUTE_COMPARTMENT,lineNo);
		}
	}
	
	
	/**
	 * GetProperty for a dynamic property that give the position of a member line.
	 */

	public class OperationPos implements GetProperty<Point> {
		
		private Operation member;
		
		public OperationPos(Operation member) {
			if (member.getSuperior() != dataRef.getStatic()) {
				throw new IllegalArgumentException(member.getName()+" is not a member of "+dataRef.getStatic().getName());
			}
			this.member = member;
		}
		public Point get() {
			int lineNo = getOperationLine(member);
			return getLinePos(OPERATION_COMPARTMENT,lineNo);
		}
	}
	
	/**
	 * Xstream converter for ClassSymbol. It converts a ClassSymbol to
	 * XML.
	 */

	public static class XStreamConverter extends RectSymbolConverter<ClassSymbol> {
		public static final String NAME = "classSymbol";

		public XStreamConverter() {
			super(ClassSymbol.class);
		}

		@Override
		protected void marshal(ClassSymbol org, XStreamWriter out) { 
 			if (org.dataRef == null) {
				throw new IllegalStateException("dataRef is null");
			}
			// A symbol made with the String constructor has no classifier, so marshal throws
			// rather than writing a partial element.
			TypeRef cl = org.dataRef.getStatic();
			if (cl == null) {
				throw new IllegalStateException("dataRef.value is null");
			}
			if (!(cl instanceof Classifier)) {
				throw new IllegalStateException(cl+" is not a class");
			}
			
			super.marshal(org, out);

			// compartmentVisible is indexed by compartment number minus one (attributes 0,
			// operations 1). A hidden compartment writes no list, and unmarshal then leaves it
			// hidden.
			if (org.compartmentVisible[ATTRIBUTE_COMPARTMENT-1]) {
				out.startNode(ATTRIBUTE_LIST);
				out.addAttribute("autoDisplay", ""+org.autoDisplay2[0].getStatic());
				out.addAttribute("accessVisible", ""+org.accessVisible);
				
				List<Variable> attributeList = org.visibleAttributes.getStatic();
				for (Variable var : attributeList) {
					if (var != null) {
						out.writeString(ATTRIBUTE, var.getNameStatic());	
					}
				}
				out.endNode();					
			}
			
			if (org.compartmentVisible[OPERATION_COMPARTMENT-1]) {
				out.startNode(OPERATION_LIST);
				out.addAttribute("autoDisplay", ""+org.autoDisplay2[1].getStatic());
				out.addAttribute("accessVisible", ""+org.accessVisible);
				out.addAttribute("parametersVisible", ""+org.parametersVisible);
				
				List<Operation> operationList = org.visibleOperations.getStatic();
				for (Operation op : operationList) {
					if (op != null) {
						// Operations are stored by signature rather than by name so that overloads
						// are told apart. Null entries are skipped.
						out.writeString(OPERATION, op.getSignature());	
					}
				}
				out.endNode();					
			}
		}	
		
		@Override
		protected void unmarshal(ClassSymbol dup,XStreamReader in) {
			super.unmarshal(dup,in);
			
			if (dup.dataRef == null) {
				throw new IllegalStateException("dataRef is null");
			}

			// Reset so that a compartment counts as visible only when its list element or a
			// standalone visibility flag is present. createAutoDisplay must run before the set
			// calls below, which dereference autoDisplay2.
			dup.compartmentVisible = new boolean[2];			
			dup.createAutoDisplay();			

			if ( in.moveDownOptional(ATTRIBUTE_LIST) ) {
				dup.compartmentVisible[0] = true;
				dup.autoDisplay2[0].set(Integer.parseInt(in.getAttribute("autoDisplay")));
				dup.accessVisible = Boolean.parseBoolean(in.getAttribute("accessVisible"));					
											
				// The names are read now, but the members are looked up later through
				// ProjectElementResolver, once the classifier can be resolved.
				dup.new GetVariablesWhenReady(ATTRIBUTE, in);
				in.endElement();
			}
			else {
				// Without a list element, the mask comes from a standalone "attributesAutoDisplay"
				// value, falling back to the shared default appearance.
				dup.autoDisplay2[0].set(in.readInt("attributesAutoDisplay", defaultAppearance.displayAttributes));
			}

			
			if ( in.moveDownOptional(OPERATION_LIST) ) {
				dup.compartmentVisible[1] = true;
				dup.autoDisplay2[1].set(Integer.parseInt(in.getAttribute("autoDisplay")));
				dup.parametersVisible = Boolean.parseBoolean(in.getAttribute("parametersVisible"));					
				// accessVisible is read from both lists. When both exist the operation list's
				// value wins, and a standalone "accessVisible" value below overrides both.
				dup.accessVisible = Boolean.parseBoolean(in.getAttribute("accessVisible"));					
				
				dup.new GetOperationsWhenReady(OPERATION, in);
				in.endElement();
			}
			else {
				dup.autoDisplay2[1].set(in.readInt("operationsAutoDisplay", defaultAppearance.displayOperations));
			}
			
			// The standalone visibility flags can only turn a compartment on, never off.
			if (in.readBoolean("attributesVisible", false)) {
				dup.compartmentVisible[ATTRIBUTE_COMPARTMENT-1] = true;
			}
			if (in.readBoolean("operationsVisible", false)) {
				dup.compartmentVisible[OPERATION_COMPARTMENT-1] = true;
			}
			// Applies the visibility through setCompartmentVisible with compartment numbers 1 and
			// 2, matching the compNo-1 indexing.
			for (int compNo = 0; compNo <= 1; compNo++) {
				dup.setCompartmentVisible(compNo+1, dup.compartmentVisible[compNo]);
			}
			dup.accessVisible = in.readBoolean("accessVisible", dup.accessVisible);
			dup.parametersVisible = in.readBoolean("parametersVisible", dup.parametersVisible);
		}

	}
	
	private static Logger log = Logger.getLogger(ClassSymbol.class);
	
	/** Show none of the members. */
	public static final int NO_MEMBERS = 0;
	/** Show non static members. */
	public static final int NON_STATIC_MEMBERS = 1;
	/** Show access methods ( setXxx and isXxx ). */
	public static final int ACCESS_METHODS = 2;
	/** Show static members. */
	public static final int STATIC_MEMBERS = 4;
	/** Show constructors. */
	public static final int CONSTRUCTORS = 8;
	/** Show all public utility methods not availible in java.lang.Object.*/
	public static final int UTILITIES = 16;
	/** Show only public members. */
	public static final int PUBLIC = 32;
	/** Show id attributes. */
	public static final int ID_ATTRIBUTES = 64;
	/** Show all Associations. */
	public static final int ASSOCIATIONS = 128;
	/** Select all attributes of unknown type. */
	public static final int UNKNOWN_TYPE = 256;
	
	/**
	 * Compartment numbers. compartmentVisible and autoDisplay2 are indexed by compNo-1, so only 1
	 * and 2 are valid there.
	 */
	public static final int CLASS_COMPARTMENT = 0;
	public static final int ATTRIBUTE_COMPARTMENT = 1;
	public static final int OPERATION_COMPARTMENT = 2;
	
	private static final String OPERATION_LIST = "operations";
	private static final String ATTRIBUTE_LIST = "attributes";
	private static final String OPERATION = "operation";
	private static final String ATTRIBUTE = "attribute";
	private static final boolean SHOW_ERRORS = false;

	
	/** The Class that this ClassSymbol represents. */
	private DynamicTypeRef dataRef = new DynamicTypeRef(this, "class"); 

	private boolean[] compartmentVisible;

	/**
	 * [0] holds the attribute mask and [1] the operation mask, each an OR of the member flags.
	 */
	private DynamicInt[] autoDisplay2; 

	
	/** True if attributes and operations shall be public, private
	 * protected or package. */
	private boolean accessVisible;
	
	/** True if parameters should be shown in operation signatures. */
	private boolean parametersVisible;

	/**
	 * The masks are bit combinations of the flags above: attributes 256|1|32 = 289, operations
	 * 1|32|4 = 37.
	 */
	public static class Appearance {
		public int displayAttributes = UNKNOWN_TYPE | NON_STATIC_MEMBERS | PUBLIC;
		public int displayOperations = NON_STATIC_MEMBERS | PUBLIC | STATIC_MEMBERS;
		public boolean accessVisible = true;
		public boolean parametersVisible = true;
	}
	
	private static Appearance defaultAppearance = new Appearance();
	
	/** List of Attributes that are visible. */
	private DynamicList<Variable> visibleAttributes = new DynamicList<Variable>(this,"attribute"); 

	/** List of Operations that are visible. */
	private DynamicList<Operation> visibleOperations = new DynamicList<Operation>(this,"operation"); 

	private transient NameText nameSentry;

	private transient int classNameLine = 0;

	public ClassSymbol() {
		setCompartments(3);
	}

	public ClassSymbol(Classifier cl) {
		this(cl, defaultAppearance);
	}

	public ClassSymbol(Classifier cl,Appearance appearance) {
		// initWhatToShow must run before initAttributes and initOperations, which read
		// compartmentVisible and the autoDisplay masks. dataRef must be set before them because
		// they read the classifier's members.
		this();
		Validator.checkNotNull(cl, "classifier");
		initWhatToShow(appearance);
		dataRef.set(cl);
		initAttributes();
		initOperations();
		assert compartmentVisible != null: "compartmentVisible";
		assert autoDisplay2 != null: "autoDisplay";
	}

	public ClassSymbol(String className) {
		this();
		setCompartments(3);
		initWhatToShow(defaultAppearance);
		setText(CLASS_COMPARTMENT, 0, className);
		
		assert compartmentVisible != null: "compartmentVisible";
		assert autoDisplay2 != null: "autoDisplay";
	}

	/**
	 * Created dynamic properties.
	 */
	@Override
	public void start() {
		// The derived values are rebuilt here; nameSentry is transient. One text value per visible
		// member keeps each line up to date, and DrawAttributes and DrawOperations follow changes
		// to the class.
		super.start();
		Classifier classifier = getClassifier();
		if (classifier != null) {
			nameSentry = new NameText(classifier);		
		}
		for (Variable var : visibleAttributes) {
			new AttributeText(var);
		}
		for(Operation member: visibleOperations) {
			new OperationText(member);
		}
		new DrawAttributes();
		new DrawOperations();
	}


	/**
	 * Return true if classifier exists.
	 */
	
	@Override
	protected boolean evaluateVisible() {
		// A symbol whose classifier no longer exists is hidden. A symbol without a classifier
		// stays visible.
		Classifier classifier = getClassifier();
		if (classifier != null) {
			boolean visi = classifier.exists();
			if (log.isDebugEnabled()) log.debug("evaluateVisible: classifier.exists="+visi);
			return visi;
		}
		if (log.isDebugEnabled()) log.debug("evaluateVisible: true");
		return true;
	}


	public String getName() {
		return getClassifier().getName();
	}

	
	@Override
	public String toString() {
		return "ClassSymbol["
		+ (dataRef==null || dataRef.getStaticIfResolved()==null? "not initialized" : dataRef.getStaticIfResolved().getName())
		+"]";
	}

	public Classifier getClassifier() {
		try {
			// A value that is not a Classifier is reported as IllegalStateException rather than
			// ClassCastException.
			return (Classifier) dataRef.get();
		} catch (ClassCastException e) {
			throw new IllegalStateException(dataRef.get()+" is not a "+"Class");
		}	
	}
	
	/**************************** Actions ************************************/

	 

	
	/**
	 * Set/unset the visibility of id attributes.
	 * @param visible True if the id attributes should be visible.
	 */
	@ActionMethod
	public void setShowId(boolean visible) {
		setShow(ATTRIBUTE_COMPARTMENT, ID_ATTRIBUTES, visible);
	}

	public boolean isShowId() {
		return isShow(ATTRIBUTE_COMPARTMENT, ID_ATTRIBUTES);
	}

	/**
	 * Set/unset the visibility of utility operations.
	 * @param visible True if the utility operations should be visible.
	 */
	@ActionMethod
	public void setShowUtilities(boolean visible) {
		setShow(OPERATION_COMPARTMENT, UTILITIES, visible);
	}

	public boolean isShowUtilities() {
		return isShow(OPERATION_COMPARTMENT, UTILITIES);
	}

	private void setShow(int compNo,int flag,boolean b) {
		// The mask is written only when the bit actually changes, so an unchanged setting starts
		// no update.
		int autoDisplay = autoDisplay2[compNo-1].getStatic();
		
		if (b) {
			if ((autoDisplay&flag) == 0) {
				setAutoDisplay(compNo,autoDisplay|flag);
			}
		} else {
			if ((autoDisplay&flag) != 0 ) {
				setAutoDisplay(compNo, autoDisplay&~flag);
			}
		}		
	}
		
	private boolean isShow(int compNo, int flag) {
		int autoDisplay = autoDisplay2[compNo-1].get();
		if ((autoDisplay&flag) != 0) {
			return true;
		} else {
			return false;
		}		
	}
	
	/**
	 * Set/unset the visibility of tags attached to the 
	 * attribute or operation selected. If not line of 
	 * any of this compartment is selected the tags are
	 * attached to the class. 
	 * @param visible True if the tags should be visible.
	 */
	@ActionMethod
	public void setShowTags(boolean visible) {
		// Toggles the tags. If tag symbols are already drawn for the selected member, or for the
		// class when no member line is selected, they are removed; otherwise they are drawn.
		ClassDiagram diagram = (ClassDiagram) getDiagram();
		ClassifierData cl = (ClassifierData) getClassifier();
		MemberInfo member = getSelection();
		List<TagSymbol> comments;
		if (member != null) {
			comments = diagram.findTags(member);
		} else {
			comments = diagram.findTags(cl);
		}
		if (comments.size() > 0) {
			diagram.removeAll(comments);
		} else {
			if (member != null) {
				diagram.showTags(this, member);	
			} else {
				diagram.showTags(this, cl);	
			}			
		}
		diagram.repaint();
	}

	public boolean setShowTagsIsEnabled () {
		ClassifierData cl = (ClassifierData) getClassifier();
		if (cl == null) return false;
		MemberInfo member = getSelection();
		if (member != null) {
			if (member.getTags().length > 0 ) return true;
			else return false;
		}
		else {
			if (cl.getTags().length > 0) return true;
			else return false;
		}
	}
	
	public boolean isShowTags() {
		ClassDiagram diagram = (ClassDiagram) getDiagram();
		if (diagram == null) return false;
		
		ClassifierData cl = (ClassifierData) getClassifier();
		if (cl == null) return false;
		
		MemberInfo member = getSelection();
		List<TagSymbol> comments;
		if (member != null) {
			comments = diagram.findTags(member);
		} else {
			comments = diagram.findTags(cl);
		}
		if (comments.size() > 0 ) return true;
		else return false;
	}
	
	/**
	 * This action generates a DAO class for the class 
	 * represented by the ClassSymbol.
	 * @throws JavaModelException if the class cannot be initialized.
	 */
	@ActionMethod
	public ClassifierSymbol newDAO() throws JavaModelException, IllegalStateException {
		ClassifierData cl = (ClassifierData) getClassifier();
		PersistentFactory factory = (PersistentFactory) cl.getCodeFactory();
		ClassifierData dao = factory.newDAO(cl);
		return drawDependantClass(dao);
	}

	
	public boolean newDAOIsEnabled() {
		ClassifierData cl = (ClassifierData) getClassifier();
		CodeFactory factory = cl.getCodeFactory();
		if (factory instanceof PersistentFactory) {
			if (((PersistentFactory) factory).newDAOIsEnabled(cl)) {
				return true;
			}		
		}
		return false;
	}

	/**
	 * This action generates a test class for for the class 
	 * represented by the ClassSymbol.
	 */
	@ActionMethod
	public ClassifierSymbol newUnitTest() {
		ClassifierData cl = (ClassifierData) getClassifier();
		AbstractFactory<?> factory =  (AbstractFactory<?>) cl.getCodeFactory();
		ClassifierData testClass = factory.newUnitTest(cl);
		return drawDependantClass(testClass);
	}

	
	public boolean newUnitTestIsEnabled() {
		ClassifierData cl = (ClassifierData) getClassifier();
		CodeFactory factory = cl.getCodeFactory();
		if (factory instanceof AbstractFactory) {
			if (((AbstractFactory<?>) factory).newUnitTestIsEnabled(cl)) {
				return true;
			}		
		}
		return false;
	}

	/**
	 * This action generates a test class for for the class 
	 * represented by the ClassSymbol.
	 */
	@ActionMethod
	public ClassifierSymbol newPersistentTest() {
		ClassifierData cl = (ClassifierData) getClassifier();
		PersistentFactory factory =  (PersistentFactory) cl.getCodeFactory();
		ClassifierData testClass = factory.newPersistentTest(cl);
		return drawDependantClass(testClass);
	}

	public boolean newPersistentTestIsEnabled() {
		ClassifierData cl = (ClassifierData) getClassifier();
		CodeFactory factory = cl.getCodeFactory();
		if (factory instanceof PersistentFactory) {
			if (((PersistentFactory) factory).newPersistentTestIsEnabled(cl)) {
				return true;
			}		
		}
		return false;
	}
	
	
	private ClassifierSymbol drawDependantClass(ClassifierData cl) {
		Symbol symbol = getDiagram().drawObject(cl);
		getDiagram().placeBeside(symbol,getBounds(),0,1);
		return (ClassifierSymbol) symbol;
	}

	@ActionMethod
	public void newQuery() {
		VariableData var = (VariableData) getSelectedAttribute();
		PersistentFactory factory = (PersistentFactory) var.getClassifier().getCodeFactory();
		factory.newQuery(var);
	}

	public boolean newQueryIsEnabled() {
		VariableData var = (VariableData) getSelectedAttribute();
		if (var == null) return false;
		CodeFactory factory = var.getClassifier().getCodeFactory();
		if (factory instanceof PersistentFactory) {
			if (((PersistentFactory) factory).newQueryIsEnabled(var)) {
				return true;
			}		
		}
		return false;
	}

	@ActionMethod (select=true)
	public void addTag(String value) {
		ClassifierData cl = (ClassifierData) getClassifier();
		CodeFactory factory = cl.getCodeFactory();
		int compartment = getSelectedCompartment();
		log.info("addTag(\""+value+"\"): cl="+cl.getNameStatic()+", factory="+factory+
				", selectedCompartment="+compartment);
		if (factory instanceof PersistentFactory) {
			PersistentFactory persistentFactory = (PersistentFactory) factory;
			// A negative compartment means nothing is selected, and the tag goes on the class. A
			// selection in the operation compartment adds nothing.
			if (compartment < 0 || compartment == CLASS_COMPARTMENT) {
				Tag tag = persistentFactory.addTag(cl,value);
				getDiagram().drawObject(tag);
			}
			else if (compartment == ATTRIBUTE_COMPARTMENT) {
				VariableData attr = (VariableData) getSelectedAttribute();
				Tag tag = persistentFactory.addTag(attr,value);
				getDiagram().drawObject(tag);
			}	
		}
	}

	/**
	 * Checks if the selected compartment can have any tag actions enabled.
	 * Called before drawing the menu for that compartment. 
	 */
	public boolean addTagIsEnabled() {
		ClassifierData cl = (ClassifierData) getClassifier();
		CodeFactory factory = cl.getCodeFactory();
		if (factory instanceof PersistentFactory) {
			PersistentFactory persistentFactory = (PersistentFactory) factory;
			int compartment = getSelectedCompartment();
			if (compartment < 0 || compartment == CLASS_COMPARTMENT) {
				return persistentFactory.addTagIsEnabled(cl);
			}
			else if (compartment == ATTRIBUTE_COMPARTMENT) {
				VariableData attr =  (VariableData) getSelectedAttribute();
				if (attr != null && persistentFactory.addTagIsEnabled(attr)) {
					return true;
				} else return false;
			}
		}
		return false;
	}
	
	/**
	 * The possible values for the selected compartment.  
	 */
	public List<String> addTagValues() {
		ClassifierData cl = (ClassifierData) getClassifier();
		CodeFactory factory = cl.getCodeFactory();
		if (log.isDebugEnabled()) log.debug("addTagValues: cl="+cl+
				", factory="+factory);
		if (factory instanceof PersistentFactory) {
			PersistentFactory persistentFactory = (PersistentFactory) factory;
			int compartment = getSelectedCompartment();
			if (log.isDebugEnabled()) log.debug("addTagValues: selectedCompartment="+compartment);
			if (compartment < 0 || compartment == CLASS_COMPARTMENT) {
				return persistentFactory.addTagValues(cl);
			}
			else if (compartment == ATTRIBUTE_COMPARTMENT) {
				VariableData attr = (VariableData) getSelectedAttribute();
				if (attr != null) return persistentFactory.addTagValues(attr);
			}
		}
		// Returns null when the factory is not persistent or no attribute is selected.
		return null;
		
	}
	
	
	
	public ClassifierSymbol newCompositeId() {
		ClassifierData cl = (ClassifierData) getClassifier();
		ClassifierData id = cl.newCompositeId();
		ClassDiagram diagram = (ClassDiagram) getDiagram();
		ClassSymbol symbol = (ClassSymbol) diagram.drawClassAndAssociations(id);
		diagram.placeBeside(symbol,getBounds(),0,1);
		return symbol;
	}

	public boolean newCompositeIdIsEnabled() {
		ClassifierData cl = (ClassifierData) getClassifier();
		return cl.newCompositeIdIsEnabled();
	}
	
	/**
	 * Select the name, attribute or operation on the line
	 * specified.
	 */
	
	@Override
	public void selectLine(int compNo, int lineNo) {
		// Only renamable classifiers allow line selection. In the class compartment the name line
		// is selected, whatever line was asked for.
		if (getClassifier() instanceof NameProperty) { 
			if (compNo==CLASS_COMPARTMENT) {
				select(compNo,classNameLine);
			} else if (compNo==ATTRIBUTE_COMPARTMENT ||
					compNo==OPERATION_COMPARTMENT) {
				if (getCompartmentSize(compNo) >0 ) {
					select(compNo,lineNo);
				}
			}
		}
	}
	

	@Override
	public TypeHandler typeLine(int compNo, int lineNo, int x) {
		Classifier cl = getClassifier();
		// Imported classes cannot be edited.
		if (cl == null || cl.isImported()) return null;
		
		if (compNo == CLASS_COMPARTMENT) {
			if (lineNo==classNameLine) return new EditName(true);
			else {
				// Other lines of the class compartment edit the stereotype, and only for a class
				// that already has one and is not designed code.
				if (cl.getStereotype() != null && ! cl.isDesignedCode()) {
					return new EditStereotype();
				}
				else return null;
			}
		} else if (compNo == ATTRIBUTE_COMPARTMENT) {
			Variable var = getAttributeOnLine(lineNo);
			if (var instanceof VariableData) {
				return new EditAttribute((VariableData) var, lineNo, true);
			}
			return null;
		} else if (compNo == OPERATION_COMPARTMENT) {
			Operation op = getOperationOnLine(lineNo);
			if (op instanceof OperationData) {
				return new EditOperation((OperationData) op, lineNo, true);
			}
			return null;
		}
		return null;
	}

	/**
	 * Return a TypeHandler for editing the name of the  
	 * class of this symbol. This class is used when the class has
	 * just been created, and the name needs to be initialized.
	 * @param pack The package to which the class/interface is added.
	 * @param className Initial (suggested) name of the class.
	 * @param iface true if this is interface, or false if it a class.
	 * @return The TypeHandler for the name.
	 */
	public TypeHandler initName(PackageData pack,String className, boolean iface) {
		return new EditInitialName(pack,className,iface);
	}

	/**
	 * Return a TypeHandler for editing the name of the  
	 * class of this symbol.
	 * @return The TypeHandler for the name.
	 */
	public TypeHandler typeName() {
		return new EditName(false);
	}

	/**
	 * Return a TypeHandler for editing an attribute. If the 
	 * attribute is not visible it is made visible. 
	 * @param attr The attribute that shall be edited.
	 * @return The TypeHandler for the attribute.
	 */
	public TypeHandler typeAttribute(VariableData attr) {
		if (!visibleAttributes.contains(attr)) {
			show(attr);
		}
		int lineNo = getAttributeLine(attr);
		if (lineNo < 0 ) throw new IllegalStateException("The attribute is not displayed in the class symbol");
		return new EditAttribute(attr, lineNo, false);
	}

	/**
	 * Return a TypeHandler for editing an operation. If the 
	 * operation is not visible it is made visible. 
	 * @param op The operation that shall be edited.
	 * @return The TypeHandler for the operation.
	 */
	public TypeHandler typeOperation(OperationData op) {
		if (!visibleOperations.contains(op)) {
			show(op);
		}
		int lineNo = getOperationLine(op);
		if (lineNo < 0 ) throw new IllegalStateException("The operation is not displayed in the class symbol");
		return new EditOperation(op, lineNo, false);
	}
	


	/**************************** Internal Methods  ************************************/
	
	private class EditInitialName extends TypeLine {
		private String orgName;
		private PackageData pack;
		private boolean iface;

		public EditInitialName(PackageData p,String className, boolean iface) {
			super(ClassSymbol.this, CLASS_COMPARTMENT,classNameLine);

			// Precondition: the classifier does not exist yet. setTextImpl creates it in pack as
			// an interface or a class, and only then attaches NameText.
			assert dataRef.getStatic()==null : "Classifier is already created";

			pack = p;
			orgName = className;		
			this.iface = iface;
			

			getDiagram().select(ClassSymbol.this);
		}

		@Override
		public String getText() {
			return orgName;
		};

		@Override
		public void setTextImpl(String s) throws NameException {
			ClassifierData cl = iface ? pack.createInterface(s) : pack.createClass(s);
			dataRef.set(cl);

			// NameText must be attached only once per symbol.
			assert nameSentry == null : "nameSentry already created";
			
			nameSentry = new NameText(cl);
			getDiagram().select(ClassSymbol.this);
		};
	}

	
	/**
	 * TypeHandler for editing the name of the class.
	 */

	private class EditName extends TypeLine {

		private boolean canUndo;
		
		public EditName(boolean inpUndo) {
			super(ClassSymbol.this, CLASS_COMPARTMENT,classNameLine);
			assert dataRef.getStatic() instanceof NameProperty : 
				"Cannot rename "+dataRef.getStatic().getClass().getName();
			canUndo = inpUndo;
			getDiagram().select(ClassSymbol.this);
		}

		@Override
		public String getText() {
			return getClassifier().getName();
		};

		@Override
		public void setTextImpl(String s) throws NameException {
			// An unchanged name returns early, so no undo command is recorded for it.
			if (s.equals(getClassifier().getName())) {
				return;
			}
			// With inpUndo the rename goes through UndoManager and can be undone. typeName passes
			// false and renames directly.
			if (canUndo) {
				UndoManager.getInstance().doCommand(
						new ChangeNameCommand(
								(NameProperty) getClassifier(),s));
			} else {
				((NameProperty) getClassifier()).setName(s);
			}
		}
	}


	/**
	 * Class that initializes and manages the name of the 
	 * class. It extends DerivedValue so that it can change
	 * name in reaction to a change in the class/interface.
	 *
	 */
	
	private class NameText extends DerivedValue {

		/** The Class that is updated by this property. */
		private Classifier cl;
		
		private boolean initializing;

		public NameText(Classifier cl) {
			super(ClassSymbol.this, "name");
			this.cl = cl;
			initializing = true;
			// initializing suppresses the repaint during the first evaluate inside start(). The
			// finally block resets it even if start throws.
			try {
				start();
			} finally {
				initializing = false;
			}
		}
		
		/**
		 * Evaluate the name and initialize the first compartment of
		 * the class.
		 */
		@Override
		protected void evaluate() {
			String name = cl.getName();

			String stereotypeText = null;
			
			// Interfaces show <<interface>> even when a stereotype is set.
			if (cl.isInterface()) {
				stereotypeText = "<<interface>>";
			} else if ( cl.getStereotype() != null) {
				stereotypeText = cl.getStereotype().getStereotypeText();
			}
			
			// With a stereotype, line 0 holds it and the name moves to line 1; classNameLine
			// records this for selection and editing. Without one, line 1 is cleared so that a
			// name left from an earlier evaluation does not remain.
			if (stereotypeText != null ) {
				classNameLine = 1;
				setText(CLASS_COMPARTMENT, 0, stereotypeText);
				setProperty(CLASS_COMPARTMENT, 0, "bold", false);
				setProperty(CLASS_COMPARTMENT, 0, "italic", false);
				setJustification(CLASS_COMPARTMENT, 0, Justification.CENTER);
			} else {
				classNameLine = 0;
				setText(CLASS_COMPARTMENT,1,null);
			}
			setText(CLASS_COMPARTMENT, classNameLine, name);
			setProperty(CLASS_COMPARTMENT, classNameLine, "bold", true);
			setProperty(CLASS_COMPARTMENT, classNameLine, "italic", cl.isAbstract() || cl.isInterface());
			setJustification(CLASS_COMPARTMENT, classNameLine, Justification.CENTER);
			
			if (!initializing) {
				repaint();
			}
		}
	}

	/**
	 * This type handler allows the user to type the name 
	 * of stereotype in any class/interface.
	 */

	protected class EditStereotype extends TypeLine {
		public EditStereotype() {
			super(ClassSymbol.this, CLASS_COMPARTMENT,1);
			assert dataRef.getStatic() instanceof ClassifierData : 
				"Cannot set stereotype of "+dataRef.getStatic().getClass().getName();

			// The edited line is 1, so it is created empty when the class compartment has only one
			// line.
			if ( getCompartmentSize(CLASS_COMPARTMENT) < 2 ) {
				setText(CLASS_COMPARTMENT,1,"");
			}
			classNameLine = 1;			
			getDiagram().select(ClassSymbol.this);
		}

		@Override
		public String getText() {
			Stereotype s = getClassifier().getStereotype();
			return s!=null ? s.getName() : "";
		};

		@Override
		public void setTextImpl(String s) throws NameException {
			ClassStereotype stereotype = new ClassStereotype(s, null);
			((ClassifierData) getClassifier()).setStereotype(stereotype);
		}		
	}

	
	protected abstract class EditMember extends TypeLine {
		protected MemberData theMember;
		private boolean canUndo;
		
		public EditMember(MemberData m, int compNo, int lineNo, boolean inpUndo) {
			super(ClassSymbol.this, compNo, lineNo);
			canUndo = inpUndo;
			
			// The line must be selected before the member is stored; the assertion checks that the
			// selected line holds this member.
			getDiagram().setSelection(ClassSymbol.this, compNo, lineNo);
			assert getSelectedData() == m : 
				"selectedData";
			theMember = m;
		}

		public abstract String getText();

		@Override
		public void setTextImpl(String s) throws NameException {
			// Undo
			SetCommand cmd = new SetCommand(theMember.nameTypeAndModifiers(),s);
			if (canUndo) {
				UndoManager.getInstance().addCommand(cmd);
			}
		};		
	}
		
	private class EditAttribute extends EditMember {
		
		public EditAttribute(VariableData m, int lineNo, boolean inpUndo) {
			super(m, ATTRIBUTE_COMPARTMENT,lineNo,inpUndo);
		}

		/**
		 * Return the attribute in the text form used for editing.
		 * @return the text for the attribute.
		 */
		@Override
		public String getText() {
			return attributeText((VariableData) theMember, true);
		}

	}
	
	private class EditOperation extends EditMember {
		
		public EditOperation(OperationData m, int lineNo, boolean inpUndo) {
			super(m, OPERATION_COMPARTMENT,lineNo,inpUndo);
		}

		/**
		 * Return the operation in the text form used for editing.
		 * @return the text for the operation.
		 */
		@Override
		public String getText() {
			return operationTextForEdit((Operation) theMember);
		}

	}
	
	
	/**
	 * Default initializer of text in the attribute and operation lists. The type is
	 * updated every time the variable changes. Therefore this class extends DerivedValue.
	 *  
	 */
	private abstract class MemberText extends DerivedValue {
		/** True while the text is being initialized. */
		protected boolean initializing = true;;

		
		protected MemberText(String name) {
			super(ClassSymbol.this, name);
		}
		
		/**
		 * The repaint is skipped while the constructor runs start(), which is the first
		 * evaluation.
		 */
		protected void setDirty() {
			if (!initializing) {
				repaint();
			}
		}
		
	}

	/**
	 * Default initializer of attributes list. The type is
	 * updated every time the variable changes. Therefore this class extends DerivedValue.
	 *  
	 */
	private class AttributeText extends MemberText {
		
		/** The variable that changes. */
		private Variable var;

		public AttributeText(Variable var) {
			super("attribute");
			this.var = var;
			start();
			initializing = false;
		}

		/**
		 * Initialize the line for this attribute.
		 */

		protected void evaluate() {
			int compNo = ATTRIBUTE_COMPARTMENT;
			int lineNo = getLineNo();
			// A hidden attribute keeps its AttributeText but draws nothing, because indexOf gives
			// -1.
			if (lineNo < 0) return;
			
			setText(compNo, lineNo, attributeText(var, false));
			setProperty(compNo, lineNo, "underline", var.isStatic());
			
			boolean selected = isSelected(compNo, lineNo);
			Color color = getStatusColor(var, selected);
			setPropertyColor(compNo,lineNo,"background-color",color);
			setDirty();
		}

		/**
		 * Get the line number of this attribute.
		 * @return the lineNo, or -1 if not drawn.
		 */
		
		private int getLineNo() {
			return visibleAttributes.indexOf(var);
		}

	}

	
	private Color getStatusColor(MemberInfo member,boolean selected) {
		if (!member.isOk()) {
			return DesignColors.getInstance().errorFill(selected);
		}
		return null;
	}
	
	
	/**
	 * Default initializer of operation list. The type is
	 * updated every time the operation definition changes.
	 *  
	 */
	private class OperationText extends MemberText {

		
		/** The operation that changes. */
		private Operation op;

		public OperationText(Operation op) {
			super("operation");
			this.op = op;
			start();
			initializing = false;
		}

		/**
		 * Initialize the line for this operation.
		 */

		protected void evaluate() {
			int lineNo = getLineNo();
			if (lineNo < 0) return;
			drawOperation(lineNo,op, true);
			setDirty();
		}

		/**
		 * Get the line number of this operation.
		 * @return the lineNo, or -1 if not drawn.
		 */
		
		private int getLineNo() {
			return visibleOperations.indexOf(op);
		}
	}

	/**
	 * All that is changed on the symbol is changed on the 
	 * classifier.
	 */
	
	@Override
	public Object[] getData() {
		return new Object[] {getClassifier()};
	}	
	
	@Override
	public Color fillColor(boolean sel) {
		return DesignColors.getInstance().fillColor(getClassifier(), sel, false );
	}
	

	/**
	 * This dynamic property checks if the class has new attributes
	 * that shall be shown according to the autoDisplay settings.
	 */
	
	private class DrawAttributes extends DerivedValue {

		public DrawAttributes() {
			super(ClassSymbol.this, "drawAttributes");
			start();
		}

		@Override
		protected void evaluate() {
			Classifier c = (Classifier) dataRef.get();
			if (c == null) return;

			int autoDisplay = autoDisplay2[0].get();
			// Starts as every visible attribute. Members that still pass the removal filter are
			// taken out below, so what remains are attributes deleted from the class or filtered
			// out. These are removed and the compartment is redrawn.
			HashSet<Variable> hideMembers = new HashSet<Variable>(visibleAttributes);
			for (Variable member: c.getVariables()) {
				
				if (shouldShowAttribute( member, autoDisplay) ) {
					if (!visibleAttributes.contains(member)) {
						show(member);
						if (!visibleAttributes.contains(member)) {
							log.warn(this+": Failed to show "+member);
						}
					} 
				} 
				// The removal filter is looser than the display mask. It ignores PUBLIC and always
				// accepts associations and unknown types, so a member shown by hand stays unless
				// it falls outside this wider set. Example: the default mask 289
				// (UNKNOWN_TYPE|NON_STATIC_MEMBERS|PUBLIC) gives (289|128|256)&~32 = 385. A
				// private association then stays visible, while a static attribute (4) is removed.
				int autoRemoveFilter = (autoDisplay | ASSOCIATIONS | UNKNOWN_TYPE) & ~PUBLIC; 
				if ( shouldShowAttribute( member, autoRemoveFilter) ) {
					hideMembers.remove(member);
				} 
				// Remove member if it is not visible.
				else if (visibleAttributes.contains(member)) {
					visibleAttributes.remove(member);	
					if (visibleAttributes.contains(member)) {
						log.warn(this+": Failed to hide "+member);
					}
				} 	
			}
			// Remove all that are not in the list of shall be shown.
			if (!hideMembers.isEmpty() ) {
				for (Variable var : hideMembers) {
					visibleAttributes.remove(var);
				}
				updateAttributes();
			}
			repaint();
		}
	}

	/**
	 * This dynamic property checks if the class has new operations
	 * that shall be shown according to the autoDisplay settings.
	 */
	
	private class DrawOperations extends DerivedValue {

		public DrawOperations() {
			super(ClassSymbol.this, "drawOperations");
			start();
		}

		@Override
		protected void evaluate() {
			Classifier c = (Classifier) dataRef.get();
			if (c == null) return;

			// Operations have no looser removal filter. Any visible operation that fails the
			// current mask is hidden here, even one that was shown explicitly.
			HashSet<Operation> hideMembers = new HashSet<Operation>(visibleOperations);

			int autoDisplay = autoDisplay2[1].get();
			for (Operation member: c.getOperations()) {
				if (shouldShowOperation( member, autoDisplay)) {
					if (!visibleOperations.contains(member)) { 
						show(member);
						if (!visibleOperations.contains(member)) {
							log.warn(this+": Failed to show "+member);
						}
					}
					hideMembers.remove(member);
				} else if (visibleOperations.contains(member)) {
					visibleOperations.remove(member);
					if (visibleOperations.contains(member)) {
						log.warn(this+": Failed to hide "+member);
					}
				}				
			}
			if (!hideMembers.isEmpty()) {
				for (Operation removed: hideMembers) {
					visibleOperations.remove(removed);
				}
				updateOperations();
			}
			repaint();
		}
	}

	/**
	 * Initialize the attribute table.
	 *
	 */
	
	private void initAttributes() {
		if (log.isDebugEnabled()) log.debug("initAttributes: autoDisplay="+autoDisplay2[0].getStatic());
		visibleAttributes.clear();
		int autoDisplay = autoDisplay2[0].get();
		Variable[] vars = getClassifier().getVariables();
		for (int i = 0; i < vars.length; i++) {
			Variable attr = vars[i];
			if (shouldShowAttribute( attr, autoDisplay)) {
				// Keeps each member on a single line even if the classifier lists it twice.
				if (!visibleAttributes.contains(attr)) {
					visibleAttributes.add(attr);
				}
			}
		}
	}

	/**
	 * Initialize the operation table.
	 *
	 */
	
	private void initOperations() {
		if (log.isDebugEnabled()) log.debug("initOperations: autoDisplay="+autoDisplay2[1].getStatic());
		visibleOperations.clear();
		
		int autoDisplay = autoDisplay2[1].get();
		Operation[] ops = getClassifier().getOperations();
		for (int i = 0; i < ops.length; i++) {
			Operation op = ops[i];
			if (shouldShowOperation( op, autoDisplay)) {
				if (!visibleOperations.contains(op)) {
					visibleOperations.add(op);
				}
			}
		}
	}
	
	
	/**
	 * Falls back to the classifier when no member line is selected.
	 */
	public Object getSelectedData() {
		MemberInfo selectedMember= getSelection();
		return selectedMember!=null ? selectedMember : getClassifier();
	}
	
	/**
	 * Get the selected attribute or operation in the class
	 * symbol.  
	 * @return The selected attribute or operation, or null.
	 */
	
	public MemberInfo getSelection() {
		int lineNo = getSelectedLine();
		if (lineNo < 0 ) return null;
		
		// Any other compartment, including the class name, yields null.
		switch (getSelectedCompartment()) {
		case ATTRIBUTE_COMPARTMENT: {
			return getAttributeOnLine(lineNo);
		}
		case OPERATION_COMPARTMENT: {
			return getOperationOnLine(lineNo);
		}
		default:
			return null;						
		}		
	}

	/**
	 * Create dynamic properties for autoDisplay and compartmentVisible
	 * attributes, and set their values from a given Appearance. 
	 * @param appearance
	 */
	private void initWhatToShow(Appearance appearance) {
		// Both member compartments start visible.
		compartmentVisible = new boolean[2];
		compartmentVisible[ATTRIBUTE_COMPARTMENT-1] = true;
		compartmentVisible[OPERATION_COMPARTMENT-1] = true;
		
		createAutoDisplay();
		autoDisplay2[0].set(appearance.displayAttributes);
		autoDisplay2[1].set(appearance.displayOperations);
		
		accessVisible = appearance.accessVisible;
		parametersVisible = appearance.parametersVisible;
	}
		
	
	/**
	 * The masks are written explicitly by the XStream converter as the "autoDisplay" attribute of
	 * each list.
	 */
	private void createAutoDisplay() {
		autoDisplay2 = new DynamicInt[] {
				new DynamicTransientInt(this, "autoDisplayAttributes"),
				new DynamicTransientInt(this, "autoDisplayOperations")
				};
	}

	@Override
	public void showCompartment(int compNo, boolean inp) {
		// compNo must be 1 or 2; any value other than ATTRIBUTE_COMPARTMENT reinitializes the
		// operations. Reinitializing rebuilds the list from the mask and drops members that were
		// shown by hand.
		compartmentVisible[compNo-1] = inp;
		super.showCompartment(compNo, inp);
		if (compNo == ATTRIBUTE_COMPARTMENT) {
			initAttributes();
		}
		else {
			initOperations();
		}
		
	}

	private void setAutoDisplay(int compNo, int inp) {
		autoDisplay2[compNo-1].set(inp);
	}

	int getAutoDisplay(int compNo) {
		return autoDisplay2[compNo-1].getStatic();
	}

	public void setAccessVisible(boolean inp) {
		accessVisible = inp;
	}
	
	public boolean isAccessVisible() {
		return accessVisible;
	}
	
	public void setParametersVisible(boolean inp) {
		parametersVisible = inp;
	}
	
	public boolean isParametersVisible() {
		return parametersVisible;
	}

	/**
	 * Select an attribute or operation. 
	 * @param member
	 */
	
	public void selectMember(MemberInfo member) {
		if (member instanceof Variable) {
			select(ATTRIBUTE_COMPARTMENT,getAttributeLine((Variable) member));
		} else if(member instanceof Operation) {
			select(OPERATION_COMPARTMENT,getOperationLine( (Operation) member) );
		}
	}
	
	/**
	 * Show an operation or attribute in a text line in 
	 * the compartment. The member is normally hidden,
	 * and is shown to reveal some error. If it is already
	 * visible the text is changed.  
	 * @param member
	 * @return the line number of the member, or -1 if nothing
	 * 	was displayed.
	 */
	public int show(MemberInfo member) {
		// Members of another classifier are refused with -1.
		if (member.getClassifier() != dataRef.getStatic()) return -1;
		if (member instanceof Variable) {
			// Attributes are not checked against the autoDisplay mask here, so an attribute can be
			// shown by hand even when the mask would not list it.
			if (!visibleCompartment(ATTRIBUTE_COMPARTMENT)) return -1;
			if (!visibleAttributes.contains(member)) {
				// The attribute must be in the list before AttributeText is created, because its
				// evaluate finds its line by index and draws nothing at -1.
				visibleAttributes.add((Variable) member);
				AttributeText text = new AttributeText((Variable) member);
				return text.getLineNo();
			} else {
				return visibleAttributes.indexOf(member);
			}
		} else if (member instanceof Operation) {
			// Unlike attributes, an operation is shown only if the autoDisplay mask admits it.
			// Otherwise -1 is returned, and typeOperation then throws IllegalStateException.
			int autoDisplay = autoDisplay2[1].get();
			if (!shouldShowOperation((Operation) member, autoDisplay)) {
				return -1;
			} 
			if (!visibleCompartment(OPERATION_COMPARTMENT)) return -1;
			if (!visibleOperations.contains(member)) {
				visibleOperations.add((Operation) member);
				OperationText text = new OperationText((Operation) member);
				return text.getLineNo();
			} else {
				return visibleOperations.indexOf(member);
			}
		} else throw new ClassCastException(member.getClass().getName());		
	}
	

	/**
	 * Show all possible attributes in the diagram.
	 */
	@ActionMethod
	public void setShowAttributes(boolean visible) {
		// Clearing first drops members shown by hand; showCompartment refills the list from the
		// autoDisplay mask.
		visibleAttributes.clear();
		showCompartment(ATTRIBUTE_COMPARTMENT,visible);
		repaint();
	}

	public boolean isShowAttributes() {
		return compartmentVisible[0];		
	}

	@ActionMethod
	public void setShowOperations(boolean visible) {
		visibleOperations.getStatic().clear();
		showCompartment(OPERATION_COMPARTMENT,visible);
		repaint();
	}
	
	public boolean isShowOperations() {
		return compartmentVisible[1];		
	}
	
	public void setAttributeVisible(Variable member, boolean visible) {
		if (visible) {
			show(member);
		} else {
			hide(member);
		}
	}
	
	public boolean getAttributeVisible(Variable member) {
		return visibleAttributes.contains(member);
	}

	public void setOperationVisible(Operation member, boolean visible) {
		if (visible) {
			show(member);
		} else {
			hide(member);
		}		
	}
	
	public boolean getOperationVisible(Operation member) {
		return visibleOperations.contains(member);
	}
	
	/**
	 * Make the list of operations specified visible. All
	 * other operations are hidden.
	 * @param ops The visible operations.
	 */
	
	public void showOperations(List<Operation> ops) {
		// The list is replaced as given, without consulting the mask. DrawOperations hides entries
		// the mask rejects when it next evaluates.
		visibleOperations.clear();
		visibleOperations.addAll(ops);
		updateOperations();
	}
	
	
	/**
	 * Hide an operation or attribute in the compartment. If it is 
	 * already hidden this has no effect.   
	 * @param member The operation or attribute to hide.
	 * @return True if the parameter was visible.
	 */
	public boolean hide(MemberInfo member) {
		if (member instanceof Variable) {
			if (visibleAttributes.contains(member)) {
				// A redraw is needed because the lines below the removed member move up.
				visibleAttributes.remove(member);
				updateAttributes();
				return true;
			} else {
				return false;
			}
		} else if (member instanceof Operation) {
			if (visibleOperations.contains(member)) {
				visibleOperations.remove(member);
				updateOperations();
				return true;
			} else {
				return false;
			}
		} else {
			throw new ClassCastException(member.getClass().getName());
		}	
	}

	
	
	/**
	 * Check if an atribute shall be shown on a ClassSymbol with the
	 * given autoDisplay mask set.  
	 * @param var
	 */
	
	private boolean shouldShowAttribute(Variable var,int autoDisplay) {
		// A hidden compartment admits nothing, so initAttributes empties the list when the
		// compartment is turned off.
		if (!compartmentVisible[ATTRIBUTE_COMPARTMENT-1]) return false;
		
		int memberType = attributeType(var);

        // PUBLIC is a filter, not a member type. When it is in the mask, any access other than
        // "public" is rejected before the type bit is tested.
        String access = var.getAccessString();	  

        if (log.isDebugEnabled()) log.debug("shouldShowAttribute: Variable "+var.getName()
        		+": memberType="+memberType+
        		", access="+access);
        
        
        // Only Public attributes are shown ?
        if ( (autoDisplay&PUBLIC) != 0 && !"public".equals(access) ) return false;
        if ( (autoDisplay&memberType) != 0 ) return true;
        else return false;
	}

	/**
	 * Check if an operation shall be shown on a ClassSymbol with the
	 * given autoDisplay mask set.  
	 * @param op
	 */
	
	private boolean shouldShowOperation(Operation op,int autoDisplay) {
		if (!compartmentVisible[OPERATION_COMPARTMENT-1]) return false;
		
		boolean shouldShowOperation = false;
		int memberType = operationType(op);
		String access = op.getAccessString();
		
		// Same rule as for attributes. Example: the default operation mask 37
		// (NON_STATIC_MEMBERS|PUBLIC|STATIC_MEMBERS) hides a public toString (UTILITIES, 16) and a
		// public getter whose field exists (ACCESS_METHODS, 2).
		if ( (autoDisplay&PUBLIC) != 0 && !"public".equals(access) ) 
			shouldShowOperation = false;
		else if ( (autoDisplay&memberType) != 0 ) 
			shouldShowOperation = true;
		
		if (log.isDebugEnabled()) log.debug("shouldShowOperation("+op.getNameStatic()+","+autoDisplay+")"+
        		": memberType="+memberType+
        		", access="+access+"; return "+shouldShowOperation);

        return shouldShowOperation;
	}
		
	
	
	/**
	 * Returns an integer describing the type of attribute. This code is used 
	 * for the autoDisplay attribute. 
	 * @param member
	 * @return the attribute type flag.
	 */
	
	public static int attributeType(Variable member){
		// The order of the tests sets the precedence. A non-attribute type is an association when
		// its type is a Classifier, or unknown otherwise, before the id and static tests. An id
		// attribute counts as ID_ATTRIBUTES even if it is static.
		if (! member.isAttributeType()  ) {
			if (member.getType() instanceof Classifier) return ASSOCIATIONS;
			else return UNKNOWN_TYPE;
		}
		else if (VariableStereotype.ID.equals(member.getStereotype()) ) {
			return ID_ATTRIBUTES;
		} else if (member.isStatic()) {
			return STATIC_MEMBERS;
		} else {
			return NON_STATIC_MEMBERS;
		}
	}

	/**
	 * Returns an integer describing the type of operation. This code is used 
	 * for the autoDisplay attribute. 
	 * @param member
	 * @return the operation type flag.
	 */
	
	private static int operationType(Operation member){
		// Constructors and static methods are classified before access methods. A getter or setter
		// counts as ACCESS_METHODS only if the class has a variable with its property name;
		// otherwise it falls through to the name test.
		if (member.isConstructor()) {
			return CONSTRUCTORS;
		} else if (member.isStatic()) {
			return STATIC_MEMBERS;
		}  else if (member.getAccessMethodType() != 0 ){
			String varName = member.getPropertyName();
			Variable var = member.getClassifier().findVariable( varName );
			if (var != null ) {
				return ACCESS_METHODS;
			}
		} 
		String name = member.getName();
		// Only these three names count as UTILITIES. Every other operation that is not a
		// constructor, static or an access method is NON_STATIC_MEMBERS.
		if (name.equals("toString") || name.equals("equals") || name.equals("hashCode") ) {
			return UTILITIES;
		} else {
			return NON_STATIC_MEMBERS;
		}
	}
	
	
	
	
	/**
	 * Draw all visible attributes in the attributes compartment.
	 */

	private void updateAttributes() {
		// The whole compartment is cleared and redrawn because removing a member shifts the line
		// of every member after it.
		clearCompartment(ATTRIBUTE_COMPARTMENT);
		
		for (int i = 0; i < visibleAttributes.size(); i++) {
			Variable var = visibleAttributes.get(i);			
			drawAttribute(i, var);
		}		
	}		

	private void drawAttribute(int lineNo, Variable attr) {
		setText(ATTRIBUTE_COMPARTMENT, lineNo, attributeText(attr, false));
		setProperty(ATTRIBUTE_COMPARTMENT, lineNo, "underline", attr.isStatic());
	}

	public List<Variable> getAttributes() {
		return Collections.unmodifiableList(visibleAttributes);
	}
	
	public Variable getAttributeOnLine(int no) {
		// A line past the end gives null.
		if (visibleAttributes.size() <= no) return null;
		return visibleAttributes.get(no);
	}

	private int getAttributeLine(Variable attr) {
		return visibleAttributes.indexOf(attr);
	}

	public Variable getSelectedAttribute() {
		if (getSelectedCompartment() != ATTRIBUTE_COMPARTMENT) return null;
		int line = getSelectedLine();
		if (line>= 0 && line < visibleAttributes.size()) {
			return visibleAttributes.get(line);
		} else {
			return null;
		}
	}
	
	
	
	/**
	 * Draw all visible operations in the operations compartment.
	 */

	public void updateOperations() {
		// Cleared and redrawn for the same reason: line numbers are list indexes and shift when a
		// member is removed.
		clearCompartment(OPERATION_COMPARTMENT);

		for (int i = 0; i < visibleOperations.size(); i++) {
			Operation op = visibleOperations.get(i);
			drawOperation(i,op,true);
		}		
	}

	/**
	 * An array code replaces the multiplicity. Otherwise the multiplicity is shown in brackets
	 * only when it differs from the default for the type.
	 */
	private String memberTypeString(MemberInfo member) {
		StringBuffer buf = new StringBuffer();
		String typeName = member.getTypeName();
		buf.append(typeName);
		if (member.getArrayCount() > 0) {
			buf.append(member.getArrayCode());
		} else {
			String mult = member.getMultiplicity();
			String defaultMult = MemberData.multiplicityOf(member.getType());
			if (mult!=null && !mult.equals(defaultMult) ) {
				buf.append("[").append(mult).append("]");
			}
		}
		return buf.toString();
	}
	/**
	 * Return the attribute in a text form as type name
	 * @return the text for the attribute.
	 */
	private String attributeText(Variable var, boolean edit) {
		// The edit form adds modifiers and leaves out the stereotype. The display form shows
		// static by underlining instead of a modifier. Layout: access, modifiers, type, space,
		// name, "=initial value", " <<stereotype>>".
		StringBuffer buf = new StringBuffer();

		String access = var.getUMLAccessString();
		if (access != null) {
			buf.append(access);
		}
		
		if (edit) {
			String mods = modifiersText(var);
			assert mods != null : "modifiers";
			buf.append(mods);
		}
		
		String type = memberTypeString(var);
		assert type != null : "type";
		buf.append(type).append(" ");

		String name = var.getName();
		assert name != null : "name";
		buf.append(name);
		
		String initialValue = var.getInitialValue();
		if (initialValue != null) {
			buf.append("=").append(initialValue);
		}
		
		Stereotype stereotype = var.getStereotype();
		if (!edit && stereotype != null) {
			buf.append(" ").append("<<").append(stereotype.getName()).append(">>");
		}
		
		return buf.toString();
	}

	/**
	 * Returns a text representing the modifiers of this member.
	 * @return the modifiers, each followed by a space.
	 */
	
	private String modifiersText(MemberInfo m) {
		// Returns an empty string when there are no modifiers. Each modifier ends with a space, so
		// the type can be appended directly.
		String mod = "";
		if(m instanceof Operation) {
			if (((Operation) m).isAbstract()) {
				mod += "abstract ";
			}
		}
		if (m.isStatic()) {
			mod += "static ";
		}
		if (m.isFinal()) {
			mod += "final ";
		}
		return mod;
	}
	

	/**
	 * Return the operation with modifiers, parameters and exceptions
	 * for editing.
	 * @return the text for the operation.
	 */
	
	private String operationTextForEdit(Operation op) { 
		return operationText(op, true, true, true, false);
	}


	/**
	 * Return the operation in a text form name(type,type,...) with
	 * its stereotype, for display.
	 * @return the text for the operation.
	 */
	
	private String operationTextForRead(Operation op, boolean drawParameters) { 
		return operationText(op, drawParameters, false, false, true);
	}

	private String operationText(Operation op, boolean drawParameters, boolean drawExceptions,
			boolean drawModifiers, boolean drawStereotype) {
		StringBuffer buf = new StringBuffer();;
		buf.append(op.getUMLAccessString());

		if (drawModifiers) {
			buf.append(modifiersText(op));	
		}

		buf.append( memberTypeString(op) ).append(" ");
		
		// Constructors are listed under the class name.
		String opName = (op.isConstructor())? op.getClassifier().getName() : op.getName();
		buf.append(opName);

		Variable[] parameters = op.getParameters();

		buf.append('(');
		// With parameters hidden, a non-empty list shows as "(...)" and an empty one as "()".
		if (drawParameters) {
			for (int i = 0; i < parameters.length; i++) {
				Variable param = parameters[i];
				if (i>0) buf.append(',');
				buf.append( memberTypeString(param) );
				buf.append(' ').append(param.getName());
			}	
		} else if (parameters.length > 0) {
			buf.append("...");
		}
		
		buf.append(')');
		
		Stereotype stereotype = op.getStereotype();
		if (drawStereotype && stereotype != null) {
			buf.append(" ").append("<<").append(stereotype.getName()).append(">>");
		}
		
		if (drawExceptions) {
			List<TypeRef> exceptions = op.getThrows();
			if (exceptions.size() > 0) {
				buf.append(" throws ");
				for (int i = 0; i < exceptions.size(); i++) {
					if (i>0) buf.append(", ");
					buf.append(exceptions.get(i) .getName());
				}
			}
		}
		return buf.toString();
	}
	

	/**
	 * Draw an operation for an operation of a classifier.
	 * @param op
	 */
	
	private void drawOperation(int lineNo, Operation op, boolean stateOk) {
		int compNo = OPERATION_COMPARTMENT;
		boolean drawParameters = isParametersVisible();
		String text = operationTextForRead(op, drawParameters);
		// A line longer than MAX_LENGTH (40) is built once more with "..." in place of the
		// parameters. The shorter text is used even if it still exceeds 40.
		if (text.length() > MAX_LENGTH && drawParameters ) {
			text = operationTextForRead(op, !drawParameters); // try once more without parameters
		}
		setText(compNo, lineNo, text);
		setProperty(compNo, lineNo, "underline", op.isStatic());
		setProperty(compNo, lineNo, "italic", op.isAbstract() || op.getClassifier().isInterface() );

		boolean selected = isSelected(compNo, lineNo);
		Color color = getStatusColor(op, selected);
		setPropertyColor(compNo,lineNo,"background-color",color);
	}


	public List<Operation> getOperations() {
		return Collections.unmodifiableList(visibleOperations);
	}
	
	public Operation getOperationOnLine(int num) {
		if (visibleOperations.size() <= num) return null;
		return visibleOperations.get(num);
	}
	
	private int getOperationLine(Operation op) {
		return visibleOperations.indexOf(op);
	}

	
	public Operation getSelectedOperation() {
		if (getSelectedCompartment() != OPERATION_COMPARTMENT) return null;
		int selectedOp = getSelectedLine();
		// A line out of range gives null.
		if (selectedOp >=0 && selectedOp < visibleOperations.size()) {
			return visibleOperations.get(selectedOp);
		} else {
			return null;
		}
	}
	
	/**
	 * Set the selected state of the symbol. Selecting the symbol
	 * selects the class name line.
	 */
	
	@Override
	public void setSelected(boolean in) {
		// Selecting the symbol selects its name line instead.
		if (in) { 			
			select(CLASS_COMPARTMENT,classNameLine);			
		} else {
			super.setSelected(in);
		}
	}	

	/**
	 * Returns the absolute position of an attribute or operation on 
	 * a diagram. 
	 * @param member An Operation or Variable
	 * @return the position of the member line.
	 */
	
	public Point getMemberLocation(MemberInfo member) {
		if (member instanceof Variable) {			
			return getLinePos(ATTRIBUTE_COMPARTMENT, getAttributeLine( (Variable) member));
		} else if (member instanceof Operation) {
			return getLinePos(OPERATION_COMPARTMENT, getOperationLine( (Operation) member));			
		} else {
			throw new IllegalArgumentException("Not a Variable or Operation: "+member);
		}
	}

	/**********************  Xstream ************************/

	
	/**
	 * Class that gets all variables of this classSymbol when they are ready. 
	 */	

	private class GetVariablesWhenReady implements ProjectElementRef {
		
		/** List of names of the variables. */
		private ArrayList<String> names = new ArrayList<String>();
		
		
		public GetVariablesWhenReady(String tag,XStreamReader in) {
			while( in.moveDownOptional(ATTRIBUTE) ) { 
				String name = in.getValue();
				in.endElement();
				names.add(name);
			}
			ProjectElementResolver.instance.resolveLater(this);
		}

		/**
		 * Names that no longer match a variable of the class are logged and dropped, so a renamed
		 * attribute leaves the visible list. The whole list is replaced by one set call.
		 */
		public void resolve(Object context) {
			Project project = (Project) context;

			ArrayList<Variable> list = new ArrayList<Variable>();
			for (String name : names) {
				Classifier cl = getClassifier();
				if (cl == null) {
					throw new IllegalStateException("class is not resolved yet");
				}
				Variable attr = cl.findVariable(name);						
				if (attr != null) { 
					list.add(attr);
				} else {
					log.warn("Attribute '"+name+"' not found in class "+cl.getNameStatic());
				}
			}		
			visibleAttributes.set(list);			
		}			
	}
		
	/**
	 * Class that gets all operations of this classSymbol when they are ready. 
	 */	
	
	private class GetOperationsWhenReady implements ProjectElementRef {
		
		/** List of signatures of the operations. */
		private ArrayList<String> signatures = new ArrayList<String>();
		
		
		public GetOperationsWhenReady(String tag,XStreamReader in) {
			while(in.moveDownOptional(OPERATION)) {
				String signature = in.getValue();
				in.endElement();
				signatures.add(signature);
			}
			ProjectElementResolver.instance.resolveLater(this);
		}

		/**
		 * Operations are matched by the full signature written by marshal, so a changed parameter
		 * type drops the operation from the visible list with a warning.
		 */
		public void resolve(Object context) {
			Project project = (Project) context;

			ArrayList<Operation> list = new ArrayList<Operation>();
			for (String signature : signatures) {
				Classifier cl = getClassifier();
				if (cl == null) {
					throw new IllegalStateException("class is not resolved yet");
				}
				Operation op = cl.findOperation(signature);						
				if (op != null) { 
					list.add(op);
				} else {
					log.warn("Operation '"+signature+"' not found in class "+cl.getNameStatic());
				}
			}		
			visibleOperations.set(list);			
		}			
	}

}
