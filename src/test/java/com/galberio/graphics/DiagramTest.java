package com.galberio.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galberio.classes.AssocSymbol;
import com.galberio.classes.ClassDiagram;
import com.galberio.classes.ClassSymbol;
import com.galberio.classes.TagSymbol;
import com.galberio.core.ClassifierData;
import com.galberio.core.OperationData;
import com.galberio.core.PackageData;
import com.galberio.core.Project;
import com.galberio.core.Tag;
import com.galberio.core.TypeName;
import com.galberio.core.Variable;
import com.galberio.core.VariableData;
import com.galberio.core.xstream.XStreamFactory;
import com.galberio.data.NameConflictException;
import com.galberio.data.SetCommand;
import com.galberio.graphics.swt.SwtDiagramCanvas;

import java.awt.Point;
import java.io.File;
import java.util.List;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * The diagram framework driven by a class diagram of an in-memory project (no workspace), with
 * the mouse calls the SWT canvas makes.
 */
public class DiagramTest {

	private final Project project = new Project();

	private final PackageData pack = new PackageData("shop");

	private final ClassifierData order;

	private final ClassifierData customer;

	private final ClassDiagram diagram = new ClassDiagram("shop");

	public DiagramTest() throws Exception {
		project.add(pack);
		order = pack.createClass("Order");
		order.createVariable("int", "number");
		customer = pack.createClass("Customer");
		pack.addDiagram(diagram);
	}

	/** @return the line of a new association from order to customer between their boxes. */
	private AssocSymbol drawAssociation(ClassSymbol from) throws Exception {
		VariableData var = VariableData.createVariable(customer, "customer", "0..1");
		order.addVariable(var);
		diagram.drawAssociation(from, var);
		return (AssocSymbol) diagram.findDataSymbols(var).get(0);
	}

	/** Presses and releases button 1 at the point, moving there first, as the canvas does. */
	private void click(int x, int y) {
		diagram.mouseMove(x, y);
		diagram.mouseDown(x, y, 1);
		diagram.mouseUp(x, y);
	}

	/** @return a point on an attribute line of the class box. */
	private static Point attributeLine(ClassSymbol symbol, int lineNo) {
		Point p = symbol.getLinePos(ClassSymbol.ATTRIBUTE_COMPARTMENT, lineNo);
		p.x -= symbol.getW() / 2;
		return p;
	}

	/**
	 * Drawing an association from one class box to another gives the first class a variable typed
	 * by the other and puts its line between the two boxes.
	 */
	@Test
	public void associationDrawnBetweenTwoClassesJoinsTheModel() {
		ClassSymbol from = diagram.drawClass(order);
		ClassSymbol to = diagram.drawClass(customer);
		diagram.drawAssociation(Variable.RelationType.Association, false);

		diagram.mouseDown(from.getCenterX(), from.getCenterY(), 1);
		diagram.mouseMove(to.getCenterX(), to.getCenterY());
		diagram.mouseUp(to.getCenterX(), to.getCenterY());

		Variable var = order.findVariable("customer");
		assertSame(customer, var.getType());
		List<Symbol> lines = diagram.findDataSymbols(var);
		assertEquals(1, lines.size());
		AssocSymbol line = (AssocSymbol) lines.get(0);
		assertSame(from, line.getEnd(0));
		assertSame(to, line.getEnd(1));
		click(to.getCenterX(), to.getCenterY());
		assertSame("the drawing has ended", to, diagram.getSelection());
	}

	/**
	 * A project saved and loaded again, as Project.save and load do it, has its diagram with the
	 * same symbols in the same places and the line joined to them.
	 */
	@Test
	public void savedDiagramLoadsWithItsSymbolsInPlace() throws Exception {
		ClassSymbol from = diagram.drawClass(order);
		from.setLocation(40, 60);
		diagram.drawClass(customer).setLocation(300, 80);
		drawAssociation(from);
		XStreamFactory factory = XStreamFactory.getFactory();
		Project loaded = factory.load(null, factory.createXStream().toXML(project));

		ClassDiagram dup = (ClassDiagram) loaded.findPackage("shop").findDiagram("shop");
		List<Symbol> symbols = dup.getSymbols();
		assertEquals(3, symbols.size());
		ClassSymbol first = (ClassSymbol) symbols.get(0);
		ClassSymbol second = (ClassSymbol) symbols.get(1);
		AssocSymbol line = (AssocSymbol) symbols.get(2);
		assertEquals("Order", first.getClassifier().getName());
		assertEquals(new Point(40, 60), first.getLocation());
		assertEquals("Customer", second.getClassifier().getName());
		assertEquals(new Point(300, 80), second.getLocation());
		assertEquals("number", first.getAttributeOnLine(0).getName());
		assertSame(first, line.getEnd(0));
		assertSame(second, line.getEnd(1));
		assertSame(first.getClassifier().findVariable("customer"), line.getAssocEnd(1));
	}

	/** A class name typed on a box is refused when the package holds it, and the name stays. */
	@Test
	public void classNameThatThePackageHoldsIsRefused() {
		TypeHandler name = diagram.drawClass(customer).typeName();
		try {
			name.setText("Order");
			fail("renamed to a taken name");
		} catch (NameConflictException e) {
			assertEquals("Customer", customer.getName());
		}
	}

	/** A typed initial value keeps its sign: the minus after "=" is no access symbol. */
	@Test
	public void negativeInitialValueKeepsItsSign() throws Exception {
		VariableData number = (VariableData) order.findVariable("number");
		number.set("private int number = -1");
		assertEquals("-1", number.getInitialValue());
		assertEquals("private", number.getAccessString());
	}

