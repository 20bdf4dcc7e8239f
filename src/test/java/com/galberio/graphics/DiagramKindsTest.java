package com.galberio.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galberio.classes.ClassSymbol;
import com.galberio.classes.SelectVariable;
import com.galberio.core.Classifier;
import com.galberio.core.ClassifierData;
import com.galberio.core.DesignColors;
import com.galberio.core.DesignedMethod;
import com.galberio.core.DesignedObjects;
import com.galberio.core.ObjectRef;
import com.galberio.core.OperationData;
import com.galberio.core.PackageData;
import com.galberio.core.Project;
import com.galberio.core.TypeName;
import com.galberio.core.Variable;
import com.galberio.core.VariableData;
import com.galberio.core.plugin.TestHost;
import com.galberio.core.statements.CreateObject;
import com.galberio.core.statements.SetAttribute;
import com.galberio.core.statements.ui.StatementDiagram;
import com.galberio.core.xstream.XStreamFactory;
import com.galberio.data.Data;
import com.galberio.dbunit.DbUnitDiagram;
import com.galberio.dbunit.RowSymbol;
import com.galberio.graphics.swt.SwtDiagramCanvas;
import com.galberio.objects.LinkSymbol;
import com.galberio.objects.ObjectDiagram;
import com.galberio.objects.ObjectSymbol;
import com.galberio.sequence.LifeLineSymbol;
import com.galberio.sequence.MessageType;
import com.galberio.sequence.SequenceDiagram;
import com.galberio.sequence.SequenceMessageSymbol;
import com.galberio.tables.TableDiagram;
import com.galberio.ui.SelectData;
import com.galberio.util.NamedObjects;

import java.awt.Point;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The other diagram kinds besides class diagrams, each driven by its main gesture on an in-memory
 * project, as the canvas drives it.
 */
public class DiagramKindsTest {

	private final Project project = new Project();

	private final PackageData pack = new PackageData("shop");

	private final ClassifierData order;

	private final ClassifierData customer;

	public DiagramKindsTest() throws Exception {
		project.add(pack);
		order = pack.createClass("Order");
		order.createVariable("int", "number");
		customer = pack.createClass("Customer");
		customer.createVariable("String", "name");
		order.addVariable(VariableData.createVariable(customer, "customer", "0..1"));
	}

	/** Errors fail the test instead of waiting in a dialog; choices take the first offered. */
	@BeforeClass
	public static void noDialogs() {
		NamedObjects objects = NamedObjects.getInstance();
		TestHost.throwErrors();
		objects.register(SelectVariable.class, new SelectVariable() {
			public Variable selectVariable(String title, String message, List<Variable> variables, String[] names) {
				return variables.get(0);
			}
		});
		objects.register(SelectData.class, new SelectData() {
			public Project selectProject(String title, String label, Project from) {
				return from;
			}

			public Classifier selectClass(String title, Project p) {
				return null;
			}

			public <T extends Data> T selectData(String title, String message, T[] elements) {
				return elements[0];
			}
		});
	}

	private static Project roundTrip(Project p) {
		XStreamFactory factory = XStreamFactory.getFactory();
		return factory.load(null, factory.createXStream().toXML(p));
	}

	/** Drags from the centre of one symbol to the centre of another, as the canvas does. */
	private static void drag(Diagram diagram, RectSymbol from, RectSymbol to) {
		diagram.mouseMove(from.getCenterX(), from.getCenterY());
		diagram.mouseDown(from.getCenterX(), from.getCenterY(), 1);
		diagram.mouseMove(to.getCenterX(), to.getCenterY());
		diagram.mouseUp(to.getCenterX(), to.getCenterY());
	}

	/**
	 * In the object model of a class, open on a canvas, two objects and a link drawn between them
	 * set the link in the model, and both survive a save and load.
	 */
	@Test
	public void objectsAndLinkOfAnObjectModelSurvive() {
		DesignedObjects objects = order.designObjects().getObjects();
		ObjectDiagram diagram = objects.getDiagram();
		Shell shell = new Shell(Display.getDefault());
		try {
			SwtDiagramCanvas.getSwtView(diagram, shell);
			shell.open();
			ObjectRef o1 = diagram.createObject(order, null, "o1", new Point(20, 20)).getCreatedObject();
			ObjectRef c1 = diagram.createObject(customer, null, "c1", new Point(300, 20)).getCreatedObject();
			diagram.drawLinkSet();
			drag(diagram, diagram.findObjectSymbol(o1), diagram.findObjectSymbol(c1));

			assertEquals(1, objects.getValues(o1, order.findVariable("customer")).size());
			assertSame(c1.getValue(), o1.getValue().getValue("customer"));
		} finally {
			shell.dispose();
		}

		ObjectDiagram loaded = ((ClassifierData) roundTrip(project).findPackage("shop").findClassifier("Order"))
				.getDesignedObjects().getObjects().getDiagram();
		List<Symbol> symbols = loaded.getSymbols();
		assertEquals(3, symbols.size());
		ObjectSymbol first = (ObjectSymbol) symbols.get(0);
		assertEquals("o1", first.getObjectName());
		assertEquals(new Point(20, 20), first.getLocation());
		LinkSymbol link = (LinkSymbol) symbols.get(2);
		assertSame(first, link.getFrom());
		assertSame(symbols.get(1), link.getTo());
	}

