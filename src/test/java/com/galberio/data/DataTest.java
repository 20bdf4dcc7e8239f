package com.galberio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.galberio.core.Tag;
import com.galberio.core.TagParameter;

import org.junit.Test;

public class DataTest {

	@Test
	public void undoThenRedoRestoresAChangedName() {
		Tag tag = new Tag("old");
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
		tag.createParameter("length", "20");
	}

	@Test
	public void undoOfADeleteAddsTheDataBackToItsSuperior() {
		Tag tag = new Tag("field");
		TagParameter param = tag.createParameter("length", "10");
		UndoManager.getInstance().doCommand(AddOrRemoveData.removeCommand(param, "delete length"));
		assertNull(param.getSuperior());
		UndoManager.getInstance().undo();
		assertSame(tag, param.getSuperior());
		assertEquals(1, tag.getParameters().length);
	}
}
