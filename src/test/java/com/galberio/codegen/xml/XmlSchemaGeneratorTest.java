package com.galberio.codegen.xml;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galberio.core.Classifier;
import com.galberio.core.ClassifierData;
import com.galberio.core.PackageData;
import com.galberio.core.Project;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Test;

/**
 * The XML schema that XmlSchemaGenerator renders with the bundled xsd.template.
 */
public class XmlSchemaGeneratorTest {

	private List<Classifier> twoClasses() throws Exception {
		PackageData pack = new PackageData("shop");
		pack.setSuperior(new Project());
		ClassifierData order = pack.createClass("Order");
		order.createVariable("int", "number");
		ClassifierData line = pack.createClass("Line");
		line.createVariable("String", "text");
		return Arrays.<Classifier> asList(order, line);
	}

	/**
	 * The schema of two classes is a valid XML schema that names both classes and their
	 * attributes.
	 */
	@Test
	public void schemaNamesBothClassesAndTheirAttributes() throws Exception {
		XmlSchemaGenerator generator = new XmlSchemaGenerator();
		String xsd = generator.generate(generator.loadTemplate(), twoClasses());

		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new StreamSource(new StringReader(xsd)));
		assertTrue(xsd, xsd.contains("<xsd:complexType name=\"Order\">"));
		assertTrue(xsd, xsd.contains("<xsd:element name=\"number\" type=\"xsd:int\"/>"));
		assertTrue(xsd, xsd.contains("<xsd:complexType name=\"Line\">"));
		assertTrue(xsd, xsd.contains("<xsd:element name=\"text\" type=\"xsd:string\" minOccurs=\"0\"/>"));
	}

	/**
	 * A template with a syntax error is reported with the compiler's message.
	 */
	@Test
	public void templateErrorIsReported() throws Exception {
		try {
			new XmlSchemaGenerator().generate("<% for (c in classes) { %>", twoClasses());
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Template error: "));
		}
	}
}
