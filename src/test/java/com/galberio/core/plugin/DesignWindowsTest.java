/*
 * Drives a designed project's diagram windows through their toolbar items, mouse events and choice
 * dialogs as a user would, then checks the saved odx or the generated Java source. Each test
 * starts from a fresh project whose package shop holds Order, with an int number and an optional
 * customer, and Customer, with a String name. Answers to dialogs are queued with choose before the
 * action that opens the dialog, because that action does not return until the queued pick presses
 * OK. Results are read back through reload, which parses the saved objectdesign.odx into a
 * Project, or by reading the generated source file.
 */
package com.galberio.core.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galberio.classes.ClassDiagram;
import com.galberio.classes.ClassSymbol;
import com.galberio.core.AbstractDiagramData;
import com.galberio.core.ClassifierData;
import com.galberio.core.OperationData;
import com.galberio.core.PackageData;
import com.galberio.core.Project;
import com.galberio.core.VariableData;
import com.galberio.core.statements.CreateObject;
import com.galberio.core.statements.ui.StatementDiagram;
import com.galberio.core.xstream.XStreamFactory;
import com.galberio.graphics.Diagram;
import com.galberio.graphics.Symbol;
import com.galberio.graphics.swt.SwtDiagramCanvas;
import com.galberio.objects.ObjectDiagram;
import com.galberio.objects.ObjectSymbol;
import com.galberio.sequence.ActorLifeLineSymbol;
import com.galberio.sequence.LifeLineSymbol;
import com.galberio.sequence.SequenceDiagram;
import com.galberio.sequence.SequenceMessageSymbol;

import java.io.File;
import java.lang.reflect.Modifier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.Before;
import org.junit.Test;

/**
 * The start's sequence diagrams, and the windows of the designs of a class and of an operation,
 * driven through their tools as the user drives them.
 */
public class DesignWindowsTest {

	private Project project;

	private ClassifierData order;

	private ClassifierData customer;

	/**
	 * Runs before each test, so every test gets its own project; the nanoTime suffix keeps project
	 * names apart in the shared workspace.
	 */
	@Before
	public void project() throws Exception {
		project = Start.openDesignedProject(TestHost.workspace(), "designs" + System.nanoTime());
		TestHost.throwErrors();
		PackageData pack = project.getPackage("shop");
		order = pack.createClass("Order");
		order.createVariable("int", "number");
		customer = pack.createClass("Customer");
		customer.createVariable("String", "name");
		// The 0..1 association named customer is what the link choices later offer as customer :
		// shop.Customer.
		order.addVariable(VariableData.createVariable(customer, "customer", "0..1"));
	}

