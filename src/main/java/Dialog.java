import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menu dialog: a box over the screen listing the menu entries, the selected one marked.
 */
public class Dialog extends BaseScreen {
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	public int lineHeight = font.getHeight() + 2;
	public int headerHeight = font.getHeight() + 4;
	public int lineGap = 2;
	public int paddingX = 4;
	public int minHeight = lineHeight * 3;
	/**
	 * The entries: resume (shown only while paused), new game and help (not while paused).
	 */
	public ItemGroup softKeys = new ItemGroup(0, "Menu");
	private int x, y, width, height;
	
	public Dialog() {
		KeyEvent resume = new KeyEvent(0, "Resume");
		softKeys.parent = this;
		softKeys.addItem(resume);
		softKeys.addItem(new KeyEvent(1, "New game"));
		softKeys.addItem(new KeyEvent(2, "Help"));
		// The resume entry is the event whose paused flag the game screen keeps up to date.
		MainApp.app.gameScreen.setInputEvent(resume);
	}
	
	public void show(int x, int y, int width, int height, boolean modal) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		// The entries and the selection follow whether the game is paused.
		MainApp.app.gameScreen.updatePauseState();
		// Shown before the repaint, so the first frame already holds the dialog.
		visible = active = true;
		MainApp.app.canvas.repaint();
	}
	
	private boolean isShown(int index) {
		int type = ((KeyEvent) softKeys.items.elementAt(index)).type;
		boolean paused = MainApp.app.gameScreen.inputEvent.paused;
		return (type == 0) ? paused : (type != 2 || !paused);
	}
	
	/**
	 * Up and down move the selection over the shown entries; fire chooses the selected one.
	 * 
	 * @param action The game action of the key pressed
	 */
	public void keyPressed(int action) {
		if (action == Canvas.FIRE) {
			MainApp.app.gameScreen.onKeyEvent((KeyEvent) softKeys.items
					.elementAt(softKeys.selected), false);
		} else if (action == Canvas.UP || action == Canvas.DOWN) {
			int step = (action == Canvas.UP) ? softKeys.itemCount - 1 : 1;
			do {
				softKeys.selected = (softKeys.selected + step) % softKeys.itemCount;
			} while (!isShown(softKeys.selected));
		}
	}
	
	public void paint(Graphics g) {
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, width, height);
		g.setColor(0xCC3366);
		g.fillRect(x, y, width, headerHeight);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(0xFFFFFF);
		g.drawString(softKeys.name, x + paddingX, y + 2, Graphics.TOP | Graphics.LEFT);
		int lineY = y + headerHeight + lineGap + paddingX;
		for (int i = 0; i < softKeys.itemCount; i++) {
			if (!isShown(i))
				continue;
			if (i == softKeys.selected) {
				g.setColor(0xFFCCCC);
				g.fillRect(x + paddingX, lineY, width - paddingX * 2, lineHeight);
			}
			g.setColor(0x000000);
			g.drawString(((KeyEvent) softKeys.items.elementAt(i)).label,
					x + paddingX * 2, lineY + 1, Graphics.TOP | Graphics.LEFT);
			lineY += lineHeight;
		}
	}
}
