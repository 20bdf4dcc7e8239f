/*
 * Finds the method declaration in a parsed compilation unit whose simple name matches a JDT
 * method, walking the tree with a visitor and returning its match, or null.
 */
package com.galberio.jdt.util;

import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;

/**
 * Finds ASTNode in a compilation unit.
 */
public class ASTFind {

	private CompilationUnit rootNode;

	public ASTFind(CompilationUnit rootNode) {
		this.rootNode = rootNode;
	}

	public MethodDeclaration findMethod(IMethod aMethod) {
		Searcher searcher = new Searcher(aMethod);
		rootNode.accept(searcher);
		return searcher.found;
	}

	private static class Searcher extends ASTVisitor {
		
		private String methodName;
		private MethodDeclaration found;

		public Searcher(IMethod aMethod) {
			methodName = aMethod.getElementName();
		}

		@Override
		public boolean visit(MethodDeclaration m) {
			String mName = m.getName().getIdentifier();
			// Matches by name only, so among overloads the last one visited wins.
			if( mName.equals(methodName) ) {
				found = m;
			}
			// Skips method bodies, so methods declared inside them are never matched.
			return false;
		}
	}

}
