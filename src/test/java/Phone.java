import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.nokia.mid.sound.Sound;

/**
 * Runs the MIDlet as MicroEmulator's headless host runs it and plays it through its keys, which
 * go to the canvas on the display's event thread as the phone delivers them. The game's private
 * state is read through reflection.
 */
public class Phone
{
	/**
	 * Key codes as the canvas receives them for the arrow, select and soft keys.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/**
	 * These values must equal the ones the canvas uses, since they are compared with getScreen and
	 * its fields.
	 */
	public static final int GAME = 1, SCORES = 2, MENU = 3, OPTIONS = 4, SPLASH = 5, CREDITS = 6, ABOUT = 7;
	public static final int PLAY = 0, TALLY = 3, GAME_MENU = 4, TIME_UP = 5, NAME = 6, END = 7;
	public static final int PUZZLE = 0, ARCADE = 1, CONTINUE = 2, HIGH_SCORES = 3;
	/**
	 * 13 is the index of '.' in the board characters, the empty cell.
	 */
	public static final int EMPTY = 13;

	public MIDlet midlet;
	public LinkItCanvas canvas;

	/** Ends the running game, then starts the MIDlet in a new phone with an empty record store. */
	public static Phone start()
	{
		MIDlet running = MIDletBridge.getCurrentMIDlet();
		// Quits the running MIDlet first, so that only one game reads the keys. A null canvas
		// means it has already quit.
		if(running instanceof LinkItMIDlet && LinkItMIDlet.canvas != null)
		{
			Phone old = new Phone();
			old.midlet = running;
			old.onEventThread(() -> ((LinkItMIDlet) running).exit());
		}
		// The host runs on its own thread. launch waits until the canvas is shown.
		return launch(() -> Headless.main(new String[] { "--usesystemclassloader", "LinkItMIDlet" }));
	}

