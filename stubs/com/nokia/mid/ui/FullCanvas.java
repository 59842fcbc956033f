package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

// Stand-in for the Nokia UI API's FullCanvas, which Nokia phones provide and no registry serves:
// a Canvas that takes the whole screen, so getWidth() and getHeight() give the full display.
public abstract class FullCanvas extends Canvas
{
	/**
	 * Unlike Nokia's FullCanvas, addCommand here does not throw IllegalStateException.
	 */
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
