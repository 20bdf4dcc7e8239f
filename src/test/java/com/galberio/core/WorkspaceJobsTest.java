package com.galberio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galberio.actions.DeleteData;
import com.galberio.classes.ClassDiagram;
import com.galberio.classes.ClassSymbol;
import com.galberio.codegen.hibernate.PersistentFactory;
import com.galberio.core.plugin.Start;
import com.galberio.core.plugin.TestHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.jdt.core.IPackageFragment;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The workspace-bound jobs of a designed project in the Eclipse host: the records of generated
 * files, existing Java classes in the design, project text files and loading a saved project.
 */
public class WorkspaceJobsTest {

	private static IWorkspace workspace;

	@BeforeClass
	public static void boot() throws Exception {
		workspace = TestHost.workspace();
		TestHost.throwErrors();
	}

	/** @return the class Order with the stereotype in the package shop of a new designed project. */
	private static ClassifierData newOrder(ClassStereotype stereotype) throws Exception {
		Project project = Start.openDesignedProject(workspace, "jobs" + System.nanoTime());
		ClassifierData order = project.newPackage("shop").createClass("Order");
		order.setStereotype(stereotype);
		return order;
	}

	/** @return the project's model as a restart sees it: loaded again from its odx. */
	private static Project reload(Project project) {
		IProject eclipseProject = project.getEclipseProject();
		DesignModel.clear();
		return DesignModel.getInstance().getProject(eclipseProject);
	}

	private static String read(Project project, String path) throws Exception {
		File file = new File(project.getEclipseProject().getLocation().toFile(), "src/" + path);
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** @return the sorted names of the files in the project's package shop. */
	private static String shopFiles(Project project) {
		String[] names = project.getEclipseProject().getFolder("src/shop").getLocation().toFile().list();
		Arrays.sort(names);
		return Arrays.toString(names);
	}

	/** A renamed class gets new files for the old ones, also after a restart; a deleted one loses them. */
	@Test
	public void renamedOrDeletedClassReplacesItsGeneratedFiles() throws Exception {
		ClassifierData order = newOrder(ClassStereotype.PERSISTENT);
		Project project = order.getProject();
		project.save();
		order.setName("Purchase");
		project.save();
		assertEquals("[Purchase.hbm.xml, Purchase.java]", shopFiles(project));
		project = reload(project);
		ClassifierData purchase = (ClassifierData) project.findClassifier("shop.Purchase");
		purchase.setName("Sale");
		project.save();
		assertEquals("[Sale.hbm.xml, Sale.java]", shopFiles(project));
		DeleteData.doDelete(purchase);
		project.save();
		assertEquals("[]", shopFiles(project));
	}

	/** With the XML-only platform a rename before any restart renames the mapping file. */
	@Test
	public void mappingWithoutJavaCodeFollowsARename() throws Exception {
		ClassifierData order = newOrder(ClassStereotype.PERSISTENT);
		Project project = order.getProject();
		ProjectPropertiesUtil.setCodeGeneratorOption(project, ClassStereotype.PERSISTENT, PersistentFactory.PLATFORM,
				PersistentFactory.HIBERNATE3_XML);
		project.save();
		order.setName("Purchase");
		project.save();
		assertEquals("[Purchase.hbm.xml]", shopFiles(project));
	}

	/** A Java class of the project is found through JDT, used in generated code and drawn. */
	@Test
	public void existingJavaClassIsUsedAndDrawn() throws Exception {
		ClassifierData order = newOrder(ClassStereotype.JAVA_BEAN);
		Project project = order.getProject();
		IPackageFragment money = project.getJavaProject()
				.getPackageFragmentRoot(project.getEclipseProject().getFolder("src")).createPackageFragment("money", true, null);
		money.createCompilationUnit("Currency.java", "package money;\npublic class Currency {}\n", true, null);
		money.createCompilationUnit("Amount.java",
				"package money;\npublic class Amount {\n\tpublic long cents;\n\tpublic Currency currency;\n}\n", true, null);
		ClassifierData amount = DesignModel.getInstance().getClassifier(project.getJavaProject().findType("money.Amount"));
		assertTrue(amount.isImported());
		// The fields are read on first use, which adds their types to the model.
		TypeRef currency = amount.findVariable("currency").getType();
		assertSame(project.findClassifier("money.Currency"), currency);
		order.createVariable(amount, "price", "1");
		project.save();
		assertTrue(read(project, "shop/Order.java").contains("private money.Amount price;"));
		ClassSymbol symbol = ((ClassDiagram) Start.openDiagram(project, "shop", "main")).drawClass(amount);
		// The association to Currency is no attribute line.
		assertEquals(Arrays.asList(amount.findVariable("cents")), symbol.getAttributes());
	}

	/** A builder script in the project replaces the Java Bean builder; an edit of it rebuilds the class. */
	@Test
	public void builderScriptInTheProjectIsUsedAndReloaded() throws Exception {
		ClassifierData order = newOrder(null);
		IFile script = order.getProject().getEclipseProject().getFile("JavaBeanClassBuilder.groovy");
		script.create(new ByteArrayInputStream(builder("java.io.Serializable").getBytes()), true, null);
		order.setStereotype(ClassStereotype.JAVA_BEAN);
		assertEquals("[TypeName java.io.Serializable]", order.getInterfaces().toString());
		script.setContents(new ByteArrayInputStream(builder("java.lang.Cloneable").getBytes()), true, false, null);
		assertEquals("[TypeName java.lang.Cloneable]", order.getInterfaces().toString());
	}

	/** A Java Bean builder that adds the interface and removes it when it is cleared. */
	private static String builder(String iface) {
		return "class Builder extends com.galberio.build.JavaBeanClassBuilder {\n"
				+ "  protected void build() { super.build(); addInterface('" + iface + "') }\n"
				+ "  protected void clear() { super.clear(); removeInterface('" + iface + "') }\n}\n";
	}

	/** A saved project loads in a fresh model with its classes, diagrams and file records. */
	@Test
	public void savedProjectLoadsInAFreshModel() throws Exception {
		ClassifierData order = newOrder(ClassStereotype.PERSISTENT);
		order.createVariable("String", "name");
		((ClassDiagram) Start.openDiagram(order.getProject(), "shop", "main")).drawClass(order);
		order.getProject().save();
		IProject eclipseProject = order.getProject().getEclipseProject();
		Project loaded = reload(order.getProject());
		ClassifierData dup = (ClassifierData) loaded.findClassifier("shop.Order");
		assertEquals("name", dup.findVariable("name").getName());
		assertNotNull(((ClassDiagram) loaded.findPackage("shop").findDiagram("main")).findClassSymbol(dup));
		assertEquals(eclipseProject.getFile("src/shop/Order.java"), dup.getJavaElement().getResource());
		assertEquals(Arrays.asList(eclipseProject.getFile("src/shop/Order.hbm.xml")), dup.getGeneratedFiles());
	}
}
