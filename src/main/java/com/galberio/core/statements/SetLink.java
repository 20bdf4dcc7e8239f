/*
 * Records setting or removing one link of an association between two modelled objects. It holds
 * the source, the new target and the previous target so the change can be drawn, undone and turned
 * into Java; a null target means removal. Factory methods build it from object references or from
 * an existing link symbol. drawIn finds the source symbol and any previous link, removes that
 * previous link, then creates or reconnects a link to the target symbol. undoDraw removes the new
 * link and restores the previous one if its target is still shown. generateCode emits add/remove
 * calls for collections or a set statement otherwise, plus a second statement for the inverse
 * association when there is one.
 */
package com.galberio.core.statements;

import com.galberio.codegen.ASTUtil;
import com.galberio.codegen.GenerateJava;
import com.galberio.codegen.GenerateStatement;
import com.galberio.core.ObjectAssociation;
import com.galberio.core.ObjectRef;
import com.galberio.core.Operation;
import com.galberio.core.TypeRef;
import com.galberio.core.Value;
import com.galberio.core.ValueRef;
import com.galberio.core.Variable;
import com.galberio.core.VariableData;
import com.galberio.core.VariableType;
import com.galberio.dynamic_util.Validator;
import com.galberio.objects.LinkSymbol;
import com.galberio.objects.ObjectDiagram;
import com.galberio.objects.ObjectSymbol;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Statement;

public class SetLink extends BasicStatement {

    private static final Logger log = Logger.getLogger(SetLink.class);

    private Variable assoc;
    private ObjectRef from;
    private ObjectRef to;
    /**
     * Target before this statement; for a removal it is the object being unlinked. For a single
     * association drawIn can overwrite it from the diagram.
     */
    private ObjectRef prev;
    /**
     * The four symbol fields are transient; after deserialization they are null and drawIn looks
     * the symbols up again.
     */
    private transient LinkSymbol link;
    private transient ObjectSymbol fromSymbol;
    private transient ObjectSymbol toSymbol;
    private transient LinkSymbol prevLink;
    /**
     * When set, getCreatedVariable reports the association as a variable this statement creates.
     */
    private boolean createsVariable = false;
    public SetLink() {
        
    }

    public static SetLink createSetLink(ObjectRef fromObject, Variable assoc, ObjectRef toObject) {
    	if (toObject==null) 
    		throw new IllegalArgumentException("toObject is null");
    	// No previous target is given; for a single association drawIn finds the replaced link and
    	// fills it in.
    	SetLink setLink = new SetLink(fromObject, assoc, toObject, null);
    	return setLink;
    }

    public static SetLink createRemoveLink(ObjectRef fromObject, Variable assoc, ObjectRef oldObject) {
        if (oldObject==null)
            throw new IllegalArgumentException("oldObject is null");
        SetLink setLink = new SetLink(fromObject, assoc, null, oldObject);
        return setLink;
    }
    
    public static SetLink createSetLink(LinkSymbol inpLink) {
        ObjectSymbol fromSym = (ObjectSymbol)inpLink.getEnd(0);
        Validator.checkNotNull(fromSym, "from symbol");
        ObjectSymbol toSymbol = (ObjectSymbol)inpLink.getEnd(1);
        Validator.checkNotNull(toSymbol, "to symbol");
        
        // Both symbols were checked above, so toValue is null only when the target symbol itself
        // has no value.
        Value toValue = (toSymbol!= null) ? toSymbol.getValue() : null;
        
        Variable assoc = inpLink.getVariable();
        SetLink setLink = new SetLink(fromSym.getObjectRef(), assoc, toSymbol.getObjectRef(), null);
        
        setLink.link = inpLink;
        setLink.prevLink = null;
        setLink.fromSymbol = fromSym;
        setLink.toSymbol = (ObjectSymbol) inpLink.getTo();
        
        assert setLink.from == fromSym.getObjectRef();
        assert setLink.from.getValue() == fromSym.getValue();
        assert setLink.to == toSymbol.getObjectRef();
        assert setLink.link == inpLink;
        
        // With a target value, the given link symbol is reused and reattached to the target;
        // otherwise it is dropped so drawIn creates a fresh link.
        if (toValue != null)
        	setLink.connectLinkTo(toSymbol);
        else
        	setLink.link = null;
        
        // The previous target is taken from the link's current end; if that is already the new
        // target, it is cleared so nothing is treated as replaced or removed for it.
        setLink.prev = inpLink.getToObject();
        if (setLink.prev == setLink.to) {
            log.warn("Ignoring prevValue");
            setLink.prev = null;
        }
        return setLink;
    }

