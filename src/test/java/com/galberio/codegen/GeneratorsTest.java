package com.galberio.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galberio.codegen.hibernate.PersistentFactory;
import com.galberio.core.ClassStereotype;
import com.galberio.core.ClassifierData;
import com.galberio.core.PackageData;
import com.galberio.core.Project;
import com.galberio.core.ProjectPropertiesUtil;
import com.galberio.core.TypeName;
import com.galberio.core.VariableData;
import com.galberio.core.plugin.Start;
import com.galberio.core.plugin.TestHost;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The code generators of the stereotypes, run by saving a designed project in the Eclipse host.
 * Each test designs the same model: a Java Bean, a persistent class with a DAO and a query, a unit
 * test of the bean, a persistent test, a persistent class that refers to the first, and a GWT
 * service.
 */
public class GeneratorsTest {

	private static IWorkspace workspace;

	@BeforeClass
	public static void boot() throws Exception {
		workspace = TestHost.workspace();
		TestHost.throwErrors();
	}

	/** Designs the model in a new project with the given persistence platform and saves it. */
	private static File saveDesign(String platform) throws Exception {
		Project project = Start.openDesignedProject(workspace, "gen" + System.nanoTime());
		PersistentFactory persistent = PersistentFactory.getInstance(project);
		if (platform != null) {
			ProjectPropertiesUtil.setCodeGeneratorOption(project, ClassStereotype.PERSISTENT, PersistentFactory.PLATFORM, platform);
			ProjectPropertiesUtil.setCodeGeneratorOption(project, ClassStereotype.PERSISTENT, PersistentFactory.GENERATE_DTO, "true");
		}
		PackageData pack = project.newPackage("shop");
		ClassifierData address = pack.createClass("Address");
		address.createVariable("String", "street");
		address.createVariable(new TypeName("String"), "lines", "*");
		address.setStereotype(ClassStereotype.JAVA_BEAN);
		((AbstractFactory<?>) project.getCodeFactory(ClassStereotype.JAVA_BEAN)).newUnitTest(address);

		ClassifierData customer = pack.createClass("Customer");
		customer.createVariable("String", "name");
		customer.setStereotype(ClassStereotype.PERSISTENT);
		persistent.newDAO(customer);
		persistent.newQuery((VariableData) customer.findVariable("name"));
		ClassifierData order = pack.createClass("Purchase");
		order.createVariable(project.getIntType(), "quantity", "1");
		order.createVariable(customer, "customer", "0..1");
		order.setStereotype(ClassStereotype.PERSISTENT);
		persistent.newPersistentTest(order);

		ClassifierData service = pack.createClass("Shop");
		service.createOperation(1, customer, "find");
		service.setStereotype(ClassStereotype.GWT_SERVICE);

		project.save();
		pack.setGenerateXML_Schema(true);
		return new File(project.getEclipseProject().getLocation().toFile(), "src");
	}

	/** Asserts that the generated file holds each hallmark, showing the file when it does not. */
	private static void assertHas(File src, String path, String... hallmarks) throws Exception {
		File file = new File(src, path);
		assertTrue(path + " was not generated", file.isFile());
		String text = new String(Files.readAllBytes(file.toPath()), "UTF-8").replaceAll("\\s+", " ");
		for (String hallmark : hallmarks) {
			assertTrue(path + " lacks \"" + hallmark + "\":\n" + text, text.contains(hallmark));
		}
	}

