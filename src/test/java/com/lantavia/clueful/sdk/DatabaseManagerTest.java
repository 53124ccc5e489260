package com.lantavia.clueful.sdk;

import static org.junit.Assert.assertEquals;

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
	public void tableWithoutColumnsQueuesNull() {
		manager.addCreateTable(new ArrayList<>(Arrays.asList("T")));
		assertEquals(Arrays.asList((String) null), manager.statements);
	}
}
