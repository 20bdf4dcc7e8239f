package com.galberio.core.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galberio.classes.AssocSymbol;
import com.galberio.classes.ClassDiagram;
import com.galberio.classes.ClassSymbol;
import com.galberio.core.ClassStereotype;
import com.galberio.core.ClassifierData;
import com.galberio.core.Project;
import com.galberio.core.VariableData;
import com.galberio.graphics.Symbol;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.Test;

public class StartTest {

	@Test
	public void createsAJavaProjectWithASourceFolderAndOpensItAgainWithTheFilesPutBeside() throws Exception {
		IWorkspace workspace = TestHost.workspace();
		String name = "start" + System.nanoTime();
		IJavaProject created = Start.openJavaProject(workspace, name);
		IClasspathEntry[] classpath = created.getRawClasspath();
		assertEquals(2, classpath.length);
		assertEquals("/" + name + "/src", classpath[0].getPath().toString());
		File unit = new File(created.getProject().getLocation().toFile(), "src/p/A.java");
		unit.getParentFile().mkdirs();
		Files.write(unit.toPath(), "package p; class A {}".getBytes());

		IJavaProject opened = Start.openJavaProject(workspace, name);
		assertTrue(opened.getProject().hasNature(JavaCore.NATURE_ID));
		assertTrue(JavaCore.create(opened.getProject().getFile("src/p/A.java")).exists());
	}

	/** A project made without the JRE library gets it when it is opened, and JDK types resolve. */
	@Test
	public void findsJdkTypesInAnOpenedProject() throws Exception {
		IJavaProject made = Start.openJavaProject(TestHost.workspace(), "jre" + System.nanoTime());
		made.setRawClasspath(new IClasspathEntry[] { made.getRawClasspath()[0] }, null);
		IJavaProject opened = Start.openJavaProject(TestHost.workspace(), made.getElementName());
		assertTrue(opened.findType("java.lang.String").getMethod("substring", new String[] { "I", "I" }).exists());
	}

	/**
	 * JRE_LIB is the host's alone: no initializer, which would find no VM here, clears it when a
	 * workspace opens again, so that JDK types of the saved model stay classes.
	 */
	@Test
	public void jreLibraryHasNoInitializerBesideTheHost() throws Exception {
		TestHost.workspace();
		assertNull(JavaCore.getClasspathVariableInitializer(HeadlessHost.JRE_LIB));
	}

	/**
	 * In the start's window on a new designed project, two classes are drawn and named with the
	 * class tool, one gets an attribute with the attribute tool, and an association is dragged
	 * from one to the other; closing the window saves the model file and the Java code, where the
	 * attribute and the association are fields.
	 */
	@Test
	public void classDiagramDrawnInTheWindowIsSavedWithItsCode() throws Exception {
		Project project = Start.openDesignedProject(TestHost.workspace(), "design" + System.nanoTime());
		DiagramWindow window = new DiagramWindow(Display.getDefault(), Start.openDiagram(project, "shop", "main"));
		TestHost.throwErrors();
		window.open();
		ClassSymbol order = newClass(window, "Order");
		ClassSymbol customer = newClass(window, "Customer");
		window.getDiagram().select(order);
		tool(window, "New Attribute");
		window.canvas.setTypeFieldText("private int number");
		window.canvas.endTyping(false);
		tool(window, "Association");
		mouse(window, SWT.MouseDown, order);
		mouse(window, SWT.MouseMove, customer);
		mouse(window, SWT.MouseUp, customer);
		window.shell.close();

		assertTrue(window.shell.isDisposed());
		assertSame(project, Platform.getAdapterManager().getAdapter(project.getEclipseProject(), Project.class));
		File dir = project.getEclipseProject().getLocation().toFile();
		assertTrue(new File(dir, "objectdesign.odx").isFile());
		assertTrue(read(new File(dir, "src/shop/Customer.java")).contains("class Customer"));
		assertTrue(read(new File(dir, "src/shop/Order.java")).contains("Customer customer"));
		assertTrue(read(new File(dir, "src/shop/Order.java")).contains("private int number;"));
	}

