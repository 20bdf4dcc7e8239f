package com.galberio.core.statements.ui;

import com.galberio.core.Classifier;
import com.galberio.core.ObjectInfo;
import com.galberio.core.ObjectRef;
import com.galberio.core.Operation;
import com.galberio.core.Variable;
import com.galberio.core.VariableStereotype;
import com.galberio.core.statements.CreateObject;
import com.galberio.core.statements.DesignedStatement;
import com.galberio.core.statements.Message;
import com.galberio.core.statements.Modelable;
import com.galberio.core.statements.ModelableStatement;
import com.galberio.core.statements.SetAttribute;
import com.galberio.core.statements.SetLink;
import com.galberio.core.statements.StatementBlock;
import com.galberio.core.statements.StatementList;
import com.galberio.core.statements.StatementListener;
import com.galberio.data.Command;
import com.galberio.data.NameConflictException;
import com.galberio.data.NameException;
import com.galberio.data.UndoManager;
import com.galberio.dynamic.DynamicBoolean;
import com.galberio.graphics.LineSymbol;
import com.galberio.graphics.Symbol;
import com.galberio.graphics.TypeHandler;
import com.galberio.objects.LinkSymbol;
import com.galberio.objects.ObjectDiagram;
import com.galberio.objects.ObjectSymbol;
import com.galberio.objects.WatchLink;
import com.galberio.util.Util;

import java.awt.Point;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * An ObjectDiagram with an associated StatementBlock.
 */

public class StatementDiagram extends ObjectDiagram implements StatementList {

    public final static String STATEMENT = "statement";
    public final static String MODELING_STATEMENT = "modelingStatement";
    protected static boolean DEBUG = false;
    
	/**
	 * The root statement block
	 */
	protected StatementBlock theBlock;

	/**
	 * The current statement block
	 */
	protected StatementBlock currentBlock;
	
	/**
	 * The current statement. Undrawn if modelingStatement
	 */
	protected DesignedStatement currentStatement;
	
	/**
	 * A statement being modeled
	 */
	private Modelable currentModeling;
	
    /**
     * Flag that statement is ready to be executed.
     */
    private DynamicBoolean ready = new DynamicBoolean(this, "ready", true);    

    /**
     * Links created when watchExpr expressions have been created.
     */
    private Vector<WatchLink> watchLinks = new Vector<WatchLink>();

	/**
	 * Notification of statement added/removed
	 */
	private transient Vector<StatementListener> listeners = new Vector<StatementListener>();

	public StatementDiagram() {
	    super();
	}
	
	/**
     * Create a diagram linked to a statement block.
     * @param name of diagram
     * @param block The statement block (root, method body or similar)
     * @param executable true if statements can be executed, false to view edit.
     */
    public StatementDiagram(String name, StatementBlock block, boolean executable) {
        super(name);
        this.executable = executable;
        // An executable diagram starts not ready and waits for setReady; a view-edit diagram is
        // ready at once.
        ready.set(!executable);
        theBlock = block;
        currentBlock = block;
        // The block passed in must not be null; it serves as both root and current block.
        assert getCurrentBlock() != null : "getCurrentBlock()";
        assert getStatementBlock() != null : "getStatementBlock()";
    }
    
    @Override
    public void dispose()
    {
        // After dispose the list is null and the links are stopped. The null check keeps a second
        // dispose harmless.
        if (watchLinks != null) {
            for (WatchLink d: watchLinks) d.stop();
            watchLinks = null;
        }
        super.dispose();
    }

    @Override
    public void clear() {
        // Each link is stopped before the list is emptied, so none keeps watching a cleared
        // diagram.
        for (WatchLink d: watchLinks) d.stop();
        watchLinks.clear();
        super.clear();
    }

    /**
     * Get the current statement to be modified/executed.
     * @return null if there is none (start or all statements are executed).
     */
    public DesignedStatement getCurrentStatement() {
        return currentStatement;
    }

    /**
     * Get the current block to be modified/executed.
     * Will reference the root block if no method body block has been set.
     */
    public StatementBlock getCurrentBlock() {
        return currentBlock;
    }

    /**
     * Get the root block for this diagram.
     */
    public StatementBlock getStatementBlock() {
        return theBlock;
    }

    /**
     * Get all statements that are part of the statement block.
     */
    @SuppressWarnings("unchecked")
    public List<DesignedStatement> getStatements()
    {
        // Arrays.asList gives a fixed-size view. Adding or removing through it throws
        // UnsupportedOperationException; use the block to change statements.
        return Arrays.asList(theBlock.getStatements());
    }

