import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteRenderer {
	/**
	 * Draws frame (frameX, frameY) of a sheet cut in frames of frameWidth x frameHeight at x, y. A
	 * narrower width shows the left part of frame 0; a width of 0 or less draws nothing.
	 */
	public static void draw(Graphics g, Image image, int x, int y, int frameX,
			int frameY, int frameWidth, int frameHeight) {
		if (frameWidth <= 0 || frameHeight <= 0)
			return;
		g.drawRegion(image, frameX * frameWidth, frameY * frameHeight,
				frameWidth, frameHeight, Sprite.TRANS_NONE, x, y,
				Graphics.TOP | Graphics.LEFT);
	}
}
