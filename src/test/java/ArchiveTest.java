/*
 * Checks that the packed archive obeys the rules the game relies on, reading each resource by
 * index in the layout the build step writes. Fonts 2 to 4 must cover every character of the four
 * string tables at 11 to 14, and the 31 levels at 24 to 54 must order their times, fill their
 * random cells and never lose tile kinds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** The shipped resources.dat, read through the game's own archive reader. */
public class ArchiveTest
{
	/**
	 * Fails the test when LinkItCanvas.readString returns false, so later reads never work on a
	 * half-read string.
	 */
	private static String readString(DataInputStream in)
	{
		StringBuffer s = new StringBuffer();
		assertTrue(LinkItCanvas.readString(in, s));
		return s.toString();
	}

	@Test
	public void everyStringOfEveryLanguageIsInTheFonts() throws Exception
	{
		for(int font = 2; font <= 4; font++)
		{
			DataInputStream in = LinkItCanvas.openResource(font, this);
			// Skips the sheet's image name, then 8 bytes per glyph, an offset int and a width int,
			// to reach the charset.
			readString(in);
			int glyphs = in.readInt();
			in.skipBytes(glyphs * 8);
			String charset = readString(in);
			assertEquals("one glyph a character", glyphs, charset.length());

			for(int language = 11; language <= 14; language++)
			{
				DataInputStream strings = LinkItCanvas.openResource(language, this);
				// Each language table must hold exactly 57 strings.
				assertEquals(57, strings.readInt());
				for(int i = 0; i < 57; i++)
				{
					String s = readString(strings);
					for(int c = 0; c < s.length(); c++)
					{
						// A line break needs no glyph, so '\n' is the only character allowed
						// outside the charset.
						assertTrue("'" + s.charAt(c) + "' of " + s, s.charAt(c) == '\n' || charset.indexOf(s.charAt(c)) >= 0);
					}
				}
			}
		}
	}

	@Test
	public void puzzleLevelsAreClearableAndGrowHarder() throws Exception
	{
		int lastKinds = 0;
		int lastTime = Integer.MAX_VALUE;
		for(int level = 0; level < 31; level++)
		{
			DataInputStream in = LinkItCanvas.openResource(24 + level, this);
			int easy = in.readInt(), normal = in.readInt(), hard = in.readInt();
			// Easy must allow the most time and hard the least, never under 158, and normal time
			// may not rise from one level to the next.
			assertTrue("level " + level, easy >= normal && normal >= hard && hard >= 158 && normal <= lastTime);
			lastTime = normal;
			int[] counts = new int[10];
			int tiles = 0, kinds = 0;
			for(int kind = 0; kind < 10; kind++)
			{
				counts[kind] = in.readInt();
				tiles += counts[kind];
				kinds += (counts[kind] > 0) ? 1 : 0;
			}
			int randomCells = 0, specials = 0;
			for(int cell = 0; cell < 64; cell++)
			{
				// Row cells are stored as ASCII digit bytes, so the test compares against the
				// characters '0' to '4'.
				int c = in.read();
				assertTrue(c >= '0' && c <= '4');
				randomCells += (c == '1') ? 1 : 0;
				specials += (c == '3' || c == '4') ? 1 : 0;
			}
			assertEquals("level " + level + ": the counts fill the '1' cells", tiles, randomCells);
			for(int kind = 0; kind < 10; kind++)
			{
				// A kind with a single tile has no partner of its own and can only be cleared when
				// a '3' or '4' cell is on the board.
				assertTrue("level " + level + ": a lone tile needs a special", counts[kind] != 1 || specials > 0);
			}
			assertTrue("level " + level + " has no fewer kinds", kinds >= lastKinds);
			lastKinds = kinds;
		}
	}
}