    public ValueSymbol getThisOperationSymbol() {
        return null;
    }

    private boolean executable = false;
    private DynamicBoolean executing = new DynamicBoolean(this, "executing");
    
    /**
     * Set a flag that the diagram is (de-)activated during statement execution.
     * Links created are only focused during execution.
     * Can be used in drawing methods to change behavior.
     */
    public void setExecuting(boolean b) {
        executing.set(b);
    }
    
    public boolean isExecutable() {
        return false;
    }

    public boolean isExecuting() {
        return false;
    }
    
    /**
     * Create a new object of specified class and make it available in the diagram.
     * @param cl used as type of new object
     * @param constructor to call
     * @param objectNameBase stem of new object name. A new unique name will be created.
     * @param location of object in diagram (optional).
     * @return The statement creating the new object
     */
    @Override
    public CreateObject createObject(Classifier cl, Operation constructor,
            String objectNameBase, Point location) 
    {
        String objName = newName(objectNameBase);
        // A method opened again already declares names that this diagram has not handed out.
        while (currentBlock.findLocalVariable(objName) != null)
            objName = newName(objectNameBase);
        CreateObject statement = new CreateObject(cl, constructor, objName);
        if (location != null)
            statement.setObjectLocation(location);
        modelStatement(statement);
        return statement;
    }

    /**
     * Set an attribute value in an object.
     * @param statement Information about what to assign where.
     */
    @Override
    public void setAttribute(SetAttribute statement) {
       modelStatement(statement);
    }

    /**
     * Set a new current statement.
     * @param st may be null
     */
    protected void setCurrentStatement(DesignedStatement st) {
        currentStatement = st;
        if (DEBUG) System.out.println("currentStatement=" 
                + (st != null ? st.getNumber()+" "+Util.className(st) : "null" ) + ", modeling=" + isModeling());
        updateCurrentModeling();
    }

    /**
     * Set a new current block.
     * @param block may not be null here.
     */
    protected void setCurrentBlock(StatementBlock block, DesignedStatement st) {
        currentBlock = block;
        setCurrentStatement(st);
    }
    
    /**
     * Start modeling a new statement.
     * End modeling any previous statement.
     * Draw any previous statement.
     */
    public void modelStatement(ModelableStatement statement) {
        // A statement still being modeled is drawn first, so it is finished before the new one
        // becomes current.
        Modelable currentModeling = getCurrentModeling();
        if (currentModeling != null)
            currentModeling.drawIn(this);
        // The statement joins the block before modelIn. setCurrentStatement then recomputes
        // currentModeling. The assertion holds only if modelIn leaves the statement reporting
        // isModeling.
        currentBlock.addStatement(statement);
        statement.modelIn(this);
        setCurrentStatement(statement);
        assert getCurrentModeling() == statement;
        repaint();
    }
    
    /**
     * Get the statement being modeled, if any.
     * @return null if no statement is being modeled
     */
    public Modelable getCurrentModeling() {
        return currentModeling;
    }

    /**
     * Check if a statement is being modeled.
     * @return true if it is.
     */
    public boolean isModeling() {
        if (currentModeling != null) return true;
        else return false;
    }

    /**
     * Update the modeling statement and flag.
     */
    private void updateCurrentModeling() {
        // Check for modeling
        Modelable modeling;
        // currentModeling is always derived from currentStatement. It is non-null only when the
        // current statement is Modelable and reports that it is modeling. Any change to a
        // statement's modeling state must be followed by setCurrentStatement or
        // updateCurrentModeling, or isModeling and isReady will go stale.
        if (currentStatement instanceof Modelable
                && ((Modelable)currentStatement).isModeling()) 
        {
            modeling = (Modelable)currentStatement;
        } else
            modeling = null;

        // Check if changed
        if (modeling != currentModeling) {
            currentModeling = modeling;
        }
    }

    public void setReady(boolean b) {
        ready.set(b);
    }

    @Override
    public boolean isReady() {
        // Readiness also requires a current block and no statement in modeling.
        if (ready.get()
                && currentBlock != null
                && !isModeling())
            return true;
        else
            return false;
    }

