import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.util.Hashtable;

public class SoundPlayer {
	private boolean useWav = false;
	
	public Hashtable sounds = new Hashtable();
	public boolean enabled = true;
	public boolean musicEnabled = true;
	public boolean muted = false;
	
	// *************
	// Private Methods
	// *************
	private byte[] decodeHex(byte[] raw) {
		String source = new String(raw);
		
		int len = source.length() / 2;
		byte[] out = new byte[len];
		int i = 0;
		
		while (i < source.length()) {
			int value = 0;
			char lead = source.charAt(i + 1);
			
			if (lead >= 48 && lead <= 57) // Number
				value = lead - 48;
			else // Letter
				value = (lead - 65) + 10; // Uppercase
			
			lead = source.charAt(i);
			if (lead >= 48 && lead <= 57) // Number
				out[i/2] = (byte)(value + (lead - 48) * 16);
			else // Letter
				out[i/2] = (byte)(value + ((lead - 65) + 10) * 16);
			i += 2;
		}
		return out;
	}
	
	/**
	 * Resource layout: an int count, then per sound a 20-byte label, an int size and that many
	 * data bytes. Returns true if at least one sound loaded.
	 */
	private boolean loadSounds(String filename, int type) {
		DataInputStream readStream = null;
		int total = 0;
		int loaded = 0;
		byte[] labelData = new byte[20];

		try {
			readStream = new DataInputStream(getClass().getResourceAsStream(filename));
			total = readStream.readInt();
		} catch (Exception err) {
			try {
				readStream.close();
			} catch (Exception closeErr) {
				// No stream was opened
			}
			return false;
		}
		
		for (int i=0; i<total; i++) {
			try {
				// Read data
				int read = 0;
				int len = labelData.length;
				
				// read may return fewer bytes than asked, so loop until the buffer is full.
				do {
					read += readStream.read(labelData, read, len-read);
				} while (read < len);
				
				int size = readStream.readInt();
				read = 0;
				byte[] data = new byte[size];
				
				do {
					read += readStream.read(data, read, size - read);
				} while (read < size);

				// Tone data is stored as hex text; convert it to raw bytes
				if (type == Sound.FORMAT_TONE)
				  data = decodeHex(data);

				// Put into hash table as sound object
				sounds.put(new String(labelData).trim(), new Sound(data, type));
				loaded++;
			} catch (Exception err) {
				// A failing entry is recorded and skipped; the rest still load.
				MainApp.lastError = err.toString();
			}
		}
		try {
			readStream.close();
		} catch (Exception err) {
			// Nothing is left to read
		}
		return (loaded > 0);
	}
	
	public SoundPlayer() {
		this.useWav = loadSounds("wav.res", Sound.FORMAT_WAV);
		// Tone sounds are loaded only when no wav sound loaded.
		if (!this.useWav)
			this.loadSounds("tone.res", Sound.FORMAT_TONE);
	}
	
	public void playSound(String name, boolean loop) {
		if (!this.enabled)
			return;
		Sound newSound;
		try {
			String suffix = this.useWav ? ".wav" : ".ton";
			// Keys carry the format suffix; an unknown name yields null and plays nothing.
			newSound = (Sound)this.sounds.get(name + suffix);

			// A loop count of 0 repeats the sound until it is stopped.
			newSound.play(loop ? 0 : 1);
		} catch (Exception err) {
			// Do nothing here
		}
	}
}
