package com.galberio.core.statements;

import com.galberio.classes.CommentSymbol;
import com.galberio.codegen.GenerateBlock;
import com.galberio.codegen.GenerateJava;
import com.galberio.codegen.GenerateStatement;
import com.galberio.core.DataSuperior;
import com.galberio.core.DesignedMethod;
import com.galberio.core.TypeRef;
import com.galberio.core.ValueRef;
import com.galberio.core.statements.ui.StatementDiagram;
import com.galberio.core.statements.ui.ValueSymbol;
import com.galberio.data.Data;
import com.galberio.data.DataCollection;
import com.galberio.data.NameConflictException;
import com.galberio.data.NameException;
import com.galberio.dynamic.DynamicList;
import com.galberio.graphics.Symbol;
import com.galberio.objects.ObjectDiagram;
import com.galberio.util.Util;
import com.galberio.xstream.XStreamReader;
import com.galberio.xstream.XStreamWriter;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.Statement;

/**
 * Represents one block of statements in a Java method.
 * Subclasses decide the kind of statement generated for the block and
 * the symbol it is connected to.
 * 
 * Symbols representing a block are drawn in {@link StatementDiagram}.
 */
public class StatementBlock extends DataCollection implements DesignedStatement, DataSuperior {

	/**
	 * Margin to diagram frame when drawing symbol (in pixels).
	 */
	public static final int MARIGIN = 5;
	/**
	 * Height of comment (in pixels)
	 */
	public static final int COMMENT_H = 15;
	/**
	 * Vertical distance between block symbols of nested levels (in pixels)
	 */
	public static final int COMMENT_DIST_X = 20;

	private static final String STATEMENTS = "statements";
	/**
	 * The list is registered under STATEMENTS, and unmarshal reads it back under the same name, so
	 * the two must stay in step.
	 */
	private DynamicList<DesignedStatement> statements = new DynamicList<>(this, STATEMENTS);
	private StatementBlock elseBlock;

	/**
	 * Symbol representing this block. Is created on demand.
	 */
	private CommentSymbol blockSymbol;

	/**
	 * The name is the block's calculated number, so it changes whenever the block is moved or
	 * renumbered and is not a stable key.
	 */
	public String getName() {
		return getNumber().toString();
	}

	@Override
	public String getNameStatic() {
		return getNumber().toString();
	}

	public String getId() {
		return getName();
	}

	/**
	 * Walks up through nested blocks until it reaches a DesignedMethod. Returns null for a
	 * detached block or any other kind of parent, and then makeDirty does nothing.
	 */
	public DesignedMethod getMethod() {
		Object parent = getSuperior();
		if(parent instanceof DesignedMethod) {
			return (DesignedMethod)parent;
		}
		if(parent instanceof StatementBlock) {
			return ((StatementBlock)parent).getMethod();
		}
		return null;
	}

	public StatementBlock getBlock() {
		return getSuperior() instanceof StatementBlock ? (StatementBlock)getSuperior() : null;
	}

	public boolean isDesignedCode() {
		return false;
	}

	public boolean isImported() {
		return false;
	}

