/*
 * Draws an association as a line between two classifier symbols, with the two association ends
 * held as variables in dynamic references indexed 0 and 1. start() launches derived values that
 * keep the end symbols, dash style, multiplicity and role texts, the opposite end and the middle
 * name in step with those variables, and each end updater also reads the multiplicity flag.
 * Visibility combines the hide flag, the visibility of the attached symbols and whether the end
 * variables still exist. Editing goes through type handlers for the middle name and the role
 * names, and the aggregate actions work on whatever getSelectedData returns.
 */
package com.galberio.classes;

import com.galberio.actions.ActionMethod;
import com.galberio.core.DynamicVariableRef;
import com.galberio.core.MemberInfo;
import com.galberio.core.Operation;
import com.galberio.core.Stereotype;
import com.galberio.core.Variable;
import com.galberio.core.VariableData;
import com.galberio.data.DataView;
import com.galberio.data.NameException;
import com.galberio.data.SetCommand;
import com.galberio.data.UndoManager;
import com.galberio.dynamic.DerivedValue;
import com.galberio.dynamic.DynamicBoolean;
import com.galberio.dynamic.DynamicTransientBoolean;
import com.galberio.dynamic.GetProperty;
import com.galberio.graphics.Diagram;
import com.galberio.graphics.LineSymbol;
import com.galberio.graphics.Symbol;
import com.galberio.graphics.TypeHandler;

import java.awt.Point;

import org.apache.log4j.Logger;

public class AssocSymbol extends LineSymbol implements DataView {
    private static Logger log = Logger.getLogger(AssocSymbol.class);

    /** Role fields, null if no role data */
    private DynamicVariableRef assocEnd[] = { new DynamicVariableRef(this, "assocEnd-0"),
            new DynamicVariableRef(this, "assocEnd-1") };

    /** True if the multiplicity texts are shown */
    private DynamicBoolean showMultiplicity = new DynamicBoolean(this, "showMultiplicity", true);

    public AssocSymbol() {
    }

    /** Constructor without an endTo variable. */
    public AssocSymbol(ClassifierSymbol inpFrom, ClassifierSymbol inpTo) {
        // Passes a null variable, so end 1 starts empty.
        this(inpFrom, inpTo, null);
    }

    /** Constructor without an endTo variable. */
    public AssocSymbol(ClassifierSymbol inpFrom, int fromX, int fromY, ClassifierSymbol inpTo) {
        super(inpFrom, fromX, fromY, inpTo);
        assocEnd[1].set(null);
    }

    /** Constructor with the endTo variable. */
    public AssocSymbol(ClassifierSymbol inpFrom, ClassifierSymbol inpTo, Variable var) {
        super(inpFrom, inpTo);
        // Only end 1 is set by the constructors; end 0 is filled in later by UpdateInverse from
        // end 1's inverse.
        assocEnd[1].set(var);
    }

    /** Constructor with the endTo variable. */
    public AssocSymbol(ClassifierSymbol inpFrom, int fromX, int fromY, ClassifierSymbol inpTo, Variable var) {
        super(inpFrom, fromX, fromY, inpTo);
        assocEnd[1].set(var);
    }

    @Override
    public void start() {
        super.start();
        // The end updaters draw each side, the inverse updaters derive each end from the other's
        // inverse, and the name updater fills the middle text.
        new UpdateEnd(1).start();
        new UpdateEnd(0).start();
        new UpdateInverse(1).start();
        new UpdateInverse(0).start();
        new UpdateName().start();
    }

    /** True while Hide keeps the line out of view; the diagram's show brings it back. */
    final DynamicTransientBoolean hidden = new DynamicTransientBoolean(this, "hidden", false);

    /** Takes the line out of view; it stays in the diagram among the hidden symbols. */
    @ActionMethod
    public void hide() {
        // Hide is only enabled while the diagram exists and is ready (see hideIsEnabled), so
        // getDiagram() is expected to be non-null here; clearing the selection keeps the hidden
        // line from staying selected.
        hidden.set(true);
        getDiagram().select(null);
    }

