/*
 * Runs the game's frame loop on its own thread. Each pass clears a 320x240 frame, reads the key
 * states, dispatches on the static state to update and paint the splash, loading, start-up, menu,
 * info-page, debug or in-game screen, then shows the frame and sleeps to hold about 32 ms per
 * frame. In portrait the frame is drawn into a back buffer and rotated a quarter turn onto the
 * screen, and the key masks and touch coordinates are remapped to match. A touch is held in a
 * one-pixel sprite that hit tests consume. Scores and the player name persist as five records in a
 * record store and can be posted over HTTP.
 */
package main;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * State, keys, pointer and scores are static so screens can reach them through the class;
 * constructing a canvas resets state, bossTimer and assets.
 */
public final class WitchCanvas extends GameCanvas implements Runnable {
	/**
	 * States 4 to 6 and 7 have no named constant: 2 to 6 are info pages stepped with left and
	 * right, and 7 is the start-up sound choice entered from the splash.
	 */
	final static int STATE_LOADING = -2;
	final static int STATE_SPLASH = -1;
	final static int STATE_SCREEN_INIT = -3;
	final static int STATE_SCREEN_MAIN = 1;
	final static int STATE_MENU_MAIN = 0;
	public final static int STATE_MENU_PLAY = 8;
	final static int STATE_MENU_ABOUT = 2;
	final static int STATE_MENU_HELP = 3;
	final static int STATE_MENU_DEBUG = 9;
	public static int state;
	/**
	 * Stored by setNextState; the loading state switches to it once the loader reports done.
	 */
	private static int nextState;
	final static int KEY_UP = 0x02;
	final static int KEY_LEFT = 0x04;
	final static int KEY_DOWN = 0x40;
	final static int KEY_RIGHT = 0x20;
	final static int KEY_FIRE = 0x100;
	/**
	 * keys is sampled once per frame and prevKeys holds the previous frame's value, so a press
	 * acts only on the frame the key state changes, not while held.
	 */
	public static int keys, prevKeys;
	/**
	 * Sits at -1,-1 whenever no touch is pending.
	 */
	private static Sprite pointer;
	public static int highScore;
	public static int advScore;
	public static int bestStage;
	public static int endScore;
	public static String playerName;
	private static boolean landscape;
	public static boolean soundOn;
	public static boolean showDebug = false;
	public static boolean started = false;
	/**
	 * During the splash it counts up to 9000; the debug menu later flips it between 9000 and 0.
	 */
	public static int bossTimer;
	public static int lastKey = 0;
	private static Thread gameThread;
	public static StageLoader assets;
	private Midlet midlet;
	private unnamed.GameScreen currentScreen;
	boolean running;
	private Image backBuffer;
    private int canvasWidth = 320;
	public WitchCanvas(Midlet midlet) {
		super(false);
		state = STATE_SPLASH;
		// Decided once; it picks the drawing target, the key remapping and the touch mapping for
		// the whole run.
		landscape = this.getWidth() > this.getHeight();
		running = true;
		this.midlet = midlet;
		bossTimer = 0;
		assets = new StageLoader();
		assets.setStateNow(-6);
		if (!landscape) {
            // Portrait frames are drawn here unrotated and turned onto the screen at the end of
            // each pass.
            backBuffer = Image.createImage(canvasWidth, 240);  
		}
		// A filled 1x1 image gives the pointer an opaque pixel, so pixel-level collision with it
		// can succeed.
		Image img = Image.createImage(1, 1);
		Graphics g = img.getGraphics();
		g.fillRect(0, 0, 1, 1);
		pointer = new Sprite(img);
		pointer.setPosition(-1, -1);
	}

