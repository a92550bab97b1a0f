/*
 * Runs a falling-items catching game on one canvas screen: a logo and splash intro, a main menu
 * and pause dialog, the play loop, and the game-over animation. A single integer state drives both
 * tick and paint: 10 is the logo, 11 and 7 are the splash and menu, 2 is play, 3 is paused and 12
 * is dying. tick advances timers, input, item movement, catches and spawning, then requests a
 * repaint. paint composes the board into an off-screen image and copies it to the screen. onShow
 * must run before startGame, because resetGame takes its drawing context from the back buffer that
 * onShow creates.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game board screen class. It is the screen type where game is played.
 *
 */
public class GameScreen extends BaseScreen {
	/**
	 * Set by the constructor so that the splash image is first drawn vertically centred and then
	 * slid upward. Later loads place it at offset zero.
	 */
	private boolean firstSplashFrame = false;
	private boolean splashLoaded = false;
	private boolean dieImagesLoaded = false;
	private boolean comboImagesLoaded = false;
	private boolean hitImagesLoaded = false;	
	/**
	 * Last key code passed to handleKey, whether it came from a fresh press or a held key.
	 */
	public int lastKeyCode = 0;
	private Random random;
	private int hitTimer;
	private int dieFrameDelay;
	private int dialogX,dialogY,dialogWidth,dialogHeight;
	private int splashOffsetY;
	/**
	 * Pixels moved per key step. It stays 0 until the first queued key sets it to 4, so a held key
	 * alone does not move the player before that.
	 */
	private int moveStep;
	/**
	 * Position recorded at the moment of a catch, where the catch effect sprite is drawn.
	 */
	private int fruitX,fruitY;
	private String scoreText = new String(""); 
	private Font font = Font.getFont(Font.FONT_STATIC_TEXT, 
			Font.STYLE_PLAIN,Font.SIZE_SMALL);
	private Player player = new Player();
	private boolean introRunning = true;
	/**
	 * Items currently falling. Positions are in board units where 8 units equal one 24-pixel tile.
	 */
	private Vector items = new Vector();
	private long difficultyTimer;
	private long moveTimer;
	private long splashStartTime;
	private long splashFrameDelay = 200;
	private long hitStartTime;
	private long dieStartTime;
	private long pauseStartTime;
	private long pausedDuration;
	/**
	 * Defaults only; onShow replaces both values from the screen size.
	 */
	private byte columns = 8;
	private byte rows = 7;
	/**
	 * heldKey repeats every move interval while the key is down. queuedKey is a one-shot press
	 * that takes priority over it and is cleared once handled.
	 */
	private int heldKey = 0;
	private int queuedKey = 0;
	/**
	 * Off-screen image the board is drawn into before a single drawImage to the real Graphics.
	 */
	private Image backBuffer = null;
	private Graphics bufferGraphics;
	public Image splashImage;
	public Image wallTile;
	public Image [] fruitImages = new Image[5];
	public Image comboIcon;
	public Image scoreIcon;
	public Image numbersImage;
	public Image hungerBar;
	public Image hungerMeter;
	public Image floorImage;
	public Image roofImage;
	public Image namiLeftImage = null;
	public Image namiRightImage = null;
	public Image hitLeftImage = null;
	public Image hitRightImage = null;
	public Image getLeftImage = null;
	public Image getRightImage;
	public Image getFruitImage;
	public Image comboEffectImage = null;
	public Image[] dieImages = new Image[2];
	/**
	 * 0 means facing left and 1 means facing right. It also indexes dieImages.
	 */
	private int facing;
	private int fruitFrame;
	private int catchFrame;
	private int comboFrame;
	private int dieFrame;
	private int namiFrame;
	/**
	 * Milliseconds after a combo during which the combo effect stays on its first frame.
	 */
	private int comboWindow;
	private long lastComboTime;
	private boolean catching;
	/**
	 * Scratch mover reused by moveMover to test a candidate position, so no object is allocated
	 * per move.
	 */
	private Mover tempMover = new Mover();
	/**
	 * Row 0, {0, 1}, moves down the screen. It is the only direction spawnItem assigns.
	 */
	private final static int [][]  DIRECTIONS = {
		{ 0,  1},
		{ 0, -1},
		{-1,  0},
		{ 1,  0},
	};
	/**
	 * Ranges from 10000 (full) down; at 0 or below the game ends. The love meter bar width is
	 * proportional to it.
	 */
	private int hunger;
	/**
	 * comboSequence holds level + 1 target item types. matchedSequence holds how many of them have
	 * been caught in order so far.
	 */
	private Vector comboSequence = new Vector();
	private Vector matchedSequence = new Vector();
	private boolean comboActive;
	private int level = 1;
	private int tickCounter;
	/**
	 * Board units an item falls per move. It starts at 2 and grows by one each level.
	 */
	private byte moveStepSize = 2;
	/**
	 * Start index into RAINBOW_COLORS for the logo stripes; tick advances it every 200 ms.
	 */
	private int rainbowIndex = 0;
	private final static int[] RAINBOW_COLORS = {
		16773874,
		16769505,
		16764108,
		16758711,
		16752543,
		16731983,
		16711680,
	};
	/**
	 * Default constructor
	 */
	public GameScreen(){
		// Starts at state 10, the logo screen, which tick advances through the intro.
		firstSplashFrame = true;
		state = 10;
		Hashtable hashtable = loadResource(this,"splash.res","SplashB.png");
		wallTile = (Image)hashtable.get("SplashB.png");
		hashtable = loadResource(this,"images.res","banana.png");
		fruitImages[0] = (Image)hashtable.get("banana.png");
		hashtable = loadResource(this,"images.res","apple.png");
		fruitImages[1] = (Image)hashtable.get("apple.png");
		hashtable = loadResource(this,"images.res","orange.png");
		fruitImages[2] = (Image)hashtable.get("orange.png");
		
		hashtable = loadResource(this,"images.res","health.png");
		fruitImages[3] = (Image)hashtable.get("health.png");
		
		hashtable = loadResource(this,"images.res","rock.png");
		fruitImages[4] = (Image)hashtable.get("rock.png");

		hashtable = loadResource(this,"images.res","Combo_F.png");
		comboIcon = (Image)hashtable.get("Combo_F.png");
		
		hashtable = loadResource(this, "images.res", "hunger_meter.png");
		hungerMeter = (Image) hashtable.get("hunger_meter.png");
		
		// The order of these additions matters. The leading number in each img tag of helpText
		// matches the position added here: 0 to 4 are the items and 6 is the combo icon.
		resources.addElement(fruitImages[0]);
		resources.addElement(fruitImages[1]);
		resources.addElement(fruitImages[2]);
		resources.addElement(fruitImages[3]);
		resources.addElement(fruitImages[4]);
		resources.addElement(hungerMeter);
		resources.addElement(comboIcon);
		int fruitHeight = fruitImages[0].getHeight();
		
		this.helpText = "<p>Game play" +
			"<br>Nami wants to be loved! Keep Nami happy by helping her to collect the presents from her boyfriends. Watch out for water balloon, though; they’ll give Nami a bad day! " +
			"</p><p>Navigation  controls" +
			"<br>4/<- moves Nami to the left" +
			"<br>6/-> moves Nami to the right" +
			"</p><p>Presents" +
			"<br><img>0.0." + fruitHeight + "</img> Love letter" +
			"<br><img>1.0." + fruitHeight + "</img> Candy" +
			"<br><img>2.0." + fruitHeight + "</img> Flower" +
			"<br><img>3.0." + fruitHeight + "</img> Hearts - will make Nami fell Loved." +
			"<br><img>4.0." + fruitHeight + "</img> Water Balloon - Nami will get wet and it breaks Nami's heart" +
			"</p>" +
			"<p>Combo & Love Meter" +
			"<br><img>6.0." + comboIcon.getHeight() + "</img>" +
			"<img>6.1." + comboIcon.getHeight() + "</img> Combo bar showing " +
			"on the left upper corner. If you are able to get what it shows accordingly on the left upper " +
			"corner, you'll have a combo which will give Nami a great sensational feel of romance." +
			"<br>Whenever the love meter bar is finish " +
			", Nami will be having a terrible valentine this year." +
			"</p>" +			
			"<p>About" +
			"<br>Catch The Love (c)  2006" +
			"<br>Example Games Studio" +
			"<br>www.studio.example" +
			"<br>info@studio.example" +
			"<br>Common Version: " + "R_1.23.0" +
			"<br>Game Version:" + "R_1.3.2" +
			"</p>";
		
	}
	
