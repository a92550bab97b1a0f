/*
 * Plays MainApp through Phone: once the menu is up, the canvas loop is stopped, so only the tests'
 * own tick calls move the game on, and each test starts from toMenu or newGame. Private fields of
 * the game screen are read and set by reflection to stage items, love, timers and counters. Each
 * test then checks the effect through those fields, the dialog's selection, pixels of the emulator
 * screen and the lines Sound.play prints. All tests share one running MIDlet, so each one sets up
 * the state it relies on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What a player does in the game, played on MainApp in the emulator. The game's loop is stopped
 * once the menu is up, and each test ticks the game itself.
 */
public class GameTest {
	/**
	 * Colours of Nami in her normal, hit and catch poses and of the love bar, as the tests read
	 * them from the screen.
	 */
	static final int NAMI = 0x3366CC, HIT = 0x6699FF, GET = 0x9933CC, BAR = 0xCC0033;
	/**
	 * Each sound is known by the byte count in the line Sound.play prints; the sound test confirms
	 * the gameover and grab counts.
	 */
	static final String GRAB = "844 bytes", COMBO = "944 bytes", NEWLIFE = "1044 bytes",
			GAMEOVER = "1144 bytes";
	static MainApp app;
	static GameScreen screen;
	static Player player;
	static int fire, down;
	
	@BeforeClass
	public static void startAtTheMenu() throws Exception {
		app = Phone.start();
		screen = app.gameScreen;
		Phone.waitFor("the menu", new Phone.Check() {
			public boolean done() { return app.dialog.visible; }
		});
		// Ends MainCanvas.run after its current 50 ms sleep; the 200 ms wait lets that last tick
		// finish before the tests tick by hand.
		app.canvas.running = false;
		Thread.sleep(200);
		player = (Player) Phone.get(screen, "player");
		// Key codes for the game actions, so presses go through getGameAction in
		// MainCanvas.keyPressed.
		fire = app.canvas.getKeyCode(Canvas.FIRE);
		down = app.canvas.getKeyCode(Canvas.DOWN);
	}
	
	/** Back to the main menu, as after a game over. */
	static void toMenu() {
		screen.state = 7;
		screen.tick();
	}
	
	static void newGame() throws Exception {
		toMenu();
		Phone.press(fire);
	}
	
	/** The next tick once Nami may move again. */
	static void step() throws Exception {
		// Waiting 10 ms past moveDelay makes sure a held key may move Nami on this tick.
		Thread.sleep(player.moveDelay + 10);
		screen.tick();
	}
	
	static int hunger() throws Exception {
		return ((Integer) Phone.get(screen, "hunger")).intValue();
	}
	
	static Vector vector(String name) throws Exception {
		return (Vector) Phone.get(screen, name);
	}
	
	/** Leaves one item of the type at x, y pixels, held in place. */
	static Item stage(int type, int x, int y) throws Exception {
		Item item = new Item((byte) type, 50, 8);
		// The item's x and y are a third of the pixel arguments: stage(0, 24, 30) puts it at 8,
		// 10.
		item.x = x / 3;
		item.y = y / 3;
		// A fresh lastMoveTime keeps the item from falling on the next tick; tests backdate it to
		// make it move.
		item.lastMoveTime = System.currentTimeMillis();
		vector("items").removeAllElements();
		vector("items").addElement(item);
		return item;
	}
	
