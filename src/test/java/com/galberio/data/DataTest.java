/*
 * Checks the data layer's commands and name rules on bare tags and an in-memory project. Changes
 * made through UndoManager.getInstance() can be undone and redone there. A name already taken in a
 * parameter list or a package is refused with NameConflictException.
 */
package com.galberio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.galberio.core.ClassifierData;
import com.galberio.core.PackageData;
import com.galberio.core.Project;
import com.galberio.core.Tag;
import com.galberio.core.TagParameter;

import org.junit.Test;

public class DataTest {

	@Test
	public void undoThenRedoRestoresAChangedName() {
		Tag tag = new Tag("old");
		// The rename goes through the manager, not a direct setName, so the undo below has a
		// command to reverse.
		UndoManager.getInstance().doCommand(new ChangeNameCommand(tag, "new"));
		UndoManager.getInstance().undo();
		assertEquals("old", tag.getName());
		UndoManager.getInstance().redo();
		assertEquals("new", tag.getName());
	}

	@Test(expected = NameConflictException.class)
	public void duplicateNameInACollectionIsRefused() {
		Tag tag = new Tag("field");
		tag.createParameter("length", "10");
		// The second parameter has the name of the first, so the test passes only if this call
		// throws.
		tag.createParameter("length", "20");
	}

	@Test
	public void undoOfADeleteAddsTheDataBackToItsSuperior() {
		Tag tag = new Tag("field");
		TagParameter param = tag.createParameter("length", "10");
		// Removal detaches the parameter from its tag. Undo must put it back under the same tag,
		// once and not twice.
		UndoManager.getInstance().doCommand(AddOrRemoveData.removeCommand(param, "delete length"));
		assertNull(param.getSuperior());
		UndoManager.getInstance().undo();
		assertSame(tag, param.getSuperior());
		assertEquals(1, tag.getParameters().length);
	}

	/** A class moved to a package that holds its name stays where it was. */
	@Test
	public void moveToAPackageHoldingTheNameKeepsTheClass() throws Exception {
		Project project = new Project();
		PackageData shop = new PackageData("shop");
		PackageData other = new PackageData("other");
		project.add(shop);
		project.add(other);
		ClassifierData order = shop.createClass("Order");
		other.createClass("Order");
		try {
			// On a conflict the class must keep its place: still found in shop under its name, and
			// still owned by shop.
			order.move(other);
			fail("moved onto a taken name");
		} catch (NameConflictException e) {
			assertSame(order, shop.findClassifier("Order"));
			assertSame(shop, order.getSuperior());
		}
	}
}
