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
		assertFalse("the title shows first", ((Boolean) phone.get("helpOpen")).booleanValue());
		phone.press('7');
		assertTrue("any key opens the menu", ((Boolean) phone.get("helpOpen")).booleanValue());
	}
}