	@Test
	public void newGameFromTheMenuSetsUpTheBoard() throws Exception {
		toMenu();
		assertEquals("New game", ((KeyEvent) app.dialog.softKeys.items
				.elementAt(app.dialog.softKeys.selected)).label);
		Phone.press(fire);
		assertEquals(2, screen.state);
		assertSame(screen, app.currentScreen);
		assertFalse(app.dialog.visible);
		assertEquals(0, screen.score);
		assertEquals(10000, hunger());
		// On the 176-pixel screen Nami starts at x (176 - 24) / 2 = 76 and y 176 - 24 - 40 = 112.
		assertEquals((176 - 24) / 2, player.x);
		assertEquals(176 - 24 - 40, player.y);
		assertEquals(1, vector("items").size());
		assertEquals(0, ((Item) vector("items").elementAt(0)).type);
		assertEquals(2, vector("comboSequence").size());
		// With the loop stopped, a tick is needed before the pixels show the board.
		screen.tick();
		assertEquals("Nami", NAMI, Phone.pixel(player.x + 12, player.y + 20));
		assertEquals("the full love bar", BAR, Phone.pixel(146, 164));
		assertEquals("the combo bar", 0x990099, Phone.pixel(30, 10));
		assertEquals("the score 0", 0x000066, Phone.pixel(170, 18));
		assertEquals("the floor", 0x669933, Phone.pixel(2, 140));
	}
	
	@Test
	public void keysMoveNamiAndRepeatWhileHeldWithinTheScreen() throws Exception {
		newGame();
		int x = player.x;
		// Pressed without a release, so key 4 stays held; Canvas.KEY_NUM4 is 52 and KEY_NUM6 is
		// 54.
		app.canvas.keyPressed(52);
		step();
		assertEquals(x - 4, player.x);
		screen.tick();
		assertEquals("no repeat before moveDelay", x - 4, player.x);
		step();
		assertEquals("held", x - 8, player.x);
		app.canvas.keyReleased(52);
		Object frame = Phone.get(screen, "namiFrame");
		step();
		assertEquals(x - 8, player.x);
		assertEquals("no walk once released", frame, Phone.get(screen, "namiFrame"));
		Phone.press(54);
		step();
		assertEquals(x - 4, player.x);
		
		// From x 2 a step of 4 would reach -2, and from 150 it would reach 154, so Nami is held at
		// 0 and at 176 - 24 = 152.
		player.x = 2;
		Phone.press(52);
		step();
		assertEquals(0, player.x);
		player.x = 150;
		Phone.press(54);
		step();
		assertEquals(176 - 24, player.x);
		
		int left = app.canvas.getKeyCode(Canvas.LEFT);
		// Held through the keypad, so the arrow also shows in the canvas's key states; the wait
		// ends on the first move, one step of 4 from 152 to 148.
		Phone.hold(left, true);
		Phone.waitFor("the left arrow", new Phone.Check() {
			public boolean done() throws Exception {
				step();
				return player.x < 176 - 24;
			}
		});
		Phone.hold(left, false);
		assertEquals(176 - 24 - 4, player.x);
	}
	
	@Test
	public void presentsOverNamiAreCaughtAndOnesBesideHerAreNot() throws Exception {
		newGame();
		// Half love leaves room below the 10000 cap, so each gain shows in full.
		Phone.set(screen, "hunger", new Integer(5000));
		// A present 14 pixels to the side of Nami, or 16 above her, is not caught.
		Item beside = stage(0, player.x + 14, player.y);
		screen.tick();
		assertTrue(vector("items").contains(beside));
		stage(0, player.x, player.y - 16);
		screen.tick();
		assertEquals("above", 0, screen.score);
		
		int[] scores = { 30, 20, 20 };
		int[] loves = { 15, 10, 10 };
		for (int type = 0; type < 3; type++) {
			Item item = stage(type, player.x, player.y);
			// An empty matched list keeps the catch from finishing a combo, and tickCounter 0
			// makes this tick take no drain, so score and love change only by the present's
			// values.
			vector("matchedSequence").removeAllElements();
			Phone.set(screen, "tickCounter", new Integer(0));
			int score = screen.score;
			int love = hunger();
			// Empties the printed output, so the next call shows only this tick's sounds.
			Phone.sounds();
			screen.tick();
			assertFalse(vector("items").contains(item));
			assertEquals(score + scores[type], screen.score);
			assertEquals(love + loves[type], hunger());
			assertTrue(Phone.sounds().indexOf(GRAB) >= 0);
		}
		assertEquals("the catch animation", GET, Phone.pixel(player.x + 5, player.y + 30));
	}
	