    public boolean isHidden() {
        return hidden.get();
    }

    /** If we are in a diagram then we can be hidden. */
    public boolean hideIsEnabled() {
        Diagram diagram = getDiagram();
        if (diagram != null && diagram.isReady()) {
            return true;
        } else {
            return false;
        }
    }

    public void setMultiplicityVisible(boolean visible) {
        // UpdateEnd reads this flag, but relation types 4 and 5 turn multiplicity off regardless
        // of it.
        showMultiplicity.set(visible);
    }

    public void setVariable(VariableData var) {
        // Replaces end 1; UpdateInverse then sets end 0 to the new variable's inverse.
        assocEnd[1].set(var);
    }

    private class UpdateInverse extends DerivedValue {
        int endNo;

        public UpdateInverse(int endNo) {
            super(AssocSymbol.this, "inverse-" + endNo);
            this.endNo = endNo;
        }

        /**
         * Writes the other end from this end's inverse, possibly null. Example: end 1 holds A
         * whose inverse is B, so evaluation for end 1 sets end 0 to B; evaluation for end 0 then
         * finds B's inverse A already at end 1 and sets nothing.
         */
        protected void evaluate() {
            Variable end = getAssocEnd(endNo);
            if (end != null) {
                Variable inverse = end.getInverse();
                int theOtherEnd = 1 - endNo;
                // The two inverse updaters write each other's ends, so a set happens only when the
                // value differs.
                if (assocEnd[theOtherEnd].getStatic() != inverse) {
                    assocEnd[theOtherEnd].set(inverse);
                }
            }
        }
    }

    private class UpdateEnd extends DerivedValue {
        int endNo;

        public UpdateEnd(int endNo) {
            super(AssocSymbol.this, "end-" + endNo);
            this.endNo = endNo;
        }

        /**
         * Draws the texts at its own end but the line-end symbol at the opposite index. Example:
         * end 1 with relation type 1 gives setSymbol(0, 3), plain line, multiplicity shown if
         * enabled.
         */
        protected void evaluate() {
            Variable end = getAssocEnd(endNo);
            Variable otherEnd = getAssocEnd(1 - endNo);
            boolean multiplicityVisible = showMultiplicity.get();

            if (end != null) {
                // Map the relation type to the line end symbol and dash style
                int symbolType = 0;
                boolean dashed = false;
                int relationType = end.getRelationType2();
                if (relationType == 1) {
                    symbolType = 3;
                } else if (relationType == 3) {
                    symbolType = 5;
                } else if (relationType == 5) {
                    symbolType = 4;
                    dashed = true;
                    multiplicityVisible = false;
                } else if (relationType == 4) {
                    dashed = true;
                    multiplicityVisible = false;
                } else if (otherEnd != null && otherEnd.getRelationType2() == 4) {
                    symbolType = 4;
                    dashed = true;
                    multiplicityVisible = false;
                }
                setSymbol(1 - endNo, symbolType);
                // Both end updaters call setDashed on the same line.
                setDashed(dashed);

                // Draw multiplicity and roles
                if (multiplicityVisible) {
                    String mult = multiplicityText(end.getMultiplicity());
                    setText(endNo, 1, mult);
                } else {
                    setText(endNo, 1, null);
                }
                setText(endNo, 0, roleText(end, false));
                setProperty(endNo, 0, "underline", end.isStatic());
            } else {
                // No variable at this end: show the inverse multiplicity of the other end
                String multText = null;
                if (multiplicityVisible) {
                    Variable inverseEnd = getAssocEnd(1 - endNo);
                    if (inverseEnd != null) {
                        multText = multiplicityText(inverseEnd.getInverseMultiplicity());
                    }
                }
                setText(endNo, 1, null);
                setText(endNo, 0, multText);
            }
            repaint();
        }
    }

    /** The middle text is the name of the association. */
    private class UpdateName extends DerivedValue {
        public UpdateName() {
            super(AssocSymbol.this, "associationName");
        }

