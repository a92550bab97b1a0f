import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base of the screens: what they share, the help screen and the alert.
 */
public class BaseScreen implements CommandListener {
	public int state;
	public int gameMode;
	public int score;
	/**
	 * The images that the help text's <img> tags refer to by index.
	 */
	public Vector resources = new Vector();
	public String helpText = "";
	public int screenWidth;
	public int screenHeight;
	public GameCanvas canvas;
	public SoundPlayer sound;
	public KeyEvent inputEvent;
	public boolean active;
	public boolean visible;
	protected Display display;
	
	/**
	 * Loads images from a resource pack: an int count, then per image a 20-byte label, an int size
	 * and that many bytes of PNG data.
	 * 
	 * @param owner The object whose class finds the resource
	 * @param file The resource pack
	 * @param name The label to load, or "" for every image of the pack
	 * @return The images loaded, by label
	 */
	public Hashtable loadResource(Object owner, String file, String name) {
		Hashtable images = new Hashtable();
		byte[] labelData = new byte[20];
		try {
			DataInputStream readStream = new DataInputStream(owner.getClass()
					.getResourceAsStream(file));
			int total = readStream.readInt();
			for (int i = 0; i < total; i++) {
				readStream.readFully(labelData);
				byte[] data = new byte[readStream.readInt()];
				readStream.readFully(data);
				String label = new String(labelData).trim();
				if (name.length() == 0 || name.equals(label))
					images.put(label, Image.createImage(data, 0, data.length));
			}
			readStream.close();
		} catch (Exception err) {
			MainApp.lastError = err.toString();
		}
		return images;
	}
	
	public void onShow(Display display) {
		this.display = display;
		canvas = MainApp.app.canvas;
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		sound = MainApp.app.sound;
		display.setCurrent(canvas);
	}
	
	public void tick() {
	}
	
	public void paint(Graphics g) {
	}
	
	/**
	 * Handles the menu entries that the screens leave to the base: type 0 resumes the game and
	 * type 2 opens the help.
	 */
	public void onKeyEvent(KeyEvent inputEvent, boolean aboutAction) {
		switch (inputEvent.type) {
		case 0:
			MainApp.app.gameScreen.resumeGame();
			break;
		case 2:
			showHelp();
			break;
		}
	}
	
	/**
	 * Shows helpText. <p> and <br> break the line, and <img>i.f.h</img> shows frame f, h pixels
	 * square, of resources element i.
	 */
	private void showHelp() {
		Form form = new Form("Help");
		StringBuffer text = new StringBuffer();
		int pos = 0;
		int open;
		while ((open = helpText.indexOf('<', pos)) >= 0) {
			text.append(helpText.substring(pos, open));
			pos = open + 1;
			if (helpText.startsWith("<img>", open)) {
				int dot1 = helpText.indexOf('.', open);
				int dot2 = helpText.indexOf('.', dot1 + 1);
				int end = helpText.indexOf("</img>", dot2);
				Image sheet = (Image) resources.elementAt(Integer
						.parseInt(helpText.substring(open + 5, dot1)));
				int frame = Integer.parseInt(helpText.substring(dot1 + 1, dot2));
				int size = Integer.parseInt(helpText.substring(dot2 + 1, end));
				form.append(text.toString());
				text.setLength(0);
				form.append(Image.createImage(sheet, frame * size, 0, size, size,
						Sprite.TRANS_NONE));
				pos = end + 6;
			} else if (helpText.startsWith("<p>", open) || helpText.startsWith("</p>", open)
					|| helpText.startsWith("<br>", open)) {
				text.append('\n');
				pos = helpText.indexOf('>', open) + 1;
			} else {
				// A '<' that starts no tag is text, as in "4/<-".
				text.append('<');
			}
		}
		text.append(helpText.substring(pos));
		form.append(text.toString());
		form.addCommand(new Command("Back", Command.BACK, 1));
		form.setCommandListener(this);
		display.setCurrent(form);
	}
	
	public void showAlert(String message) {
		Alert alert = new Alert(null, message, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		alert.addCommand(new Command("OK", Command.OK, 1));
		alert.setCommandListener(this);
		display.setCurrent(alert);
	}
	
	/**
	 * The help's Back and the alert's OK return to the canvas.
	 */
	public void commandAction(Command command, Displayable displayable) {
		display.setCurrent(canvas);
	}
}