	@Test
	public void heartsRaiseLoveAndBalloonsHitNamiForFiveSeconds() throws Exception {
		newGame();
		Phone.set(screen, "hunger", new Integer(5000));
		stage(3, player.x, player.y);
		Phone.sounds();
		screen.tick();
		// A heart adds 100 love and a balloon takes 100 back, 5100 to 5000.
		assertEquals(5100, hunger());
		assertTrue(Phone.sounds().indexOf(NEWLIFE) >= 0);
		stage(4, player.x, player.y);
		Phone.set(screen, "tickCounter", new Integer(0));
		screen.tick();
		assertEquals(5000, hunger());
		assertEquals("the hit pose", HIT, Phone.pixel(player.x + 5, player.y + 30));
		// Backdating hitStartTime by just over five seconds ends the hit; after two ticks Nami has
		// her normal colour.
		Phone.set(screen, "hitStartTime", new Long(System.currentTimeMillis() - 5001));
		screen.tick();
		screen.tick();
		assertEquals(NAMI, Phone.pixel(player.x + 5, player.y + 30));
	}
	
	@Test
	public void loveDrainsByLevelMissesCostItIsCappedAndTheBarShrinks() throws Exception {
		newGame();
		player.x = 120;
		vector("items").removeAllElements();
		screen.tick();
		screen.tick();
		screen.tick();
		// Level 1 drains 7 love once in these three ticks; a present that falls past y 176 pixels
		// is dropped and costs 15.
		assertEquals("one drain in three ticks", 10000 - 7, hunger());
		
		Phone.set(screen, "tickCounter", new Integer(0));
		Item missed = stage(0, 0, 177);
		screen.tick();
		assertFalse(vector("items").contains(missed));
		assertEquals(10000 - 7 - 15, hunger());
		
		// At level 2, with tickCounter 1 so that this tick drains, the drain is 14; 4986 love
		// draws the bar to about half, bar colour at 28 + 58 and background at 28 + 62.
		Phone.set(screen, "level", new Integer(2));
		Phone.set(screen, "hunger", new Integer(5000));
		Phone.set(screen, "tickCounter", new Integer(1));
		vector("items").removeAllElements();
		screen.tick();
		assertEquals(5000 - 14, hunger());
		assertEquals("half the bar", BAR, Phone.pixel(28 + 58, 164));
		assertEquals(0xE7B98A, Phone.pixel(28 + 62, 164));
		
		// 9990 plus a heart's 100 is capped at 10000.
		Phone.set(screen, "hunger", new Integer(9990));
		stage(3, player.x, player.y);
		screen.tick();
		assertEquals(10000, hunger());
	}
	
	@Test
	public void comboInOrderGivesTheBonusAndAWrongPresentClearsIt() throws Exception {
		newGame();
		Vector sequence = vector("comboSequence");
		byte first = ((Item) sequence.elementAt(0)).type;
		byte second = ((Item) sequence.elementAt(1)).type;
		stage(first, player.x, player.y);
		screen.tick();
		assertEquals(1, vector("matchedSequence").size());
		// (second + 1) % 3 is always a present type other than second, so the partial combo is
		// cleared.
		stage((second + 1) % 3, player.x, player.y);
		screen.tick();
		assertEquals("a wrong present", 0, vector("matchedSequence").size());
		
		stage(first, player.x, player.y);
		screen.tick();
		stage(second, player.x, player.y);
		Phone.set(screen, "hunger", new Integer(5000));
		Phone.set(screen, "tickCounter", new Integer(0));
		int score = screen.score;
		Phone.sounds();
		screen.tick();
		// Finishing the combo adds 70 score and 200 love on top of the present's own 30/15 or
		// 20/10, plays the combo sound in place of the grab sound and empties the matched list.
		assertEquals(score + 70 + (second == 0 ? 30 : 20), screen.score);
		assertEquals(5000 + 200 + (second == 0 ? 15 : 10), hunger());
		String sounds = Phone.sounds();
		assertTrue(sounds.indexOf(COMBO) >= 0);
		assertFalse(sounds.indexOf(GRAB) >= 0);
		assertEquals(0, vector("matchedSequence").size());
		assertEquals("the combo effect", 0xFFCC00, Phone.pixel(player.x, player.y - 10));
	}
	
