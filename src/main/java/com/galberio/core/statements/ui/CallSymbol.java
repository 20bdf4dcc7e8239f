/*
 * Shows a Call statement as a value symbol whose title is the method name followed by "()" and
 * whose compartment 1 lists the parameter lines. update rebuilds the parameter links and then
 * resets the title. drawParameters fills parameterLinks, and getParameterLink, isParameterLink and
 * setParameterObject read that array, so they rely on a prior update. Editing a value line goes
 * through TypeValue, which reads and writes the call's value at that line index. The text turns to
 * the error color while the call is not ok.
 */
package com.galberio.core.statements.ui;

import com.galberio.core.DesignColors;
import com.galberio.core.TypeRef;
import com.galberio.core.Value;
import com.galberio.core.Variable;
import com.galberio.core.statements.Call;
import com.galberio.data.DataView;
import com.galberio.dynamic_util.Validator;
import com.galberio.graphics.Diagram;
import com.galberio.graphics.FontSize;
import com.galberio.graphics.RectSymbol;
import com.galberio.graphics.TypeHandler;
import com.galberio.objects.LinkSymbol;
import com.galberio.objects.ObjectSymbol;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Symbol for a "call" statement inside a method.
 */
public class CallSymbol extends ValueSymbol implements DataView {

	private Call statement;
	/**
	 * Indexed like the call's parameters; an entry stays null for an attribute-typed parameter.
	 */
	private LinkSymbol[] parameterLinks;

	/**
	 * Construct symbol with call data.
	 * 
	 * @param inpStatement with call data.
	 */
	public CallSymbol(Call inpStatement) {
		super(inpStatement, inpStatement.getMethodName()+"()", true, Visibility.ALL);
		Validator.checkNotNull(inpStatement, "call");
		statement = inpStatement;
	}

	public Object[] getData() {
		return new Object[] {statement};
	}

	public Object getSelectedData() {
		return statement;
	}

	public Call getCall() {
		return statement;
	}


	public void update() {
		drawParameters();
		setText(0, 0, statement.getMethodName()+"()");
	}

	/**
	 * Draw the values participating in this call.
	 * Draws links for parameters that are not attribute types.
	 */
	void drawParameters() {
		Variable[] parameters = statement.getParameters();
		if(parameters == null) return;

		StatementDiagram diagram = (StatementDiagram)getDiagram();
		removeParameterLinks(diagram);
		// The previous array is kept after its links leave the diagram so that a link at the same
		// position can be reused rather than created again.
		LinkSymbol[] oldLinks = parameterLinks;
	
		parameterLinks = new LinkSymbol[parameters.length];
		int numLinks = 0;
		int lineNo = 0;
		for(int i=0; i < parameters.length; i++) {
			Variable var = parameters[i];
			TypeRef data = var.getType();
			if(data == null) {
				throw new RuntimeException("Did not find type "+var.getTypeName());
			}
			if(! data.isAttributeType()) {
				// Reuse needs the old array to be long enough and to hold a link at index i; for
				// example, with parameters (a, f) where only f is not attribute-typed, index 1
				// reuses oldLinks[1].
				if(oldLinks != null && oldLinks.length > i && oldLinks[i] != null) {
					parameterLinks[i] = oldLinks[i];
				} else {
					numLinks++;
					parameterLinks[i] = newParameterLink(var, numLinks);
				}
				// Reused links are added again too, because removeParameterLinks took every old
				// link out of the diagram.
				diagram.add(parameterLinks[i]);
			}
		}
	}

	private LinkSymbol newParameterLink(Variable var, int numLinks) {
		throw new RuntimeException("Not implemented call method links.");
	}

	public void removeParameterLinks(Diagram diagram) {
		if(parameterLinks == null) return;
		for(int i=0; i < parameterLinks.length; i++) {
			if(parameterLinks[i] != null) {
				diagram.remove(parameterLinks[i]);
			}
		}
	}

