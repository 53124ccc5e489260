/*
 * Exercises CluesDatabase on the Robolectric application context, with tables created and opened
 * before each test and closed after it. Records, categories and app clue rows are filled with
 * distinct per-field values, so a row joined with pipes shows any field that was lost or swapped.
 * The tests expect saving clue info or categories to replace rows by id. They expect
 * forEachAppClues to visit rows in insertion order and stop according to the callback's answer,
 * and removeAppClues to delete by package name.
 */
package com.lantavia.clueful.sdk;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CluesDatabaseTest {

	/**
	 * JUnit makes a new test instance per test, so each test gets its own CluesDatabase object.
	 */
	private final CluesDatabase db = new CluesDatabase(RuntimeEnvironment.getApplication(), "clues-test");

	@Before
	public void open() {
		db.createTables();
		db.open();
	}

	@After
	public void close() {
		db.close();
	}

	private static ServerAppRecord record(int id, String text, int weight) {
		ServerAppRecord r = new ServerAppRecord();
		r.id = id;
		r.shortTitle = "s" + text;
		r.longTitle = "l" + text;
		r.category = "c" + text;
		// catMask and version are derived from the id, so records with different ids differ in
		// every numeric field.
		r.catMask = id * 2;
		r.perm = "p" + text;
		r.weight = weight;
		r.icon = "i" + text;
		r.version = id + 10;
		return r;
	}

	private static String text(ServerAppRecord r) {
		return r.id + "|" + r.shortTitle + "|" + r.longTitle + "|" + r.category + "|" + r.catMask + "|" + r.perm + "|"
				+ r.weight + "|" + r.icon + "|" + r.version;
	}

	private static AppClues row(String pkg, int rev) {
		AppClues c = new AppClues();
		c.packageName = pkg;
		c.version = "v" + rev;
		c.rev = rev;
		c.clues = "3," + rev;
		c.params = "[" + rev + "]";
		return c;
	}

	/** Enumerates the stored app clues; the callback answers answers[n] for the n-th row, 0 past the end. */
	private List<String> visit(int... answers) {
		List<String> seen = new ArrayList<>();
		db.forEachAppClues(c -> {
			seen.add(c.packageName + "|" + c.version + "|" + c.rev + "|" + c.clues + "|" + c.params);
			// seen already counts the current row, hence the index size minus one.
			return seen.size() <= answers.length ? answers[seen.size() - 1] : 0;
		});
		return seen;
	}

	@Test
	public void cluesInfoIsStoredAndReplacedById() {
		db.saveCluesInfo(Arrays.asList(record(3, "old", 1), record(7, "b", 4500)));
		// Saving id 3 again replaces the "old" row rather than adding a second row.
		db.saveCluesInfo(Arrays.asList(record(3, "a", 8500)));
		List<String> stored = new ArrayList<>();
		for (ServerAppRecord r : db.getCluesInfo()) stored.add(text(r));
		// Sorted because the tests do not assume the order in which getCluesInfo returns rows.
		stored.sort(null);
		assertEquals(Arrays.asList(text(record(3, "a", 8500)), text(record(7, "b", 4500))), stored);
	}

	@Test
	public void categoriesAreStoredAndReplacedById() {
		CategoryInfo first = new CategoryInfo(), second = new CategoryInfo();
		first.id = 1;
		second.id = 4;
		second.rank = 3;
		second.singularName = "ss";
		second.pluralName = "sm";
		second.singularDescription = "ls";
		second.pluralDescription = "lm";
		db.saveCategories(Arrays.asList(first, second));
		// The second save replaces the whole row: fields never set on first come back null, as the
		// expected "1|2|new|null|null|null" shows.
		first.rank = 2;
		first.singularName = "new";
		db.saveCategories(Arrays.asList(first));
		List<String> stored = new ArrayList<>();
		for (CategoryInfo c : db.getCategories())
			stored.add(c.id + "|" + c.rank + "|" + c.singularName + "|" + c.pluralName + "|" + c.singularDescription + "|" + c.pluralDescription);
		stored.sort(null);
		assertEquals(Arrays.asList("1|2|new|null|null|null", "4|3|ss|sm|ls|lm"), stored);
	}

	@Test
	public void appCluesEnumerationStopsOnAnyAnswerForTheFirstRowAndOnMinusOneLater() {
		db.insertAppClues(Arrays.asList(row("a", 1), row("b", 2), row("c", 3)));
		assertEquals(Arrays.asList("a|v1|1|3,1|[1]", "b|v2|2|3,2|[2]", "c|v3|3|3,3|[3]"), visit());
		assertEquals(1, visit(1).size());
		assertEquals(3, visit(0, 1).size());
		assertEquals(2, visit(0, -1).size());
	}

	@Test
	public void removeAppCluesDeletesEveryRowOfThePackage() {
		db.insertAppClues(Arrays.asList(row("a", 1), row("b", 2), row("a", 3)));
		// The given row differs from both stored "a" rows in version and rev, yet both are
		// deleted, so removal matches on packageName alone.
		db.removeAppClues(Arrays.asList(row("a", 9)));
		assertEquals(Arrays.asList("b|v2|2|3,2|[2]"), visit());
	}
}
