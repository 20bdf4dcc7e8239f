package com.galberio.core.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galberio.classes.ClassSymbol;
import com.galberio.codegen.hibernate.PersistentFactory;
import com.galberio.commons.ui.dialogs.Dialogs;
import com.galberio.core.ClassStereotype;
import com.galberio.core.Classifier;
import com.galberio.core.Project;
import com.galberio.core.ProjectPropertiesUtil;
import com.galberio.graphics.DiagramView;
import com.galberio.ui.InputText;
import com.galberio.ui.MockDialogs;
import com.galberio.util.NamedObjects;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedList;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Display;
import org.junit.Before;
import org.junit.Test;

/**
 * The ways into the design that the start's window offers besides drawing: new interfaces, the
 * package's and project's menu entries, options, and undo.
 */
public class DiagramWindowTest {

	private Project project;

	private DiagramWindow window;

	@Before
	public void openWindow() throws Exception {
		project = Start.openDesignedProject(TestHost.workspace(), "window" + System.nanoTime());
		window = new DiagramWindow(Display.getDefault(), Start.openDiagram(project, "shop", "main"));
		TestHost.throwErrors();
		window.open();
	}

	/**
	 * The package's entry sets Persistent as the stereotype for new classes; an interface and a
	 * class are then drawn with the tools, each created when its name is typed.
	 */
	@Test
	public void classesAndInterfacesAreCreatedWhenTheirNamesAreTyped() {
		answer("Persistent");
		menu("Set Stereotype For New Classes...");
		Classifier priced = newClassifier("New Interface", "Priced");
		Classifier customer = StartTest.newClass(window, "Customer").getClassifier();

		assertTrue(priced.isInterface());
		assertEquals(ClassStereotype.PERSISTENT, customer.getStereotype());
		assertEquals(2, window.getDiagram().getPackage().getClassifiers().length);
	}

	/** Options set a code factory's option, and the factory updates the project. */
	@Test
	public void optionsSetTheFactorysOptionAndUpdateTheProject() {
		answer("Persistent: Platform", PersistentFactory.JPA);
		StartTest.tool(window, "Options...");

		assertEquals(PersistentFactory.JPA,
				ProjectPropertiesUtil.getCodeGeneratorOption(project, ClassStereotype.PERSISTENT, PersistentFactory.PLATFORM));
		assertTrue(project.getEclipseProject().getFile("src/META-INF/persistence.xml").exists());
	}

	/** Options ask for the text of an option without values. */
	@Test
	public void optionsAskForTheTextOfAFreeOption() {
		answer("Project: Root package", "com.shop");
		StartTest.tool(window, "Options...");

		assertEquals("com.shop", project.getProjectProperties().getRootPackage());
	}

	/** A name typed on the class's name line is undone and redone. */
	@Test
	public void undoAndRedoARename() {
		ClassSymbol symbol = StartTest.newClass(window, "Customer");
		window.canvas.startTyping(symbol.typeLine(ClassSymbol.CLASS_COMPARTMENT, 0, 0));
		window.canvas.setTypeFieldText("Client");
		window.canvas.endTyping(false);
		StartTest.tool(window, "Undo");
		assertEquals("Customer", symbol.getClassifier().getName());
		StartTest.tool(window, "Redo");
		assertEquals("Client", symbol.getClassifier().getName());
	}

	/** The package of the window's diagram is deleted, and closing saves the project without it. */
	@Test
	public void deleteTheWindowsPackage() throws Exception {
		StartTest.newClass(window, "Scrap");
		project.save();
		NamedObjects.getInstance().register(Dialogs.class, new MockDialogs());
		window.getDiagram().select(null);
		menu("Delete");
		window.shell.close();

		File dir = project.getEclipseProject().getLocation().toFile();
		assertFalse(StartTest.read(new File(dir, "objectdesign.odx")).contains("Scrap"));
	}

	/** Save Image As adds .png to a name without extension in a folder whose path holds a dot. */
	@Test
	public void saveImageAsInAFolderWithADot() throws Exception {
		final DiagramView canvas = window.getDiagram().getView();
		final File image = new File(project.getEclipseProject().getLocation().toFile(), "my.project/diagram");
		image.getParentFile().mkdirs();
		window.getDiagram().setView((DiagramView) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { DiagramView.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
						return method.getName().equals("showSaveAsDialog") ? image.getPath() : method.invoke(canvas, args);
					}
				}));
		menu("Save Image As...");

		assertTrue(new File(image.getPath() + ".png").isFile());
	}

	/** Runs the entry of the context menu with nothing selected. */
	private void menu(String text) {
		MenuManager manager = new MenuManager();
		window.menuAboutToShow(manager);
		for (IContributionItem item : manager.getItems()) {
			if (item instanceof ActionContributionItem && ((ActionContributionItem) item).getAction().getText().equals(text)) {
				((ActionContributionItem) item).getAction().run();
				return;
			}
		}
		fail("No menu entry " + text);
	}

	private Classifier newClassifier(String tool, String name) {
		StartTest.tool(window, tool);
		window.canvas.setTypeFieldText(name);
		window.canvas.endTyping(false);
		return window.getDiagram().getPackage().findClassifier(name);
	}

	/**
	 * The user's answers, in turn: a choice takes the entry that starts with the answer, a
	 * question gets the answer itself.
	 */
	private static void answer(String... answers) {
		final LinkedList<String> next = new LinkedList<String>(Arrays.asList(answers));
		NamedObjects.getInstance().register(InputText.class, new InputText() {
			public String editText(String title, String question) {
				return next.removeFirst();
			}

			public String input(String title, String question, String initialValue) {
				return next.removeFirst();
			}

			public int select(String title, String message, String[] strings) {
				String answer = next.removeFirst();
				for (int i = 0; i < strings.length; i++) {
					if (strings[i].startsWith(answer))
						return i;
				}
				throw new AssertionError(answer + " is not offered in " + Arrays.asList(strings));
			}
		});
	}
}
