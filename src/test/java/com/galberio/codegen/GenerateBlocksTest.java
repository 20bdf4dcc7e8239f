package com.galberio.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galberio.core.ClassifierData;
import com.galberio.core.LocalAttribute;
import com.galberio.core.LocalVariable;
import com.galberio.core.PackageData;
import com.galberio.core.Project;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.TryStatement;
import org.junit.Test;

/**
 * Code that the block generators build for a designed class, generated into a method body.
 */
public class GenerateBlocksTest {

	private final AST ast = AST.newAST(AST.JLS3);

	private final Block body = ast.newBlock();

	private final ClassifierData order;

	public GenerateBlocksTest() {
		PackageData pack = new PackageData("shop");
		new Project().add(pack);
		order = pack.createClass("Order");
	}

	/** The bean is created inside the try, where its home is in scope, into a variable declared before it. */
	@Test
	public void ejbIsCreatedWhereItsHomeIsInScope() {
		new GenerateCreateEJB("Local", order, new LocalVariable[0], "order").generate(ast, body);
		assertEquals("shop.interfaces.OrderLocal order=null;\n", body.statements().get(1).toString());
		String lookup = ((TryStatement) body.statements().get(2)).getBody().toString();
		assertTrue(lookup, lookup.contains("order=home.create();"));
		assertEquals(3, body.statements().size());
	}

	/** The class literal built is the value of its generator. */
	@Test
	public void typeLiteralIsTheValueOfItsGenerator() {
		GenerateTypeLiteral literal = new GenerateTypeLiteral(order);
		literal.generate(ast, body);
		assertEquals("shop.Order.class", String.valueOf(literal.getValue(ast)));
	}

	/** An argument of an attribute type whose value names a variable is passed as that variable. */
	@Test
	public void argumentNamingAVariableIsThatVariable() {
		LocalAttribute amount = new LocalAttribute(order.createVariable("int", "amount"));
		amount.setValueText("count");
		assertEquals("count", ASTUtil.buildArgument(ast, amount).toString());
	}
}
