import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// Renders strings as a sequence of glyph images, one image per character found in the charset.
public class TextRenderer
{
	private final int GLYPH_GAP = 1;
	private final int LINE_GAP = 3;
	
	// Each character is drawn as a tile from this image.
	private GlyphSheet glyphs = null;
	// The charset string defines the value of each character as read in text, in the order they
	// appear on the above image.
	private char[] charset = null;

	private int lineHeight;
	
	private boolean drawBackground;
	
	private int highlightColor;
	
	public TextRenderer(int imageId, boolean fillBackground, int width, int height)
	{
		glyphs = null;
		charset = null;
		load(imageId, width, height);
		drawBackground = fillBackground;
		highlightColor = 16777215;
	}
	
	public void load(int imageId, int width, int height)
	{
		try
		{
			// Stream order: the glyph sheet record first, then the charset string. Charset index c
			// must match glyph index c. On IOException, charset stays null and every later method
			// fails.
			DataInputStream in = LinkItCanvas.openResource(imageId, this);
			StringBuffer chars = new StringBuffer(15);

			glyphs = new GlyphSheet();
			glyphs.read(in, width, height);
			lineHeight = glyphs.getImageHeight();
			
			LinkItCanvas.readString(in, chars);
			charset = new char[chars.length()];
			chars.getChars(0, chars.length(), charset, 0);

			in.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	// Get the total length of a string.
	public int measure(StringBuffer s)
	{
		int stringWidth = 0;
		char currentChar;
		
		// Only the first line is measured, because the loop stops at the first newline. Characters
		// missing from the charset add no width. A character listed twice in the charset is
		// counted once per listing.
		for(int i = 0; i < s.length(); i++)
		{
			currentChar = s.charAt(i);
			
			if(currentChar != '\n')
			{
				for(int c = 0; c < charset.length; c++)
				{
					if(currentChar == charset[c])
					{
						stringWidth += glyphs.getGlyphWidth(c) + GLYPH_GAP;
					}
				}
			}
			else
			{
				break;
			}
		}
		
		return stringWidth;
	}
	
	// Get the successor of c. What succeeds the last character in the charset is the first one.
	public char nextChar(char c)
	{
		// '/' is returned when c is not in the charset. If c appears more than once, the last
		// match decides.
		char next = '/';
		
		for(int i = 0; i < charset.length; i++)
		{
			if(c == charset[i])
			{
				if(i < (charset.length - 1))
				{
					next = charset[i + 1];
				}
				else
				{
					next = charset[0];
				}
			}
		}
		
		return next;
	}
	
	// Get the predecessor of c. What precedes the first character in the charset is the last one.
	public char previousChar(char c)
	{
		char previous = '/';
		
		for(int i = 0; i < charset.length; i++)
		{
			if(c == charset[i])
			{
				if(i > 0)
				{
					previous = charset[i - 1];
				}
				else
				{
					previous = charset[charset.length - 1];
				}
			}
		}
		
		return previous;
	}
	
	public int getLineHeight()
	{
		return lineHeight;
	}

	public void setHighlightColor(int color)
	{
		highlightColor = color;
	}
	
	// Draw a string left-aligned.
	public void draw(Graphics g, StringBuffer s, int x, int y)
	{
		drawAligned(g, s, x, y, 0);
	}
	
	// Draw a string with alignment: 0 = left, 1 = centred on x.
	public void drawAligned(Graphics g, StringBuffer s, int x, int y, int alignTextAt)
	{
		int currentX, currentY;
		int stringWidth, glyphWidth;
		char currentChar;
		boolean charProcessed;
		
		// Calculate where the drawing of characters should start.
		switch(alignTextAt)
		{
			case 0:
				currentX = x;
				break;
			case 1:
				currentX = x - (measure(s) >> 1);
				break;
			// Any alignment other than 0 or 1 starts drawing at x = 0.
			default:
				currentX = 0;
		}
		
		currentY = y;
		
		for(int i = 0; i < s.length(); i++)
		{
			currentChar = s.charAt(i);
			
			if(currentChar == '\n')
			{
				// After a newline the line restarts at x, not at the centred start. So only the
				// first line is centred.
				currentX = x;
				currentY += lineHeight + LINE_GAP;
			}
			else
			{
				charProcessed = false;
				
				// Only the first matching charset entry is drawn, unlike measure(), which counts
				// every match.
				for(int c = 0; ((c < charset.length) && !charProcessed); c++)
				{
					if(currentChar == charset[c])
					{
						glyphWidth = glyphs.getGlyphWidth(c);
						
						// Fill the background with a possibly different color (e.g. to highlight the selected menu item).
						if(drawBackground)
						{
							g.setColor(highlightColor);
							g.fillRect(currentX, currentY, glyphWidth, lineHeight);
						}
						
						glyphs.drawGlyph(g, c, currentX, currentY);
						
						currentX += glyphWidth + GLYPH_GAP;
						charProcessed = true;
					}
				}
			}
		}
	}
}