	/**
	 * With the default platform (Hibernate 3) the bean gets its accessors, the persistent classes
	 * a Hibernate mapping, the DAO its CRUD and query methods on the session, the tests extend
	 * TestCase, the GWT service its servlet and both client interfaces, and the package a schema.
	 */
	@Test
	public void hibernateProjectGeneratesEachStereotype() throws Exception {
		File src = saveDesign(null);
		assertHas(src, "shop/Address.java", "public String getStreet() { return this.street; }",
				"public void setStreet(String street) { this.street = street; }",
				"public void addLines(String lines) { getLines().add(lines); }");
		assertHas(src, "shop/Customer.hbm.xml", "<class name=\"shop.Customer\" table=\"CUSTOMER\">",
				"<id name=\"id\" column=\"CUSTOMER_ID\">", "<property name=\"name\" type=\"string\" not-null=\"false\" />");
		assertHas(src, "shop/Purchase.hbm.xml", "<many-to-one name=\"customer\" not-null=\"false\" class=\"shop.Customer\" />");
		assertHas(src, "shop/Customer.java", "public long getId()");
		assertHas(src, "dao/CustomerDAO.java", "HibernateHelper.getInstance().getSession().saveOrUpdate(object);",
				"public java.util.List<shop.Customer> findByName(String name)", "query.setParameter(\"name\", name);");
		assertHas(src, "shop/AddressTest.java", "public class AddressTest extends junit.framework.TestCase",
				"public void test1() throws Exception");
		assertHas(src, "shop/PurchasePersistentTest.java", "private HibernateHelper helper;",
				"helper = HibernateHelper.getInstance();");
		assertHas(src, "shop/ShopImpl.java", "extends com.google.gwt.user.server.rpc.RemoteServiceServlet implements client.Shop");
		assertHas(src, "client/Shop.java", "public interface Shop extends com.google.gwt.user.client.rpc.RemoteService",
				"shop.Customer find();");
		assertHas(src, "client/ShopAsync.java", "void find(com.google.gwt.user.client.rpc.AsyncCallback callback);");
		assertHas(src, "shop/shop.xsd", "<xsd:complexType name=\"Purchase\">",
				"<xsd:element name=\"customer\" type=\"Customer\" minOccurs=\"0\"/>",
				"<xsd:element name=\"lines\" type=\"xsd:string\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>");
	}

	/**
	 * With JPA the persistent classes are EJB3 entities, the DAO uses the entity manager of the
	 * helper that the platform change generates, and each bean gets a GWT DTO.
	 */
	@Test
	public void jpaProjectGeneratesEntitiesAndDtos() throws Exception {
		File src = saveDesign(PersistentFactory.JPA);
		assertHas(src, "shop/Customer.java", "@javax.persistence.Entity public class Customer",
				"@javax.persistence.Id @javax.persistence.GeneratedValue public long getId()");
		assertHas(src, "shop/Purchase.java", "@javax.persistence.ManyToOne public Customer getCustomer()");
		assertHas(src, "META-INF/persistence.xml", "<provider>org.hibernate.ejb.HibernatePersistence</provider>");
		assertHas(src, "util/HibernateHelper.java", "config.addAnnotatedClass(shop.Customer.class);");
		assertHas(src, "dao/CustomerDAO.java", "util.HibernateHelper.getInstance().getEntityManager().merge(object);",
				"return query.getResultList();");
		assertHas(src, "shop/PurchasePersistentTest.java", "helper = util.HibernateHelper.getInstance();");
		assertHas(src, "client/dto/PurchaseDTO.java",
				"public class PurchaseDTO implements com.google.gwt.user.client.rpc.IsSerializable",
				"public void setCustomer(CustomerDTO customer)");
	}

	/** The JUnit 3 option puts the plug-in's junit.jar on the build path through its variable. */
	@Test
	public void junitOptionAddsItsJar() throws Exception {
		Project project = Start.openDesignedProject(workspace, "junit" + System.nanoTime());
		ProjectPropertiesUtil.setCodeGeneratorOption(project, ClassStereotype.UNIT_TEST, "add-junit3-libraries", "true");
		IClasspathEntry[] classpath = project.getJavaProject().getRawClasspath();
		assertEquals("JUNIT_HOME/junit.jar", classpath[classpath.length - 1].getPath().toString());
		assertTrue(JavaCore.getResolvedClasspathEntry(classpath[classpath.length - 1]).getPath().toFile().isFile());
	}
}