	/** Undo of an operation typed anew brings back its return type and parameters. */
	@Test
	public void undoOfAnOperationEditBringsBackItsParameters() throws Exception {
		OperationData pay = order.createOperation(1, new TypeName("void"), "pay");
		pay.set("public void pay(int amount, String note)");
		new SetCommand<String>(pay.nameTypeAndModifiers(), "public void pay(int amount)").undoIt();
		assertEquals("void", pay.getType().getName());
		assertEquals(2, pay.getParameters().length);
		assertEquals("int", pay.getParameter(0).getType().getName());
	}

	/** The texts of a tag's box, its name and parameters, stay as many through saves and loads. */
	@Test
	public void tagTextsDoNotPileUpOnLoads() throws Exception {
		Tag tag = new Tag("@Table");
		order.addTag(tag);
		tag.createParameter("name", "ORDERS");
		TagSymbol symbol = diagram.showTags(diagram.drawClass(order), order).get(0);
		XStreamFactory factory = XStreamFactory.getFactory();
		Project loaded = project;
		for (int i = 0; i < 2; i++)
			loaded = factory.load(null, factory.createXStream().toXML(loaded));

		TagSymbol dup = (TagSymbol) ((ClassDiagram) loaded.findPackage("shop").findDiagram("shop")).getSymbols().get(0);
		assertEquals(symbol.getCompartmentSize(0), dup.getCompartmentSize(0));
		assertEquals(symbol.getCompartmentSize(1), dup.getCompartmentSize(1));
	}

	/** Hiding the attributes of the diagram makes a box smaller; a line's end stays on the box. */
	@Test
	public void lineEndFollowsABoxThatGrowsSmaller() {
		ClassSymbol from = diagram.drawClass(order);
		ClassSymbol to = diagram.drawClass(customer);
		to.setLocation(300, 300);
		diagram.drawAssociation(Variable.RelationType.Association, false);
		int x = from.getX() + 10;
		diagram.mouseDown(x, from.getY() + from.getH() - 2, 1);
		diagram.mouseMove(to.getCenterX(), to.getCenterY());
		diagram.mouseUp(to.getCenterX(), to.getCenterY());
		AssocSymbol line = (AssocSymbol) diagram.findDataSymbols(order.findVariable("customer")).get(0);

		diagram.setShowAttributes(false);
		assertTrue(line.isAt(x, from.getY() + from.getH() - 1));
	}

	/** A press on the second attribute line of a class box selects that attribute. */
	@Test
	public void pressOnAttributeLineSelectsTheAttribute() throws Exception {
		order.createVariable("String", "text");
		ClassSymbol symbol = diagram.drawClass(order);
		Point p = attributeLine(symbol, 1);
		click(p.x, p.y);
		assertSame(order.findVariable("text"), symbol.getSelection());
	}

	/** A deleted class takes its box and the lines to it off the visible diagram. */
	@Test
	public void classBoxHidesWhenItsClassIsDeleted() throws Exception {
		ClassSymbol from = diagram.drawClass(order);
		ClassSymbol symbol = diagram.drawClass(customer);
		AssocSymbol line = drawAssociation(from);
		assertTrue(symbol.isVisible());
		assertTrue(line.isVisible());

		pack.remove(customer);
		assertFalse(symbol.isVisible());
		assertFalse(line.isVisible());
		assertTrue(from.isVisible());
	}

	/** @return the canvas of the diagram in the shell, painted once as after opening. */
	private SwtDiagramCanvas openCanvas(Shell shell) {
		SwtDiagramCanvas canvas = SwtDiagramCanvas.getSwtView(diagram, shell);
		shell.open();
		canvas.initGraphics();
		return canvas;
	}

	/**
	 * On a canvas, a second press on the selected attribute line types into it, and the typed
	 * line reaches the attribute of the class and the box.
	 */
	@Test
	public void lineTypedOnTheCanvasReachesTheAttribute() {
		Shell shell = new Shell(Display.getDefault());
		try {
			ClassSymbol symbol = diagram.drawClass(order);
			SwtDiagramCanvas canvas = openCanvas(shell);
			Point p = attributeLine(symbol, 0);
			click(p.x, p.y);
			click(p.x, p.y);
			// The handler of the field, not endTyping, takes the text: endTyping shows a failure
			// in a modal dialog, which would hang the run.
			canvas.getTypeHandler().setText("private String name");
			canvas.cancelTyping();

			Variable var = order.findVariable("name");
			assertEquals("String", var.getType().getName());
			assertEquals("private", ((VariableData) var).getAccessString());
			assertEquals(1, order.getVariables().length);
			assertTrue(symbol.getText(ClassSymbol.ATTRIBUTE_COMPARTMENT, 0).contains("name"));
		} finally {
			shell.dispose();
		}
	}

	/** The canvas writes a PNG image of the diagram, as large as the drawing. */
	@Test
	public void canvasWritesThePngOfTheDiagram() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			diagram.drawClass(order);
			diagram.drawClass(customer);
			openCanvas(shell);
			File file = File.createTempFile("diagram", ".png");
			file.deleteOnExit();
			diagram.saveDiagramAs(file, "PNG");

			assertTrue(file.length() > 0);
			ImageData image = new ImageLoader().load(file.getPath())[0];
			assertEquals(diagram.getDiagramBounds().width, image.width);
			assertEquals(diagram.getDiagramBounds().height, image.height);
		} finally {
			shell.dispose();
		}
	}
}
