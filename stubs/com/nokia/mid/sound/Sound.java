package com.nokia.mid.sound;

// Stand-in for the Nokia UI API's Sound, the phone's speaker, which no registry serves. It plays
// nothing: it only keeps its state, playing after play() and stopped after stop().
public class Sound
{
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	private static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type)
	{
	}

	public void setGain(int gain)
	{
	}

	public int getState()
	{
		return state;
	}

	/**
	 * Unlike the Nokia Sound, which plays the tone, this stub sounds nothing and ignores loop; it
	 * only sets the state.
	 */
	public void play(int loop)
	{
		state = SOUND_PLAYING;
	}

	public void stop()
	{
		state = SOUND_STOPPED;
	}
}
