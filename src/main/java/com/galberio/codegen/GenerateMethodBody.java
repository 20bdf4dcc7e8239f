/*
 * Generates the statements of a method from an operation of the design model. evaluate copies the
 * operation's stereotype, name, type, parameters and exceptions into fields, and prebuilds either
 * Java source for a query or a GenerateBlock from a designed method or designed objects.
 * generateBody later turns that snapshot into syntax-tree blocks, so it depends on evaluate having
 * run first. For operations with the transaction stereotype the designed code goes into a private
 * method taking a Hibernate session, while the public method only opens the session and
 * transaction, calls through, and commits or rolls back.
 */
package com.galberio.codegen;

import com.galberio.codegen.hibernate.HibernateHelperBuilder;
import com.galberio.core.DesignedMethod;
import com.galberio.core.DesignedObjects;
import com.galberio.core.OperationData;
import com.galberio.core.OperationStereotype;
import com.galberio.core.Project;
import com.galberio.core.Query;
import com.galberio.core.Stereotype;
import com.galberio.core.TypeRef;
import com.galberio.core.Variable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TryStatement;

public class GenerateMethodBody extends GenerateBody {
	
	private final OperationData op;

	private Stereotype stereotype;
	private Object design;
	private String javaCode;
	private String name;
	private TypeRef type;
	/**
	 * Java type name of the operation's result, used to declare the local that holds the
	 * call-through result.
	 */
	private String variableType;
	private ArrayList<String> parameterNames = new ArrayList<String>();
	private List<String> parametersToCheck;
	/**
	 * Exceptions the operation declares; each gets a rollback-and-rethrow catch clause in the
	 * transaction wrapper.
	 */
	private List<TypeRef> exceptions;
	/**
	 * The subset of the operation's unhandled exceptions for which the project defines a handler.
	 */
	private List<TypeRef> handleExceptions;
	private GenerateBlock generateBlock;

	public GenerateMethodBody(GenerateMethod generateMethod, OperationData op) {
		super(generateMethod);
		this.op = op;
	}

	protected void evaluate() {
		stereotype = op.getStereotype();
		name = op.getName();
		type = op.getType();
		variableType = generateMethod.builder.typeName(op);

		// Cleared first so that calling evaluate again does not append the names a second time.
		parameterNames.clear();
        for (Variable param : op.getParameters()) {
        	parameterNames.add(param.getName());
		}
        
        parametersToCheck = generateMethod.builder.buildParametersToCheck(op);
    	exceptions = op.getThrows();

		design = op.getDesign();
		if (design instanceof Query) {
			Query query = (Query)design;
			// Query code is stored as Java source and later parsed back into statements, taking
			// precedence over any other design.
			javaCode = generateMethod.builder.buildQueryCode(op, query);
		} else {
			javaCode = null;
		}
		
		String sessionVariable = null;
		// Only transactional operations pass a session variable to the object code, matching the
		// session parameter of the private method they end up in.
		if (OperationStereotype.TRANSACTION.equals(stereotype)) {
			sessionVariable = "session";
		}
		// Reset so that a design that is no longer a method or objects does not leave a stale
		// block behind.
		generateBlock = null;
		if (design instanceof DesignedMethod) {
			DesignedMethod method = (DesignedMethod)design;
			generateBlock = new GenerateBlock();
			method.getStatements().buildASTBody(generateBlock);
		} else if (design instanceof DesignedObjects) {
			DesignedObjects objects = (DesignedObjects)design;
			generateBlock = new GenerateBlock();
			generateMethod.builder.buildObjects(objects, generateBlock, sessionVariable);
		}

		Project project = op.getProject();
		// This local shadows the exceptions field: the field keeps the declared throws, while this
		// list feeds only handleExceptions.
		List<TypeRef> exceptions = op.getUnhandledExceptions();
		handleExceptions = new LinkedList<TypeRef>();
		for (TypeRef e : exceptions) {
			if (project.getExceptionHandler(e) != null) {
				handleExceptions.add(e);
			}
		}
        
		// Marks the body dirty, so the owning method rebuilds on its next generate.
		makeDirty();
	}
	
	@Override
	public void generateBody(MethodDeclaration method) {
		// With no design, a method that already has a body is kept as is, so hand-written code is
		// not replaced by an empty block.
		if (design == null && method.getBody() != null) {
			return;
		}
		if (OperationStereotype.TRANSACTION.equals(stereotype)) {
			// The designed code goes to the private session-taking method, and this method only
			// receives the wrapper that calls it.
			Block body = generateBody(generateMethod.builder);
			generateMethod.buildTransactionalMethod(op, body);
		
			if (method != null) {
				Block callTransactionBody = buildTransactionBody(generateMethod.builder);
				method.setBody(callTransactionBody);
			}
		} else {
			Block body = generateBody(generateMethod.builder);
			method.setBody(body);
		}
	}