	/**
	 * The start's sequence kind makes a sequence diagram, where an actor sends a message that calls
	 * an operation of the class of a life line; saved, its window opens again on it. Other kinds
	 * are refused.
	 */
	@Test
	public void sequenceDiagramGetsAnActorAndALifeLine() throws Exception {
		customer.createOperation(Modifier.PUBLIC, project.getVoidType(), "pay");
		DiagramWindow window = open(Start.openDiagram(project, "shop", "flow", "sequence"));
		tool(window.getDiagram(), "New Actor");
		window.canvas.setTypeFieldText("clerk");
		window.canvas.endTyping(false);
		// Queued before the tool, the choice of Customer answers the dialog that New Life Line...
		// opens; the loaded check shows the life line then takes the name customer.
		choose("Customer");
		tool(window.getDiagram(), "New Life Line...");
		window.canvas.endTyping(false);
		tool(window.getDiagram(), "Message");
		// Symbols are in creation order: 0 is the actor and 1 the life line; the message added
		// next becomes 2.
		Symbol clerk = window.getDiagram().getSymbols().get(0);
		Symbol line = window.getDiagram().getSymbols().get(1);
		// Both ends use y = 100, so the drag runs level from the actor's center to the life
		// line's; pay() is queued ahead of the release.
		mouse(window.getDiagram(), SWT.MouseDown, clerk.getCenterX(), 100);
		mouse(window.getDiagram(), SWT.MouseMove, line.getCenterX(), 100);
		choose("pay()");
		mouse(window.getDiagram(), SWT.MouseUp, line.getCenterX(), 100);
		window.shell.close();

		SequenceDiagram loaded = (SequenceDiagram) reload().findPackage("shop").findDiagram("flow");
		assertEquals("clerk", ((ActorLifeLineSymbol) loaded.getSymbols().get(0)).getName());
		assertEquals("customer", ((LifeLineSymbol) loaded.getSymbols().get(1)).getName());
		assertEquals("pay", ((SequenceMessageSymbol) loaded.getSymbols().get(2)).getOperation().getName());
		// The loaded diagram is opened in a window and disposed at once, which only checks that
		// opening it does not throw.
		open(loaded).shell.dispose();
		try {
			// The kind table is not accepted by the start, so openDiagram must throw
			// IllegalArgumentException.
			Start.openDiagram(project, "shop", "tables", "table");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * A class drawn from the project gets the object model of Design Objects in a window of its
	 * own, where two objects are linked; closing it generates them into initObjects().
	 */
	@Test
	public void objectModelOfADrawnClassIsGeneratedIntoInitObjects() throws Exception {
		DiagramWindow window = open(Start.openDiagram(project, "shop", "main"));
		choose("Order");
		tool(window.getDiagram(), "Draw Class...");
		// Design Objects acts on the selection, so the symbol drawn for Order is selected first.
		window.getDiagram().select(((ClassDiagram) window.getDiagram()).findClassSymbol(order));
		tool(window.getDiagram(), "Design Objects");
		// The object diagram is reached through Order's model rather than through any window.
		ObjectDiagram objects = order.getDesignedObjects().getObjects().getDiagram();
		choose("Order");
		tool(objects, "New Object...");
		choose("Customer");
		tool(objects, "New Object...");
		tool(objects, "Link");
		// The link drags from symbol 0, the Order object, to symbol 1, the Customer object; the
		// association is picked before the release.
		mouse(objects, SWT.MouseDown, objects.getSymbols().get(0));
		mouse(objects, SWT.MouseMove, objects.getSymbols().get(1));
		choose("customer : shop.Customer");
		mouse(objects, SWT.MouseUp, objects.getSymbols().get(1));
		// Closing the object diagram's shell comes before the check of the generated code; the
		// first Customer object is named customer1 in that code.
		view(objects).getShell().close();

		String code = StartTest.read(new File(dir(), "src/shop/Order.java"));
		assertTrue(code.contains("order = new shop.Order();"));
		assertTrue(code.contains("order.customer = customer1;"));
	}

	/**
	 * In the window of Design Method, an object is created, stepped over, an attribute of it typed
	 * and "this" linked to it; the statements are saved and generated into the method's body.
	 */
	@Test
	public void designedMethodSetsAnAttributeOfAnObjectItCreates() throws Exception {
		OperationData checkout = order.createOperation(Modifier.PUBLIC, project.getVoidType(), "checkout");
		DiagramWindow window = open(Start.openDiagram(project, "shop", "main"));
		ClassSymbol symbol = ((ClassDiagram) window.getDiagram()).drawClass(order);
		window.getDiagram().select(symbol);
		symbol.selectLine(ClassSymbol.OPERATION_COMPARTMENT, 0);
		tool(window.getDiagram(), "Design Method");
		StatementDiagram method = (StatementDiagram) checkout.getMethod().getObjectSymbol().getDiagram();
		// A Paint event is sent before each check of Next Statement: it is disabled with no
		// statement and enabled once an object is created.
		view(method).notifyListeners(SWT.Paint, new Event());
		assertFalse(item(method, "Next Statement").getEnabled());
		choose("Customer");
		tool(method, "New Object...");
		view(method).notifyListeners(SWT.Paint, new Event());
		assertTrue(item(method, "Next Statement").getEnabled());
		tool(method, "Next Statement");
		ObjectSymbol created = method.findObjectSymbol(((CreateObject) method.getStatements().get(0)).getCreatedObject());
		method.startTyping(created.typeLine(ObjectSymbol.ATTRIBUTES, 0, 0));
		view(method).setTypeFieldText("\"Bob\"");
		view(method).endTyping(false);
		tool(method, "Link");
		// Drags from the method's own object, shown as this in the generated code, to the created
		// customer.
		mouse(method, SWT.MouseDown, checkout.getMethod().getObjectSymbol());
		mouse(method, SWT.MouseMove, created);
		choose("customer : shop.Customer");
		mouse(method, SWT.MouseUp, created);
		view(method).getShell().close();

		String code = StartTest.read(new File(dir(), "src/shop/Order.java"));
		assertTrue(code.contains("customer1.name = \"Bob\";"));
		assertTrue(code.contains("this.customer = customer1;"));
		OperationData loaded = ((ClassifierData) reload().findPackage("shop").findClassifier("Order"))
				.findOperation("checkout()");
		// Three statements: the creation, the attribute assignment and the link.
		assertEquals(3, loaded.getMethod().getStatements().getNumStatements());
		// Opened again, the method names a new object apart from those it already has.
		tool(window.getDiagram(), "Design Method");
		method = (StatementDiagram) checkout.getMethod().getObjectSymbol().getDiagram();
		choose("Customer");
		tool(method, "New Object...");
		// Index 3 follows the three saved statements; customer1 is already taken, so the new
		// object is customer2.
		assertEquals("customer2", ((CreateObject) method.getStatements().get(3)).getCreatedObject().getName());
		view(method).getShell().dispose();
	}

	private static DiagramWindow open(Diagram diagram) {
		DiagramWindow window = new DiagramWindow(Display.getDefault(), (AbstractDiagramData) diagram);
		window.open();
		return window;
	}

	private File dir() {
		return project.getEclipseProject().getLocation().toFile();
	}

	/** The project as its saved objectdesign.odx holds it. */
	private Project reload() throws Exception {
		return XStreamFactory.getFactory().load(null, StartTest.read(new File(dir(), "objectdesign.odx")));
	}

	private static SwtDiagramCanvas view(Diagram diagram) {
		return (SwtDiagramCanvas) diagram.getView();
	}

	/** @return the tool of the window that shows the diagram. */
	private static ToolItem item(Diagram diagram, String text) {
		// Only direct children of the shell are searched for tool bars; a text that matches no
		// item throws IllegalArgumentException naming it.
		for (Control control : view(diagram).getShell().getChildren()) {
			if (control instanceof ToolBar) {
				for (ToolItem item : ((ToolBar) control).getItems()) {
					if (item.getText().equals(text))
						return item;
				}
			}
		}
		throw new IllegalArgumentException(text);
	}

	private static void tool(Diagram diagram, String text) {
		// Sends Selection straight to the tool item, as a click would.
		item(diagram, text).notifyListeners(SWT.Selection, new Event());
	}

	private static void mouse(Diagram diagram, int type, Symbol symbol) {
		mouse(diagram, type, symbol.getCenterX(), symbol.getCenterY());
	}

	/**
	 * Each event carries button 1 and the given canvas coordinates and goes straight to the
	 * diagram's SWT canvas.
	 */
	private static void mouse(Diagram diagram, int type, int x, int y) {
		Event event = new Event();
		event.x = x;
		event.y = y;
		event.button = 1;
		view(diagram).notifyListeners(type, event);
	}

	/** Picks the item, and OK, in the choice dialog that the next action opens. */
	private static void choose(final String item) {
		final Display display = Display.getDefault();
		// asyncExec runs the pick the next time the display processes its queue, which happens
		// inside the event loop of the dialog the next action opens; the test fails if no shell
		// has an OK button.
		display.asyncExec(new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (pick(shell, item))
						return;
				}
				fail("No choice of " + item);
			}
		});
	}

	private static boolean pick(Composite parent, String item) {
		for (Control control : parent.getChildren()) {
			if (control instanceof List) {
				// Each List met before OK must offer the item, which gets selected before OK is
				// pressed; a List placed after the OK button in child order is never visited.
				assertTrue(((List) control).indexOf(item) >= 0);
				((List) control).setSelection(((List) control).indexOf(item));
			} else if (control instanceof Button && ((Button) control).getText().equals("OK")) {
				control.notifyListeners(SWT.Selection, new Event());
				return true;
			} else if (control instanceof Composite && pick((Composite) control, item)) {
				return true;
			}
		}
		return false;
	}
}
