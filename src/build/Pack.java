import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Build step: packs the plain text files of the archive folder into resources.dat, the archive
 * that LinkItCanvas.openResource reads. Run as: java Pack.java <archive folder> <resources.dat>.
 *
 * Layout: int count, count ints (each resource's offset from the end of that header), then the
 * resources. A string is an int length then one Latin-1 byte per character.
 *
 * Files, one line per record:
 * glyphs.txt   index image width... (a glyph sheet; each glyph's offset is the sum of the widths
 *              before it)
 * fonts.txt    index image width charset (a glyph sheet of one width per charset character, then
 *              the charset string)
 * credits.txt  RRGGBB gap text
 * strings-en.txt, -fr, -it, -es  one string per line, \n for a line break
 * sounds.txt   tone bytes, one sound per line
 * levels.txt   per level, after a blank line: the 3 times, the 10 tile counts, then 8 rows of 8
 *              cells
 */
public class Pack
{
	/**
	 * Levels fill index 24 upward, so the 31 levels end at 54, the last index. Every index must be
	 * filled, or the check below stops the build.
	 */
	private static final int COUNT = 55;
	private static final String[] LANGUAGES = { "en", "fr", "it", "es" };

	public static void main(String[] args) throws IOException
	{
		Path dir = Paths.get(args[0]);
		byte[][] resources = new byte[COUNT][];

		for(String line : Files.readAllLines(dir.resolve("glyphs.txt"), StandardCharsets.UTF_8))
		{
			String[] field = line.split(" ");
			Out out = new Out();
			glyphSheet(out, field[1], field.length - 2, field, 0);
			resources[Integer.parseInt(field[0])] = out.bytes();
		}

		for(String line : Files.readAllLines(dir.resolve("fonts.txt"), StandardCharsets.UTF_8))
		{
			// A limit of 4 keeps any spaces inside the charset as part of field[3].
			String[] field = line.split(" ", 4);
			Out out = new Out();
			// With a fixed width, no widths are read from the fields, and there is one glyph per
			// charset character.
			glyphSheet(out, field[1], field[3].length(), field, Integer.parseInt(field[2]));
			out.string(field[3]);
			resources[Integer.parseInt(field[0])] = out.bytes();
		}

		List<String> credits = Files.readAllLines(dir.resolve("credits.txt"), StandardCharsets.UTF_8);
		Out out = new Out();
		out.writeInt(credits.size());

		for(String line : credits)
		{
			// A limit of 3 keeps the spaces of the text. A line with only colour and gap writes an
			// empty string.
			String[] field = line.split(" ", 3);
			// The order written is text, colour, gap, not the order of the file. The reader
			// expects this order.
			out.string(field.length > 2 ? field[2] : "");
			out.writeInt(Integer.parseInt(field[0], 16));
			out.writeInt(Integer.parseInt(field[1]));
		}

		resources[1] = out.bytes();

		for(int language = 0; language < LANGUAGES.length; language++)
		{
			List<String> strings = Files.readAllLines(dir.resolve("strings-" + LANGUAGES[language] + ".txt"),
					StandardCharsets.UTF_8);
			out = new Out();
			out.writeInt(strings.size());

			for(String line : strings)
			{
				// Turns the two characters backslash and n into a real line break.
				out.string(line.replace("\\n", "\n"));
			}

			resources[11 + language] = out.bytes();
		}

		List<String> sounds = Files.readAllLines(dir.resolve("sounds.txt"), StandardCharsets.UTF_8);

		for(int sound = 0; sound < sounds.size(); sound++)
		{
			String[] field = sounds.get(sound).split(" ");
			out = new Out();
			out.writeInt(field.length);

			for(String value : field)
			{
				// writeByte keeps only the low 8 bits, so 200 and -56 write the same byte.
				out.writeByte(Integer.parseInt(value));
			}

			resources[15 + sound] = out.bytes();
		}

		// Levels are separated by lines that are blank or hold only whitespace. A blank line
		// ending in \r still splits, because \s* takes the \r.
		String[] levels = new String(Files.readAllBytes(dir.resolve("levels.txt")), StandardCharsets.UTF_8)
				.trim().split("\n\\s*\n");

		for(int level = 0; level < levels.length; level++)
		{
			String[] line = levels[level].trim().split("\n");
			out = new Out();

			// The first two lines are the 3 times and the 10 counts. " +" allows several spaces
			// between numbers.
			for(int row = 0; row < 2; row++)
			{
				for(String value : line[row].trim().split(" +"))
				{
					out.writeInt(Integer.parseInt(value));
				}
			}

			for(int row = 2; row < line.length; row++)
			{
				// Cells are written raw, one byte per character, with no length. The reader takes
				// 64 bytes, so each row must hold exactly 8 cells.
				out.write(line[row].trim().getBytes(StandardCharsets.ISO_8859_1));
			}

			resources[24 + level] = out.bytes();
		}

		Out header = new Out();
		Out body = new Out();
		header.writeInt(COUNT);

		for(int i = 0; i < COUNT; i++)
		{
			if(resources[i] == null)
			{
				throw new IOException("resource " + i + " is missing");
			}

			// The offset counts from the end of the header. For sizes 10 and 4, the offsets are 0
			// and 10.
			header.writeInt(body.size());
			body.write(resources[i]);
		}

		Path target = Paths.get(args[1]);
		Files.createDirectories(target.getParent());
		header.write(body.bytes());
		Files.write(target, header.bytes());
	}

	// Image name, glyph count, then (offset, width) per glyph. A width of 0 takes each glyph's
	// width from field[2 + glyph].
	private static void glyphSheet(Out out, String image, int count, String[] field, int width)
			throws IOException
	{
		out.string(image);
		out.writeInt(count);
		int offset = 0;

		for(int glyph = 0; glyph < count; glyph++)
		{
			// With widths 3 5 2, the offsets are 0, 3 and 8.
			int glyphWidth = (width > 0) ? width : Integer.parseInt(field[2 + glyph]);
			out.writeInt(offset);
			out.writeInt(glyphWidth);
			offset += glyphWidth;
		}
	}

	private static class Out extends DataOutputStream
	{
		Out()
		{
			super(new ByteArrayOutputStream());
		}

		byte[] bytes()
		{
			return ((ByteArrayOutputStream) out).toByteArray();
		}

		void string(String s) throws IOException
		{
			for(int i = 0; i < s.length(); i++)
			{
				// getBytes would silently turn such a character into '?'. The check also keeps the
				// written length equal to the byte count.
				if(s.charAt(i) > 255)
				{
					throw new IOException("not Latin-1: " + s);
				}
			}

			writeInt(s.length());
			write(s.getBytes(StandardCharsets.ISO_8859_1));
		}
	}
}
