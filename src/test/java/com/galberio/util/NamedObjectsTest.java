/*
 * Checks that DeleteData's delete confirmation returns whatever a MockDialogs registered for
 * Dialogs in NamedObjects answers, and undoes that registration after each test.
 */
package com.galberio.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galberio.actions.DeleteData;
import com.galberio.commons.ui.dialogs.Dialogs;
import com.galberio.core.BasicType;
import com.galberio.ui.MockDialogs;

import org.junit.After;
import org.junit.Test;

/**
 * Tests put MockDialogs in place of the real dialogs through NamedObjects.
 */
public class NamedObjectsTest
{

	/**
	 * Runs after each test, so the mock registered below does not stay in place for Dialogs.
	 */
	@After
	public void unregister()
	{
		NamedObjects.getInstance().register(Dialogs.class, null);
	}

	@Test
	public void registeredMockAnswersDeleteConfirmation()
	{
		MockDialogs dialogs = new MockDialogs();
		NamedObjects.getInstance().register(Dialogs.class, dialogs);
		// The confirmation follows the mock's result field: false gives false, and true then gives
		// true, for the same kind of object.
		dialogs.result = false;
		assertFalse(DeleteData.confirmDelete(new BasicType("int")));
		dialogs.result = true;
		assertTrue(DeleteData.confirmDelete(new BasicType("int")));
	}

}