    /**
     * If the removed symbol is an ObjectSymbol, stop and remove the watch links from it.
     * Then do the super work.
     */
    @Override
    public void remove(Symbol symbol)
    {
        // Watch links from the object are stopped before the symbol goes, so none keeps tracking a
        // removed symbol.
        if (symbol instanceof ObjectSymbol)
        {
            removeWatchLinks((ObjectSymbol)symbol);
        }
        super.remove(symbol);
    }

    /**
     * Draw the object and synthesize watchLinks.
     */
    @Override
    protected void drawObject(ObjectSymbol symbol) {
        super.drawObject(symbol);
        drawLinksToOthers(symbol);
        drawLinksFromOthers(symbol);
    }
    
    /**
     * Create links based on the object type.
     */
    private void drawLinksToOthers(ObjectSymbol from) {
        ObjectInfo theObject = from.getObjectInfo();
        if (theObject == null)
            return;
        String[] variables = theObject.getVariableNames();
        for (int i = 0; i < variables.length; i++) {
            String varName = variables[i];
            Classifier cl = (Classifier)theObject.getType();
            Variable var = cl.findVariable(varName);
            // Only variables that are neither attribute types nor of the ID stereotype get watch
            // links; those may refer to other objects.
            if (var != null 
                    && !var.isAttributeType()
                    && !VariableStereotype.ID.equals(var.getStereotype())) {
                watchLink(from, varName, false);
            }
        }
    }
    
    /**
     * Watch links from other objects are given the chance to attach to a newly drawn target.
     */
    private void drawLinksFromOthers(ObjectSymbol to) {
        for (WatchLink link : watchLinks)
            link.updateIfItGoesTo(this, to);
    }

    /**
     * Watch a link or possible link from the specified object of the specified variable name.
     * If a watch link already exists, only its draw flag is updated.
     * Otherwise, a new link is synthesized, and monitored.
     * @param var is name field in from object
     * @param drawObject if new link should be drawn in this diagram.
     */
    public void watchLink(ObjectSymbol from, String var, boolean drawObject) {
        ObjectInfo theObject = from.getObjectInfo();
        if (theObject == null)
            return;
        // There is at most one watch link per pair of symbol identity and variable name. A repeat
        // call only changes drawObject.
        WatchLink watchLink = findWatchLink(from, var);
        if (watchLink == null) {
            watchLink = new WatchLink(this, from, var, drawObject);
            watchLinks.add(watchLink);
        } else {
            watchLink.setDrawObject(drawObject);
        }
    }
    
    private WatchLink findWatchLink(ObjectSymbol from, String var) {
        for (WatchLink link : watchLinks) {
            if (link.getFromSymbol() == from && var.equals(link.getVariableName()))
                return link;
        }
        return null;
    }
    
    /**
     * Remove watch links from the specified object symbol
     * @param objectSymbol
     */
    private void removeWatchLinks(ObjectSymbol objectSymbol) {
        // The iterator's remove allows deletion while walking the list.
        for (Iterator<WatchLink> i = watchLinks.iterator(); i.hasNext();) {
            WatchLink link = i.next();
            if (link.getFromSymbol() == objectSymbol) {
                link.stop();
                i.remove();
            }
        }
    }

    /**
     * Remove the link from the diagram and from the model.
     * Overrides to ensure undoablity. 
     */
    @Override
    public void removeLink(LinkSymbol linkSymbol) {
        // Links from the "this" symbol or from a call symbol are refused with a dialog. Other
        // links are removed through a SetLink remove statement, so undo can restore them.
        if (linkSymbol.getEnd(0) == getThisOperationSymbol())
            getView().showErrorDialog("Remove Link", "Cannot remove link to \"this\".");
        else if (linkSymbol.getEnd(0) instanceof CallSymbol) {
            CallSymbol callSymbol = (CallSymbol)linkSymbol.getEnd(0);
            if (callSymbol.isParameterLink(linkSymbol))
                getView().showErrorDialog("Remove Link", "Cannot remove link to parameter");
            else
                getView().showErrorDialog("Remove Link", "Cannot remove link to 'this'");
        } else {
            assert linkSymbol.getDiagram() == this;
            SetLink remove = SetLink.createRemoveLink(linkSymbol);
            addModeledStatement(remove);
            repaint();
            // Adding the remove statement draws it, which detaches the link from this diagram.
            assert linkSymbol.getDiagram() == null;
        }
    }
    
    public boolean canPrevStatement() {
        if ( getCurrentStatement() != null )
            return true;
        else
            return false;
    }

