/*
 * Exercises the linking rules of puzzle mode through taps on the board. It covers building and
 * confirming a chain, scoring as points squared times 25 times difficulty plus one, undo,
 * mismatches, the two-turn route limit, cycling and cutting back routes, the 11 and 12 tiles that
 * match any kind, and the tally, next level and end screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class PuzzleTest
{
	@Test
	public void linkTwoTilesScoresAndUndoTakesItBack()
	{
		Phone phone = Phone.atMenu();
		phone.open(Phone.PUZZLE);
		// Before play the message box shows the level and the time bar stays paused.
		assertEquals("Level 0", Phone.get(phone.get("messageBox"), "text").toString());
		assertTrue("the bar waits", ((Boolean) Phone.get(phone.bar(), "paused")).booleanValue());
		phone.waitPhase(Phone.PLAY);
		// Once play starts, string 14 replaces the level message and the bar runs.
		assertEquals(phone.string(14), Phone.get(phone.get("messageBox"), "text").toString());
		assertFalse(((Boolean) Phone.get(phone.bar(), "paused")).booleanValue());
		assertEquals("puzzle level 0 has kinds 0 and 1, two tiles each", 2, phone.find(1).size());
		List<int[]> kind0 = phone.find(0);
		assertEquals(2, kind0.size());

		phone.tapAll(kind0);
		assertEquals("the second tap adds a segment", 2, phone.pathSize());
		assertTrue(phone.sounding(1));
		// Select completes the chain: 2 points squared is 4, times 25 is 100, times 2 for normal
		// is 200.
		phone.press(Phone.SELECT);
		assertEquals("2 points squared x 25 x (normal + 1)", 200, phone.intField("score"));
		assertTrue(phone.find(0).isEmpty());
		assertTrue(phone.sounding(2));

		// The '#' key undoes the last link, returning the tiles and counting as a further move.
		phone.press('#');
		assertEquals(2, phone.find(0).size());
		assertEquals(0, phone.intField("levelStep"));
		assertEquals("the link and the undo are moves", 2, phone.intField("levelShifts"));
		phone.press('#');
		// Sound 3 is the failure sound, also played for mismatches and unroutable taps.
		assertTrue("nothing left to undo", phone.sounding(3));
	}

	@Test
	public void mismatchBreaksTheChain()
	{
		Phone phone = Phone.playing(Phone.PUZZLE);
		// A kind-0 tile and a kind-1 tile, so the second tap cannot join the chain.
		phone.board("0.......", "........", "..1.....", "........", "........", "........", "........", "........");
		phone.tap(0, 0);
		phone.tap(2, 2);
		assertEquals(0, phone.pathSize());
		assertFalse(phone.flag("dragging"));
		assertTrue(phone.sounding(3));
	}

	@Test
	public void routesTakeAtMostTwoTurns()
	{
		Phone phone = Phone.playing(Phone.PUZZLE);
		// The only route from (0,0) to (3,0) goes down, right, up and right: three turns.
		phone.board("0#.0....", ".#.#....", "...#....", "########", "........", "........", "........", "........");
		// The first tap makes a one-point chain; the second finds no route and leaves it at one.
		phone.tap(0, 0);
		phone.tap(3, 0);
		assertEquals("no route", 1, phone.pathSize());
		assertTrue(phone.sounding(3));
		phone.tap(0, 0);
		assertEquals("tapping the first point cancels", 0, phone.pathSize());

		// Here (0,0) reaches (2,0) with two turns: down to row 2, right to column 2, then up.
		phone.board("0#0.....", ".#.#....", "...#....", "########", "........", "........", "........", "........");
		phone.tap(0, 0);
		phone.tap(2, 0);
		assertEquals(2, phone.pathSize());
		// Each path cell packs its column from bit 28 up and its row in bits 24 to 27.
		assertEquals("(0,0)(0,1)(0,2)(1,2)(2,2)(2,1)(2,0)", phone.route());
	}

	@Test
	public void starCyclesRoutesAndMiddleTapCutsBack()
	{
		Phone phone = Phone.playing(Phone.PUZZLE);
		// Three kind-0 tiles on a diagonal give many equal routes between the first two.
		phone.board("0.......", "........", "..0.....", "........", "....0...", "........", "........", "........");
		phone.tap(0, 0);
		phone.tap(2, 2);
		int routes = phone.intField("candidateCount");
		assertEquals("routes are kept up to maxPaths", 6, routes);
		String first = phone.route();
		// The '*' key shows the next of the kept candidate routes.
		phone.press('*');
		String second = phone.route();
		assertNotEquals(first, second);
		assertTrue(second.startsWith("(0,0)") && second.endsWith("(2,2)"));
		// Pressing '*' once per candidate comes back to the first route.
		for(int i = 1; i < routes; i++)
		{
			phone.press('*');
		}
		assertEquals("the routes cycle", first, phone.route());
		phone.press('*');

		// Tapping a third tile extends the chain to three points.
		phone.tap(4, 4);
		assertEquals(3, phone.pathSize());
		// Tapping a middle point drops every point after it.
		phone.tap(2, 2);
		assertEquals("cut back to the middle point", 2, phone.pathSize());
		assertEquals("the chosen route is kept", second, phone.route());
		// The tapped point is now the last one, so tapping it again completes a two-point link
		// worth 200 and leaves (4,4) in place.
		phone.tap(2, 2);
		assertEquals(200, phone.intField("score"));
		assertEquals(0, phone.tile(4, 4));
	}

	@Test
	public void specialTilesMatchAnyKind()
	{
		Phone phone = Phone.playing(Phone.PUZZLE);
		// 'J' is tile 11 at (2,0) and 'W' is tile 12 at (0,2) beside a kind-3 tile at (2,2), with
		// a kind-1 tile at (0,7).
		phone.board("0.J.0...", "........", "W.3.....", "........", "........", "........", "........", "1.......");
		phone.tap(0, 0);
		phone.tap(2, 0);
		phone.tap(4, 0);
		assertEquals("11 joins the chain and keeps its kind", 3, phone.pathSize());
		phone.tap(4, 0);
		// Three points: 9, times 25, times 2 for normal gives 450.
		assertEquals("3 points squared x 25 x 2", 450, phone.intField("score"));

		phone.tap(0, 2);
		phone.tap(2, 2);
		assertEquals("12 takes the next kind", 2, phone.pathSize());
		// The chain is now kind 3, so kind 1 breaks it and the path empties.
		phone.tap(0, 7);
		assertEquals("then that kind must follow", 0, phone.pathSize());
	}

	@Test
	public void clearedLevelTalliesThenNextLevelAndLastLevelEnds()
	{
		Phone phone = Phone.playing(Phone.PUZZLE);
		// Level 0 holds only kinds 0 and 1, so two links clear it and start the tally.
		phone.tapAll(phone.find(0));
		phone.press(Phone.SELECT);
		phone.tapAll(phone.find(1));
		phone.press(Phone.SELECT);
		assertEquals(Phone.TALLY, phone.intField("phase"));
		// The bonus is the bar's remaining width times 15, times 2 for normal difficulty.
		int bonus = phone.bar().getRemainingWidth() * 15 * 2;
		assertEquals(bonus, phone.intField("tallyTotal"));
		phone.press(Phone.LEFT_SOFT);
		assertEquals("the first key finishes the count", bonus, phone.intField("tallyCount"));
		phone.press(Phone.LEFT_SOFT);
		// Two links of 200 each plus the counted bonus.
		assertEquals(400 + bonus, phone.intField("score"));
		assertEquals(1, phone.intField("levelIndex"));
		assertEquals("normal time of level 1", 147500, phone.bar().getTotalTime());
		phone.waitPhase(Phone.PLAY);

		// Index 30 is the last of the 31 levels, so clearing it ends the game.
		phone.set("levelIndex", Integer.valueOf(30));
		phone.board("0.0.....", "........", "........", "........", "........", "........", "........", "........");
		phone.tap(0, 0);
		phone.tap(2, 0);
		phone.tap(2, 0);
		phone.press(Phone.SELECT, Phone.LEFT_SOFT);
		assertEquals("after the last level the end screen", Phone.END, phone.intField("phase"));
		phone.press(Phone.LEFT_SOFT);
		assertEquals("the score ranks", Phone.NAME, phone.intField("phase"));
	}
}
