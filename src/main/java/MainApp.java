import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts.
 */
public class MainApp extends MIDlet {
	public static MainApp app;
	public static String lastError;
	public SoundPlayer sound;
	public MainCanvas canvas;
	public Dialog dialog;
	public GameScreen gameScreen;
	public BaseScreen currentScreen;
	
	protected void startApp() {
		// The screens are made on the first start only; a start after pauseApp goes on.
		if (gameScreen != null)
			return;
		app = this;
		sound = new SoundPlayer();
		canvas = new MainCanvas();
		gameScreen = new GameScreen();
		dialog = new Dialog();
		gameScreen.onShow(Display.getDisplay(this));
		canvas.running = true;
		new Thread(canvas).start();
	}
	
	protected void pauseApp() {
	}
	
	protected void destroyApp(boolean unconditional) {
		canvas.running = false;
	}
}