	/**
	 * Query code wins; otherwise a designed method gets parameter checks and its statements,
	 * designed objects get their block, and a null design gives an empty block.
	 */
	public Block generateBody(AbstractCodeGenerator builder) {
		if (javaCode != null) {
			return builder.reverseEngineerStatements(javaCode);
		}
		Block body = builder.ast.newBlock();
		if (design instanceof DesignedMethod) {
			builder.buildCheckParametersCode(body, parametersToCheck);
			buildMethod(builder, (DesignedMethod)design, body);
		} else if (design instanceof DesignedObjects) {
			generateBlock.generate(builder.ast, body);
		} else if (design != null) {
			// Any other design type has no generator, so it fails rather than emitting an empty
			// body.
			throw new RuntimeException("Not implemented code generation for "+design.getClass().getName());
		}
		return body;
	}
	
	private void buildMethod(AbstractCodeGenerator builder, DesignedMethod method, Block body) {
		Project project = op.getProject();
		
		// When handlers exist, the statements go inside the try block built for them instead of
		// directly into the body.
		if (handleExceptions.size() > 0) {
			TryStatement tryStatement = builder.buildExceptionHandlers(project, body, handleExceptions);
			buildMethodBody(method, builder.ast, tryStatement.getBody());
		} else {
			buildMethodBody(method, builder.ast, body);
		}
	}

	private void buildMethodBody(DesignedMethod method, AST ast, Block body) {
		if (generateBlock != null) {
			generateBlock.generate(ast, body);
		}
	}

    //	This method is only called for operations with Transaction stereotype. 
    //	Build calls to init, open session, begin transaction, call through, commit, catch, rollback, finally, close
	//	Example:
	//	util = HibernateSessionUtil.getInstance();
	//	Session session = util.openSession();
	//	Transaction tx = session.beginTransaction();
	//	try {
	//		<name>(session, ...);
	//		tx.commit();
	//	} catch (<exception> ex) {
	//		tx.rollback();
	//		throw ex;
	//	} finally {
	//		session.close();
	//	}
    private Block buildTransactionBody(AbstractCodeGenerator builder) {
        Block body = builder.ast.newBlock();
		GenerateBlock block = new GenerateBlock();
        
        //	util = HibernateSessionUtil.getInstance();
        String helperClass = HibernateHelperBuilder.getFullClassName(op.getProject()); 
        GenerateCall getInstance = new GenerateCall(helperClass, "getInstance");
        getInstance.declareLocalVariable(helperClass, "util");
        block.add(getInstance);

        //	Session session = util.openSession();
        GenerateCall openSession = new GenerateCall("util", "openSession");
        openSession.declareLocalVariable("org.hibernate.Session", "session");
        block.add(openSession);

        // Always true, so beginTransaction, commit and the rollback catch clauses are always
        // emitted.
        boolean generateTransactions = true;
        if (generateTransactions) {
            //	Transaction tx = session.beginTransaction();
            GenerateCall beginTransaction = new GenerateCall("session", "beginTransaction");
            beginTransaction.declareLocalVariable("org.hibernate.Transaction", "tx");
            block.add(beginTransaction);
        }
    	
        //	try
    	GenerateTry tryStatement = new GenerateTry();
    	block.add(tryStatement);
    	
    	tryStatement.setBlock(builder.ast.newBlock());
        //	<name>(session, <parameters>);
        GenerateCall callThrough = new GenerateCall(name);
        callThrough.addArgument("session");
        for (String p : parameterNames) {
        	callThrough.addArgument(p);
        }
        // A non-void result is kept in ret so the commit can run before the return statement.
        if (!type.isVoidType()) {
        	callThrough.declareLocalVariable(variableType, "ret");
        }
        tryStatement.add(callThrough);
    	
        if (generateTransactions) {
        	//	tx.commit();
        	tryStatement.add(new GenerateCall("tx", "commit"));
        }
    	
        if (!type.isVoidType()) {
        	Expression returnValue = builder.ast.newSimpleName("ret");
 			GenerateReturn ret = new GenerateReturn(returnValue);
 			tryStatement.add(ret);
        }
    	
        // An operation that declares no exceptions gets a try with only the finally clause.
        for (TypeRef exception : exceptions) {
        	if (generateTransactions) {
        		//	catch (<exception> ex)
        		GenerateCatch catchClause = tryStatement.addCatch(exception, "ex");
				//	tx.rollback();
        		catchClause.add(new GenerateCall("tx", "rollback"));
        		//	throw ex;
				catchClause.add(new GenerateThrow("ex"));
        	}
		}
		
    	//	finally { session.close(); }
    	tryStatement.addFinally(new GenerateCall("session", "close"));

		// The collected calls are turned into statements in the order they were added.
		block.generate(builder.ast, body);		
        return body;
    }

}