	public void onShow(Display display)
	{
		// Board size derived from 24-pixel tiles, one row kept back. For example, 176x208 gives 7
		// columns and 8 - 1 = 7 rows.
		super.onShow(display);
		columns = (byte) (screenWidth / 24);
		rows = (byte) ((screenHeight / 24) -1);
		// The back buffer must exist before resetGame, which takes bufferGraphics from it.
		backBuffer = Image.createImage(screenWidth, screenHeight);
		splashStartTime = System.currentTimeMillis();
		
	}
	
	/**
	 * Open the pause menu
	 */
	public void openPauseMenu() {
		// Only a game in play can be paused. The pause time is kept so resumeGame can shift the
		// timers.
		if (state == 2) {
			state = 3;
			pauseStartTime = System.currentTimeMillis();
			// The dialog is 96 pixels wide, centred horizontally and anchored to the bottom. Its
			// body is six lines plus padding, or minHeight if that is larger.
			dialogX = (screenWidth - 96) / 2;
			int bodyHeight = MainApp.app.dialog.lineHeight * 6;
			dialogY = screenHeight - (MainApp.app.dialog.headerHeight
					+ MainApp.app.dialog.lineGap + Math.max(bodyHeight
					+ MainApp.app.dialog.paddingX * 2,
					MainApp.app.dialog.minHeight));
			dialogWidth = 96;
			dialogHeight = MainApp.app.dialog.headerHeight
			+ MainApp.app.dialog.lineGap * 2 + Math.max(bodyHeight
					+ MainApp.app.dialog.paddingX * 2,
					MainApp.app.dialog.minHeight);
			MainApp.app.dialog.show(dialogX, dialogY, 
					dialogWidth, dialogHeight, true);
			// The paused flag and soft-key selection are updated before the dialog takes over as
			// the current screen.
			updatePauseState();
			MainApp.app.currentScreen = MainApp.app.dialog;
			MainApp.app.dialog.visible = true;
			MainApp.app.dialog.active = true;
		}
	}
	
	/**
	 * Resume the paused game
	 */
	public void resumeGame() {
		if (state == 3) {
			// Keys held or queued before the pause are dropped so the player does not move on
			// resume.
			queuedKey = 0;
			heldKey = 0;
			// Every elapsed-time reference is pushed forward by the pause length, so checks ignore
			// the pause. For example, after a 3000 ms pause the 120000 ms level-up check still
			// needs 120000 ms of play.
			pausedDuration = System.currentTimeMillis() - pauseStartTime;
			difficultyTimer += pausedDuration;
			dieStartTime += pausedDuration;
			moveTimer += pausedDuration;
			hitStartTime += pausedDuration;
			active = true;
			visible = true;
			MainApp.app.currentScreen = this;
			MainApp.app.dialog.visible = false;
			MainApp.app.dialog.active = false;
			state = 2;
		}
	}