	@Test
	public void theLevelRisesAfterTwoMinutesOfPlay() throws Exception {
		newGame();
		Item item = stage(0, 24, 30);
		// Backdating by 100 ms lets the item fall on this tick; two minutes on difficultyTimer
		// raise the level to 2, so it falls 3, from 10 to 13, and the combo grows to three.
		item.lastMoveTime -= 100;
		Phone.set(screen, "difficultyTimer", new Long(System.currentTimeMillis() - 120000));
		screen.tick();
		assertEquals(2, ((Integer) Phone.get(screen, "level")).intValue());
		assertEquals("one step faster", 10 + 3, item.y);
		assertEquals("one longer", 3, vector("comboSequence").size());
		
		// An item 8 below, with lastMoveTime ten seconds ahead, stays put, and the item above does
		// not fall into it.
		Item below = new Item((byte) 1, 50, 8);
		below.x = item.x;
		below.y = item.y + 8;
		below.lastMoveTime = System.currentTimeMillis() + 10000;
		vector("items").addElement(below);
		item.lastMoveTime -= 100;
		screen.tick();
		assertEquals("held above the item below", 10 + 3, item.y);
	}
	
	@Test
	public void emptyLoveEndsTheGameWithAnAlertAndANewGameCanStart() throws Exception {
		newGame();
		// Love below zero ends the game: state 12 runs the die animation with the gameover sound.
		Phone.set(screen, "hunger", new Integer(-50));
		vector("items").removeAllElements();
		Phone.sounds();
		screen.tick();
		assertEquals(12, screen.state);
		assertFalse(player.alive);
		assertTrue(Phone.sounds().indexOf(GAMEOVER) >= 0);
		Phone.waitFor("the die animation", new Phone.Check() {
			public boolean done() throws Exception {
				step();
				return screen.state != 12;
			}
		});
		final Display display = Display.getDisplay(app);
		// The game over alert's OK goes through BaseScreen.commandAction back to the canvas; one
		// tick then makes the dialog current, and fire starts a game with full love.
		Phone.waitFor("the alert", new Phone.Check() {
			public boolean done() { return display.getCurrent() instanceof Alert; }
		});
		Alert alert = (Alert) display.getCurrent();
		assertEquals("GAME OVER", alert.getString());
		screen.commandAction(new Command("OK", Command.OK, 1), alert);
		Phone.waitFor("the canvas", new Phone.Check() {
			public boolean done() { return display.getCurrent() == app.canvas; }
		});
		screen.tick();
		assertSame(app.dialog, app.currentScreen);
		Phone.press(fire);
		assertEquals(2, screen.state);
		assertEquals(10000, hunger());
	}
	
