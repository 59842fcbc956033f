import javax.microedition.lcdui.Graphics;

// Text menu rendered with a glyph set and scaled to the game screen.
// The selection moves to the previous or next enabled item.
public class MenuList extends Panel
{
	// Space between the items' text.
	private final int itemGap = 2;
	
	private final int normalColor = 9565052;
	private final int selectedColor = 8421631;
	private final int titleColor = 16711680;
	private final int disabledColor = 12632256;
	
	// Location for the menu title and each of its entries.
	private int titleWidth;
	private int titleX;
	private int titleY;

	private int screenWidth;
	private int screenHeight;
	
	private int[] itemX;
	private int[] itemY;
	private int[] itemWidth;
	private boolean[] enabled;
	private boolean[] itemDirty;
	
	private int selectedIndex;
	
	private TextRenderer font = null;
	private StringBuffer title = null;
	private StringBuffer[] items = null;
	
	public MenuList(TextRenderer textRenderer, int menuItems, int gameWidth, int gameHeight)
	{
		// The menu frame tiles are loaded from image id 0.
		super(0, gameWidth, gameHeight);
		
		screenWidth = gameWidth;
		screenHeight = gameHeight;
		
		font = textRenderer;
		
		try
		{
			title = new StringBuffer();
			
			items = new StringBuffer[menuItems];
			
			for(int i = 0; i < menuItems; i++)
			{
				items[i] = new StringBuffer();
			}
			
			itemWidth = new int[items.length];
			itemX = new int[items.length];
			itemY = new int[items.length];
			enabled = new boolean[items.length];
			itemDirty = new boolean[items.length];
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		selectedIndex = 0;
		layout();
	}
	
	public void setTitle(StringBuffer s)
	{
		title.setLength(0);
		title.append(s);
	}

	// Set the name of a menu option.
	public void setItem(int index, StringBuffer text, boolean redraw)
	{
		items[index].setLength(0);
		items[index].append(text);
		// Setting an item's text always enables it again.
		enabled[index] = true;
		
		if(redraw)
		{
			layout();
		}
	}
	
	public void setEnabled(int index, boolean enable)
	{
		enabled[index] = enable;
		itemDirty[index] = true;
	}
	
	public void layout()
	{
		int itemsTop;
		int startY;
		int maxWidth;
		
		// Scale the menu outline to the number of items on the menu.
		height = ((items.length + 1) * (font.getLineHeight() + itemGap)) + (tileSize * 3);
		
		top = (screenHeight - height) >> 1;
		
		startY = top + tileSize + itemGap;
		
		// Title text.
		titleWidth = font.measure(title);

		titleX = (screenWidth - titleWidth) >> 1;
		titleY = startY;
		
		// Menu items.
		itemsTop = startY + (font.getLineHeight() + itemGap);
		maxWidth = titleWidth;
		
		for(int i = 0; i < items.length; i++)
		{
			// Horizontal centre of the menu entries.
			itemWidth[i] = font.measure(items[i]);
			
			itemX[i] = (screenWidth - itemWidth[i]) >> 1;
			itemY[i] = itemsTop;
			itemsTop += font.getLineHeight() + itemGap;
			
			if(itemWidth[i] > maxWidth)
			{
				maxWidth = itemWidth[i];
			}
		}
		
		// Scale the menu outline to the length of the longest item.
		width = maxWidth + (tileSize << 2);
		
		// left is computed before width is rounded down, so the frame can sit a few pixels left of
		// true centre.
		left = (screenWidth - width) >> 1;
		
		// Round down to a multiple of the tile size.
		width = (width / tileSize) * tileSize;
		height = (height / tileSize) * tileSize;
		
		markDirty();
	}
	
	public void markDirty()
	{
		for(int i = 0; i < items.length; i++)
		{
			itemDirty[i] = true;
		}
		
		dirty = true;
	}
	
	public void selectPrevious()
	{
		boolean validItem = false;
		
		itemDirty[selectedIndex] = true;
		
		// At least one item must be enabled, or this loop never ends. The same holds for
		// selectNext().
		do
		{
			if(selectedIndex > 0)
			{
				selectedIndex--;
			}
			else
			{
				selectedIndex = items.length - 1;
			}
			
			if(enabled[selectedIndex])
			{
				validItem = true;
			}
		}
		while(!validItem);

		itemDirty[selectedIndex] = true;
	}
	
	public void selectNext()
	{
		boolean validItem = false;
		
		itemDirty[selectedIndex] = true;
		
		do
		{
			if(selectedIndex < (items.length - 1))
			{
				selectedIndex++;
			}
			else
			{
				selectedIndex = 0;
			}
			
			if(enabled[selectedIndex])
			{
				validItem = true;
			}
		}
		while(!validItem);

		itemDirty[selectedIndex] = true;
	}
	
	public int getSelectedIndex()
	{
		return selectedIndex;
	}
	
	public void drawItems(Graphics g)
	{
		paint(g);
		
		// Title text in red.
		font.setHighlightColor(titleColor);
		font.draw(g, title, titleX, titleY);
		
		// Highlight background of the selected item differently from the other options.
		for(int i = 0; i < items.length; i++)
		{
			if(itemDirty[i])
			{
				if(i != selectedIndex)
				{
					font.setHighlightColor(normalColor);
				}
				else
				{
					font.setHighlightColor(selectedColor);
				}
				
				// Disabled items use the disabled colour even when selected.
				if(!enabled[i])
				{
					font.setHighlightColor(disabledColor);
				}
				
				// Clears the old highlight before redrawing, because item widths can differ.
				g.setColor(16777215);
				g.fillRect(itemX[i], itemY[i], itemWidth[i], font.getLineHeight());
				font.draw(g, items[i], itemX[i], itemY[i]);
				itemDirty[i] = false;
			}
		}
	}
	
	public void release()
	{
		if(tiles != null)
		{
			tiles.release();
			tiles = null;
		}

		itemX = null;
		itemY = null;
		itemWidth = null;
		enabled = null;
		itemDirty = null;
		
		title = null;
		items = null;
		
		System.gc();
	}
}