	/**
	 * A message drawn from one life line to another calls the operation of the receiver's class
	 * that is chosen, and keeps it after a save and load.
	 */
	@Test
	public void messageBetweenLifeLinesCallsAnOperation() throws Exception {
		OperationData pay = customer.createOperation(1, new TypeName("void"), "pay");
		SequenceDiagram diagram = new SequenceDiagram("checkout");
		pack.addDiagram(diagram);
		LifeLineSymbol sender = new LifeLineSymbol(order, "o");
		LifeLineSymbol receiver = new LifeLineSymbol(customer, "c");
		diagram.draw(sender);
		diagram.draw(receiver);
		diagram.drawMessage(MessageType.message);
		drag(diagram, sender, receiver);

		List<SequenceMessageSymbol> messages = receiver.getMessages();
		assertEquals(1, messages.size());
		assertSame(pay, messages.get(0).getOperation());
		assertSame(sender, messages.get(0).getSource());

		SequenceDiagram loaded = (SequenceDiagram) roundTrip(project).findPackage("shop").findDiagram("checkout");
		SequenceMessageSymbol message = (SequenceMessageSymbol) loaded.getSymbols().get(2);
		assertEquals("pay", message.getOperation().getName());
		assertSame(loaded.getSymbols().get(1), message.getTarget());
	}

	/**
	 * The statement diagram of a designed method shows the operation and "this" side by side; an
	 * object created there becomes a statement of the method and, once modelled, an object where
	 * its constructor call was drawn.
	 */
	@Test
	public void objectCreatedInAMethodDiagramIsAStatement() throws Exception {
		OperationData checkout = order.createOperation(1, new TypeName("void"), "checkout");
		DesignedMethod method = checkout.designMethod();
		StatementDiagram diagram = new StatementDiagram("checkout", method.getStatements(), false);
		method.drawIn(diagram);
		assertFalse(method.getThisOperationSymbol().getBounds().intersects(method.getObjectSymbol().getBounds()));

		CreateObject statement = diagram.createObject(customer, null, "c", new Point(300, 100));
		diagram.nextStatement();

		assertSame(statement, method.getStatements().getStatement(0));
		ObjectSymbol symbol = diagram.findObjectSymbol(statement.getCreatedObject());
		assertEquals("c1", symbol.getObjectName());
		assertEquals(new Point(300, 100), symbol.getLocation());
		assertTrue(diagram.isReady());
	}

	/** The method's own "this" is drawn as a normal object, with no error when it is selected. */
	@Test
	public void thisOfADesignedMethodIsNoError() {
		DesignedMethod method = order.createOperation(1, new TypeName("void"), "pay").designMethod();
		StatementDiagram diagram = new StatementDiagram("pay", method.getStatements(), false);
		method.drawIn(diagram);
		diagram.select(method.getObjectSymbol());
		assertNull(method.getObjectSymbol().getError());
		assertFalse(DesignColors.ERROR_COLOR_SEL.equals(method.getObjectSymbol().fillColor(true)));
	}

	/** A statement on the method's "this", saved and loaded, is on the "this" that the method draws. */
	@Test
	public void statementOnThisOfADesignedMethodKeepsItsThis() throws Exception {
		DesignedMethod method = order.createOperation(1, new TypeName("void"), "pay").designMethod();
		method.getStatements().addStatement(new SetAttribute(method.getThisObject(), order.findVariable("number"), "3"));
		Project loaded = roundTrip(project);
		method = ((ClassifierData) loaded.findClassifier("shop.Order")).findOperation("pay()").getMethod();
		assertSame(method.getThisObject(), ((SetAttribute) method.getStatements().getStatement(0)).getObject());
	}

	/** A table drawn in a table diagram shows its columns; removing the table takes it off. */
	@Test
	public void tableDrawnInATableDiagramShowsItsColumns() throws Exception {
		TableDiagram diagram = new TableDiagram("tables");
		pack.addDiagram(diagram);
		ClassSymbol symbol = diagram.drawTable(customer);
		assertEquals("name", symbol.getAttributeOnLine(0).getName());

		diagram.removeTable(customer);
		assertEquals(0, diagram.getSymbols().size());
	}

	/** A value typed into the column of a row of a dbunit diagram is set in the row. */
	@Test
	public void valueTypedIntoARowOfADbUnitDiagramIsSet() throws Exception {
		DbUnitDiagram diagram = new DbUnitDiagram("data.xml", pack);
		pack.addDiagram(diagram);
		ObjectRef c1 = CreateObject.createSimpleObjectRef(customer, "c1");
		RowSymbol row = new RowSymbol(c1);
		diagram.draw(row);
		row.typeLine(ObjectSymbol.ATTRIBUTES, 0, 0).setText("Ann");

		assertEquals("Ann", c1.getValue().getValue("name").getValueString());
		assertTrue(row.getText(ObjectSymbol.ATTRIBUTES, 0).contains("Ann"));
	}
}
