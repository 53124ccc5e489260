/*
 * Drives the application's listener callbacks directly with hand-built ClueDetails and checks the
 * state it keeps: the level and category lists in itemsByLevel, the ordered scanItems, the score
 * computed in onStatus and the rewritten clue titles. report() builds an item and hands it to
 * onAppUpdated. Tests report their items first and, where score or order matters, call onStatus(0)
 * before asserting.
 */
package com.lantavia.clueful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.lantavia.clueful.sdk.AppClueInfo;
import com.lantavia.clueful.sdk.CategoryInfo;
import com.lantavia.clueful.sdk.ClueDetails;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BDApplicationTest {

	/**
	 * Keys of itemsByLevel for the three risk levels; the same map is also keyed by category ids
	 * such as 1, so these sit far above them.
	 */
	private static final int HIGH = 2147483646, MEDIUM = 2147483645, LOW = 2147483644;

	private final BDApplication app = (BDApplication) RuntimeEnvironment.getApplication();

	/**
	 * Every clue gets the title "text" so each reported item has a non-null title for the title
	 * rewriting to work on.
	 */
	private static AppClueInfo clue(int id, int weight) {
		AppClueInfo c = new AppClueInfo();
		c.id = id;
		c.weight = weight;
		c.longTitle = "text";
		return c;
	}

	/** A scanned app in the given state (2 server clues, 3 permission clues, 4 none), reported to the app. */
	private ClueDetails report(String pkg, int state, AppClueInfo... clues) {
		ClueDetails d = new ClueDetails();
		d.packageName = d.title = pkg;
		d.state = state;
		// An empty varargs call yields null clues, the shape used for the unrated and state-4
		// cases.
		d.clues = clues.length == 0 ? null : clues;
		app.onAppUpdated(d);
		return d;
	}

	/**
	 * A missing key reads as an empty list, so a level that never got an item compares equal to an
	 * empty expectation.
	 */
	private List level(int id) {
		List items = (List) app.itemsByLevel.get(id);
		return items == null ? Collections.emptyList() : items;
	}

	@Test
	public void riskLevelFollowsTheFirstCluesWeight() {
		ClueDetails high = report("h", 2, clue(1, 7001), clue(2, 100));
		ClueDetails medium1 = report("m1", 2, clue(1, 7000));
		ClueDetails medium2 = report("m2", 3, clue(1, 2001));
		ClueDetails low = report("l", 3, clue(1, 2000), clue(2, 9000));
		ClueDetails unrated = report("u", 2);
		ClueDetails none = report("n", 4);
		// Only the first clue's weight counts: 7001 is high, 7000 and 2001 are medium, 2000 is low
		// even with a 9000 second clue, and a state-2 item with no clues falls to low.
		assertEquals(Arrays.asList(high), level(HIGH));
		assertEquals(Arrays.asList(medium1, medium2), level(MEDIUM));
		assertEquals(Arrays.asList(low, unrated), level(LOW));
		// State-4 items stay in scanItems but join no level or category list.
		assertEquals(6, app.scanItems.size());
		assertFalse(app.itemsByLevel.values().stream().anyMatch(l -> ((List) l).contains(none)));
	}

	/** Reports item "a" with the given clue in category 1, the only server category. */
	private ClueDetails reportInCategory1(AppClueInfo clue) {
		CategoryInfo location = new CategoryInfo();
		location.id = 1;
		// Registering category 1 first lets a clue with mask 1 place the item in list 1.
		app.onCategoriesUpdated(Arrays.asList(location));
		clue.categoryMask = 1;
		return report("a", 2, clue);
	}

	@Test
	public void reRatedItemLeavesTheListsItNoLongerBelongsTo() {
		AppClueInfo clue = clue(7, 8000);
		ClueDetails item = reportInCategory1(clue);
		assertEquals(Arrays.asList(item), level(HIGH));
		assertEquals(Arrays.asList(item), level(1));

		// The same clue object is changed and the same item is reported again, so onAppUpdated
		// must add it to LOW and also drop it from HIGH and from category 1.
		clue.weight = 1000;
		clue.categoryMask = 2;
		app.onAppUpdated(item);
		assertEquals(Arrays.asList(item), level(LOW));
		assertTrue(level(HIGH).isEmpty());
		assertTrue(level(1).isEmpty());
	}

	@Test
	public void removedAppLeavesEveryList() {
		ClueDetails item = reportInCategory1(clue(7, 8000));
		ClueDetails other = report("b", 2, clue(3, 8500));

		// Removal takes the item out of scanItems, its level list and its category list, and
		// leaves the other item where it was.
		app.onAppRemoved(item);
		assertEquals(Arrays.asList(other), app.scanItems);
		assertEquals(Arrays.asList(other), level(HIGH));
		assertTrue(level(1).isEmpty());
	}

	@Test
	public void scoreIsHundredWithoutRatedItems() {
		// Neither a state-4 item nor a clue-less state-2 item carries a weight, so the score stays
		// at its maximum.
		report("n", 4);
		report("u", 2);
		app.onStatus(0);
		assertEquals(100, app.score);
	}

	@Test
	public void scoreWeighsEachDistinctFirstClueByWeightOverItsRankSquared() {
		// The state-4 item is ignored, and clue 3 counts once although two items start with it;
		// clue 7, ranked second, is divided by 2² = 4.
		report("state4", 4, clue(5, 9900));
		report("b", 2, clue(3, 8500));
		report("c", 3, clue(7, 4500), clue(12, 1200));
		report("a", 2, clue(3, 8500));
		app.onStatus(0);
		// (0.85*8500 + 0.45/4*4500) / (0.85 + 0.45/4) = 8032.5 -> 100 - 80.3 = 20
		assertEquals(20, app.score);
	}

	@Test
	public void scoreIsClampedAtZero() {
		// The first onStatus with no items gives 100; a single 12000 weight then gives 100 - 120 =
		// -20, which is held at 0.
		app.onStatus(0);
		report("a", 2, clue(3, 12000));
		app.onStatus(0);
		assertEquals(0, app.score);
	}

	@Test
	public void scanItemsAreSortedByClueWeightsThenState() {
		ClueDetails f = report("f", 4);
		ClueDetails d = report("d", 2, clue(7, 4500));
		ClueDetails b = report("b", 2, clue(3, 8500), clue(9, 3000));
		ClueDetails e = report("e", 2);
		ClueDetails a = report("a", 2, clue(3, 8500), clue(7, 4500));
		ClueDetails c = report("c", 3, clue(3, 8500));
		app.onStatus(0);
		// a precedes b because their second weights are 4500 and 3000; c has the same first weight
		// and follows b; e has no clue but state 2, so it comes before the state-4 f.
		assertEquals(Arrays.asList(a, b, c, d, e, f), app.scanItems);
		assertEquals(Arrays.asList(a, b, c), level(HIGH));
	}

	@Test
	public void listPlaceholderJoinsValuesWithCommasAndAnd() {
		AppClueInfo clue = clue(3, 8500);
		clue.longTitle = "Sends your number to %1.";
		// A list value may be a plain string or an object whose v field supplies the text.
		clue.params = "{\"1\":[\"a.net\",{\"v\":\"b.org\"},\"c.com\"]}";
		report("a", 2, clue);
		// %1 becomes the values joined by commas, with "and" before the last one.
		assertEquals("Sends your number to a.net, b.org and c.com.", clue.longTitle);
	}

	@Test
	public void blockPlaceholderListsOneLinePerValueAndARemoteServerForStars() {
		AppClueInfo two = clue(7, 4500), one = clue(7, 4500);
		two.longTitle = one.longTitle = "Sends your location to:%1#";
		two.params = "{\"1\":[\"maps.example.com\",\"*\"]}";
		one.params = "{\"1\":[\"*\"]}";
		report("a", 2, two);
		report("b", 2, one);
		// With %1# each value goes on its own tab-dash line ending in a newline. A star reads
		// "another remote server" after other values and "a remote server" when it stands alone.
		assertEquals("Sends your location to:\n\t- maps.example.com\n\t- another remote server\n", two.longTitle);
		assertEquals("Sends your location to:\n\t- a remote server\n", one.longTitle);
	}

	@Test
	public void placeholdersWithoutParamsBecomeUnknownOnACopy() {
		AppClueInfo shared = clue(15, 6000);
		shared.longTitle = "Sends %1 to %2:%1#";
		ClueDetails item = report("a", 2, shared);
		// With no params, every placeholder in plain or block form becomes "unknown". The result
		// is written to a copy placed in item.clues, while the clue passed in keeps its template.
		assertEquals("Sends unknown to unknown:unknown", item.clues[0].longTitle);
		assertNotSame(shared, item.clues[0]);
		assertEquals("Sends %1 to %2:%1#", shared.longTitle);
	}
}
