package com.galberio.sequence;

import com.galberio.actions.ActionMethod;
import com.galberio.core.AbstractDiagramData;
import com.galberio.core.Classifier;
import com.galberio.core.ClassifierData;
import com.galberio.core.DesignedPackage;
import com.galberio.core.DynamicTypeRef;
import com.galberio.core.PackageData;
import com.galberio.core.Project;
import com.galberio.data.DataView;
import com.galberio.data.NameException;
import com.galberio.dynamic.DerivedValue;
import com.galberio.graphics.Diagram;
import com.galberio.graphics.DiagramView;
import com.galberio.graphics.Justification;
import com.galberio.graphics.RectSymbol;
import com.galberio.graphics.Symbol;
import com.galberio.graphics.TypeHandler;
import com.galberio.ui.InputText;
import com.galberio.ui.InputTextDialog;
import com.galberio.ui.SelectData;
import com.galberio.ui.SelectDesignedData;
import com.galberio.util.NamedObjects;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>The LifeLineSymbol represents an object in a sequence diagram.</p>
 * 
 * <p>It can be configured to represent a Classifier, or
 * in its default configuration just have an objectName.</p>
 */
public class LifeLineSymbol extends AbstractLifeLineSymbol implements DataView {

    /**
     * NAME is the element name that SequenceDiagram's converter uses both to write and to read
     * life lines, so changing it changes the saved form.
     */
    public static class XStreamConverter extends AbstractLifeLineSymbolConverter<LifeLineSymbol> {
        public static final String NAME = "lifeLineSymbol";

        public XStreamConverter() {
            super(LifeLineSymbol.class);
        }
    }

    // The class for this symbol.
    private DynamicTypeRef classRef = new DynamicTypeRef(this, "class", true);

    // The create and destroy messages sent to this life line.
    private UpdateCreateAndDestroy updateCreateAndDestroy = new UpdateCreateAndDestroy();

    /**
     * No-arg constructor.
     */
    public LifeLineSymbol() {
        // Starts with no class and an empty object name.
        this(null, "");
    }

    /**
     * Construct an object with the given name and no class.
     * @param objectName is the name of the object
     */
    public LifeLineSymbol(String objectName) {
        this(null, objectName);
    }

    /**
     * Construct an object and a name.
     * @param cl is the class, it can be null.
     * @param objectName is the name of the object
     */
    public LifeLineSymbol(Classifier cl, String objectName) {
        // Line 1 of component 0 holds the object name, as used by toString. Line 2 holds the class
        // and starts empty.
        super(objectName);
        classRef.set(cl);
        setText(0, 2, "");
        // The class line is underlined and centered, the usual notation for an object in a
        // sequence diagram.
        setProperty(0,2,"underline",true);
        setJustification(0, 2, Justification.CENTER);
    }

    public void start() {
        super.start();
        updateCreateAndDestroy.start();
    }

    public String toString() {
        return "LifeLineSymbol[" + getText(0, 1) + "]";
    }

    protected void drawLineImpl(DiagramView painter, Color lineColor, int x,
            int y, int y2) {
        super.drawLineImpl(painter, lineColor, x, y, y2);
        // A destroyed life line ends in an X centered on (x, y2). With d = 10, the two diagonals
        // span 20 x 20 pixels.
        if (updateCreateAndDestroy.destroyMessage != null) {
            int d = 10;
            painter.drawLine(x - d, y2 - d, x + d, y2 + d, lineColor);
            painter.drawLine(x - d, y2 + d, x + d, y2 - d, lineColor);
        }
    }

    /** Minimum width of a LifeLine. */
    protected int getMinWidth() {
        return 80;
    }

    /**
     * Derived from the diagram's visible symbols, so a hidden message neither moves the box nor
     * ends the line. If several create or destroy messages target this line, the last one iterated
     * wins.
     */
    private class UpdateCreateAndDestroy extends DerivedValue {
        private SequenceMessageSymbol createMessage;
        private SequenceMessageSymbol destroyMessage;

