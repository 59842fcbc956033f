/*
 * Checks the options screen and its effects, that options and a save survive a quit and restart,
 * that a record too short to read falls back to defaults and is then replaced, and that the about
 * pages and scrolling credits respond to their keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ScreensTest
{
	/**
	 * Row indices in the options menu; row 0 is difficulty.
	 */
	private static final int SOUND = 1, LANGUAGE = 2;

	@Test
	public void optionsSetDifficultySoundAndLanguage()
	{
		Phone phone = Phone.atMenu();
		// Item 5 of the main menu is options, 4 is about and 6 is credits.
		phone.open(5);
		assertEquals(Phone.OPTIONS, phone.canvas.getScreen());
		// Difficulty runs from 0 to 2 and right past 2 wraps to 0.
		assertEquals("normal by default", 1, phone.intField("difficulty"));
		phone.press(Phone.RIGHT);
		assertEquals(2, phone.intField("difficulty"));
		phone.press(Phone.RIGHT);
		assertEquals("the choices wrap", 0, phone.intField("difficulty"));
		phone.press(Phone.LEFT);
		assertEquals(2, phone.intField("difficulty"));

		phone.press(Phone.DOWN);
		assertEquals(SOUND, phone.selected("activeMenu"));
		phone.press(Phone.RIGHT);
		assertFalse(phone.flag("soundFlag"));

		phone.press(Phone.DOWN);
		assertEquals(LANGUAGE, phone.selected("activeMenu"));
		// Right moves from English to French, which changes string 1.
		phone.press(Phone.RIGHT);
		assertEquals("Menu principal", phone.string(1));
		assertEquals("Langue : Français", ((StringBuffer[]) Phone.get(phone.get("activeMenu"), "items"))[LANGUAGE].toString());
		// Left twice goes from French past English and wraps to Spanish.
		phone.press(Phone.LEFT, Phone.LEFT);
		assertEquals("Idioma: Español", ((StringBuffer[]) Phone.get(phone.get("activeMenu"), "items"))[LANGUAGE].toString());
		phone.press(Phone.RIGHT_SOFT);

		// Sound off: nothing plays; hard: links score x 3.
		phone.open(Phone.PUZZLE);
		phone.waitPhase(Phone.PLAY);
		phone.tapAll(phone.find(0));
		phone.press(Phone.SELECT);
		// Hard multiplies by 3: 2 points squared, times 25, times 3 gives 300.
		assertEquals(2 * 2 * 25 * 3, phone.intField("score"));
		assertFalse("level start", phone.sounding(0));
		assertFalse("pick", phone.sounding(1));
		assertFalse("link", phone.sounding(2));
	}

	@Test
	public void recordsAreKeptAcrossARestart()
	{
		Phone phone = Phone.atMenu();
		phone.open(5);
		// Sets hard, moves down to the language row, picks French, then leaves the options.
		phone.press(Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT_SOFT);
		phone.open(Phone.PUZZLE);
		phone.waitPhase(Phone.PLAY);
		// The right soft key in play saves the game and returns to the menu.
		phone.press(Phone.RIGHT_SOFT);
		// The right soft key closes the menu, then quits from the title.
		phone.press(Phone.RIGHT_SOFT);
		assertFalse(phone.flag("menuOpen"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals("the MIDlet has quit", null, LinkItMIDlet.canvas);

		Phone again = Phone.restart();
		assertEquals(2, again.intField("difficulty"));
		assertEquals(1, again.intField("localeIndex"));
		assertEquals("Menu principal", again.string(1));
		assertTrue(again.flag("hasSave"));
		// The saved game is level 0, where it was left.
		assertEquals(0, again.intField("savedLevel"));
	}

	@Test
	public void aShortRecordGivesDefaultsAndIsWrittenAgain() throws Exception
	{
		Phone phone = Phone.start();
		phone.onEventThread(() -> ((LinkItMIDlet) phone.midlet).exit());
		RecordStore.deleteRecordStore("LinkIt");
		RecordStore store = RecordStore.openRecordStore("LinkIt", true);
		// A 4-byte record is too short for the saved settings.
		store.addRecord(new byte[4], 0, 4);
		store.closeRecordStore();

		Phone again = Phone.restart();
		assertEquals("defaults", 1, again.intField("difficulty"));
		// Three selects pass both logos and open the menu from the title.
		again.press(Phone.SELECT, Phone.SELECT, Phone.SELECT);
		again.open(5);
		again.press(Phone.RIGHT, Phone.RIGHT_SOFT);
		again.onEventThread(() -> ((LinkItMIDlet) again.midlet).exit());

		assertEquals("the failed read closed the store, so the save replaced it", 2, Phone.restart().intField("difficulty"));
	}

	@Test
	public void aboutHasFivePages()
	{
		Phone phone = Phone.atMenu();
		phone.open(4);
		assertEquals(Phone.ABOUT, phone.canvas.getScreen());
		phone.press(Phone.LEFT);
		assertEquals("no page before the first", 0, phone.intField("aboutPage"));
		// Five steps forward from page 0 stop at the last page, 4; '6' steps forward like right.
		phone.press(Phone.RIGHT, '6', Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		assertEquals("no page after the fifth", 4, phone.intField("aboutPage"));
		phone.press('4');
		assertEquals(3, phone.intField("aboutPage"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(Phone.MENU, phone.canvas.getScreen());
	}

	@Test
	public void creditsScrollAndLoop()
	{
		Phone phone = Phone.atMenu();
		phone.open(6);
		assertEquals(Phone.CREDITS, phone.canvas.getScreen());
		assertEquals("LinkIt", ((StringBuffer[]) phone.get("creditLines"))[0].toString());
		int top = phone.intField("creditY");
		// The credits scroll upward, so creditY falls below its first reading.
		Phone.waitFor("the credits scroll", () -> phone.intField("creditY") < top - 5);
		// Moving past the full height on the event thread lets the screen reset the scroll without
		// a race.
		phone.onEventThread(() -> phone.set("creditY", Integer.valueOf(-phone.intField("creditTotal"))));
		Phone.waitFor("the credits start again", () -> phone.intField("creditY") > top);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(Phone.MENU, phone.canvas.getScreen());
	}
}
