import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Holds an image strip of glyphs; the offset and width of each glyph in the image are read
// from a resource.
public class GlyphSheet
{
	private final int anchor = Graphics.TOP | Graphics.LEFT;
	
	private Image image = null;
	private int[] offsets = null;
	private int[] widths = null;
	private int imageHeight;
	
	private int glyphCount;
	
	// For resetting the clipping rectangle.
	private int clipWidth;
	private int clipHeight;
	
	public void load(int imageId, int width, int height)
	{
		clipWidth = width;
		clipHeight = height;
		
		try
		{
			DataInputStream in = LinkItCanvas.openResource(imageId, this);
			read(in, width, height);
			in.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Stream format: the image resource name, a glyph count, then that many (offset, width) int
	 * pairs. On IOException the fields already read are kept.
	 */
	public void read(DataInputStream in, int width, int height)
	{
		clipWidth = width;
		clipHeight = height;
		
		try
		{
			// Name of image.
			StringBuffer filename = new StringBuffer(15);
			LinkItCanvas.readString(in, filename);
			image = Image.createImage(filename.toString());
			imageHeight = image.getHeight();
			
			// Offset and width of each glyph in the image.
			glyphCount = in.readInt();
			offsets = new int[glyphCount];
			widths = new int[glyphCount];
			
			for(int i = 0; i < glyphCount; i++)
			{
				offsets[i] = in.readInt();
				widths[i] = in.readInt();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public int getGlyphWidth(int index)
	{
		int width = 0;
		
		// Out-of-range indices give width 0, so missing glyphs take up no space.
		if((index >= 0) && (index < glyphCount))
		{
			width = widths[index];
		}
		
		return width;
	}
	
	public int getImageHeight()
	{
		return imageHeight;
	}
	
	// Draw a glyph with its top-left corner at the given position.
	public void drawGlyph(Graphics g, int index, int x, int y)
	{
		if((index >= 0) && (index < glyphCount))
		{
			// Clip the image to this glyph only.
			g.setClip(x, y, widths[index], imageHeight);
			// Shift the whole image left by the glyph's offset so the glyph lands at x.
			g.drawImage(image, x - offsets[index], y, anchor);
			// Resets the clip to the full screen. Any clip the caller set before this call is
			// lost.
			g.setClip(0, 0, clipWidth, clipHeight);
		}
	}
	
	public void release()
	{
		offsets = null;
		widths = null;
		image = null;
		System.gc();
	}
}
