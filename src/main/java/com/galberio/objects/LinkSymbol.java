package com.galberio.objects;

import com.galberio.core.DynamicVariableRef;
import com.galberio.core.ObjectRef;
import com.galberio.core.Value;
import com.galberio.core.Variable;
import com.galberio.core.statements.ui.ValueSymbol;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicObject;
import com.galberio.graphics.LineSymbol;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

/**
 * A drawing of an association link between two objects. The link symbol is
 * associated with a reference to an association {@link Variable} which can be
 * used to see which objects are linked.
 * <p>
 * An association link can be to one object or to an element of a collection
 * or array.
 * 
 */
public class LinkSymbol extends LineSymbol {

	/**
	 * Only the association name is written. After loading, the link has associationName but no
	 * association variable.
	 */
	public static class XStreamConverter extends LineSymbolConverter<LinkSymbol> {

		public XStreamConverter() {
			super(LinkSymbol.class);
		}

		@Override
		protected void marshal(LinkSymbol org, XStreamWriter out) {
			super.marshal(org, out);
			out.writeString("association", org.associationName);
		}

		@Override
		protected void unmarshal(LinkSymbol dup, XStreamReader in) {
			super.unmarshal(dup, in);
			// The name is null when the file has no association entry.
			dup.associationName = in.readString("association", null);
		}

	}

	private DynamicVariableRef association = new DynamicVariableRef(this, "association");
	private DynamicObject<Integer> index = new DynamicObject<Integer>(this, "index"); /**
																					 * optional
																					 * index
																					 * to
																					 * the
																					 * from
																					 * object
																					 */
	private String associationName; /**
	 * specifies the association when the link symbol is created from a file
	 */

	/**
	 * Construtor for serialization.
	 */
	public LinkSymbol() {
	}

	/**
	 * Constructor specifying only the from object.
	 */
	public LinkSymbol(ValueSymbol from) {
		// End 1 stays null until the user finishes drawing the link.
		super(from, null);
	}

	/**
	 * Constructor.
	 */
	public LinkSymbol(ObjectSymbol from, ObjectSymbol to, Variable assoc) {
		super(from, to);
		association.set(assoc);
	}

	/**
	 * Constructor.
	 */
	public LinkSymbol(ObjectSymbol from, ObjectSymbol to, String name) {
		super(from, to);
		associationName = name;
	}

	@Override
	public void start() {
		super.start();
		// Keeps the link texts derived from the association as it changes.
		new UpdateText().start();
	}

	/**
	 * Should be invisible when the association no longer exists.
	 */
	@Override
	protected boolean evaluateVisible() {
		// A link whose association variable no longer exists is hidden. A link with no variable
		// depends only on the superclass rule.
		Variable assoc = getVariable();
		if( super.evaluateVisible() && (assoc == null || assoc.exists()))
			return true;
		return false;
	}

	/**
	 * Updates the texts of the link from the association.
	 */
	private class UpdateText extends DerivedValue {

		public UpdateText() {
			super(LinkSymbol.this, "text");
		}

		@Override
		protected void evaluate() {
			Variable var = getVariable();
			Variable inverse = var != null ? var.getInverse() : null;
			String assocName = var != null ? var.getAssociationName() : null;
			// An association name is shown in the middle with both end texts cleared. Otherwise
			// end 0 shows the inverse role and end 1 shows the association role.
			if (assocName != null) {
				setText(assocName);
				setText(0, 0, null);
				setText(1, 0, null);
			} else {
				setText(null);
				String role1 = inverse != null ? inverse.getName() : null;
				setText(0, 0, role1);
				String role2 = null;
				if( association != null ) {
					Variable assoc = association.get();
					if( assoc != null )
						role2 = assoc.getName();
					else
						role2 = associationName;
				} else
					role2 = associationName;
				setText(1, 0, role2);
			}
		}
	}

	/**
	 * Set the variable and value connected with this line.
	 */
	public void setValue(ObjectRef from, Variable assoc) {
		association.set(assoc);
		// Clears the index so a single-valued link keeps no stale collection index.
		index.set(null);
	}

	/**
	 * Set the variable and value connected with this line.
	 */
	public void setValue(ObjectRef from, Variable assoc, int index) {
		association.set(assoc);
		this.index.set(index);
	}

	/**
	 * Get the name of the association.
	 */
	public String getName() {
		if( association != null ) {
			Variable assoc = association.get();
			if( assoc != null )
				return assoc.getName();
		}
		if (associationName != null)
			return associationName;
		// An empty string, not null, when no association is known.
		return "";
	}

	/**
	 * Get variable to find the association name and the multiplicity.
	 */
	public Variable getVariable() {
		return association != null ? association.get() : null;
	}

	/**
	 * Get the target object symbol as a value.
	 */
	public Value getValue() {
		// Null while the link has no to end, which is the case during drawing.
		ValueSymbol toSymbol = (ValueSymbol) getTo();
		return toSymbol != null ? toSymbol.getValue() : null;
	}

	/**
	 * Get the object that the link is pointing at.
	 */
	public ObjectRef getToObject() {
		ObjectSymbol to = (ObjectSymbol) getTo();
		return to != null ? to.getObjectRef() : null;
	}

	/**
	 * Get the from value symbol as a value.
	 */
	public Value getFromValue() {
		// End 0 is the from side of the link.
		ValueSymbol sym = (ValueSymbol) getEnd(0);
		if (sym != null) {
			return sym.getValue();
		}
		return null;
	}

	/**
	 * Get the value name as a reference descriptor.
	 */
	public String getObjectName() {
		return getName();
	}

	/**
	 * Get the association variable as the type of the link.
	 */
	public Object getType() {
		return getVariable();
	}

	/**
	 * For some output or debug purposes.
	 */
	@Override
	public String toString() {
		return "LinkSymbol";
	}
}
