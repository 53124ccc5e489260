/*
 * Checks DatabaseManager's statement building and its reentrant open, using the ddl-test database.
 * addCreateTable takes a table name followed by column name and type pairs and queues one CREATE
 * TABLE string; a table name alone queues null. The open test fails if open, called again inside
 * its own transaction, blocks its thread for five seconds.
 */
package com.lantavia.clueful.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

	private final DatabaseManager manager = new DatabaseManager(RuntimeEnvironment.getApplication(), "ddl-test");

	@Test
	public void createTableJoinsNameTypePairs() {
		manager.addCreateTable(new ArrayList<>(Arrays.asList("T", "a", "int", "b", "text")));
		assertEquals(Arrays.asList("CREATE TABLE T ( a int , b text);"), manager.statements);
	}

	@Test
	public void openInsideItsOwnTransactionDoesNotWaitForItself() throws Exception {
		Thread thread = new Thread(() -> {
			manager.open();
			manager.db.beginTransaction();
			manager.open();
			manager.db.endTransaction();
		});
		// A daemon thread cannot keep the JVM alive if open hangs.
		thread.setDaemon(true);
		thread.start();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void tableWithoutColumnsQueuesNull() {
		manager.addCreateTable(new ArrayList<>(Arrays.asList("T")));
		assertEquals(Arrays.asList((String) null), manager.statements);
	}
}
