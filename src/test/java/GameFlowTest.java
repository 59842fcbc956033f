/*
 * Plays whole games through Phone, which starts a fresh MIDlet for each test. It checks that
 * arcade boards and times follow the level number, that the in-game menu and the phone's own pause
 * both stop the clock, that quitting mid-game saves a game Continue can restore with its undo
 * history, and that running out of time either returns to the menu or asks for a name when the
 * score ranks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameFlowTest
{
	@Test
	public void arcadeBoardsGrowWithTheLevel() throws Exception
	{
		Phone phone = Phone.playing(Phone.ARCADE);
		// Tile 13 marks an empty cell, so none means all 64 cells hold tiles: four kinds of 16.
		assertTrue("level 0 fills the board", phone.find(Phone.EMPTY).isEmpty());
		for(int kind = 0; kind < 4; kind++)
		{
			assertEquals("four kinds of 16", 16, phone.find(kind).size());
		}
		assertEquals(150000, phone.bar().getTotalTime());

		// Level 29 cleared: the tally leads to level 30.
		phone.set("levelIndex", Integer.valueOf(29));
		// Two kind-0 tiles are the whole board, so one link clears level 29.
		phone.board("0.0.....", "........", "........", "........", "........", "........", "........", "........");
		phone.tap(0, 0);
		phone.tap(2, 0);
		// Tapping the last point of the chain again completes the link.
		phone.tap(2, 0);
		// Select ends the tally count at once and the left soft key moves on to the next level.
		phone.press(Phone.SELECT, Phone.LEFT_SOFT);
		assertEquals(30, phone.intField("levelIndex"));
		// The 11 and 12 tiles together stay at 5 or fewer on level 30, which is 30 divided by 6.
		assertTrue("at most 30 / 6 specials", phone.find(11).size() + phone.find(12).size() <= 5);
		assertTrue(phone.find(Phone.EMPTY).isEmpty());
		for(int kind = 0; kind < 10; kind++)
		{
			assertTrue("ten kinds of at least 5", phone.find(kind).size() >= 5);
		}
		// 150000 less 2000 for each of 30 levels gives 90000.
		assertEquals("2 s less a level", 90000, phone.bar().getTotalTime());
	}

	@Test
	public void gameMenuPausesAndResumes() throws Exception
	{
		Phone phone = Phone.playing(Phone.PUZZLE);
		// The '0' key opens the game menu and pauses the time bar; select then resumes play.
		phone.press('0');
		assertEquals(Phone.GAME_MENU, phone.intField("phase"));
		assertTrue(((Boolean) Phone.get(phone.bar(), "paused")).booleanValue());
		phone.press(Phone.SELECT);
		assertEquals(Phone.PLAY, phone.intField("phase"));
		assertFalse(((Boolean) Phone.get(phone.bar(), "paused")).booleanValue());

		// The phone pauses the MIDlet and later starts it again.
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		assertEquals(Phone.GAME_MENU, phone.intField("phase"));
		MIDletBridge.getMIDletAccess(phone.midlet).startApp();
		assertEquals("the paused game is kept", Phone.GAME, phone.canvas.getScreen());
		// Down then select picks the item under resume, which ends the game without keeping a
		// save.
		phone.press(Phone.DOWN, Phone.SELECT);
		assertEquals("Quit goes to the menu", Phone.MENU, phone.canvas.getScreen());
		assertFalse(phone.flag("hasSave"));
	}

	@Test
	public void saveAndContinueRestoresTheGame() throws Exception
	{
		Phone phone = Phone.atMenu();
		phone.press(Phone.DOWN, Phone.DOWN);
		// Two downs from puzzle pass the Continue item because no save exists yet.
		assertEquals("Continue is skipped without a saved game", Phone.HIGH_SCORES, phone.selected("activeMenu"));
		phone.open(Phone.PUZZLE);
		phone.waitPhase(Phone.PLAY);
		// Remembers where one kind-1 tile is, to check the restored board keeps its layout.
		int[] kind1 = phone.find(1).get(0);
		phone.tapAll(phone.find(0));
		phone.press(Phone.SELECT);
		int width = phone.bar().getRemainingWidth();

		// The right soft key during play saves into the "LinkIt" record store and returns to the
		// menu.
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(Phone.MENU, phone.canvas.getScreen());
		RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("LinkIt", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		phone.press(Phone.DOWN, Phone.DOWN);
		assertEquals(Phone.CONTINUE, phone.selected("activeMenu"));
		phone.press(Phone.SELECT);
		phone.waitPhase(Phone.PLAY);
		assertEquals(200, phone.intField("score"));
		assertEquals(1, phone.tile(kind1[0], kind1[1]));
		assertTrue(phone.find(0).isEmpty());
		// The restored bar width may differ by one pixel.
		assertEquals(width, phone.bar().getRemainingWidth(), 1);
		phone.press('#');
		// Undo brings back both kind-0 tiles, so the move history is saved with the board.
		assertEquals("undo works after a resume", 2, phone.find(0).size());
	}

	@Test
	public void timeUpWithoutRankGoesBackToTheMenu()
	{
		Phone phone = Phone.playing(Phone.PUZZLE);
		// Emptying the bar on the event thread avoids racing the game's own updates and ends the
		// time.
		phone.onEventThread(() -> phone.bar().setRemainingWidth(0));
		phone.waitPhase(Phone.TIME_UP);
		assertEquals(phone.string(15), Phone.get(phone.get("messageBox"), "text").toString());
		assertTrue(phone.sounding(5));
		// No rank is reached with this score, so the game leaves the message and returns to the
		// menu without a key.
		phone.waitScreen(Phone.MENU);
	}

	@Test
	public void timeUpWithRankTakesANameForTheHighScores()
	{
		Phone phone = Phone.playing(Phone.ARCADE);
		// Two kind-0 tiles side by side and two kind-1 tiles keep the board uncleared after one
		// link.
		phone.board("00....11", "........", "........", "........", "........", "........", "........", "........");
		phone.tap(0, 0);
		phone.tap(1, 0);
		phone.tap(1, 0);
		// 2 points squared, times 25, times 2 for normal difficulty gives 200.
		assertEquals(200, phone.intField("score"));
		phone.onEventThread(() -> phone.bar().setRemainingWidth(0));
		phone.waitPhase(Phone.NAME);
		// This key sequence enters the name "BC " and the left soft key confirms it.
		phone.press(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.UP, Phone.LEFT_SOFT);
		assertEquals(Phone.MENU, phone.canvas.getScreen());

		phone.open(Phone.HIGH_SCORES);
		// Tables are indexed by mode first, 0 puzzle and 1 arcade, then by rank.
		StringBuffer[][] names = (StringBuffer[][]) phone.get("scoreNames");
		StringBuffer[][] scores = (StringBuffer[][]) phone.get("scoreValues");
		assertEquals("r3d", names[0][0].toString());
		assertEquals("BC ", names[1][0].toString());
		// Scores are shown as seven zero-padded digits.
		assertEquals("0000200", scores[1][0].toString());
		assertEquals("the other names move down", "r3d", names[1][1].toString());
		phone.press(Phone.RIGHT);
		assertEquals(1, phone.intField("tabIndex"));
		// The '4' key moves back one tab, as the left arrow would.
		phone.press('4');
		assertEquals(0, phone.intField("tabIndex"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(Phone.MENU, phone.canvas.getScreen());
	}
}