    /**
     * Undo drawing of current statement and make the previous current.
     * If the current statement is modelable but not being modeled, model it again.
     */
    public void prevStatement() {
        assert currentStatement != null : "No current statement";
        DesignedStatement curr = currentStatement;
        
        // If not modeling, model again instead
        if (currentStatement instanceof Modelable && !isModeling()) {
            ((Modelable)currentStatement).modelIn(this);
            setCurrentStatement(currentStatement); // updates modeling.
            assert isModeling() : "isModeling";
        } else {
            // Normal undo
            if (!(currentStatement instanceof StatementBlock))
                currentStatement.undoDraw(this);
            setCurrentStatement( getPrevStatement() );
            assert currentStatement != curr : "getPrevStatement did not work";
            // The statement that becomes current is put back into modeling, so the user edits it
            // again rather than seeing it as drawn.
            if (currentStatement instanceof Modelable) {
                ((Modelable)currentStatement).modelIn(this);
                updateCurrentModeling();
                assert isModeling() : "isModeling";
            }
        }
        repaint();
    }

    public boolean canNextStatement() {
        // While the modeling statement closes a block, stepping forward is refused; canCloseBlock
        // is true in that case, so closeBlock is the way on.
        if (getCurrentModeling() != null && getCurrentModeling().isClosingBlock())
            return false;
        if (getNextStatement() == null
                && !isModeling() )
            return false;
        return true;
    }

    public void nextStatement() {
        // Finish any current modeling statement.
        Modelable currentModeling = getCurrentModeling();
        if (DEBUG) System.out.println("nextStatement: currentModeling=" + currentModeling);
        endStatement();

        // Enter statement blocks 
        if (currentModeling instanceof StatementBlock) {
            setCurrentBlock((StatementBlock)currentModeling, null);
            repaint();
            return;
        }

        DesignedStatement next = getNextStatement();

        // Begin modeling next statement?
        if (next instanceof Modelable) {
            ((Modelable)next).modelIn(this);
            setCurrentStatement(next);
            assert isModeling() : "next.isModeling";
        }
        // Enter statement blocks 
        else if (next instanceof StatementBlock) {
            setCurrentStatement(next);
        }
        // Draw a normal next statement?
        else if (next != null) {
            endModel(next);
            setCurrentStatement(next);
        } else {
            // At the end of the block the position stays put. The call is repeated only to refresh
            // the modeling state after endStatement.
            setCurrentStatement(currentStatement);
            assert getNextStatement() == null;
        }
        repaint();
    }

    public DesignedStatement getNextStatement() {
        if (currentBlock == null)
            return null;
        // With no current statement the next position is 0. If the current statement is at index
        // 2, it is 3, and null is returned once that reaches getNumStatements.
        int nextPos = 
            (currentStatement == null) ? 0 : currentBlock.indexOf(currentStatement)+1;
        if ( currentBlock.getNumStatements() > nextPos)
            return currentBlock.getStatement(nextPos);
        else
            return null;
    }

    /**
     * Get the previous statement in the current block.
     * @return null if no statement previously
     */
    public DesignedStatement getPrevStatement() {
        if (currentBlock == null)
            return null;
        // With no current statement, or one at index 0, prevPos is -1 and null is returned.
        // Stepping back from the first statement leaves the block at its start.
        int prevPos = 
            (currentStatement == null) ? -1 : currentBlock.indexOf(currentStatement)-1;
        if ( prevPos >= 0)
            return currentBlock.getStatement(prevPos);
        else
            return null;
    }

    /**
     * Add a complete modeled statement. The statement must be inactive if block.
     * This will draw the statement.
     * @param st The statement that has been prepared.
     */
    public void addModeledStatement(DesignedStatement st) {
        addModeledStatement(st, true);
    }

    /**
     * Add a complete modeled statement. The statement must be inactive if block.
     * This will draw the statement if drawing is set.
     * @param st The statement that has been prepared.
     * @param draw symbols now if execution.
     */
    public void addModeledStatement(DesignedStatement st, boolean draw) {
        fireStatementListenerAdd(st);
        // The command captures currentStatement and the current block now. The statement is
        // inserted after whatever is current at this moment. Going through UndoManager makes the
        // addition undoable.
        StatementCommand cmd = new StatementCommand(null, st, false);
        cmd.setDraw(draw);
        UndoManager.getInstance().doCommand(cmd);
        
        repaint();
    }

