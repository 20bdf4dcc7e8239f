/*
 * Holds the package and type name of the Java type to generate and returns them through the two
 * getters that ASTBuilder declares. The names come from one of three sources: an existing
 * compilation unit, a fully qualified name split at its last dot, or two given strings.
 */
package com.galberio.codegen;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaModelException;

public class ASTCodeGenerator extends ASTBuilder {
	private String	packageName;
	private String	typeName;

	public ASTCodeGenerator(ICompilationUnit cu) throws JavaModelException {
		super(cu);
		String fileName = cu.getElementName();
		// The file name is expected to end in ".java", which is cut off, so "Order.java" gives
		// "Order".
		typeName = fileName.substring(0, fileName.length() - ".java".length());
		IPackageFragment pack = (IPackageFragment) cu.getParent();
		packageName = pack.getElementName();
	}

	public ASTCodeGenerator(IPackageFragmentRoot srcRoot, String fullName) throws JavaModelException {
		super(srcRoot, fullName);
		// For "com.shop.Order" the last dot is at index 8, giving package "com.shop" and type
		// "Order". A name with no dot goes to the default package.
		int lastDot = fullName.lastIndexOf('.');
		if (lastDot >= 0) {
			packageName = fullName.substring(0, lastDot);
			typeName = fullName.substring(lastDot + 1);
		} else {
			packageName = ""; // default package
			typeName = fullName;
		}
	}

	public ASTCodeGenerator(String packageName, String typeName) {
		this.packageName = packageName;
		this.typeName = typeName;
	}

	@Override
	public final String getTypeName() {
		return typeName;
	}

	@Override
	public final String getPackageName() {
		return packageName;
	}

}