	/**
	 * Start the game
	 * @param gameMode The mode to start the game in
	 */
	public void startGame(int gameMode) {
		// Clearing these flags and references makes paint reload the splash, combo and hit images
		// lazily on next use.
		splashLoaded = false;
		comboImagesLoaded = false;
		comboEffectImage = null;
		hitImagesLoaded = false;
		hitLeftImage = null;
		hitRightImage = null;
		splashImage = null;
		releaseImages();
		// Images must be loaded before resetGame, which reads namiLeftImage sizes to place the
		// player.
		loadGameImages();
		this.gameMode = gameMode;
		level = 1;
		moveStepSize = 2;
		score = 0;
		player.reset();
		resetGame();
		// Lives are set after player.reset so this value is the one that stands.
		player.lives = 5;
		active = true;
		visible = true;
		MainApp.app.currentScreen = this;
		MainApp.app.dialog.visible = false;
		MainApp.app.dialog.active = false;
	}
	


	/**
	 * Reset the game
	 */
	private void resetGame() {
		random = new Random();
		// Held at 3 while fields are reset and switched to 2 (playing) at the end.
		state = 3;
		// The sprite sheet has six frames side by side, so width / 6 is one frame. The player is
		// centred horizontally and stands 24 pixels above the bottom edge.
		player.x = (screenWidth - namiLeftImage.getWidth() / 6) / 2;
		player.y = screenHeight - 24 - namiLeftImage.getHeight();
		player.moveDelay = 50;
		player.alive = true;
		items.removeAllElements();
		comboSequence.removeAllElements();
		matchedSequence.removeAllElements();
		// The board never starts empty; one item of type 0 is spawned before the combo targets are
		// drawn.
		spawnItem((byte) 0, random);
		refillComboSequence();
		comboActive = false;
		queuedKey = 0;
		heldKey = 0;
		moveTimer = System.currentTimeMillis();
		hitTimer = 0;
		hitStartTime = System.currentTimeMillis();
		comboWindow = 1000;
		lastComboTime = System.currentTimeMillis();
		catching = false;
		dieFrameDelay = 100;
		dieStartTime = System.currentTimeMillis();
		difficultyTimer = System.currentTimeMillis();
		bufferGraphics = backBuffer.getGraphics();
		namiFrame = 0;
		fruitFrame = 0;
		catchFrame = 0;
		comboFrame = 2;
		dieFrame = 0;
		tickCounter = 0;
		// The meter starts full; adjustHunger caps it at this value.
		hunger = 10000;
		state = 2;
	}
	

	/**
	 * Fills the combo target with level + 1 random item types, each 0, 1 or 2. At level 1 two
	 * catches in order are needed.
	 */
	private void refillComboSequence() {
		comboSequence.removeAllElements();
		for (int i = 0; i < (level + 1); i++) {
			byte itemType = (byte) Math.abs(random.nextInt() % 3);
			Item seqItem = new Item(itemType, 100, 8);
			comboSequence.addElement(seqItem);
		}
	}

	/**
	 * Handles a key event
	 * 
	 * @param inputEvent The key event
	 * @param aboutAction Passed on to the base handler
	 */
	public void onKeyEvent(KeyEvent inputEvent, boolean aboutAction) {
		switch (inputEvent.type) {
		// Type 1 starts a new game in mode 0, and type 3 is swallowed. Everything else goes to the
		// base handler.
		case 1:
			MainApp.app.gameScreen.startGame(0); break;
		case 3:
			break;
		default: super.onKeyEvent(inputEvent, aboutAction);
		}
	}
	
	public void updatePauseState() {
		// The paused flag mirrors state 3, and soft key 0 is selected while paused, otherwise key
		// 1.
		inputEvent.paused = MainApp.app.gameScreen.state
		== 3;
		MainApp.app.dialog.softKeys.selected 
		= inputEvent.paused ? 0 : 1;
	}

	/**
	 * Set input event; only events of type 0 are kept
	 * 
	 * @param inputEvent
	 *            The key event
	 */
	public void setInputEvent(KeyEvent inputEvent) {
		if (inputEvent.type == 0)
			this.inputEvent = inputEvent;
	}

	/**
	 * Places a new item at the top row in a random column, re-rolling the column while it overlaps
	 * any existing item.
	 */
	private void spawnItem(byte itemType, Random random) {
		int direction = 0; // index into DIRECTIONS
		Item fruit = new Item(itemType, 50, 8);
		fruit.directionIndex = direction;
		fruit.direction[0] = DIRECTIONS[direction][0];
		fruit.direction[1] = DIRECTIONS[direction][1];

		boolean cont = false;
		do {
			// The column index is 0 to columns - 2, so columns must be at least 2 because columns
			// - 1 is the divisor. For example, with 7 columns a roll of 4 gives x = 32 units,
			// drawn at 96 pixels.
			fruit.x = Math.abs(random.nextInt() % (columns - 1)) * 8;
			fruit.y = 0;
			if (!items.isEmpty()) {
				for (int i = items.size() - 1; i >= 0; i--) {
					Item item = (Item) items.elementAt(i);
					// An overlap ends the scan with cont true, forcing a re-roll. A clear item
					// resets cont to false so the loop can finish.
					if (fruit == item) continue;
					if (overlaps(item, fruit)) {
						cont = true;
						break;
					}

					cont = false;
				}

			}
		} while (cont);
		items.addElement(fruit);
		fruit.lastMoveTime = System.currentTimeMillis();
	}

