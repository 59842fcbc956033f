import javax.microedition.lcdui.Graphics;

// Rectangular graphic frame drawn from border tiles, used to outline menus and other GUI elements.
public class Panel
{
	// Predefined graphics in an image of six tiles.
	private final int backgroundColor = 16777215;
	/**
	 * Tile indices follow the order of the tiles in the image.
	 */
	private final int topEdgeTile = 0;
	private final int sideEdgeTile = 1;
	private final int topLeftTile = 2;
	private final int topRightTile = 3;
	private final int bottomLeftTile = 4;
	private final int bottomRightTile = 5;
	
	// Blank space between the edge of the panel border and any text to draw.
	public final int padding = 4;

	public GlyphSheet tiles;
	
	public int tileSize;
	public int left, top;
	public int width, height;
	
	public boolean dirty;
	
	public Panel(int imageId, int clipWidth, int clipHeight)
	{
		tiles = new GlyphSheet();
		tiles.load(imageId, clipWidth, clipHeight);
		// The tiles are taken as square, with their size equal to the width of glyph 0.
		tileSize = tiles.getGlyphWidth(0);
		dirty = true;
	}
	
	public void setBounds(int x, int y, int pWidth, int pHeight)
	{
		left = x;
		top = y;
		width = pWidth;
		height = pHeight;
		
		// Round down to a multiple of the tile size.
		width = (width / tileSize) * tileSize;
		height = (height / tileSize) * tileSize;

		dirty = true;
	}
	
	public int getLeft()
	{
		return left;
	}
	
	public int getTop()
	{
		return top;
	}
	
	public int getWidth()
	{
		return width;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	public int getTileSize()
	{
		return tileSize;
	}

	public void markDirty()
	{
		dirty = true;
	}
	
	public void center(int gameWidth, int gameHeight)
	{
		left = 0;
		top = 0;
		// Leaves at least one tile of margin in total. For example, 176 wide with 8 px tiles: 168
		// wide, left = 4.
		width = gameWidth - tileSize;
		height = gameHeight - tileSize;

		// Round down to a multiple of the tile size.
		width = (width / tileSize) * tileSize;
		height = (height / tileSize) * tileSize;

		left = (gameWidth - width) >> 1;
		top = (gameHeight - height) >> 1;
		
		dirty = true;
	}
	
	public void paint(Graphics g)
	{
		if(dirty)
		{
			g.setColor(backgroundColor);
			g.fillRect(left, top, width, height);
			
			// Draw the corner tiles first.
			tiles.drawGlyph(g, topLeftTile, left, top);
			tiles.drawGlyph(g, topRightTile, left + width - tileSize, top);
			tiles.drawGlyph(g, bottomLeftTile, left, top + height - tileSize);
			tiles.drawGlyph(g, bottomRightTile, left + width - tileSize, top + height - tileSize);
			
			// Draw the edges.
			for(int x = left + tileSize; x < (left + width - tileSize); x += tileSize)
			{
				tiles.drawGlyph(g, topEdgeTile, x, top);
				tiles.drawGlyph(g, topEdgeTile, x, top + height - tileSize);
			}
			
			// Side edges run between the top and bottom corner rows.
			for(int y = top + tileSize; y < (top + height - tileSize); y += tileSize)
			{
				tiles.drawGlyph(g, sideEdgeTile, left, y);
				tiles.drawGlyph(g, sideEdgeTile, left + width - tileSize, y);
			}

			dirty = false;
		}
	}
	
	public void release()
	{
		if(tiles != null)
		{
			tiles.release();
			tiles = null;
		}
		System.gc();
	}
}