        protected void evaluate() {
            // Prefers end 1 and falls back to end 0; relation types 4 and 5 get the name wrapped
            // in double angle brackets.
            Variable end = getAssocEnd(1);
            if (end == null) {
                end = getAssocEnd(0);
            }

            String assocName = null;
            if (end != null) {
                assocName = end.getAssociationName();
                int relationType = end.getRelationType2();
                if ((relationType == 4) || (relationType == 5)) {
                    assocName = "<<" + assocName + ">>";
                }
            }
            setText(assocName);
        }
    }

    /**
     * Returns the text as given: null stays null, "*" stays "*", any other text is returned
     * unchanged.
     */
    private String multiplicityText(String mult) {
        if (mult == null) {
            return null;
        }
        if (mult.equals("*")) {
            return "*";
        }
        return mult;
    }

    @Override
    public boolean evaluateVisible() {
        // The line is hidden by Hide, when either end symbol is hidden or either end variable no
        // longer exists. Null ends do not hide it.
        if (hidden.get()) {
            return false;
        }
        // getEnd gives the attached symbol at each side, while getAssocEnd gives the end variable.
        Symbol startSymbol = getEnd(0);
        if (startSymbol != null && startSymbol.isVisible() == false) {
            return false;
        }
        Symbol endSymbol = getEnd(1);
        if (endSymbol != null && endSymbol.isVisible() == false) {
            return false;
        }
        Variable end0 = getAssocEnd(0);
        if (end0 != null && end0.exists() == false) {
            return false;
        }
        Variable end1 = getAssocEnd(1);
        if (end1 != null && end1.exists() == false) {
            return false;
        }
        return true;
    }

    public Object[] getData() {
        // Index 0 and 1 match the end numbers; either entry may be null.
        return new Object[] { assocEnd[0].get(), assocEnd[1].get() };
    }

    /** Return the selected end (if only the end is selected) or the selected line. */
    public Object getSelectedData() {
        // Precedence: a selected bend point yields null, then a selected end yields its variable,
        // then a selected line yields end 1 or, if that is null, end 0.
        if (getSelectedPoint() >= 0) {
            return null;
        }
        int endNo = getSelectedEnd();
        if (endNo >= 0) {
            return getAssocEnd(endNo);
        }
        if (isSelected()) {
            // Return the endTo end.
            if (assocEnd[1].get() != null) {
                return assocEnd[1].get();
            } else {
                return assocEnd[0].get();
            }
        }
        return null;
    }

    public VariableData getSelectedAssocEnd() {
        // endTo==null exists for fields
        if (getAssocEnd(0) == null || getAssocEnd(1) == null) {
            return null;
        }
        int endNo = getSelectedEnd();
        if (endNo >= 0) {
            return (VariableData) getAssocEnd(endNo);
        }
        return null;
    }

    public Variable getAssocEnd(int endNo) {
        return assocEnd[endNo].get();
    }

    public int getEndOf(VariableData assoc) {
        // Compares by identity; -1 means the variable is neither end.
        if (assocEnd[0].get() == assoc) {
            return 0;
        }
        if (assocEnd[1].get() == assoc) {
            return 1;
        }
        return -1;
    }

    public TypeHandler typeMiddle() {
        // Assumes end 1 holds a variable; types 4 and 5 get no middle-name editor, matching the
        // bracketed name UpdateName shows for them.
        int relationType = assocEnd[1].get().getRelationType2();
        if ((relationType == 4) || (relationType == 5)) {
            return null;
        }
        return new TypeAssocName();
    }

    /** Set the name of the association. */
    private class TypeAssocName extends TypeMiddle {
        private TypeAssocName() {
        }

        public String getText() {
            Variable var = assocEnd[1].getStatic();
            String assocName = var.getAssociationName();
            // A missing association name edits as an empty string.
            return assocName != null ? assocName : "";
        }

        public void setText(String text) throws NameException {
            log.debug("assoc name=" + text);
            VariableData var = (VariableData) assocEnd[1].getStatic();
            var.setAssociationName(text);
        }

        public TypeHandler typeNextLine() {
            return null;
        }
    }

    public TypeHandler typeName(int endNo) {
        return new TypeRoleName(endNo, false);
    }