        /** Constructor. */
        public UpdateCreateAndDestroy() {
            super(LifeLineSymbol.this, "UpdateCreateAndDestroy");
        }

        /** The 'create' and 'destroy' messages are not saved. */
        @Override
        public boolean isTransient() {
            // Not saved because both messages are rebuilt from the diagram's message symbols.
            return true;
        }

        /** Find the 'create' and 'destroy' messages sent to this life line. */
        protected void evaluate() {
            // Reset first so that a removed message no longer counts. With no diagram, both stay
            // null.
            createMessage = null;
            destroyMessage = null;
            Diagram d = LifeLineSymbol.this.getDiagram();
            if (d == null) return;
            Iterator<Symbol> i = d.iterateVisibleSymbols();
            while (i.hasNext()) {
                Symbol sym = i.next();
                if (sym instanceof SequenceMessageSymbol) {
                    SequenceMessageSymbol message = (SequenceMessageSymbol) sym;
                    if (message.getTarget() == LifeLineSymbol.this) {
                        if (message.getType() == MessageType.create) {
                            createMessage = message;
                        } else if (message.getType() == MessageType.destroy) {
                            destroyMessage = message;
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getY() {
        // A created object's box is centered on its create message. For example, a message at y
        // 200 with a box height of 40 puts the top at 180.
        if (updateCreateAndDestroy.createMessage != null) {
            return updateCreateAndDestroy.createMessage.getY() - getH() / 2;
        } else {
            return super.getY();
        }
    }

    @Override
    public int getLineBottom() {
        // A destroyed object's line stops at the destroy message's y.
        if (updateCreateAndDestroy.destroyMessage != null) {
            return updateCreateAndDestroy.destroyMessage.getY();
        } else {
            return super.getLineBottom();
        }
    }

    /**
     * @param type is the message type. Only one create and one destroy message is allowed.
     */
    public boolean canDrawMessageTo(MessageType type) {
        // Plain messages are always allowed and returns never are. Create and destroy are allowed
        // only while none exists yet, which keeps both derived values unique. Any other type
        // throws.
        if (type == MessageType.message) {
            return true;
        } else if (type == MessageType.create) {
            if (updateCreateAndDestroy.createMessage == null) {
                return true;
            } else {
                return false;
            }
        } else if (type == MessageType.destroy) {
            if (updateCreateAndDestroy.destroyMessage == null) {
                return true;
            } else {
                return false;
            }
        } else if (type == MessageType.returns) {
            return false;
        } else {
            throw new IllegalArgumentException("Not implemented message type: " + type);
        }
    }

    /** @return the class for this object. */
    public Classifier getClassifier() {
        return (Classifier) classRef.get();
    }

    /** Set the class of the symbol. */
    public void setClassifier(Classifier cl) {
        classRef.set(cl);
    }

    /** @return the package for this object. */
    private DesignedPackage getPackage() {
        // Requires the symbol to be on an AbstractDiagramData diagram. With no diagram, this
        // throws NullPointerException.
        AbstractDiagramData diagram = (AbstractDiagramData) getDiagram();
        return diagram.getPackage();
    }

    /** @return the project for this object. */
    private Project getProject() {
        AbstractDiagramData diagram = (AbstractDiagramData) getDiagram();
        return diagram.getProject();
    }

    /** Set the class of the lifeLine, asking the user to select one if none is given. */
    @ActionMethod
    public void setClass(Classifier cl) {
        // A null class means ask the user. Cancelling the dialog leaves the current class
        // unchanged.
        if (cl == null) {
            cl = getSelectDialog().selectClass("Set Class", getProject());
            if (cl == null) return;
        }
        classRef.set(cl);
    }

    /**
     * This method returns editable data.
     * The class of the object is listed.
     * {@inheritDoc}
     */
    public Object[] getData() {
        // Holds a single entry, which is null when no class is set.
        return new Object[] {getClassifier()};
    }

    /**
     * Method is part of the DataView interface. 
     * It reports the selected data, this is not implemented for this object.
     */
    public Object getSelectedData() {
        // Nothing can be selected for editing.
        return null;
    }

    /**
     * Method is part of the DataView interface. 
     * It reports that the user selected a specific line in the data view.
     * Only component 0 is handled: line 2 (the class) is selected when
     * it was chosen and a class is set, otherwise line 1.
     */
    public void selectLine(int compNo, int lineNo) {
        // Other components are ignored. The class line can be selected only while a class is set.
        if (compNo == 0) {
            if (lineNo == 2 && getClassifier() != null) {
                select(compNo, 2);
            } else {
                select(compNo, 1);
            }
        }
    }
    
    public TypeHandler typeLine(int compNo, int lineNo, int x) {
        // Typing on the class line renames the class itself, and only for designed ClassifierData.
        // Everything else falls back to default line editing.
        if (compNo == 0 && lineNo == 2) {
            Classifier cl = getClassifier();
            if (cl instanceof ClassifierData && cl.isDesignedCode()) {
                return new EditClassName((ClassifierData) cl);
            }
        }
        return super.typeLine(compNo, lineNo, x);
    }
    
    private class EditClassName extends RectSymbol.TypeLine {
        private ClassifierData cl;
        public EditClassName(ClassifierData cl) {
            super(LifeLineSymbol.this, 0, 2);
            this.cl = cl;
            LifeLineSymbol.this.getDiagram().select(LifeLineSymbol.this);
        }
        public String getText() {
            return cl.getName();
        }
        public void setTextImpl(String s) throws NameException {
            // A name that setName rejects comes back as NameException.
            cl.setName(s);
        }
    }
    
    @ActionMethod
    public void setNoClass() {
        classRef.set(null);
    }

    public boolean setNoClassIsEnabled() {
        // Enabled only while a class is set.
        if (classRef.get() != null) return true;
        return false;
    }

    /** Create a class and connect it to this LifeLineSymbol. */
    @ActionMethod
    public void createClass(String className) {
        // The suggested name is the object name with its first letter uppercased, so "order"
        // becomes "Order". An empty object name gives an empty suggestion.
        if (className == null) {
            String initialName = getName();
            if (initialName.length() > 0) {
                char firstChar = Character.toUpperCase(initialName.charAt(0));
                if (initialName.length() > 1) {
                    initialName = firstChar + initialName.substring(1);
                } else {
                    initialName = "" + firstChar;
                }
            }
            className = getInputDialog().input("Create Class", "Class name:", initialName);
        }
        // Null here means the dialog was cancelled, so nothing is created.
        if (className == null) return;
        // The cast needs a PackageData package, which createClassIsEnabled checks before offering
        // the action.
        PackageData pack = (PackageData) getPackage();
        ClassifierData cl = pack.createClass(className);
        // Only connect the new class IF the creation works.
        classRef.set(cl);
    }

    public boolean createClassIsEnabled() {
        // Enabled only in a PackageData package and only while no class is set.
        if (getPackage() instanceof PackageData && classRef.get() == null) return true;
        return false;
    }

    public List<SequenceMessageSymbol> getMessages() {
        ArrayList<SequenceMessageSymbol> list = new ArrayList<SequenceMessageSymbol>();
        Diagram d = getDiagram();
        if (d == null) return list;
        // Iterates all symbols, not just visible ones, so removing the life line also finds hidden
        // messages. A message to self is added once.
        Iterator<Symbol> i = d.iterateAllSymbols();
        while (i.hasNext()) {
            Symbol sym = i.next();
            if (sym instanceof SequenceMessageSymbol) {
                SequenceMessageSymbol message = (SequenceMessageSymbol) sym;
                if (message.getSource() == this || message.getTarget() == this) {
                    list.add(message);
                }
            }
        }
        return list;
    }

    private SelectData getSelectDialog() {
        return NamedObjects.getInstance().create(SelectData.class, SelectDesignedData.class);
    }

    private InputText getInputDialog() {
        return NamedObjects.getInstance().create(InputText.class, InputTextDialog.class);
    }

}