    public static SetLink createRemoveLink(LinkSymbol inpLink) {
        ObjectSymbol fromSym = (ObjectSymbol)inpLink.getEnd(0);
        Variable assoc = inpLink.getVariable();
        // The link's current target becomes the previous value, and the link itself becomes
        // prevLink, so drawIn removes it and undoDraw puts it back.
        SetLink setLink = new SetLink(fromSym.getObjectRef(), assoc, null, inpLink.getToObject());
        
        setLink.link = null;
        setLink.prevLink = inpLink;
        setLink.fromSymbol = fromSym;
        setLink.toSymbol = null;
        
        assert setLink.from == fromSym.getObjectRef();
        assert setLink.from.getValue() == fromSym.getValue();
        assert setLink.link == null;
        
        return setLink;
    }

    /**
     * Source and association are required; the new and previous targets may each be null.
     */
    public SetLink(ObjectRef from, Variable assoc, ObjectRef value, ObjectRef prevValue) {
        if (from == null)
            throw new NullPointerException("from");
        if (assoc == null)
            throw new NullPointerException("assoc");
        this.assoc = assoc;
        this.from = from;
        to = value;
        prev = prevValue;
    }

	public String getTypeText() {
        return "set";
    }

    public Variable getVariable() {
        return assoc;
    }

	public String getRoleName() {
        return assoc.getName();
    }

	public String getMultiplicity() {
        return assoc.getMultiplicity();
    }

    public void setCreatingVariable(boolean inp) {
        createsVariable = inp;
    }
    
    public Variable getCreatedVariable() {
        return createsVariable ? assoc : null;
    }
    public String getObjectName() {
        return assoc.getName();
    }

    public String getFromName() {
        return from.getName();
    }

    @Override
	public String getName() {
        // A null target marks the statement as a removal, which also decides add versus remove in
        // generated code.
        if (to==null) return "delete link";
        return "set link";
	}

    public String getToName() {
        if (to!=null) return to.getName();
        return "null";
    }

    public ObjectRef getFrom() {
        return from;
    }

    public ObjectRef getTo() {
        return to;
    }


    public ObjectRef getPrev() {
        return prev;
    }

    public ObjectSymbol getFromSymbol() {
        return fromSymbol;
    }

    public ObjectSymbol getToSymbol() {
        return toSymbol;
    }

    public LinkSymbol getLinkSymbol() {
        return link;
    }

    @Override
	public void drawIn(ObjectDiagram diagram) {
        // Symbols are resolved lazily from the diagram when a factory did not supply them.
        if (fromSymbol==null)
            fromSymbol = diagram.findObjectSymbol(from);        
        if (prevLink == null)
            findPrevLink(diagram);
        // The previous link is removed only while it is on the diagram.
        if (prevLink !=null && diagram.contains(prevLink))
            diagram.remove(prevLink);
        
        // For a removal nothing more is drawn once the previous link is gone.
        if (to != null) {
            if (toSymbol==null)
                toSymbol = diagram.findObjectSymbol(to);
            assert toSymbol != null : "ObjectSymbol "+to;
            if (toSymbol == null)
                throw new RuntimeException("Did not find object symbol "+to.getName());

            // Without a link symbol a new one is built from the two symbols; an existing one is
            // reconnected and re-added only if missing.
            if (link==null) {
                link = new LinkSymbol(fromSymbol, toSymbol, assoc);
                assert to.equals(link.getToObject()) : to+" != "+link.getToObject();
                diagram.add(link);
            } else { 
                connectLinkTo(toSymbol);
                assert to.equals(link.getToObject()) : link.getToObject() +" != "+to;
                if (!diagram.contains(link))
                    diagram.add(link);
            }
        }
            
        assert link == null || to.equals(link.getToObject()) : link.getToObject()+" != "+to;
    }

    /**
     * For a single association, any other link from the source with the same association object is
     * the one being replaced; the last match wins and its target becomes prev. For a multiple
     * association, a link is found only on removal, by matching prev, which both removal factories
     * ensure is set.
     */
    private void findPrevLink(ObjectDiagram diagram) {
        List<LinkSymbol> links = diagram.findLinksFrom(fromSymbol);
        Iterator<LinkSymbol> i = links.iterator();
        while (i.hasNext()) {
            LinkSymbol aLink = i.next();
            
            if (assoc.isSingle()) {
                // Skips this statement's own link so it is not mistaken for the link it replaces.
                if (aLink == this.link) continue;
                if (aLink.getVariable()==assoc) {
                    prevLink = aLink;
                    prev = aLink.getToObject();
                }
            } else {
                if (to == null && prev.equals(aLink.getToObject()))
                    prevLink =aLink;
            }
        }
    }