	private void adjustHunger(int adjust) {
		// Changes scale with level. At level 3 an adjustment of -7 lowers hunger by 21. Only the
		// upper bound is clamped, so hunger can go below zero.
		hunger += adjust * level;
		if (hunger > 10000)
			hunger = 10000;
	}

	/**
	 * Applies the catch reward and starts the catch animation at the player's current position.
	 * paint then runs it through frames 0 to 5.
	 */
	private void catchFruit(int hungerGain, int scoreGain) {
		adjustHunger(hungerGain);
		score += scoreGain;
		catching = true;
		catchFrame = 0;
		fruitX = player.x;
		fruitY = player.y;
	}
	
	/**
	 * Compares the caught type with the next target, at position matchedSequence.size(). At level
	 * 1 with targets [apple, orange]: catching an apple makes size 1, then an orange at position 1
	 * == level completes the combo. The targets are then redrawn and the effect timer is
	 * restarted.
	 */
	private boolean checkCombo(byte fruitType) {
		int comboPos = matchedSequence.size();
		Item seqItem = (Item) comboSequence.elementAt(comboPos);
		if ((comboPos == level) && (seqItem.type == fruitType)) {
			matchedSequence.removeAllElements();
			refillComboSequence();
			lastComboTime = System.currentTimeMillis();
			return true;
		}else if ((comboPos < level) && (seqItem.type == fruitType)) {
			matchedSequence.addElement(seqItem);
		} else if (seqItem.type != fruitType) {
			// A wrong type discards progress; the mismatching item does not start a new run. Types
			// 3 and 4 never appear in the targets, so catching them always resets progress.
			matchedSequence.removeAllElements();
		}
		return false;
	}


