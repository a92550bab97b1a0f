/*
 * Starts MainApp and follows its opening. State 10 shows the logo. State 11 shows the splash after
 * at least two seconds, and after at least four the menu dialog opens over the splash with walls
 * around it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void logoThenSplashThenTheMenuFramedByWalls() throws Exception {
		long start = System.currentTimeMillis();
		final MainApp app = Phone.start();
		final GameScreen screen = app.gameScreen;
		assertEquals(10, screen.state);
		int stripe = Phone.pixel(88, 88);
		assertTrue(Integer.toHexString(stripe), stripe >= 0xFF0000 && stripe != 0xFFFFFF);
		assertEquals("the logo", 0xFFFFFF, Phone.pixel(88, 68));
		Phone.waitFor("the splash", new Phone.Check() {
			public boolean done() { return screen.state == 11; }
		});
		// Both time checks count from before Phone.start, so they give lower bounds only.
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertEquals("the splash starts centred", 0xFFCCCC, Phone.pixel(88, 2));
		Phone.waitFor("the menu", new Phone.Check() {
			public boolean done() { return app.dialog.visible && screen.state == 11; }
		});
		assertTrue(System.currentTimeMillis() - start >= 4000);
		assertEquals(app.dialog, app.currentScreen);
		assertEquals("the splash slid up", 0xFF6699, Phone.pixel(88, 2));
		int dialogY = ((Integer) Phone.get(screen, "dialogY")).intValue();
		assertEquals("the wall", 0x996633, Phone.pixel(30, dialogY - 12));
		assertEquals("the dialog", 0xCC3366, Phone.pixel(88, dialogY + 2));
		// With no game to resume, New game is selected.
		assertEquals("New game is selected", 1, app.dialog.softKeys.selected);
	}
}
