package com.nokia.mid.sound;

/**
 * Stand-in for the phone's speaker (the Nokia UI sound API, which no registry serves). It keeps
 * the sound data and, instead of playing it, writes one line to standard output naming the
 * format, the byte count and the loop count.
 */
public class Sound {
	public static final int FORMAT_TONE = 1;
	public static final int FORMAT_WAV = 5;

	private byte[] data;
	private int type;

	public Sound(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}

	public void play(int loop) {
		System.out.println("Sound: " + (type == FORMAT_WAV ? "wav" : "tone") + ", "
				+ data.length + " bytes, loop " + loop);
	}
}