	/**
	 * Action to perform during tick
	 */
	public synchronized void tick() {
		/* Displays splashscreen */
		if (introRunning == true) {
			// Each intro screen lasts 2000 ms. State 10 moves to 11, then 11 moves to 7 and ends
			// the intro.
			if ((System.currentTimeMillis() - splashStartTime) >= 2000) {
				if (state == 11) {
					state = 7;
					introRunning = false;
				} else {
					state++;
					splashStartTime = System.currentTimeMillis();
					canvas.repaint();
					canvas.serviceRepaints();
				}
			} else if ((System.currentTimeMillis() - splashStartTime) >= splashFrameDelay) {
				splashFrameDelay += 200;
				// Equivalent to (rainbowIndex + 1) modulo the table length, cycling through all
				// seven entries.
				rainbowIndex = ((rainbowIndex + 1) % RAINBOW_COLORS.length == 0) ? 0
						: rainbowIndex + 1;
				canvas.repaint();
				canvas.serviceRepaints();
			}
		}
		
		/* Display mainmenu */
		if (state == 7) {
			// The splash slides up 5 pixels per tick until its offset reaches zero. Then the
			// four-line main menu dialog opens and the state becomes 11.
			if (splashOffsetY <= 0) {
				int height = MainApp.app.dialog.lineHeight * 4;
				dialogY = screenHeight
						- (MainApp.app.dialog.headerHeight
								+ MainApp.app.dialog.lineGap + Math.max((height)
								+ MainApp.app.dialog.paddingX * 2,
								MainApp.app.dialog.minHeight));
				dialogHeight = MainApp.app.dialog.headerHeight
						+ MainApp.app.dialog.lineGap * 2 + Math.max((height)
								+ MainApp.app.dialog.paddingX * 2,
								MainApp.app.dialog.minHeight);
				dialogWidth = 96;
				dialogX = (screenWidth - dialogWidth) / 2;
				MainApp.app.dialog.show(dialogX, dialogY,
						dialogWidth, dialogHeight, true);
				MainApp.app.currentScreen = MainApp.app.dialog;
				MainApp.app.dialog.active = MainApp.app.dialog.visible = true;
				state = 11;
			} else {
				splashOffsetY -= 5;
			}
		}
		if (state == 3 || state == 7) {
			canvas.repaint(0, 0, screenWidth, screenHeight);
			canvas.serviceRepaints();
		}
		// Everything below runs only in play (2) or while dying (12). The difficulty clock keeps
		// running while dying.
		if (state != 2 && state != 12) return;
		// Every 120000 ms of unpaused play the level rises, items fall one unit faster per move,
		// and the combo target gains an item.
		if ((System.currentTimeMillis() - difficultyTimer) >= 120000) {
			level++;
			moveStepSize++;
			refillComboSequence();
			difficultyTimer = System.currentTimeMillis();
		}
		if (state != 12) {
		
			// Hunger drains on one tick out of three, by 7 times the level.
			tickCounter = (tickCounter + 1) % 3;
			if (tickCounter >= 2) adjustHunger(-7);
			/* Move the player */
			if ((System.currentTimeMillis() - moveTimer) >= player.moveDelay
					&& player.alive) {
				// A fresh press is handled first with a 4-pixel step. Otherwise a held key repeats
				// at player.moveDelay intervals.
				if (queuedKey != 0) {
					moveStep = 4;
					handleKey(queuedKey);
					queuedKey = 0;
				} else if (heldKey != 0) {
					handleKey(heldKey);
				}
				moveTimer = System.currentTimeMillis();
			}

			/* Player collision */
			int x1 = 0;
			int y1 = 0;
			int x2 = 0;
			int y2 = 0;
			int playerX2 = 0;
			int playerY2 = 0;
			// Items are scanned from the end so removeElement during the loop does not skip an
			// unvisited item.
			for (int i = items.size() - 1; i >= 0; i--) {
				boolean remove = false;
				Item item = (Item) items.elementAt(i);
				// move the item down the screen
				if ((System.currentTimeMillis() - item.lastMoveTime) >= item.moveInterval) {
					moveMover(item, item.directionIndex, items);
					item.lastMoveTime = System.currentTimeMillis();
				}
				// Board units are converted to pixels by 24 / 8. For example, y = 40 units gives
				// 120 pixels.
				y1 = item.y * 24 / 8; // 24=item wid
				x1 = item.x * 24 / 8; // 8=cell

				// Item and player boxes are trimmed by 10 pixels. The player box uses one frame of
				// the sheet for width and half the sprite height.
				x2 = x1 + 24 - 10;
				y2 = y1 + 24 - 10;
				if (facing == 0) {
					playerX2 = player.x + (namiLeftImage.getWidth() / 6) - 10;
				} else if (facing == 1) {
					playerX2 = player.x + (namiRightImage.getWidth() / 6) - 10;
				}
				playerY2 = player.y + (namiLeftImage.getHeight() / 2);
				// If any of these four comparisons holds, the item is not caught this tick. It is
				// removed only once its top reaches screenHeight, and a missed item of type 0, 1
				// or 2 costs hunger.
				if ((((x2 >= x1) && (x2 <= player.x))
						|| ((y2 >= y1) && (y2 <= player.y))
						|| ((playerX2 >= player.x) && (playerX2 <= x1)) 
						|| ((playerY2 >= player.y) && (playerY2 <= y1)))) {
					if (y1 >= screenHeight) {
						switch (item.type) {
						case 0:
							adjustHunger(-15);
							break;
						case 1:
							adjustHunger(-10);
							break;
						case 2:
							adjustHunger(-10);
							break;
						}
						remove = true;
					}
					/* We caught an item */
				} else {
					// Every item reaching this branch counts as caught. The combo check runs first
					// so the catch sound can be skipped when the combo sound plays.
					comboActive = checkCombo(item.type);
					if (comboActive) {
						score += 70;
						adjustHunger(200);
						sound.playSound("combo", false);
					}
					switch (item.type) {
					case 0:
						catchFruit(15, 30);
						if (!comboActive)
							sound.playSound("grab", false);
						break;
					case 1:
						catchFruit(10, 20);
						if (!comboActive)
							sound.playSound("grab", false);
						break;
					case 2:
						catchFruit(10, 20);
						if (!comboActive)
							sound.playSound("grab", false);
						break;
					case 3:
						catchFruit(100, 0);
						sound.playSound("newlife", false);
						break;
					case 4:
						hitStartTime =System.currentTimeMillis();
						// A type 4 item starts the 5000 ms hit animation and costs 100 times the
						// level in hunger; it gives no score.
						hitTimer = 5000;
						namiFrame = 0;
						adjustHunger(-100);
						break;
					}
					remove = true;
				}
				scoreText = String.valueOf(score); // display the score
				if (remove)
					items.removeElement(item);
			}

			// A new item spawns when the board is empty or the newest item has fallen more than 24
			// units (three tiles).
			boolean spawnFruit = true;
			if (items.size() > 0) {
				Item item = (Item) items.elementAt(items.size() - 1);
				spawnFruit = item.y > 24;
			}
			if (spawnFruit) { 
				// The roll is 0 to 20. Out of 21 outcomes, 5 give type 4, 2 give type 3, 3 give
				// type 0, 6 give type 1 and 5 give type 2.
				int dice = Math.abs(random.nextInt() % 21);
				if (dice >= 0 && dice <= 4) // rock
					spawnItem((byte) 4, random);
				else if (dice >= 5 && dice <= 6) // health
					spawnItem((byte) 3, random);
				else if (dice >= 7 && dice <= 9)
					spawnItem((byte) 0, random);
				else if (dice >= 10 && dice <= 15)
					spawnItem((byte) 1, random);
				else if (dice >= 16 && dice <= 20)
					spawnItem((byte) 2, random);
			}
			// Reaching zero hunger switches to the dying state 12. paint plays the fall animation
			// and later returns to the menu.
			if (hunger <= 0) {

				player.alive = false;
				state = 12;
				dieFrame = 0;
				sound.playSound("gameover", false);
			}
		}
		canvas.repaint(0, 0, screenWidth, screenHeight);
		canvas.serviceRepaints();
	}

