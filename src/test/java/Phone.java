import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts MainApp in the emulator, in this JVM, as the phone starts it, and gives the tests its
 * keys, its screen and what the sound stand-in prints.
 */
public class Phone {
	static ByteArrayOutputStream printed = new ByteArrayOutputStream();
	
	static MainApp start() throws Exception {
		System.setOut(new PrintStream(printed, true));
		new Thread() {
			public void run() {
				Headless.main(new String[] { "--appclassloader", "system", "MainApp" });
			}
		}.start();
		waitFor("the MIDlet to start", new Check() {
			public boolean done() throws Exception {
				return MainApp.app != null && MainApp.app.dialog != null
						&& screen().getDisplayImage() != null;
			}
		});
		return MainApp.app;
	}
	
	interface Check {
		boolean done() throws Exception;
	}
	
	static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!check.done()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}
	
	/** Presses and releases a key on the canvas. */
	static void press(int keyCode) {
		MainApp.app.canvas.keyPressed(keyCode);
		MainApp.app.canvas.keyReleased(keyCode);
	}
	
	/** Holds a key down through the emulator's keypad, which also sets the canvas's key states. */
	static void hold(int keyCode, boolean down) {
		DisplayAccess keypad = MIDletBridge.getMIDletAccess().getDisplayAccess();
		if (down)
			keypad.keyPressed(keyCode);
		else
			keypad.keyReleased(keyCode);
	}
	
	/** The colour at x, y of the canvas, as the emulator's screen shows it. */
	static int pixel(int x, int y) throws Exception {
		MainApp.app.canvas.serviceRepaints();
		int[] rgb = new int[1];
		// The canvas starts 22 pixels down the device's screen, below its status bar.
		screen().getDisplayImage().getRGB(rgb, 0, 1, x, y + 22, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
	
	private static DisplayComponent screen() throws Exception {
		return ((EmulatorContext) get(DeviceFactory.getDevice().getDeviceDisplay(),
				"context")).getDisplayComponent();
	}
	
	static String sounds() {
		String text = printed.toString();
		printed.reset();
		return text;
	}
	
	static Object get(Object owner, String name) throws Exception {
		return field(owner, name).get(owner);
	}
	
	static void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner, value);
	}
	
	private static Field field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