	protected final void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		lastKey = keyCode;
	}

	protected final void keyReleased(int keyCode) {
		super.keyReleased(keyCode);
		lastKey = 0;
	}

	protected final void pointerPressed(int x, int y) {
		super.pointerPressed(x, y);
		// In portrait the touch is mapped into the unrotated frame: a touch at (50, 100) becomes
		// (100, 190).
		if (landscape)
			pointer.setPosition(x, y);
		else
			pointer.setPosition(y, 240-x);
	}

	protected final void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);
		pointer.setPosition(-1, -1);
	}

	protected final void pointerDragged(int x, int y) {
		super.pointerDragged(x, y);
		// A drag within 9 pixels of any edge cancels the touch as if released.
		if (x <= 9 || y <= 9 || x >= getWidth() - 9 || y >= getHeight() - 9)
			pointerReleased(x, y);
	}

	/**
	 * A hit moves the pointer off screen, so a touch is consumed by the first test that hits it
	 * and later tests in the same frame miss.
	 */
	public static boolean hitSprite(Sprite s, boolean pixelLevel) {
		if (pointer.collidesWith(s, true)) {
			pointer.setPosition(-1, -1);
			return true;
		}
		return false;
	}

	/**
	 * Edges are inclusive: with x 135 and w 60, a pointer at x 195 still hits.
	 */
	public static boolean hitRect(int x, int y, int w, int h) {
		int px = pointer.getX();
		int py = pointer.getY();
		if (px < x || px > x + w || py < y || py > y + h)
			return false;
		pointer.setPosition(-1, -1);
		return true;
	}

	/**
	 * Checking x alone is enough, since release and every consuming hit set both coordinates to
	 * -1.
	 */
	public static boolean pointerOnScreen() {
		if (pointer.getX() == -1)
			return false;
		return true;
	}

	/**
	 * Overwrites records 1 to 5 in the order the start-up state creates them; the store is opened
	 * without create, so store errors are swallowed and nothing is saved.
	 */
	public static void saveRecords() {
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore("sexywitch", false);
			rs.setRecord(1, toBytes(highScore), 0, 4);
			rs.setRecord(2, toBytes(advScore), 0, 4);
			rs.setRecord(3, toBytes(bestStage), 0, 4);
			rs.setRecord(4, toBytes(endScore), 0, 4);
			rs.setRecord(5, playerName.getBytes(), 0, playerName.length());
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Rebuilds a big-endian int; only the top byte keeps its sign, the others are masked to
	 * 0..255, so 0x00 0x00 0x01 0x2C gives 300.
	 */
	private static int fromBytes(byte[] b) {
		return b[0] << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8
				| (b[3] & 0xff);
	}

	/**
	 * Big-endian: 300 becomes 0x00, 0x00, 0x01, 0x2C.
	 */
	private static byte[] toBytes(int i) {
		byte[] result = new byte[4];
		result[0] = (byte) (i >> 24);
		result[1] = (byte) (i >> 16);
		result[2] = (byte) (i >> 8);
		result[3] = (byte) i;
		return result;
	}

	/**
	 * In portrait the frame is turned a quarter, so device right acts as up, left as down, up as
	 * left and down as right.
	 */
	public static int upKeyMask() {
		if (landscape)
			return KEY_UP;
		return KEY_RIGHT;
	}

	public static int downKeyMask() {
		if (landscape)
			return KEY_DOWN;
		return KEY_LEFT;
	}

	private static int leftKeyMask() {
		if (landscape)
			return KEY_LEFT;
		return KEY_UP;
	}

	private static int rightKeyMask() {
		if (landscape)
			return KEY_RIGHT;
		return KEY_DOWN;
	}

	/**
	 * Routes through the loading state, which animates the loader sprites until the loader is done
	 * and then enters nextState.
	 */
	public static void setNextState(int nextState) {
		state = STATE_LOADING;
		WitchCanvas.nextState = nextState;
	}

	public static void startGame() {
		assets.setState(-4);
		setNextState(STATE_MENU_MAIN);
	}

	public final void startThread() {
		gameThread = new Thread(this);
		gameThread.start();
		assets.setState(-5);
	}

	public final void run() {
		// Menu cursor shared by every menu state; each menu resets it to 0 when an item is
		// activated.
		int selected = 0;
		long time = 0;

        Graphics g2 = null;
        Graphics g;
		if (landscape)
			g = this.getGraphics();
		else {
			g = backBuffer.getGraphics();
            g2 = getGraphics();
		}

		while (running) {
			g.setColor(0xffffff);
            // Clears the whole frame each pass; in landscape this draws straight to the screen
            // graphics.
            g.fillRect(0, 0, canvasWidth, 240); // clear the frame

			keys = this.getKeyStates();

			switch (state) {
			case STATE_LOADING:
                assets.layerManager.paint(g, 0, 0);
				if (assets.isLoaderDone()) {
					state = nextState;
					System.gc();
				} else {
					// Every layer is cast to Sprite and stepped one frame so the loader animates
					// while waiting.
					for (int i = assets.layerManager.getSize() - 1; i >= 0; i--)
						((Sprite) assets.layerManager
								.getLayerAt(i)).nextFrame();
				}
				break;
			case STATE_SCREEN_INIT:
				// State is switched before init, so any state init sets stays in effect.
				state = STATE_SCREEN_MAIN;
				this.currentScreen.init();
				break;
			case STATE_SPLASH:
				assets.sprites[25].paint(g);
				// Adds 200 per frame, reaching exactly 9000 after 45 frames; the splash leaves for
				// state 7 only once the loader is also done.
				if (bossTimer < 9000)
					bossTimer += 200;
				if (bossTimer == 9000 && assets.isLoaderDone()) {
					System.gc();
					state = 7;
				}
				break;
			case STATE_MENU_MAIN:
				if (this.currentScreen != null)
					this.currentScreen = null;
				// Down and up wrap over items 0..2: up from 0 gives 2.
				if (prevKeys != keys && (keys & downKeyMask()) != 0)
					if (++selected > 2)
						selected = 0;
				if (prevKeys != keys && (keys & upKeyMask()) != 0)
					if (--selected < 0)
						selected = 2;
				// Touching an item's plain sprite (3, 5, 7) only highlights it; touching the
				// highlighted sprite (2, 4, 6) activates it.
				if (selected != 0 && hitSprite(assets.sprites[3], true))
					selected = 0;
				else if (selected != 1 && hitSprite(assets.sprites[5], true))
					selected = 1;
				else if (selected != 2 && hitSprite(assets.sprites[7], true))
					selected = 2;
				if ((prevKeys != keys && (keys & KEY_FIRE) != 0)
						|| hitSprite(assets.sprites[2], true)
						|| hitSprite(assets.sprites[4], true)
						|| hitSprite(assets.sprites[6], true)) {
					switch (selected) {
					case 0:
						state = STATE_MENU_PLAY;
						selected = 0;
						break;
					case 1:
						state = STATE_MENU_ABOUT;
						selected = 0;
						break;
					case 2:
						this.running = false;
						this.midlet.exitMIDlet();
						selected = 0;
						break;
					}
				} else {
					assets.sprites[0].paint(g);
					assets.sprites[15].paint(g);
					assets.sprites[14].paint(g);
					switch (selected) {
					case 0:
						assets.sprites[2].paint(g);
						assets.sprites[5].paint(g);
						assets.sprites[7].paint(g);
						// Places the animated marker beside the chosen item.
						assets.sprites[1].setPosition(167, 140);
						assets.sprites[1].paint(g);
						assets.sprites[1].nextFrame();
						break;
					case 1:
						assets.sprites[3].paint(g);
						assets.sprites[4].paint(g);
						assets.sprites[7].paint(g);
						assets.sprites[1].setPosition(167, 176);
						assets.sprites[1].paint(g);
						assets.sprites[1].nextFrame();
						break;
					case 2:
						assets.sprites[3].paint(g);
						assets.sprites[5].paint(g);
						assets.sprites[6].paint(g);
						assets.sprites[1].setPosition(169, 205);
						assets.sprites[1].paint(g);
						assets.sprites[1].nextFrame();
						break;
					case 3:
						assets.sprites[3].paint(g);
						assets.sprites[5].paint(g);
						assets.sprites[7].paint(g);
						assets.sprites[33].paint(g);

						assets.sprites[16].setPosition(143, 212);
						assets.sprites[16].paint(g);
						assets.sprites[16].nextFrame();
						break;
					}
				}

				break;
			case STATE_SCREEN_MAIN:
				this.currentScreen.update();
                this.currentScreen.paint(g);
				break;
			case STATE_MENU_ABOUT:
			case STATE_MENU_HELP:
			// Pages 2 to 5 draw sprites 10 to 13 and page 6 draws sprite 31.
			case 4:
			case 5:
			case 6:
				assets.sprites[0].paint(g);
				assets.sprites[8].paint(g);
				assets.sprites[((state < 6) ? state + 8 : 31)].paint(g);
				assets.sprites[9].paint(g);
				// Left and right keep the page within 2..6.
				if (prevKeys != keys && (keys & leftKeyMask()) != 0
						&& state > 2)
					--state;
				if (prevKeys != keys && (keys & rightKeyMask()) != 0
						&& state < 6)
					++state;
				if (prevKeys != keys && (keys & KEY_FIRE) != 0)
					state = STATE_MENU_MAIN;
				// Touching sprite 9 or pressing fire returns to the main menu; touching the
				// backdrop turns the page except on the last one.
				if (hitSprite(assets.sprites[9], true))
					state = STATE_MENU_MAIN;
				else if (state != 6 && hitSprite(assets.sprites[0], true))
					++state;
				break;
			case 7:
				// start-up yes/no choice, then the saved records are loaded
				if ((prevKeys != keys && (keys & downKeyMask()) != 0 && ++selected > 1)
						|| (selected == 1 && hitRect(135, 88, 60, 30)))
					selected = 0;
				// Down toggles between the two items; touching the other item's box selects it,
				// box y 88 for item 0 and y 118 for item 1.
				if ((prevKeys != keys && (keys & upKeyMask()) != 0 && --selected < 0)
						|| (selected == 0 && hitRect(135, 118, 60, 30)))
					selected = 1;

				// Activates on fire or on a touch of the chosen item's box; a touch on the other
				// box was consumed above and only moved the choice.
				if ((prevKeys != keys && (keys & KEY_FIRE) != 0)
						|| hitRect(135, 88+ (selected * 30), 60, 30)
                ) {
					// Item 0 turns sound on.
					soundOn = (selected == 0);
					selected = 0;
					state = STATE_MENU_MAIN;
					RecordStore rs;
					try {
						// Opened with create; a version of 0 is treated as a fresh store, so five
						// empty records are added in the order saveRecords and the reads below
						// use.
						rs = RecordStore.openRecordStore("sexywitch", true);
						if (rs.getVersion() == 0) {
							rs.addRecord(toBytes(0), 0, 4);
							rs.addRecord(toBytes(0), 0, 4);
							rs.addRecord(toBytes(0), 0, 4);
							rs.addRecord(toBytes(0), 0, 4);
							rs.addRecord(new byte[0], 0, 0);
							highScore = 0;
							advScore = 0;
							bestStage = 0;
							endScore = 0;
							playerName = "";
						} else {
							highScore = fromBytes(rs.getRecord(1));
							advScore = fromBytes(rs.getRecord(2));
							bestStage = fromBytes(rs.getRecord(3));
							endScore = fromBytes(rs.getRecord(4));
							byte[] b = rs.getRecord(5);
							if (b != null)
								playerName = new String(b);
							else
								playerName = "";
						}
						rs.closeRecordStore();
					} catch (RecordStoreException e) {
						// Any store failure falls back to zero scores and an empty name.
						highScore = 0;
						advScore = 0;
						bestStage = 0;
						endScore = 0;
						playerName = "";
					}
				} else {
	                g.setColor(0);
                    g.fillRect(0, 0, canvasWidth, 240); // clear to black
                    
					assets.sprites[26].paint(g);
					assets.sprites[27].paint(g);
					assets.sprites[28].paint(g);
					assets.sprites[29].paint(g);
					// Marker sits at y 96 for item 0 and 126 for item 1.
					assets.sprites[30].setPosition(102, 96 + (selected * 30));
					assets.sprites[30].paint(g);
					assets.sprites[32].paint(g);
				}
				break;
			case STATE_MENU_PLAY:
				if (prevKeys != keys && (keys & downKeyMask()) != 0)
					if (++selected > 2)
						selected = 0;
				if (prevKeys != keys && (keys & upKeyMask()) != 0)
					if (--selected < 0)
						selected = 2;
				if (selected != 0 && hitSprite(assets.sprites[19], true))
					selected = 0;
				else if (selected != 1 && hitSprite(assets.sprites[21], true))
					selected = 1;
				else if (selected != 2 && hitSprite(assets.sprites[23], true))
					selected = 2;
				if ((prevKeys != keys && (keys & KEY_FIRE) != 0)
						|| hitSprite(assets.sprites[18], true)
						|| hitSprite(assets.sprites[20], true)
						|| hitSprite(assets.sprites[22], true)) {
					switch (selected) {
					case 0:
						currentScreen = new GameScreen();
						break;
					case 1:
						currentScreen = new GameScene();
						break;
					case 2:
						state = STATE_MENU_MAIN;
						break;
					}
					selected = 0;
				} else {
					assets.sprites[0].paint(g);
					assets.sprites[17].paint(g);
					assets.sprites[24].paint(g);
					switch (selected) {
					case 0:
						assets.sprites[18].paint(g);
						assets.sprites[21].paint(g);
						assets.sprites[23].paint(g);
						assets.sprites[16].setPosition(9, 84);
						break;
					case 1:
						assets.sprites[19].paint(g);
						assets.sprites[20].paint(g);
						assets.sprites[23].paint(g);
						assets.sprites[16].setPosition(9, 146);
						break;
					case 2:
						assets.sprites[19].paint(g);
						assets.sprites[21].paint(g);
						assets.sprites[22].paint(g);
						assets.sprites[16].setPosition(9, 195);
						break;
					}
					assets.sprites[16].paint(g);
					assets.sprites[16].nextFrame();
				}
				break;
			case STATE_MENU_DEBUG:
				// Up and down step by one, left and right by four, clamped to 0..100; 0 is Back, 1
				// toggles boss mode, and any N from 2 starts stage N-1.
				if (prevKeys != keys && (keys & downKeyMask()) != 0)
					++selected;
				if (prevKeys != keys && (keys & upKeyMask()) != 0)
					--selected;
				if (prevKeys != keys && (keys & leftKeyMask()) != 0)
					selected -= 4;
				if (prevKeys != keys && (keys & rightKeyMask()) != 0)
					selected += 4;
				if (selected < 0)
					selected = 0;
				else if (selected > 100)
					selected = 100;
				if ((prevKeys != keys && (keys & KEY_FIRE) != 0)) {
					switch (selected) {
					case 0:
						state = STATE_MENU_MAIN;
						break;
					case 1:
						// Flips 9000 to 0 and 0 to 9000.
						bossTimer = 9000 - bossTimer;
						break;
					default:
						currentScreen = new GameScreen();
						currentScreen.setLevel(selected - 1);
						break;
					}
					selected = 0;
				} else {
					g.setColor(0);
					g.drawString("Sexy Witch", 160, 30, Graphics.HCENTER
							| Graphics.BASELINE);

					g.drawString("Debug Mode", 160, 50, Graphics.HCENTER
							| Graphics.BASELINE);
					g.drawString("Back", 160, 130, Graphics.HCENTER
							| Graphics.BASELINE);
					if (bossTimer == 9000)
						g.drawString("Boss Only: OFF", 160, 150,
								Graphics.HCENTER | Graphics.BASELINE);
					else
						g.drawString("Boss Only: ON", 160, 150,
								Graphics.HCENTER | Graphics.BASELINE);
					g.drawString("Stage" + Math.max(1, selected - 1), 160, 170,
							Graphics.HCENTER | Graphics.BASELINE);
					// The box rows are 115, 135, 155, and every stage choice from 2 up stays on
					// the 155 row.
					g.drawRect(110, Math.min(115 + selected * 20, 155), 100,
							20);
				}
				break;
			}

			prevKeys = keys;

			// A current screen in slow motion doubles the frame time to 64 ms.
			int sleep = 32;
			if (currentScreen != null && currentScreen.isSlowMotion())
				sleep = 64;

            // Portrait frames are turned 90 degrees from the back buffer onto the screen.
            if (!landscape) {
                // rotate the back buffer onto the screen
                g2.drawRegion(backBuffer, 0, 0, canvasWidth, 240, 
                        Sprite.TRANS_ROT90, 
                        0, 0, 
                        Graphics.LEFT | Graphics.TOP);
            }

			this.flushGraphics();
			// Sleeps the rest of the frame budget: a 20 ms pass of 32 sleeps 12; an over-long pass
			// skips the sleep.
			long delay = sleep - (System.currentTimeMillis() - time);
			try {
				if (delay > 0) {
					Thread.sleep(delay);
				}
				// While paused the loop parks in 500 ms sleeps, calling the current screen's
				// resetInput first.
				if (midlet.midletPaused) {
					if (this.currentScreen != null)
						this.currentScreen.resetInput();
					while (midlet.midletPaused)
						Thread.sleep(500);
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// Taken after sleeping, so the next delay measures only the next pass.
			time = System.currentTimeMillis();
		}
	}

	/**
	 * Saves locally, then does two HTTP POSTs: the first response body is read as the address for
	 * the second, which sends the player name with the adventure or end score. Any failure is
	 * swallowed and leaves ret empty, so the result is true only when the second body is exactly
	 * "1".
	 */
	public static boolean submitScore(boolean adventure) throws IOException {
		saveRecords();
		String ret = "";
		HttpConnection conn = null;
		String url = "http://scores.example/sexywitch/";
		InputStream is = null;
		OutputStream os = null;
		try {
			conn = (HttpConnection) Connector.open(url);
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty("Accept_Language", "en-US");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			os = conn.openOutputStream();
			StringBuffer sb = new StringBuffer();
			is = conn.openDataInputStream();
			int ch;
			// Reads byte by byte, turning each byte into one char.
			while ((ch = is.read()) != -1)
				sb.append((char) ch);
			String addr = sb.toString();
			is.close();
			os.close();
			conn.close();

			conn = (HttpConnection) Connector.open(addr);
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty("User-Agent", "phone/sexywitch/submitscore");
			conn.setRequestProperty("Accept_Language", "en-US");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			os = conn.openOutputStream();
			String query = "phone=" + playerName;
			if (adventure)
				query = query + "&score_adv=" + advScore;
			else
				query = query + "&score_end=" + endScore;
			os.write(query.getBytes());
			sb = new StringBuffer();
			is = conn.openDataInputStream();
			while ((ch = is.read()) != -1)
				sb.append((char) ch);
			ret = sb.toString();
		} catch (Throwable t) {
		} finally {
			// Each stream and the connection are closed if opened, ignoring close errors.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (IOException e) {
				}
			}
		}
		return ret.equals("1");
	}

	/**
	 * Marks the MIDlet paused so the loop parks until showNotify clears it.
	 */
	public final void hideNotify() {
		super.hideNotify();
		midlet.midletPaused = true;
	}

	public final void showNotify() {
		super.showNotify();
		midlet.midletPaused = false;
	}
}