	private void handleKey(int keyCode) {
		queuedKey = 0;
		lastKeyCode = keyCode;
		// With the polled key states, a held arrow still moves Nami when keyCode is not 4 or 6.
		boolean hasKey = (canvas.getKeyStates() & (GameCanvas.LEFT_PRESSED
				| GameCanvas.RIGHT_PRESSED | GameCanvas.FIRE_PRESSED)) != 0;
		int keyStates = canvas.getKeyStates();
		switch (keyCode) {
		// Keypad 0 pauses, 4 moves left and 6 moves right.
		case Canvas.KEY_NUM0:
			openPauseMenu();
			break;
		case Canvas.KEY_NUM4:
		default:
			if ((hasKey && (keyStates & GameCanvas.LEFT_PRESSED) != 0)
					|| keyCode == Canvas.KEY_NUM4) {
				player.x -= moveStep;
				// On a turn the frame is reset to 0, so the increment below shows frame 1 of the
				// new direction.
				if (facing == 1) namiFrame = 0;
				facing = 0;
			} else if ((hasKey && (keyStates & GameCanvas.RIGHT_PRESSED) != 0)
					|| keyCode == Canvas.KEY_NUM6) {
				player.x += moveStep;
				if (facing == 0) namiFrame = 0;
				facing = 1;
			}
			break;
		}
		namiFrame = (namiFrame + 1) % 6;
		// Keeps the sprite on screen: x is clamped to the range 0 to screenWidth minus one frame
		// width.
		if (player.x < 0) player.x = 0;
		if (player.x >= screenWidth - (namiRightImage.getWidth() / 6))
			player.x = screenWidth - (namiRightImage.getWidth() / 6);
	}

	/**
	 * Moves the item vertically only, by the direction's y sign times moveStepSize. If the new
	 * spot overlaps another item it stays put and false is returned.
	 */
	private boolean moveMover(Mover mover, int direction, Vector items) {
		int newY = mover.y + (DIRECTIONS[direction][1] * moveStepSize);
		tempMover.x = mover.x;
		tempMover.y = newY;
		tempMover.size = mover.size;
		for (int i = items.size() - 1; i >= 0; i--) {
			Mover otherMover = (Mover) items.elementAt(i);
			if (mover == otherMover) continue;
			if (!overlaps(tempMover, otherMover)) continue;
			return false;
		}
		mover.y = newY;
		mover.directionIndex = direction;
		return true;
	}

	/**
	 * Treats each mover as a square of side size anchored at x, y, and returns true only when all
	 * four edge tests pass.
	 */
	private boolean overlaps(Mover p1, Mover p2) {
		int x1 = p1.x + p1.size, y1 = p1.y + p1.size;
		int x2 = p2.x + p2.size, y2 = p2.y + p2.size;
		if ((x1 < p1.x || x1 > p2.x) && (y1 < p1.y || y1 > p2.y)
				&& (x2 < p2.x || x2 > p1.x) && (y2 < p2.y || y2 > p1.y))
			return true;
		return false;
	}

	/**
	 * The method to implement to "paint" to the <CODE>Display</CODE>.
	 * 
	 * @param g
	 *            The <CODE>Graphics</CODE> object to use for this paint
	 *            operation.
	 */
	public void paint(Graphics g) {
		// Play, pause and dying share one drawing path: background, meter, score, items and player
		// go into the back buffer, which is then copied to the screen.
		if (state == 2 || state == 12 || state == 3) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, screenWidth, screenHeight);
			bufferGraphics.setFont(font);
			bufferGraphics.setColor(0x99ddff);
			bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
			/* Draw background */
			for (int xP = 0; xP <= columns; xP++) {
				bufferGraphics.drawImage(scoreIcon, xP * 24, 0,
						Graphics.TOP | Graphics.LEFT);
				bufferGraphics.drawImage(roofImage, xP * 24, 24,
						Graphics.TOP | Graphics.LEFT);
				bufferGraphics.drawImage(floorImage, xP * 24, screenHeight - 48,
						Graphics.TOP | Graphics.LEFT);
			}
			/* Draw the love meter */
			bufferGraphics.setColor(0xE7B98A);
			bufferGraphics.fillRect(0, screenHeight - 24, screenWidth, 24);
			// Only the left part of the bar is drawn, in proportion to hunger. For example, an
			// 80-pixel bar at hunger 5000 shows 40 pixels.
			SpriteRenderer.draw(bufferGraphics, hungerBar,
					(screenWidth - hungerBar.getWidth()) / 2,
					screenHeight - 24 + (24 - hungerBar.getHeight()) / 2, 0, 0,
					hungerBar.getWidth() * hunger / 10000,
					hungerBar.getHeight());
			bufferGraphics.drawImage(hungerMeter, 
					(screenWidth - hungerBar.getWidth()) / 2
					+ (hungerBar.getWidth() - hungerMeter.getWidth()) / 2,
					screenHeight - 24 + (24 - hungerBar.getHeight()) / 2
					+ (hungerBar.getHeight() - hungerMeter.getHeight()) / 2,
					Graphics.LEFT | Graphics.TOP);
			/* Display the score */
			int numPrintX = screenWidth - (numbersImage.getWidth() / 10 * scoreText.length());
			int numPrintY = 24 - numbersImage.getHeight();
			for (int i = 0; i < scoreText.length(); i++) {
				Integer digit = Integer.valueOf(new Character(scoreText
						.charAt(i)).toString());
				SpriteRenderer.draw(bufferGraphics, numbersImage, numPrintX,
						numPrintY, digit.intValue(), 0,
						numbersImage.getWidth() / 10, numbersImage.getHeight());
				numPrintX += numbersImage.getWidth() / 10;
			}
			if (state != 12) {
				// Item sprites have ten frames. fruitFrame runs 0 to 19 and is halved so each
				// frame shows for two paints; it is frozen while paused.
				if(state != 3) fruitFrame = (fruitFrame + 1) % 20;
				for (int i = 0; i < items.size(); i++) {
					Item item = (Item) items.elementAt(i);
					int itemPrintX = item.x * 24 / 8;
					int itemPrintY = item.y * 24 / 8;
					SpriteRenderer.draw(bufferGraphics,
							fruitImages[item.type], itemPrintX, itemPrintY,
							fruitFrame / 2, 0,
							fruitImages[item.type].getWidth() / 10,
							fruitImages[item.type].getHeight());
				}
				// The normal walking sprite is hidden during a hit or a catch animation.
				if (hitTimer <= 0) {
					if (!catching) {
						Image namiImage = null;
						if (facing == 0) {
							namiImage = namiLeftImage;
						} else if (facing == 1) {
							namiImage = namiRightImage;
						}
						if (namiImage != null) {
							SpriteRenderer.draw(bufferGraphics, namiImage,
									player.x, player.y, namiFrame, 0,
									namiImage.getWidth() / 6, namiRightImage
											.getHeight());
						}
					}
				} else if (hitTimer > 0) {
					if (!hitImagesLoaded) {
						hitLeftImage = (Image) loadResource(this, "splash.res",
								"m_hit_left.png").get("m_hit_left.png");
						hitRightImage = (Image) loadResource(this, "splash.res",
								"m_hit_right.png").get("m_hit_right.png");
						hitImagesLoaded = true;
					}
					// The hit pose lasts hitTimer ms from hitStartTime. It cannot expire while
					// paused, and resumeGame shifts hitStartTime by the pause length.
					if ((((System.currentTimeMillis() - hitStartTime) 
							> hitTimer) && (state != 3))) {
						hitTimer = 0;
					} else {
						Image damageImage = null;
						if (facing == 0) {
							damageImage = hitLeftImage;
						} else if (facing == 1) {
							damageImage = hitRightImage;
						}
						if (damageImage != null) {
							SpriteRenderer.draw(bufferGraphics, damageImage,
									player.x, player.y, namiFrame, 0,
									damageImage.getWidth() / 6,
									hitRightImage.getHeight());
						}
					}
				}
			}
			// The catch effect and catch pose are skipped when a combo or a hit is showing; in
			// that case catching is cleared at once.
			if ((catching) && (!comboActive) && (hitTimer <= 0)) {
				Image getImage = null;

				SpriteRenderer.draw(bufferGraphics, getFruitImage, fruitX,
						fruitY, catchFrame, 0, getFruitImage.getWidth() / 6,
						getFruitImage.getHeight());
				if (facing == 0) {
					getImage = getLeftImage;
				} else if (facing == 1) {
					getImage = getRightImage;
				}
				SpriteRenderer.draw(bufferGraphics, getImage, player.x,
						player.y, catchFrame, 0, getImage.getWidth() / 6,
						getRightImage.getHeight());
				if (catchFrame >= 5) {
					catchFrame = 0;
					catching = false;
				}
				if(state != 3)catchFrame = (catchFrame + 1) % 6;
			} else {
				catching = false;
			}
			