    @Override
	public void undoDraw(ObjectDiagram diagram) {
        if (link != null)
            diagram.remove(link);
        // The previous link is restored only if its target symbol is still on the diagram and the
        // link is not already there.
        if (prevLink != null && diagram.contains(prevLink.getEnd(1))
                && !diagram.contains(prevLink))
            diagram.add(prevLink);
    }

    /**
     * Moves end 1 of the link onto the symbol; if the final point does not fall inside the symbol,
     * the end is snapped to the symbol's centre.
     */
    private void connectLinkTo(ObjectSymbol toSymbol) {
        link.setEnd(1, toSymbol);
        // Ensure connect is succesfull
        int lastPoint = link.getNumPoints() - 1;
        if (!toSymbol.isAt(link.getPointX(lastPoint), link.getPointY(lastPoint)))
            link.setEnd(1, toSymbol.getCenterX(), toSymbol.getCenterY());
    }
    /**
     * When the association has an inverse, a second statement sets it from the other side, with
     * the ends swapped and no previous value. A removal instead removes the back reference from
     * the previous object.
     */
    @Override
    public GenerateJava[] generateCode() {
        // For example, with inverse role y, setting a.x = b also yields b.y = a. Removing c from
        // a.x calls generateJava(y, c, null, a), which removes a from c.
        GenerateJava generate = generateJava(assoc, from, to, prev);
        VariableData inverseAssoc = assoc.getInverse();
        if (inverseAssoc != null) {
            GenerateJava generateInverse = (to != null)
                    ? generateJava(inverseAssoc, to, from, null)
                    : generateJava(inverseAssoc, prev, null, from);
            return new GenerateJava[] {generate, generateInverse};
        }
        return new GenerateJava[] {generate};
    }
    private static GenerateJava generateJava(final Variable assoc, final ObjectRef from, final ObjectRef to, final ObjectRef prev) {
        Validator.checkNotNull(assoc, "assoc");
        // Collections are changed by calling add or remove on the collection reached through the
        // association from the source.
        if (assoc.isCollection()) {
            if (log.isDebugEnabled())
                log.debug("generateCode: "+assoc+" is collection");
            return new GenerateStatement() {
                @Override
				protected Statement generateStatement() {
                    ObjectRef collectionObject = new ObjectAssociation(from, assoc);
                    String methodName;
                    if (to != null)
                        methodName = "add";
                    else
                        methodName = "remove";
                    // The argument is the new target when adding and the previous target when
                    // removing.
                    ValueRef value = to != null ? to : prev;
                    Expression paramValue = ASTUtil.buildVariableExpression(ast(), value);
                    MethodInvocation invocation = ASTUtil.buildMethodInvocation(ast(), collectionObject,
                            methodName, paramValue);
                    return ast().newExpressionStatement(invocation);
                }
            };
        }
        return new GenerateStatement() {


            @Override
			protected Statement generateStatement() {
                // Non-collection associations delegate to the association's variable type, passing
                // both the new and the previous target as expressions.
                Expression toValue = ASTUtil.buildVariableExpression(ast(), to);
                Expression prevValue = ASTUtil.buildVariableExpression(ast(), prev);
                VariableType variableType = assoc.variableType();
                return variableType.buildSetCode(this.ast(), from, toValue, prevValue);
            }
        };
    }

    /**
     * Chooses the accessor index by case: 2 for a single association, 3 when adding, 4 when
     * removing.
     */
    private Operation getAccessor() {
		if (assoc.isSingle()) 
		    return assoc.getAccessor(2);
		if (to != null)
			return assoc.getAccessor(3);
		// remove
	    return assoc.getAccessor(4);
	}

    @Override
	public List<TypeRef> getThrows() {
        // Collection associations always use the default exception list; accessor exceptions apply
        // only to the other cases.
        if (assoc.isCollection())
        	return super.getThrows();
        
        Operation accessor = getAccessor();
        if (accessor!=null)
        	return accessor.getThrows();
        return super.getThrows();
 	}

	private String getToParam() {
        return getToName();
    }

    @Override
	public String toString() {
        return "SetLink["+getFromName()+"."+getRoleName()+"="+getToName()+"]";
    }
}
