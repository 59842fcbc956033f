import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Keeps track of and draws how much time remains.
public class CountdownBar
{
	private long totalTime;
	
	private long now;
	private long elapsed;
	private long msPerPixel;
	private long lastTick;
	
	private int originX;
	private int originY;
	private int fullWidth;
	private int height;
	
	private int clipWidth;
	private int clipHeight;
	
	private int remainingWidth;

	private boolean paused;
	private boolean needsRedraw;
	
	private Image filledImage;
	private Image emptyImage;
	
	// The time limit is given in milliseconds; the width of the bar is that of the images.
	public CountdownBar(Image filledBar, Image emptyBar, long timeLimit, int x, int y, int clipW, int clipH)
	{
		filledImage = filledBar;
		emptyImage = emptyBar;
		
		totalTime = timeLimit;
		
		fullWidth = filledImage.getWidth();
		height = filledImage.getHeight();
		
		originX = x;
		originY = y;
		
		clipWidth = clipW;
		clipHeight = clipH;
		
		restart(totalTime);
		paused = false;
	}
	
	public void restart(long timeLimit)
	{
		totalTime = timeLimit;
		// Integer division. For example, 60000 ms over a 120 px bar gives 500 ms per pixel.
		// timeLimit must be at least the image width, or this is 0 and paint() divides by zero.
		msPerPixel = totalTime / fullWidth;
		now = 0;
		remainingWidth = fullWidth;
		lastTick = System.currentTimeMillis();
	}
	
	public long getTotalTime()
	{
		return totalTime;
	}

	public void requestRedraw()
	{
		needsRedraw = true;
	}
	
	public void setRemainingWidth(int w)
	{
		remainingWidth = w;
	}
	
	public int getRemainingWidth()
	{
		return remainingWidth;
	}
	
	// Time already used up on the bar, in milliseconds divided by 1024.
	public long getSeconds()
	{
		// Used pixels times ms per pixel, divided by 1024. For example, 10 px × 500 = 5000, and
		// 5000 >>> 10 = 4.
		return ((fullWidth - remainingWidth) * msPerPixel) >>> 10;
	}
	
	public void pause()
	{
		paused = true;
	}
	
	public void resume()
	{
		paused = false;
		lastTick = System.currentTimeMillis();
	}
	
	public boolean isEmpty()
	{
		return (remainingWidth == 0);
	}
	
	public void paint(Graphics g)
	{
		if(!paused && !isEmpty())
		{
			now = System.currentTimeMillis();
			elapsed = now - lastTick;
			
			if(elapsed > msPerPixel)
			{
				// lastTick jumps to now, so any part of elapsed below a full pixel is dropped. For
				// example, 1200 ms at 500 ms/px removes 2 px, and 200 ms is not carried over.
				lastTick = now;
				remainingWidth -= elapsed / msPerPixel;
				
				if(remainingWidth < 0)
				{
					remainingWidth = 0;
				}
				
				needsRedraw = true;
			}
		}
		
		// needsRedraw is never cleared here, so once set the bar repaints on every call.
		if(needsRedraw)
		{
			// Clip the graphics to the size of the bar and draw the respective part of the images.
			g.setClip(originX, originY, remainingWidth, height);
			g.drawImage(filledImage, originX, originY, Graphics.TOP | Graphics.LEFT);
			// The empty image fills the used part, to the right of the remaining width.
			g.setClip(originX + remainingWidth, originY, fullWidth - remainingWidth, height);
			g.drawImage(emptyImage, originX, originY, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, clipWidth, clipHeight);
		}
	}
}