	/**
	 * The context menu of a persistent class and of an association offers each entry once,
	 * though the symbol and the class, or its code factory, offer the same methods; an association
	 * hidden from its menu is offered by Show Hidden Symbols, and shown again.
	 */
	@Test
	public void contextMenuOffersEachEntryOnceAndHiddenLinesBack() throws Exception {
		Project project = Start.openDesignedProject(TestHost.workspace(), "menu" + System.nanoTime());
		ClassDiagram diagram = (ClassDiagram) Start.openDiagram(project, "shop", "main");
		DiagramWindow window = new DiagramWindow(Display.getDefault(), diagram);
		TestHost.throwErrors();
		window.open();
		ClassifierData order = diagram.getPackageData().createClass("Order");
		order.setStereotype(ClassStereotype.PERSISTENT);
		VariableData var = VariableData.createVariable(diagram.getPackageData().createClass("Customer"), "customer", "0..1");
		order.addVariable(var);
		diagram.drawClass((ClassifierData) var.getType());
		diagram.select(diagram.drawObject(order));
		List<String> texts = menuTexts(window);
		assertEquals(texts.toString(), new HashSet<String>(texts).size(), texts.size());
		assertTrue(texts.containsAll(Arrays.asList("New/Unit Test", "New/DAO", "New/Persistent Test", "Add Tag/Table")));
		assertFalse(texts.contains("New/Unit Test..."));

		AssocSymbol line = (AssocSymbol) diagram.findDataSymbols(var).get(0);
		diagram.select(line);
		assertEquals(1, Collections.frequency(menuTexts(window), "Aggregate"));
		entry(window, "Hide").notifyListeners(SWT.Selection, new Event());
		assertFalse(line.isVisible());
		assertTrue(entry(window, "Hidden Symbols").isEnabled());
		diagram.show(line);
		assertTrue(line.isVisible());
		window.shell.dispose();
	}

	/** After Rename Diagram the window's title names the diagram by its new name. */
	@Test
	public void titleFollowsTheDiagramsName() throws Exception {
		Project project = Start.openDesignedProject(TestHost.workspace(), "title" + System.nanoTime());
		DiagramWindow window = new DiagramWindow(Display.getDefault(), Start.openDiagram(project, "shop", "main"));
		window.getDiagram().renameDiagram("overview");
		assertEquals(project.getNameStatic() + ": " + project.getNameStatic() + "/shop/overview", window.shell.getText());
		window.shell.dispose();
	}

	/** @return the entries of the context menu as a right click shows them, "Show/Attributes" in a submenu. */
	private static List<String> menuTexts(DiagramWindow window) {
		List<String> texts = new ArrayList<String>();
		for (MenuItem item : menu(window.canvas.getMenu())) {
			MenuItem parent = item.getParent().getParentItem();
			texts.add(parent != null ? parent.getText() + "/" + item.getText() : item.getText());
		}
		return texts;
	}

	/** @return the entry of the context menu or of its submenus with the text. */
	private static MenuItem entry(DiagramWindow window, String text) {
		for (MenuItem item : menu(window.canvas.getMenu())) {
			if (item.getText().equals(text))
				return item;
		}
		throw new AssertionError("No entry " + text);
	}

	/** @return the items of the menu and of its submenus, after each shows. */
	private static List<MenuItem> menu(Menu menu) {
		menu.notifyListeners(SWT.Show, new Event());
		List<MenuItem> items = new ArrayList<MenuItem>();
		for (MenuItem item : menu.getItems()) {
			items.add(item);
			if (item.getMenu() != null)
				items.addAll(menu(item.getMenu()));
		}
		return items;
	}

	/** Draws a class with the window's tool and types its name. */
	static ClassSymbol newClass(DiagramWindow window, String name) {
		tool(window, "New Class");
		window.canvas.setTypeFieldText(name);
		window.canvas.endTyping(false);
		return ((ClassDiagram) window.getDiagram()).findClassSymbol(window.getDiagram().getPackage().findClassifier(name));
	}

	static void tool(DiagramWindow window, String text) {
		for (ToolItem item : window.tools.getControl().getItems()) {
			if (item.getText().equals(text))
				item.notifyListeners(SWT.Selection, new Event());
		}
	}

	/** Sends a mouse event of button 1 to the canvas at the middle of the symbol. */
	static void mouse(DiagramWindow window, int type, Symbol symbol) {
		Event event = new Event();
		event.x = symbol.getCenterX();
		event.y = symbol.getCenterY();
		event.button = 1;
		window.canvas.notifyListeners(type, event);
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