    private class TypeRoleName extends TypeEnd {
        private boolean canUndo;
        private VariableData end;

        public TypeRoleName(int endNo, boolean inpUndo) {
            super(endNo, 0);
            end = (VariableData) getAssocEnd(endNo);
            canUndo = inpUndo;
        }

        public String getText() {
            // Editing text includes modifiers but no stereotype. Example: a static, final variable
            // x with no access string edits as "static final x" but is displayed as "x",
            // underlined.
            return roleText(end, true);
        }

        public void setText(String text) throws NameException {
            log.debug("role name " + end.getName() + "=" + text);
            // The command targets the end's name-and-modifiers value and goes to the UndoManager
            // only when canUndo is set.
            SetCommand cmd = new SetCommand(end.nameAndModifiers(), text);
            if (canUndo) {
                UndoManager.getInstance().addCommand(cmd);
            }
        }
    }

    private String roleText(Variable var, boolean modifiers) {
        StringBuffer buf = new StringBuffer();
        int relationType = var.getRelationType2();
        // Ends of relation type 4 or 5 get no role text at all.
        if ((relationType == 4) || (relationType == 5)) {
            return null;
        }
        String access = var.getUMLAccessString();
        if (access != null) {
            buf.append(access);
        }
        if (modifiers) {
            buf.append(modifiersText(var));
        }
        buf.append(var.getName());
        if (!modifiers) {
            Stereotype stereotype = var.getStereotype();
            if (stereotype != null) {
                buf.append(" ").append(stereotype.getStereotypeText());
            }
        }

        return buf.toString();
    }

    private String modifiersText(MemberInfo m) {
        // Each modifier carries a trailing space, in the order abstract, static, final; abstract
        // is only checked for operations.
        String mod = "";
        if (m instanceof Operation && ((Operation) m).isAbstract()) {
            mod += "abstract ";
        }
        if (m.isStatic()) {
            mod += "static ";
        }
        if (m.isFinal()) {
            mod += "final ";
        }
        return mod;
    }

    public TypeHandler typeEnd(int endNo, int lineNo) {
        VariableData assocEnd = (VariableData) getAssocEnd(endNo);
        if (assocEnd == null) {
            return null;
        }
        if (lineNo == 0) {
            return new TypeRoleName(endNo, true);
        }
        return null;
    }

    public boolean hasTags() {
        // True when either present end has at least one tag.
        for (int endNo = 0; endNo <= 1; endNo++) {
            Variable assocEnd = getAssocEnd(endNo);
            if ((assocEnd != null) && (assocEnd.getTags().length > 0)) {
                return true;
            }
        }
        return false;
    }

    @ActionMethod
    public void setAggregate(boolean aggregate) {
        // Works on the selected end, or with the whole line selected on end 1, falling back to end
        // 0.
        VariableData data = (VariableData) getSelectedData();
        data.setAggregate(aggregate);
    }

    public boolean isAggregate() {
        // False when nothing usable is selected.
        VariableData data = (VariableData) getSelectedData();
        if ((data != null) && data.isAggregate()) {
            return true;
        }
        return false;
    }

    public boolean setAggregateIsEnabled() {
        VariableData data = (VariableData) getSelectedData();
        if ((data != null) && data.setAggregateIsEnabled()) {
            return true;
        }
        return false;
    }

    public GetProperty<Point> assocEndPos(VariableData assoc) {
        if (assoc == assocEnd[0].getStatic()) {
            return new EndTextPos(this, 0, 0);
        } else if (assoc == assocEnd[1].getStatic()) {
            return new EndTextPos(this, 1, 0);
        } else {
            throw new IllegalArgumentException(assoc.getName() + " is not part of this symbol.");
        }
    }

    /**
     * Serialization uses the shared line-symbol converter, with NAME as the element name for
     * associations.
     */
    public static class XStreamConverter extends LineSymbolConverter<AssocSymbol> {
        public static final String NAME = "association";

        public XStreamConverter() {
            super(AssocSymbol.class);
        }
    }
}
