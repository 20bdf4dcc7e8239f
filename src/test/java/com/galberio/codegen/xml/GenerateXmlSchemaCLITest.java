package com.galberio.codegen.xml;

import static org.junit.Assert.assertTrue;

import com.galberio.core.DesignModel;
import com.galberio.core.PackageData;
import com.galberio.core.Project;
import com.galberio.core.plugin.Start;
import com.galberio.core.plugin.TestHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class GenerateXmlSchemaCLITest {

	/**
	 * The command loads a saved project again from its objectdesign.odx and writes the schema of
	 * a package of two classes into the package's folder.
	 */
	@Test
	public void mainWritesTheSchemaOfASavedPackageIntoItsFolder() throws Exception {
		Project project = Start.openDesignedProject(TestHost.workspace(), "xsd" + System.nanoTime());
		TestHost.throwErrors();
		PackageData pack = project.getPackage("shop");
		pack.createClass("Order");
		pack.createClass("Line");
		project.save();
		File dir = project.getEclipseProject().getLocation().toFile();
		DesignModel.clear();

		GenerateXmlSchemaCLI.main(new String[] { new File(dir, "objectdesign.odx").getPath(), "shop" });
		String xsd = new String(Files.readAllBytes(new File(dir, "src/shop/shop.xsd").toPath()), "UTF-8");
		assertTrue(xsd, xsd.contains("<xsd:complexType name=\"Order\">"));
		assertTrue(xsd, xsd.contains("<xsd:complexType name=\"Line\">"));
	}
}