    /**
     * Apply a SetLink to the object by setting watch flag on link.
     * @param set Link setting
     * @param link The drawn link symbol
     */
    @Override
    public void addSetLink(SetLink set, LinkSymbol link) 
    {
        // During execution the drawn link is replaced by a watch link on the variable, and the
        // statement is added without drawing. The watch link then keeps the display in step with
        // the object.
        if (executing.get()) {
            // Remove the drawn link
            this.remove(link);
            // Watch the set link.
            ObjectSymbol fromObject = (ObjectSymbol)link.getFrom();
            Variable var = set.getVariable();
            boolean drawObject = false;
            watchLink(fromObject, var.getName(), drawObject);
            addModeledStatement(set, false);
        } else {
            addModeledStatement(set);
        }
    }

    /**
     * Draw the last current statement, if any.
     * This should be called by other methods that start drawing.
     * It will not do anything if the current statement is not modeling.
     * Modeling information will be removed from the current statement.
     */
    protected void endStatement() {
        // wasModeling keeps the statement so the assertions can check that both it and the diagram
        // have left modeling.
        if (isModeling()) { //i.e. currentModeling != null
            Modelable wasModeling;
            endModel(wasModeling = currentModeling);
            updateCurrentModeling();
            assert getCurrentModeling() != wasModeling;
            assert !wasModeling.isModeling() : wasModeling + " isModeling";
            assert !isModeling() 
                : currentModeling + " isModeling"
                    + "; wasModeling=" + wasModeling;
        }
    }

    /**
     *  End the modeling and draw the statement.
     *  Close the modeling in the diagram.
     *  Convenience method for the sequence:
     *  <ul>
     *  <li> statement.drawIn;
     *  <li> cancelTyping;
     *  </ul>
     *  This method cannot assume that the statement is the current statement.
     *  @param statement must be modeling.
     */
    protected void endModel(DesignedStatement statement) {
        // Listeners hear of the statement before it is drawn.
        fireStatementListenerAdd(statement);
        TypeHandler handler = getTypeHandler();
        // Typed text is stored before drawing. cancelTyping is in finally, so the typing field is
        // closed even when setText throws NameException.
        try {
            if (handler != null)
                handler.setText(getTypeFieldText());
        } catch (NameException e) {
           log.error("Could not store text", e);
        } finally {
            cancelTyping();
        }
        // A failure while drawing is logged, and any partial drawing is undone instead of
        // propagating.
        try {
            statement.drawIn(this);
        } catch (Exception e) { 
            log.error("endModel: " + statement + " drawIn", e);
            statement.undoDraw(this);
        }
    }
    
    public boolean canOpenBlock() {
        DesignedStatement nextStatement = getNextStatement();
        return (nextStatement instanceof StatementBlock);
    }

    public void openBlock() {
        // Check canOpenBlock first, because the cast fails if the next statement is not a block.
        // Entering with a null current statement starts at the block's first statement.
        StatementBlock nextBlock = (StatementBlock)getNextStatement();
        endStatement();
        nextBlock.drawBlockOpen(this);
        setCurrentBlock(nextBlock, null);
        repaint();
    }

    public boolean canCloseBlock() {
        if ( (currentBlock != null && currentBlock.getBlock() != null) 
                || (getCurrentModeling() != null && getCurrentModeling().isClosingBlock()))
            return true;
        else
            return false;
    }
    
    /**
     * End method setting the current block to the next outer block.
     * Remove previous statements from screen.
     */
    public void closeBlock() {
        closeBlockDraw();
        repaint();
    }

    /**
     * Actual undraw and redraw of statements and closing parenthesis.
     */
    private void closeBlockDraw() {
        // Undraw up to and including the current statement within the block.
        if (currentStatement != null)
            for (int i = currentBlock.indexOf(currentStatement); i >= 0; i--) {
                DesignedStatement st = currentBlock.getStatement(i);
                st.undoDraw(this);
            }
        // Draw right paren
        currentBlock.drawBlockClose(this);
        // The outer block becomes current, with the closed block as its current statement, so the
        // next step goes to the statement after the block. Callers must ensure an outer block
        // exists (see canCloseBlock).
        setCurrentBlock(currentBlock.getBlock(), currentBlock);
    }
    
