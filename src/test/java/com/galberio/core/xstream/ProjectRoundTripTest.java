package com.galberio.core.xstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galberio.codegen.CodeFactory;
import com.galberio.config.ProjectProperties;
import com.galberio.core.ClassStereotype;
import com.galberio.core.Classifier;
import com.galberio.core.ClassifierData;
import com.galberio.core.DesignedObjects;
import com.galberio.core.ObjectRef;
import com.galberio.core.Operation;
import com.galberio.core.OperationData;
import com.galberio.core.PackageData;
import com.galberio.core.Project;
import com.galberio.core.Query;
import com.galberio.core.TypeName;
import com.galberio.core.Variable;
import com.galberio.core.VariableData;

import java.util.Properties;

import org.junit.Test;

/**
 * Saves a project the way Project.save does (XStreamFactory's XStream) and loads it back through
 * XStreamFactory.load, on an in-memory model (no workspace).
 */
public class ProjectRoundTripTest {

	private final Project project = new Project();

	private final ClassifierData customer;

	private final ClassifierData order;

	public ProjectRoundTripTest() throws Exception {
		PackageData pack = new PackageData("shop");
		project.add(pack);
		customer = pack.createClass("Customer");
		customer.createVariable("String", "name");
		customer.createVariable("String", "city");
		order = pack.createClass("Order");
		order.createVariable("int", "number");
		VariableData.createBidirectionalAssociation(order, customer, "0..1", "customer", "*", "orders", null);
	}

	private static String save(Project p) {
		return XStreamFactory.getFactory().createXStream().toXML(p);
	}

	private static Project load(String xml) {
		return XStreamFactory.getFactory().load(null, xml);
	}

	private static Project roundTrip(Project p) {
		return load(save(p));
	}

	private static ClassifierData findClass(Project p, String name) {
		return (ClassifierData) p.findPackage("shop").findClassifier(name);
	}

	/** Classes with their variables (name, type, multiplicity) and operation signatures. */
	private static String describe(Project p) {
		StringBuilder buf = new StringBuilder();
		for (Classifier c : p.findPackage("shop").getClassifiers()) {
			buf.append(c.getName()).append(':');
			for (Variable v : c.getVariables()) {
				buf.append(' ').append(v.getName()).append('=').append(v.getType().getName()).append('[')
						.append(v.getMultiplicity()).append(']');
			}
			for (Operation o : c.getOperations()) {
				buf.append(' ').append(o.getSignature());
			}
			buf.append('\n');
		}
		return buf.toString();
	}

	/**
	 * The loaded project has the same classes and members, and the association joins the loaded
	 * classes and variables, not the saved ones.
	 */
	@Test
	public void classesMembersAndAssociationSurvive() {
		Project copy = roundTrip(project);

		assertEquals(describe(project), describe(copy));
		ClassifierData loadedCustomer = findClass(copy, "Customer");
		VariableData toCustomer = (VariableData) findClass(copy, "Order").findVariable("customer");
		assertSame(loadedCustomer, toCustomer.getType());
		assertSame(loadedCustomer.findVariable("orders"), toCustomer.getInverse());
		assertSame(toCustomer, toCustomer.getInverse().getInverse());
	}

	/**
	 * A reference to a member that is not in the file fails the load with an error that names it,
	 * instead of leaving the reference pending.
	 */
	@Test
	public void unresolvedReferenceFailsTheLoad() {
		String xml = save(project).replace("name=\"orders\"", "name=\"purchases\"");
		try {
			load(xml);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Variable 'purchases' not found in class shop.Customer"));
		}
	}

	/**
	 * Options of a code factory whose stereotype has a space in its name, and project properties,
	 * survive the round trip.
	 */
	@Test
	public void optionsSurvive() {
		CodeFactory bean = project.getCodeFactory(ClassStereotype.JAVA_BEAN);
		Properties options = bean.getOptions();
		options.setProperty("generate-property-support", "true");
		bean.setOptions(options);
		project.getProjectProperties().put(ProjectProperties.ROOT_PACKAGE, "com.shop");

		Project copy = roundTrip(project);

		assertEquals("true", copy.getCodeFactory(ClassStereotype.JAVA_BEAN).getOptions()
				.getProperty("generate-property-support"));
		assertEquals("com.shop", copy.getProjectProperties().getRootPackage());
	}

	/**
	 * A query of an operation is saved and loaded with its parameter bound, and the loaded query
	 * follows a rename of the parameter.
	 */
	@Test
	public void queryOfAnOperationSurvives() throws Exception {
		OperationData find = order.createOperation(1, new TypeName("java.util.List"), "findFrom");
		find.addParameter("int", "n");
		find.setQuery(new Query(find, "from Order o where o.number > :n", true));
		String text = find.getQuery().getQuery();

		OperationData loaded = findClass(roundTrip(project), "Order").findOperationName("findFrom");

		Query query = loaded.getQuery();
		assertEquals(text, query.getQuery());
		assertTrue(query.getErrors().toString(), query.isOk());
		((VariableData) loaded.findParameter("n")).setName("minimum");
		assertTrue(query.getQuery(), query.getQuery().endsWith("> :minimum"));
	}

	/** A parameter with a lone bracket before it is kept once, after the bracket as text. */
	@Test
	public void parameterAfterALoneBracketIsKeptOnce() throws Exception {
		OperationData find = order.createOperation(1, new TypeName("java.util.List"), "findFrom");
		find.addParameter("int", "n");
		Query query = new Query(find, "from Order o where o.number > (:n", true);
		assertTrue(query.getQuery(), query.getQuery().endsWith("o.number > ( :n"));
	}

	/**
	 * A designed object with an attribute set to "" is read without derailing the rest of the
	 * file: the object and the class after it are loaded.
	 */
	@Test
	public void emptyAttributeValueDoesNotDerailTheFile() {
		DesignedObjects objects = customer.designObjects().getObjects();
		ObjectRef c1 = (ObjectRef) objects.createObject(customer, "c1").getCreatedObject();
		objects.setAttribute(c1, customer.findVariable("name"), "");
		objects.setAttribute(c1, customer.findVariable("city"), "Oslo");

		Project copy = roundTrip(project);

		ObjectRef loaded = findClass(copy, "Customer").getDesignedObjects().getObjects().findObject("c1");
		assertEquals("Oslo", loaded.getValue().getValue("city").getValueString());
		assertEquals(describe(project), describe(copy));
	}
}