	/**
	 * An empty block counts as OK.
	 */
	public boolean isOk() {
		for(DesignedStatement st:statements) {
			if(! st.isOk()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Null error lists from statements are skipped, so the result is never null and is empty when
	 * there are no errors.
	 */
	public List<String> getErrors() {
		ArrayList<String> errors = new ArrayList<String>();
		for(DesignedStatement st:statements) {
			List<String> statementErrors = st.getErrors();
			if(statementErrors != null) {
				errors.addAll(statementErrors);
			}
		}
		return errors;
	}

	/**
	 * Exceptions keep the order in which they are first seen, and duplicates, compared with
	 * equals, are dropped.
	 */
	public List<TypeRef> getThrows() {
		LinkedList<TypeRef> exceptions = new LinkedList<>();
		Iterator<DesignedStatement> i1 = statements.iterator();
		while(i1.hasNext()) {
			DesignedStatement st = i1.next();
			List<TypeRef> statementThrows = st.getThrows();
			for(TypeRef t:statementThrows) {
				if(! exceptions.contains(t)) {
					exceptions.add(t); // NOPMD
				}
			}
		}
		return exceptions;
	}

	/**
	 * Add method.
	 * 
	 * @param d must be a DesignedStatement.
	 */
	@Override
	public void add(Data d) throws NameConflictException {
		// Any other Data is rejected with a RuntimeException naming its class. A null argument
		// fails the instanceof test and then throws NullPointerException from getClass.
		if(d instanceof DesignedStatement) {
			addStatement((DesignedStatement)d);
		} else {
			throw new RuntimeException(d.getClass().getName());
		}
	}

	/**
	 * Remove method.
	 * 
	 * @param d must be a DesignedStatement.
	 */
	@Override
	public void remove(Data d) {
		if(d instanceof DesignedStatement) {
			removeStatement((DesignedStatement)d);
		} else {
			throw new RuntimeException(d.getClass().getName());
		}
	}

	private void makeDirty() {
		DesignedMethod method = getMethod();
		if(method != null) {
			method.setDirty(true);
		}
	}

	/**
	 * A NameException from the collection becomes unchecked. The method is marked dirty only after
	 * the add succeeds.
	 */
	public void addStatement(DesignedStatement st) {
		try {
			add(statements, st);
			makeDirty();
		} catch(NameException e) {
			throw new RuntimeException("This object is already added", e); // NOPMD
		}
		assert st.getSuperior() == this;
		assert containsStatement(st);
	}

	/**
	 * A null "after" puts st first, the last element appends, and anything else places st directly
	 * after "after". Unlike addStatement, the superior is set here directly.
	 */
	public void insertStatement(DesignedStatement st, DesignedStatement after) throws NameConflictException {
		assert ! statements.contains(st) : "Already contains statement";
		assert after == null || statements.contains(after) : "Does not contain "+Util.className(after);
		if(after == null) {
			statements.add(0, st);
		} else if(after == statements.lastElement()) {
			statements.add(st);
		} else {
			statements.add(statements.indexOf(after)+1, st);
		}
		st.setSuperior(this);
		makeDirty();
		if(after != null) {
			assert statements.indexOf(st) == statements.indexOf(after)+1;
		} else {
			assert statements.indexOf(st) == 0;
		}
	}

	/**
	 * No duplicate check is made here, and pos must be between 0 and getNumStatements().
	 */
	public void insertStatement(DesignedStatement st, int pos) throws NameConflictException {
		statements.add(pos, st);
		st.setSuperior(this);
		makeDirty();
	}

	public void removeStatement(DesignedStatement st) {
		remove(statements, st);
		makeDirty();
		assert st.getSuperior() == null;
	}

	public int getNumStatements() {
		return statements.size();
	}

	public DesignedStatement getStatement(int i) {
		return statements.get(i);
	}

	public int indexOf(DesignedStatement s) {
		return statements.indexOf(s);
	}

	public DesignedStatement[] getStatements() {
		return statements.toArray(new DesignedStatement[statements.size()]);
	}

	public void setSuperiorRecursively(DataCollection parent) {
		setSuperior(parent);
		for(DesignedStatement st:statements.getStatic()) {
			st.setSuperiorRecursively(this);
		}
	}

	public boolean containsStatement(DesignedStatement s) {
		return statements.contains(s);
	}

	public void clear() {
		statements.clear();
		makeDirty();
	}

	/**
	 * The number is recalculated from the block's position on every call.
	 */
	public String getNumber() {
		return BasicStatement.calculateNumber(this).toString();
	}

	/**
	 * A block directly under a method is level 0, and each nesting adds 1.
	 */
	public int getLevel() {
		StatementBlock parent = getBlock();
		return parent != null ? parent.getLevel()+1 : 0;
	}

	public boolean isIfBlock() {
		return false;
	}

	/**
	 * An else block can be set only once. Passing null always clears it, so replacing one means
	 * clearing it first, otherwise IllegalArgumentException.
	 */
	public void setElseBlock(StatementBlock block) {
		if(elseBlock == null || block == null) {
			elseBlock = block;
			makeDirty();
		} else {
			throw new IllegalArgumentException("ElseBlock already set");
		}
	}

	public StatementBlock getElseBlock() {
		return elseBlock;
	}

	/**
	 * Does nothing, since blocks are drawn separately from
	 * normal statements.
	 * 
	 * @param diagram to draw in.
	 */
	public final void drawIn(ObjectDiagram diagram) {
		// Blocks are drawn by drawBlockOpen/drawBlockClose.
	}

	/**
	 * Do not undraw own block.
	 */
	public final void undoDraw(ObjectDiagram diagram) {
		// Blocks are removed by drawBlockClose.
	}

	/**
	 * Draw the symbol of this block to the diagram.
	 * 
	 * @param diagram to draw in.
	 */
	public void drawBlockOpen(StatementDiagram diagram) {
		// This text is applied only when the symbol is first created, so later renumbering does
		// not change an existing symbol's text.
		String commentText = getNumber()+" "+getText()+"  ";
		if(blockSymbol == null) {
			// Find the symbol to connect to.
			Symbol connectCommentTo = findConnectedSymbol(diagram);
			if(connectCommentTo != null) {
				blockSymbol = new CommentSymbol(connectCommentTo);
				blockSymbol.setText(commentText);
			} else {
				blockSymbol = new CommentSymbol();
				blockSymbol.setText(commentText);
			}
			// Default location.
			locateBlockSymbol(diagram, blockSymbol);
		}
		// The symbol is added again every time the block opens. A symbol kept from an earlier open
		// reuses its old location.
		diagram.add(blockSymbol);
	}

	/**
	 * Locate newly created symbol.
	 * Default is to place block below this operation
	 * and move it down according to the block level.
	 * @param blockSymbol 
	 */
	protected void locateBlockSymbol(StatementDiagram diagram, Symbol blockSymbol) {
		Point pos;
		ValueSymbol opSym = diagram.getThisOperationSymbol();
		if(opSym != null) {
			pos = opSym.getLocation();
			pos.y += opSym.getH() + MARIGIN;
		} else {
			pos = new Point(MARIGIN, 0);
		}
		// At level 1 there is no extra offset, and at level 3 the symbol moves down 40 px. Level 0
		// moves it up 20 px.
		pos.y += COMMENT_DIST_X*(getLevel()-1);
		blockSymbol.setLocation(pos);
	}

	/**
	 * Find the symbol to connect to this block.
	 * @param diagram
	 * @return symbol to connect to or null if no connection should be made.
	 */
	protected Symbol findConnectedSymbol(StatementDiagram diagram) {
		// The default null gives a free-standing comment symbol.
		return null;
	}

	/**
	 * Remove the symbol of this block from the diagram.
	 * 
	 * @param diagram to remove from.
	 */
	public void drawBlockClose(StatementDiagram diagram) {
		// The symbol is kept after removal so that reopening the block reuses it.
		if(blockSymbol != null) {
			diagram.remove(blockSymbol);
		}
	}

	/**
	 * Get the symbol used to draw this block.
	 * WARNING: can be null!
	 * @return Block symbol representing this statement block.
	 */
	public CommentSymbol getBlockSymbol() {
		return blockSymbol;
	}

	public String getText() {
		return "block";
	}

	/**
	 * Generate this block as a single statement.
	 */
	public GenerateJava[] generateCode() {
		GenerateJava gen = new GenerateStatement() {

			@Override
			protected Statement generateStatement() {
				return StatementBlock.this.buildASTStatement(ast());
			}
		};
		return new GenerateJava[] { gen };
	}

	/**
	 * Build the statement corresponding to this block a simple (if, while...) block or a {} block.
	 * @param ast
	 * @return a block statement
	 */
	public Statement buildASTStatement(AST ast) {
		// The body is generated before the subclass wraps it. When isIfBlock() is true,
		// buildASTStatementBlock must return an IfStatement, or the cast below fails.
		Block body = ast.newBlock();
		GenerateBlock generateBlock = new GenerateBlock();
		buildASTBody(generateBlock);
		generateBlock.generate(ast, body);

		// Check actual type of block (a if-statement/for-statement or just a block...)
		Statement block = buildASTStatementBlock(ast, body);
		if(isIfBlock()) {
			IfStatement ifCode = (IfStatement)block;
			// Check if I have an else too...
			StatementBlock elseBlock = getElseBlock();
			if(elseBlock != null) {
				// The else block is built recursively, so an else block that is itself an if gives
				// an else-if chain.
				Statement elseCode = elseBlock.buildASTStatement(ast);
				ifCode.setElseStatement(elseCode);
			}
		}
		return block;
	}

	/**
	 * Build the statement corresponding to this block a simple (if, while...) block or a {} block.
	 * @param ast is used to create the right type of block.
	 * @param body is the sub statements inside this statement.
	 * @return a block statement
	 */
	public Statement buildASTStatementBlock(AST ast, Block body) {
		return body;
	}

	/**
	 * Generate code for all statements in this block.
	 * @param generateBlock 
	 */
	public final void buildASTBody(GenerateBlock generateBlock) {
		// Statement order is preserved. Null generator arrays and null entries are skipped.
		Iterator<DesignedStatement> i = statements.iterator();
		while(i.hasNext()) {
			DesignedStatement st = i.next();
			GenerateJava[] generateStatements = st.generateCode();
			if(generateStatements != null) {
				for(GenerateJava gen:generateStatements) {
					if(gen != null) {
						generateBlock.add(gen);
					}
				}
			}
		}
	}

	/**
	 * Find a local variable. Search for the first local variable in this block or a block superior to this one
	 * that matches the name.
	 * 
	 * @param objectName to find.
	 * @return the value found or null.
	 */
	public ValueRef findLocalVariable(String objectName) {
		// Inner blocks are searched before outer ones, so an inner declaration hides an outer one
		// with the same name. Only enclosing blocks are searched.
		ValueRef valueRef = findValue(objectName);
		if(valueRef == null && getBlock() != null) {
			valueRef = getBlock().findLocalVariable(objectName);
		}
		return valueRef;
	}


	/**
	 * Find a value in all statements in this block.
	 * 
	 * @param objectName to find.
	 * @return the value found or null.
	 */
	public ValueRef findValue(String objectName) {
		// Every statement in the block is checked, whatever its position, and the first declared
		// name that matches wins.
		Iterator<DesignedStatement> i = statements.iterator();
		while(i.hasNext()) {
			DesignedStatement st = i.next();
			ValueRef stValue = st.getDeclaredVariable();
			if(stValue != null && stValue.getName().equals(objectName)) {
				return stValue;
			}
		}
		return null;
	}
	
	public ValueRef getDeclaredVariable() {
		return null;
	}

	public boolean isClosingBlock() {
		return false;
	}
	
	public void marshal(XStreamWriter out) {
		out.write(statements);
	}

	public void unmarshal(XStreamReader in) {
		statements = in.readDynamicList(this, STATEMENTS);
	}
}