	@Test
	public void keyZeroPausesWithResumeMarkedAndResumeMovesTheTimers() throws Exception {
		newGame();
		// Key 0 (Canvas.KEY_NUM0 is 48) pauses on the next tick: state 3, with Resume, entry 0,
		// selected.
		Phone.press(48);
		step();
		assertEquals(3, screen.state);
		assertSame(app.dialog, app.currentScreen);
		assertEquals(0, app.dialog.softKeys.selected);
		int dialogY = ((Integer) Phone.get(screen, "dialogY")).intValue();
		assertEquals("the walls", 0x996633, Phone.pixel(30, dialogY - 12));
		assertEquals("the dialog", 0xCC3366, Phone.pixel(88, dialogY + 2));
		
		Item item = (Item) vector("items").elementAt(0);
		int y = item.y;
		int love = hunger();
		long timer = ((Long) Phone.get(screen, "difficultyTimer")).longValue();
		Thread.sleep(200);
		// Ticks while paused move no item and drain no love.
		screen.tick();
		screen.tick();
		assertEquals(y, item.y);
		assertEquals(love, hunger());
		// Down goes from Resume to New game; the next down tries Help, (1 + 1) % 3 = 2, which
		// isShown hides while paused, so the selection wraps on to 0.
		Phone.press(down);
		assertEquals("New game", 1, app.dialog.softKeys.selected);
		Phone.press(down);
		assertEquals("no Help while paused", 0, app.dialog.softKeys.selected);
		Phone.press(fire);
		assertEquals(2, screen.state);
		assertSame(screen, app.currentScreen);
		assertFalse(app.dialog.visible);
		// Resuming moves difficultyTimer forward by at least the 200 ms spent paused.
		assertTrue(((Long) Phone.get(screen, "difficultyTimer")).longValue() - timer >= 200);
		toMenu();
		// Once resumed, the menu marks New game again.
		assertEquals("the menu after a pause", 1, app.dialog.softKeys.selected);
	}
	
	@Test
	public void helpShowsTheTextWithItsImagesAndBackReturnsToTheMenu() throws Exception {
		toMenu();
		// Down from New game selects Help.
		Phone.press(down);
		Phone.press(fire);
		final Display display = Display.getDisplay(app);
		Phone.waitFor("the help", new Phone.Check() {
			public boolean done() { return display.getCurrent() instanceof Form; }
		});
		Form form = (Form) display.getCurrent();
		String text = "";
		String images = "";
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof ImageItem)
				images += ((ImageItem) form.get(i)).getImage().getWidth() + " ";
			else
				text += ((StringItem) form.get(i)).getText();
		}
		// Each size is the h of an <img>i.f.h</img> tag in the help text: five frames 24 pixels
		// square and two of 16.
		assertEquals("24 24 24 24 24 16 16 ", images);
		// A '<' that starts no tag stays in the text, and the tags around the line become line
		// breaks.
		assertTrue(text.indexOf("\n4/<- moves Nami to the left\n") >= 0);
		screen.commandAction(new Command("Back", Command.BACK, 1), form);
		Phone.waitFor("the menu", new Phone.Check() {
			public boolean done() { return display.getCurrent() == app.canvas; }
		});
		assertTrue(app.dialog.visible);
	}
	
	@Test
	public void soundsLoadFromTheWavPackAndPlayByName() throws Exception {
		assertEquals(4, app.sound.sounds.size());
		Phone.sounds();
		app.sound.playSound("gameover", false);
		app.sound.playSound("unknown", false);
		// An unknown name prints nothing; false plays once (loop 1) and true loops (loop 0).
		assertEquals("Sound: wav, 1144 bytes, loop 1", Phone.sounds().trim());
		app.sound.playSound("grab", true);
		assertEquals("Sound: wav, 844 bytes, loop 0", Phone.sounds().trim());
		Method decode = SoundPlayer.class.getDeclaredMethod("decodeHex", new Class[] { byte[].class });
		decode.setAccessible(true);
		// Two hex digits per byte, read as signed: "FF" gives -1 and "80" gives -128.
		assertArrayEquals("tone data is hex", new byte[] { 0, -1, 0x7F, -0x80, 0x3C },
				(byte[]) decode.invoke(app.sound, new Object[] { "00FF7F803C".getBytes() }));
	}
	
	@Test
	public void resourcePacksGiveOneImageOrAll() throws Exception {
		// An empty name loads all 19 images of the pack, a label loads just its image, and an
		// unknown label gives an empty table.
		assertEquals(19, screen.loadResource(screen, "images.res", "").size());
		Hashtable one = screen.loadResource(screen, "splash.res", "combo.png");
		assertEquals(1, one.size());
		assertEquals(144, ((Image) one.get("combo.png")).getWidth());
		assertEquals(0, screen.loadResource(screen, "images.res", "none.png").size());
	}
}
