/*
 * Checks the start sequence: two splash logos, then the title, a menu that opens on any key and
 * closes on the right soft key, and that a first start under the "it" locale picks Italian, index
 * 2, with sound on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void splashLogosThenTitleThenMenu()
	{
		Phone phone = Phone.start();
		assertEquals(Phone.SPLASH, phone.canvas.getScreen());
		assertEquals(0, phone.intField("splashIndex"));
		phone.press(Phone.SELECT);
		assertEquals(1, phone.intField("splashIndex"));
		phone.press(Phone.SELECT);
		assertEquals(Phone.MENU, phone.canvas.getScreen());
		assertFalse("the title shows first", phone.flag("menuOpen"));
		phone.press('7');
		assertTrue("any key opens the menu", phone.flag("menuOpen"));
		phone.press(Phone.RIGHT_SOFT);
		assertFalse("the right soft key closes it", phone.flag("menuOpen"));
	}

	@Test
	public void firstStartTakesThePhonesLanguage()
	{
		System.setProperty("microedition.locale", "it");
		try
		{
			Phone phone = Phone.start();
			assertEquals(2, phone.intField("localeIndex"));
			assertEquals("Premi un tasto", phone.string(0));
			assertTrue(phone.flag("soundFlag"));
		}
		finally
		{
			// Clears the locale so later tests start in the default language.
			System.clearProperty("microedition.locale");
		}
	}
}