	/** Starts the MIDlet again in the same phone, as after the player quit. */
	public static Phone restart()
	{
		return launch(() -> ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true));
	}

	private static Phone launch(Runnable host)
	{
		// Kept so that the wait takes only a new MIDlet, not the one still current.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Thread thread = new Thread(host);
		// A daemon thread, so the host does not keep the JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
		// Display.getDisplay is not called before startApp has shown the canvas.
		waitFor("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != before && LinkItMIDlet.canvas != null
				&& LinkItMIDlet.canvas.isShown());
		Phone phone = new Phone();
		phone.midlet = MIDletBridge.getCurrentMIDlet();
		phone.canvas = LinkItMIDlet.canvas;
		return phone;
	}

	/** From the splash screen through both logos and the title to the open main menu. */
	public static Phone atMenu()
	{
		Phone phone = start();
		// Two SELECTs pass the two logos, and the third opens the menu from the title.
		phone.press(SELECT, SELECT);
		phone.press(SELECT);
		return phone;
	}

	/** Starts a game of the given mode and waits past "Level N" and the start message. */
	public static Phone playing(int mode)
	{
		Phone phone = atMenu();
		phone.open(mode);
		phone.waitPhase(PLAY);
		return phone;
	}

	/** Moves the main menu's selection to the item (0 puzzle ... 6 credits) and selects it. */
	public void open(int item)
	{
		// The item must be reachable. A skipped item, such as Continue without a save, is never
		// selected, and this loop does not end.
		while(selected("activeMenu") != item)
		{
			press(DOWN);
		}
		press(SELECT);
	}

	public int selected(String menu)
	{
		return ((MenuList) get(menu)).getSelectedIndex();
	}

	/** Runs the action on the display's event thread, as the phone delivers keys, and waits. */
	public void onEventThread(Runnable action)
	{
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] failure = new Throwable[1];
		// callSerially runs the action after the pending events. A failure is rethrown on the test
		// thread, so assertions inside still fail the test.
		Display.getDisplay(midlet).callSerially(() -> {
			try
			{
				action.run();
			}
			catch(Throwable t)
			{
				failure[0] = t;
			}
			done.countDown();
		});
		try
		{
			assertTrue("the event thread runs", done.await(10, TimeUnit.SECONDS));
		}
		catch(InterruptedException e)
		{
			throw new RuntimeException(e);
		}
		if(failure[0] != null)
		{
			throw new RuntimeException(failure[0]);
		}
	}

	public void press(int... codes)
	{
		for(int code : codes)
		{
			onEventThread(() -> canvas.keyPressed(code));
		}
	}

	/** Moves the cursor with the arrow keys to the cell, then taps it with the select key. */
	public void tap(int col, int row)
	{
		// The cursor position is in pixels, so dividing by the cell width gives its column and
		// row.
		int cell = intField("cellW");
		while(intField("scrollPos") / cell < col) press(RIGHT);
		while(intField("scrollPos") / cell > col) press(LEFT);
		while(intField("scrollY") / cell < row) press(DOWN);
		while(intField("scrollY") / cell > row) press(UP);
		press(SELECT);
	}

	/** Taps each cell of the list, {col, row} pairs. */
	public void tapAll(List<int[]> cells)
	{
		for(int[] cell : cells)
		{
			tap(cell[0], cell[1]);
		}
	}

	/**
	 * Lays out the board: one string a row, '.' empty, '#' wall, 'J' tile 11, 'W' tile 12, a digit
	 * a tile of that kind.
	 */
	public void board(String... rows)
	{
		onEventThread(() -> {
			for(int row = 0; row < 8; row++)
			{
				for(int col = 0; col < 8; col++)
				{
					char c = rows[row].charAt(col);
					// '#' gives 10, 'J' 11, 'W' 12 and '.' 13.
					cell(col, row).tile = "0123456789#JW.".indexOf(c);
					cell(col, row).dirty = true;
				}
			}
		});
	}

	/** The cells that hold the tile, {col, row}, row by row. */
	public List<int[]> find(int tile)
	{
		List<int[]> found = new ArrayList<int[]>();
		for(int row = 0; row < 8; row++)
		{
			for(int col = 0; col < 8; col++)
			{
				if(tile(col, row) == tile)
				{
					found.add(new int[] { col, row });
				}
			}
		}
		return found;
	}

	public SelectionState cell(int col, int row)
	{
		// The cells are indexed by row first.
		return ((SelectionState[][]) get("cells"))[row][col];
	}

	public int tile(int col, int row)
	{
		return cell(col, row).tile;
	}

	public int intField(String name)
	{
		return ((Number) get(name)).intValue();
	}

	public boolean flag(String name)
	{
		return ((Boolean) get(name)).booleanValue();
	}

	public int pathSize()
	{
		return ((IntList) get("currentPath")).size();
	}

	/** The cells of the drawn path as "(col,row)" in order. */
	public String route()
	{
		IntList cells = (IntList) get("pathCells");
		StringBuilder route = new StringBuilder();
		for(int i = 0; i < cells.size(); i++)
		{
			// The column is in the top 4 bits and the row in the next 4. (2,1) is 0x21000000.
			route.append("(" + (cells.get(i) >> 28) + "," + ((cells.get(i) >> 24) & 0xF) + ")");
		}
		return route.toString();
	}

	public CountdownBar bar()
	{
		return (CountdownBar) get("timeBar");
	}

	public boolean sounding(int sound)
	{
		return ((Sound[]) get("sounds"))[sound].getState() == Sound.SOUND_PLAYING;
	}

	public String string(int index)
	{
		return canvas.getString(index).toString();
	}

	public void waitScreen(int screen)
	{
		waitFor("screen " + screen, () -> canvas.getScreen() == screen);
	}

	public void waitPhase(int phase)
	{
		waitFor("phase " + phase, () -> canvas.getScreen() == GAME && intField("phase") == phase);
	}

	public static void waitFor(String what, Callable<Boolean> condition)
	{
		// Polls every 20 ms for at most 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		try
		{
			while(!condition.call().booleanValue())
			{
				assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
				Thread.sleep(20);
			}
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public Object get(String name)
	{
		return get(canvas, name);
	}

	public void set(String name, Object value)
	{
		try
		{
			field(canvas.getClass(), name).set(canvas, value);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static Object get(Object target, String name)
	{
		try
		{
			return field(target.getClass(), name).get(target);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException
	{
		// getDeclaredField sees only fields declared in that class, so inherited fields are looked
		// up in each superclass.
		for(Class<?> c = type; c != null; c = c.getSuperclass())
		{
			try
			{
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			}
			catch(NoSuchFieldException e)
			{
				// Look in the superclass.
			}
		}
		throw new NoSuchFieldException(name);
	}
}