			if (comboActive) {
				if (!comboImagesLoaded) {
					comboEffectImage = (Image) loadResource(this, "splash.res",
							"combo.png").get("combo.png");
					comboImagesLoaded = true;
				}
				// The combo effect holds frame 2 for comboWindow ms, then steps down one frame per
				// paint. At frame 0 it ends and resets for the next combo.
				if(state != 3){
					if (System.currentTimeMillis() - lastComboTime 
							<= comboWindow) {
						comboFrame = 2;
					} else {
						comboFrame--;
					}
				}
				SpriteRenderer.draw(bufferGraphics, comboEffectImage,
						player.x - comboEffectImage.getWidth() / 6,
						player.y - comboEffectImage.getHeight(), comboFrame,
						0, comboEffectImage.getWidth() / 3,
						comboEffectImage.getHeight());
				if (comboFrame <= 0) {
					lastComboTime = System.currentTimeMillis();
					comboFrame = 2;
					comboActive = false;
				}
			}
			// The combo targets are drawn after the copy, straight onto the screen Graphics, using
			// one of the three comboIcon frames per item type.
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			int comboPrintX = 0;
			int comboPrintY = (scoreIcon.getHeight() - comboIcon.getHeight()) / 2;
			for (int i = 0; i < comboSequence.size(); i++) {
				Item seqItem = (Item) comboSequence.elementAt(i);
				SpriteRenderer.draw(g, comboIcon, comboPrintX, comboPrintY,
						seqItem.type, 0, comboIcon.getWidth() / 3,
						comboIcon.getHeight());
				comboPrintX += comboIcon.getWidth() / 3;
			}
			if (state == 12) {
				if (!dieImagesLoaded) {
					Hashtable hashtable = loadResource(this, "splash.res",
							"m_die_left.png");
					dieImages[0] = (Image) hashtable.get("m_die_left.png");

					hashtable = loadResource(this, "splash.res",
							"m_die_right.png");
					dieImages[1] = (Image) hashtable.get("m_die_right.png");
					dieImagesLoaded = true;
				}
				// The death sheet advances one frame every 100 ms up to frame 5. The facing value
				// picks the left or right sheet.
				if ((dieFrame < 5)
						&& (System.currentTimeMillis() - dieStartTime)
								>= (dieFrameDelay)) {
					dieFrame = (dieFrame + 1) % 6;
					dieStartTime = System.currentTimeMillis();
				}
				SpriteRenderer.draw(g, dieImages[facing], player.x, player.y,
						dieFrame, 0, dieImages[facing].getWidth() / 6,
						dieImages[facing].getHeight());
				// After frame 5 has shown for 2000 ms, the death images are dropped and the game
				// returns to the menu slide with a game-over alert.
				if (dieFrame >= 5
						&& (System.currentTimeMillis() - dieStartTime) >= 2000) {
					dieImagesLoaded = false;
					dieImages[0] = null;
					dieImages[1] = null;
					System.gc();
					state = 7;
					showAlert("GAME OVER");
					MainApp.app.gameScreen.active = true;
					MainApp.app.gameScreen.visible = true;
				}
			}
			// While paused, wall tiles are drawn over the dialog area behind the pause dialog.
			if (state == 3){
				drawWalls(g);
			}
		} else if (state == 10) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setFont(font);
			g.setColor(255, 255, 255);
			Image logo = null;
			try {
				logo = Image.createImage("/macera.png");
			} catch (Exception e) {
			}
			final int logoHeight = logo.getHeight();
			final int logoWidth = logo.getWidth();
			int index = rainbowIndex;
			int height = logoHeight / 2;
			int orgX = (screenWidth - logoWidth) / 2;
			int orgY = (screenHeight - logoHeight) / 2;
			// Fills the logo area with 2-pixel stripes whose colours cycle from rainbowIndex, so
			// the stripes appear to move as tick advances the index.
			for (int i = 0; i < height; i++) {
				g.setColor(RAINBOW_COLORS[index]);
				g.fillRect(orgX, orgY + i * 2, logoWidth, 2);
				index = (index + 1) % RAINBOW_COLORS.length == 0 ? 0 : index + 1;
			}
			g.drawImage(logo, (screenWidth - logoWidth) / 2,
					(screenHeight - logoHeight) / 2, Graphics.TOP
							| Graphics.LEFT);
		} else if (state == 11 || state == 7) {
			// The splash image is loaded once per display. startGame and showAlert clear
			// splashLoaded so it is fetched again next time.
			if (!splashLoaded) {
				splashImage = (Image) loadResource(this, "splash.res","Splash.png").get("Splash.png");
				if(firstSplashFrame){
					splashOffsetY = (screenHeight - splashImage.getHeight()) / 2;
					firstSplashFrame = false;
				} else{
					splashOffsetY = 0;
				}
				splashLoaded = true;
			}
			g.setColor(255, 204, 204);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2,
					splashOffsetY, Graphics.TOP | Graphics.LEFT);
			if (MainApp.app.dialog.active){
				drawWalls(g);
			}
			g.setFont(font);
			g.setColor(0, 0, 255);
			g.drawString("R_1.3.2", screenWidth, screenHeight, 
					Graphics.BOTTOM | Graphics.RIGHT);
		}

	}

	private void loadGameImages() {
		System.gc();
		// Reads every in-game image from the images.res table, so the earlier releaseImages call
		// is followed by fresh references.
		Hashtable hashtable = loadResource(this, "images.res", "");
		scoreIcon = (Image) hashtable.get("score_t.png");
		numbersImage = (Image) hashtable.get("numbers.png");
		hungerBar = (Image) hashtable.get("hunger_bar.png");
		floorImage = (Image) hashtable.get("floor.png");
		roofImage = (Image) hashtable.get("roof.png");
		namiLeftImage = (Image) hashtable.get("m_left.png");
		namiRightImage = (Image) hashtable.get("m_right.png");
		hitLeftImage = (Image) hashtable.get("m_hit_left.png");
		hitRightImage = (Image) hashtable.get("m_hit_right.png");
		getLeftImage = (Image) hashtable.get("m_left_get.png");
		getRightImage = (Image) hashtable.get("m_right_get.png");
		getFruitImage = (Image) hashtable.get("get_fruit.png");
	}

	private void releaseImages() {
		scoreIcon = null;
		numbersImage = null;
		hungerBar = null;
		floorImage = null;
		roofImage = null;
		namiLeftImage = null;
		namiRightImage = null;
		hitLeftImage = null;
		hitRightImage = null;
		getLeftImage = null;
		getRightImage = null;
		getFruitImage = null;
	}

	public void showAlert(String message) {
		// Forces the splash to reload, so the menu behind the alert draws it again.
		splashLoaded = false;
		super.showAlert(message);
	}

	public void commandAction(Command command, Displayable displayable) {
		// In-game images are dropped before the base handler acts on the command.
		releaseImages();
		System.gc();
		super.commandAction(command, displayable);
	}
	
	private void drawWalls(Graphics g) {
		// Tiles start one tile left of and above the dialog and span dialogWidth / tile + 2
		// columns and dialogHeight / tile rows.
		int tileX = dialogX - wallTile.getWidth();
		int tileY = dialogY - wallTile.getHeight();
		for (int x = 0; x < dialogWidth / wallTile.getWidth() + 2; x++) {
			for (int y = 0; y < dialogHeight / wallTile.getHeight(); y++) {
				g.drawImage(wallTile, tileX, tileY, Graphics.TOP | Graphics.LEFT);
				tileY += wallTile.getHeight();
			}
			tileX += wallTile.getWidth();
			tileY = dialogY - wallTile.getHeight();
		}
	}
	
	/**
	 * Release the held key
	 * 
	 * @param dir
	 *            The key code that was released
	 */
	public void releaseDirection(int dir) {
		// Only releasing the currently held key stops movement; releasing an earlier key leaves a
		// newer hold in place.
		if (dir == heldKey)
			heldKey = 0;
	}

	/**
	 * Set the key to act on when key is held down
	 * 
	 * @param dir
	 *            The key code that was pressed
	 */
	public void setDirection(int dir) {
		// A press both queues one immediate step and starts repeating. A key code of 0 is ignored,
		// since 0 means "no key" elsewhere.
		if (dir != 0) {
			heldKey = dir;
			queuedKey = heldKey;
		}
	}
}