	/**
	 * Get the link connecting given parameter.
	 * 
	 * @param parameter is the parameter to find.
	 * @return link connecting to parameter.
	 */
	public LinkSymbol getParameterLink(Variable parameter) {
		for(int i=0; i < parameterLinks.length; i++) {
			if(parameterLinks[i] != null && parameterLinks[i].getVariable() == parameter) {
				return parameterLinks[i];
			}
		}
		return null;
	}
	
	public boolean isParameterLink(LinkSymbol link) {
		// A parameter link must start at this symbol (end 0) and also appear in parameterLinks.
		if (link.getEnd(0) != this) return false;
		for(int i=0; i < parameterLinks.length; i++) {
			if(parameterLinks[i] == link) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Connect given link to object.
	 * The given link must be one of the parameter links of this call, otherwise an IllegalArgumentException is thrown.
	 *
	 * @param link the link to connect to object.
	 * @param obj to connect to (can be null to erase object).
	 */
	public void setParameterObject(LinkSymbol link, ObjectSymbol obj) {
		Validator.checkNotNull(link, "link");
		
		boolean found = false;
		for(int i=0; i < parameterLinks.length && ! found; i++) {
			found = link == parameterLinks[i];
		}  
		if(! found) throw new IllegalArgumentException("link is not a parameter");
		
		// A null obj just clears the link's far end.
		link.setEnd(1, obj);
		
		if(obj != null) {
			Rectangle objectBounds = obj.getBounds();
			Point linkEnd = link.getPoint(link.getNumPoints() - 1);
			// If the link's last point lies outside the object's bounds, the end is moved to the
			// object's center so the link visibly touches it.
			if(! objectBounds.contains(linkEnd)) {
				link.setEnd(1, obj.getCenterX(), obj.getCenterY());
			}
		}
	}

	public void selectLine(int compNo, int lineNo) {
		if(compNo == 1) {  // Only Selectable if value compartment.
			select(compNo, lineNo);
		}
	}

	public TypeHandler typeLine(int compNo, int lineNo, int x) {
		// Only value lines in compartment 1 are editable; any other line gets no editor.
		if(compNo == 1 && lineNo >= 0) {
			return new TypeValue(lineNo);
		} else {
			return null;
		}
	}

	protected class TypeValue extends RectSymbol.TypeLine {

		private String parameterType;
		private String parameterName;

		public TypeValue(int line) {
			super(CallSymbol.this, 1, line);
			parameterType = CallSymbol.this.getVarType(line);
			parameterName = CallSymbol.this.getVarName(line);
			assert parameterType != null : "CallSymbol: No parameter type on line "+line;
			assert parameterName != null : "CallSymbol: No parameter name on line "+line;
			// The line is redrawn with its type and name and an empty value, so that during
			// editing only the typed value follows the prefix.
			CallSymbol.this.setText(1, line, CallSymbol.this.attributeText(parameterType, parameterName, ""));
			assert getLine() == line;
		}

		public String getText() {
			assert CallSymbol.this.statement != null : "statement";
			Value val = CallSymbol.this.statement.getValue(getLine());
			return val != null ? val.getValueString() : "";
		}

		public void setTextImpl(String s) {
			// The value is stored in the call first, and then the line text is rebuilt from type,
			// name and the new value.
			CallSymbol.this.statement.setValue(getLine(), s);
			CallSymbol.this.setText(1, getLine(), CallSymbol.this.attributeText(parameterType, parameterName, s));
		}

		public Rectangle getBounds(FontSize painter) {
			assert parameterName != null : "parameterName";
			Rectangle bounds = super.getBounds(painter);
			// The edit area starts after the type-and-name prefix and keeps a minimum width of 40
			// px: x=10, width=100, prefix 60 gives x=70, width=40; a prefix of 80 gives width 20,
			// raised to 40.
			int dw = painter.getStringWidth(CallSymbol.this.attributeText(parameterType, parameterName, ""));
			bounds.x += dw;
			bounds.width -= dw;
			if(bounds.width < 40) bounds.width = 40;
			return bounds;
		}
	}

	public Color lineColor(boolean sel) {
		return null;
	}

	public Color textColor(boolean sel) {
		if(! statement.isOk()) {
			return DesignColors.ERROR_COLOR;
		} else {
			return super.textColor(sel);
		}
	}

}
