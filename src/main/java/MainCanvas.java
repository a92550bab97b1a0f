import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The phone's screen. Its loop ticks the game screen; it paints the game screen and the dialog
 * over it, and hands each key to the current screen.
 */
public class MainCanvas extends GameCanvas implements Runnable {
	public boolean running;
	
	public MainCanvas() {
		// Key events are not suppressed: keyPressed and keyReleased arrive besides getKeyStates.
		super(false);
	}
	
	public void run() {
		while (running) {
			MainApp.app.gameScreen.tick();
			try {
				Thread.sleep(50);
			} catch (InterruptedException err) {
				// Go on with the next tick
			}
		}
	}
	
	public void paint(Graphics g) {
		MainApp.app.gameScreen.paint(g);
		if (MainApp.app.dialog.visible)
			MainApp.app.dialog.paint(g);
	}
	
	protected void keyPressed(int keyCode) {
		if (MainApp.app.currentScreen == MainApp.app.dialog) {
			MainApp.app.dialog.keyPressed(getGameAction(keyCode));
			repaint();
		} else {
			MainApp.app.gameScreen.setDirection(keyCode);
		}
	}
	
	protected void keyReleased(int keyCode) {
		if (MainApp.app.currentScreen != MainApp.app.dialog)
			MainApp.app.gameScreen.releaseDirection(keyCode);
	}
}