    /**
     * The command used to undo/redo add of a statement.
     * The 'currentStatement' pointer will be set within doIt and undoIt. 
     */
    protected class StatementCommand implements Command {
        private DesignedStatement theStatement;
        private DesignedStatement addAfter; // Add the statement after this
        private DesignedStatement modelStatement;
        private StatementBlock block; // into which block to add
        private boolean model;
        private boolean draw;
        private String text; // explains modeling content
        
        /**
         * Read the info from the diagram from which the command was created.
         * The statement is added at the current position.
         * @param s The statement to add
         */
        public StatementCommand(DesignedStatement s) {
            this(null, s, true);
        }
        
        /**
         * Read the info from the diagram from which the command was created.
         * The statement is added at the current position.
         * @param inpText The text to add to statement text
         * @param s The statement to add
         * @param inpModel true if should model the statement
         */
        public StatementCommand(String inpText, DesignedStatement s, boolean inpModel) {
            // A trailing space is added so getText reads "text name". With null text, getText
            // gives only the name.
            text = (inpText != null) ? inpText+" " : "";
            theStatement = s;
            modelStatement = s;
            addAfter = currentStatement;
            block = getCurrentBlock();
            model = inpModel;
            draw = true;
        }

        public void setDraw(boolean inp) {
            draw = inp;
        }

        /**
         * Add the statement to the block.
         * If statement should be modeled, model it.
         * Otherwise draw it if drawing is set, and set it as current.
         */
        public void doIt() {
            try {
                // doIt declares no checked exceptions, so a name conflict is rethrown unchecked.
                block.insertStatement(theStatement, addAfter);
            } catch (NameConflictException err) {
                throw new RuntimeException(err);
            }
            
            // A plain block is opened and entered at once, with no current statement inside it.
            if (modelStatement instanceof StatementBlock
                    && !(modelStatement instanceof Modelable)) {
                // Model and draw beginning of block
                StatementBlock block = (StatementBlock)modelStatement;
                block.drawBlockOpen(StatementDiagram.this);
                setCurrentBlock(block, null);
            }
            else if (modelStatement instanceof Modelable
                    && model) {
                ((Modelable)modelStatement).modelIn(StatementDiagram.this);
                setCurrentStatement(modelStatement);
            } else if (draw) {
                // A statement that closes a block also closes it in the diagram, leaving the outer
                // block current.
                modelStatement.drawIn(StatementDiagram.this);
                // Check for a close block after drawing it
                if (modelStatement.isClosingBlock())
                    closeBlockDraw();
                else
                    setCurrentStatement(modelStatement);
            } else {
                // Without drawing, the statement still becomes current so stepping continues after
                // it.
                setCurrentStatement(modelStatement);
            }
            repaint();
        }

        public void undoIt() {
            // Undrawing happens only when doIt modeled or drew the statement.
            if (model || draw)
                modelStatement.undoDraw(StatementDiagram.this);
            // The position is restored to the statement's own block and the previous addAfter
            // before the statement is removed, so currentStatement never refers to the removed
            // statement.
            setCurrentBlock(modelStatement.getBlock(), addAfter);
            assert currentBlock != null : "currentBlock";
            assert (currentStatement == null
                    || currentBlock.containsStatement(currentStatement)) 
                : "currentBlock.contains(currentStatement)";
            modelStatement.getBlock().removeStatement(modelStatement);
            repaint();
        }

        public String getText() {
            return text + modelStatement.getName();
        }
    }

    /**
     * Draw the message going from the sender object to the receiver object.
     * @param sender The initiating object
     * @param receiver the object receiving the message
     * @param message
     */
    public void drawMessage(ObjectRef sender, ObjectRef receiver, Message message) {
        ObjectSymbol senderSymbol = drawObject(sender);
        ObjectSymbol receiverSymbol = drawObject(receiver);
        // Messages from an object to itself are rejected.
        if (senderSymbol == receiverSymbol)
            throw new RuntimeException("Not implemented message to self");
        LineSymbol messageLink = new LineSymbol(senderSymbol, receiverSymbol);
        add(messageLink);
        MessageSymbol messageSymbol 
        = new MessageSymbol(senderSymbol, receiverSymbol, message, messageLink);
        add(messageSymbol);
    }

	public void addStatementListener(StatementListener listener) {
		listeners.add(listener);
	}

	public void removeStatementListener(StatementListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Called both when a statement is added and when its modeling ends, so a statement may be
	 * reported more than once.
	 */
	protected void fireStatementListenerAdd(DesignedStatement statement) {
		for (StatementListener listener: listeners)
			listener.addedStatement(statement);
	}

}
