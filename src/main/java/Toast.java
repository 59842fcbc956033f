/*
 * Popup panel that sizes its tile frame around one line of text centred on a point, and reports
 * expiry once more than the given milliseconds have passed since show. setText stores and measures
 * the message, then calls layout; draw paints frame and text only while dirty, so it repaints only
 * after layout or markDirty.
 */
import javax.microedition.lcdui.Graphics;

// Short informational popup that expires after a given time.
public class Toast extends Panel
{
	private TextRenderer renderer = null;
	private StringBuffer text = null;
	
	private long shownAt;
	private long duration;
	
	private int textWidth;
	private int centerX;
	private int topY;
	
	public Toast(TextRenderer textRenderer, StringBuffer message, long timeMillis, int x, int y,
			int clipWidth, int clipHeight)
	{
		super(0, clipWidth, clipHeight);
		// The buffer must exist before setText appends the message into it.
		text = new StringBuffer(10);
		setText(message, textRenderer, x, y);
		show(timeMillis);
	}
	
	public boolean isExpired()
	{
		boolean expired = false;
		
		if((System.currentTimeMillis() - shownAt) > duration)
		{
			expired = true;
		}
		
		return expired;
	}
	
	public void layout(int x, int y)
	{
		width = textWidth + 8;
		height = renderer.getLineHeight() + 8;
		
		// Add a border of one tile around the text.
		width += tileSize << 1;
		height += tileSize << 1;
		// With textWidth 40, line height 10 and tile 8: width 40+8+16=64 stays 64, while height
		// 10+8+16=34 rounds down to 32.
		width = (width / tileSize) * tileSize;
		height = (height / tileSize) * tileSize;
		
		left = x - (width >> 1);
		top = y - (height >> 1);
		
		centerX = x;
		topY = y - (renderer.getLineHeight() >> 1);
		
		dirty = true;
	}
	
	public void show(long timeMillis)
	{
		shownAt = System.currentTimeMillis();
		duration = timeMillis;
	}
	
	public void setText(StringBuffer message, TextRenderer textRenderer, int x, int y)
	{
		text.setLength(0);
		text.append(message);
		
		renderer = textRenderer;
		textWidth = textRenderer.measure(text);
		
		layout(x, y);
	}

	public void draw(Graphics g)
	{
		if(dirty)
		{
			paint(g);
			// Text centred on centerX.
			renderer.drawAligned(g, text, centerX, topY, 1);
			dirty = false;
		}
	}
}
