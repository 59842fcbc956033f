import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the single canvas in a static field so other classes can reach it. release() sets it to
 * null, so it must not be used after exit or destroy.
 */
public class LinkItMIDlet extends MIDlet
{
	public static LinkItCanvas canvas;
	
	public LinkItMIDlet()
	{
		canvas = new LinkItCanvas(this);
		System.gc();
	}
	
	public void startApp()
	{
		// The phone also calls startApp to resume after pauseApp; only the first start shows the
		// splash, so a paused game is kept.
		if(canvas.getScreen() == 8)
		{
			canvas.setScreen(5);
		}

		Display.getDisplay(this).setCurrent(canvas);
	}
	
	public void pauseApp()
	{
		// The game menu is only brought up when the app is paused on screen 1.
		if(canvas.getScreen() == 1)
		{
			canvas.showGameMenu();
		}
	}
	
	public void destroyApp(boolean unconditional)
	{
		Display.getDisplay(this).setCurrent(null);
		release();
	}
	
	public void exit()
	{
		Display.getDisplay(this).setCurrent(null);
		release();
		notifyDestroyed();
	}
	
	private void release()
	{
		// Records are saved before the screen is left and the reference dropped, because both
		// calls need a live canvas.
		canvas.saveRecords();
		canvas.leaveScreen();
		canvas = null;
		System.gc();
	}
}
