import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas the games run on: the game loop, keys, the screen and its overlays, sounds, scores
 * and saves, and the static helpers (fixed point with 12 fraction bits, random numbers, images,
 * colours).
 */
public class GameCanvas extends Canvas implements Runnable
{
	public static int SCREEN_WIDTH = 240;
	public static int SCREEN_HEIGHT = 320;
	/** The fixed-point one. */
	public static final int SPEED_SCALE = 4096;
	/** Below this fixed-point speed a knocked pin counts as slow. */
	public static final int MIN_SPEED = SPEED_SCALE;
	/** The width the games' layouts are drawn for; scale() fits them to the screen. */
	private static final int LAYOUT_WIDTH = 240;

	public static int[] foregroundColor = { 255, 255, 255 };
	public static int[] accentColor = { 0, 120, 60 };
	public static int[] shadowColor = { 0, 0, 0 };
	public static int[] BORDER_COLOR = { 0, 128, 128 };
	public static int[] LINE_COLOR = { 255, 255, 255 };
	public static int[] MARK_COLOR = { 255, 64, 64 };
	public static int[] cueLineRgb = { 255, 255, 255 };
	public static int[] ghostLineRgb = { 160, 160, 160 };
	public static int[] backgroundColor = { 0, 60, 20 };

	/** The part of the screen repainted after a tick while fullRedraw is false. */
	public static int[] repaintArea = new int[4];
	public static AudioService audio;
	/** Sound on. */
	public static boolean soundEnabled = true;
	public static boolean debugTrace;
	public static int fieldHeight = SCREEN_HEIGHT;
	public static final int playScreen = 1;
	static final String SAVES = "saves";
	static final String SCORES = "scores";
	/** Ticks since the start. */
	static int ticks;

	private static Random random = new Random();

	public String debugLog = "";
	public boolean fullRedraw = true;
	public int[] clipArea;
	public ImageFrame[] panelFrames;
	/** The record of the game being played, in the saves and the scores. */
	public int saveSlot;

	GameScreen screen;
	private GameMIDlet midlet;
	private Panel panels = new Panel();
	private Hashtable heldKeys = new Hashtable();
	private Hashtable soundIds = new Hashtable();
	/** The last player event of each sound: 2 ended, 1 stopped, 6 started. */
	Hashtable soundStates = new Hashtable();
	private int gameState;
	private int keyMode;
	private boolean running = true;

	public GameCanvas(GameMIDlet midlet)
	{
		this.midlet = midlet;
		setFullScreenMode(true);
		SCREEN_WIDTH = getWidth();
		SCREEN_HEIGHT = getHeight();
		fieldHeight = SCREEN_HEIGHT;
		audio = new SoundManager(this);
		loadPanelFrames();
	}

	public static int toFixed(int i)
	{
		return i << 12;
	}

	public static int toInt(int fixed)
	{
		return fixed >> 12;
	}

	public static int parseFixed(String s)
	{
		return (int) (Double.parseDouble(s) * SPEED_SCALE);
	}

	public static int mul(int a, int b)
	{
		return (int) (((long) a * b) >> 12);
	}

	public static int div(int a, int b)
	{
		return (int) (((long) a << 12) / b);
	}

	/** Length of a vector, in the units of its parts. */
	public static int length(int[] v)
	{
		return (int) Math.sqrt((double) v[0] * v[0] + (double) v[1] * v[1]);
	}

	/** Fixed-point unit vector from one point towards another; (0, 0) when they meet. */
	public static int[] direction(int[] from, int[] to)
	{
		int[] d = { to[0] - from[0], to[1] - from[1] };
		int len = length(d);
		return len == 0 ? new int[2] : new int[] { div(d[0], len), div(d[1], len) };
	}

	/** The box around two {x, y, w, h} boxes. */
	public static int[] union(int[] a, int[] b)
	{
		int x = Math.min(a[0], b[0]);
		int y = Math.min(a[1], b[1]);
		return new int[] { x, y, Math.max(a[0] + a[2], b[0] + b[2]) - x, Math.max(a[1] + a[3], b[1] + b[3]) - y };
	}

	/** A fixed-point length fitted to the screen's width. */
	public static int scale(int fixed)
	{
		return (int) ((long) fixed * SCREEN_WIDTH / LAYOUT_WIDTH);
	}

	/** 0 to n - 1. */
	public static int randomInt(int n)
	{
		return random.nextInt(n);
	}

	public static Image loadImage(String name) throws Exception
	{
		return Image.createImage("/" + name);
	}

	/** A mutable image filled with an RGB colour. */
	public static Image createImage(int w, int h, int rgb)
	{
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		g.setColor(rgb);
		g.fillRect(0, 0, w, h);
		return image;
	}

	public static void playSound(int id, int loops)
	{
		audio.play(id, loops);
	}

	/** Registers the sound /name.wav once and gives its id. */
	public int loadSound(String name)
	{
		Integer id = (Integer) soundIds.get(name);
		if (id == null) {
			id = new Integer(audio.addSource(read("/" + name + ".wav"), 4));
			soundIds.put(name, id);
		}
		return id.intValue();
	}

	public void setSoundState(int id, int state)
	{
		soundStates.put(new Integer(id), new Integer(state));
	}

	public int getGameState()
	{
		return gameState;
	}

	public void setGameState(int state)
	{
		gameState = state;
	}

	public void setKeyMode(int mode)
	{
		keyMode = mode;
	}

	/** The hint arrows: 0 up, 1 left, 2 down, 3 right. */
	public void loadPanelFrames()
	{
		panelFrames = new ImageFrame[4];
		for (int i = 0; i < 4; i++) {
			Image image = createImage(9, 9, 0);
			Graphics g = image.getGraphics();
			g.setColor(255, 255, 255);
			int[] x = { 4, 0, 4, 8 }, y = { 0, 4, 8, 4 };
			g.fillTriangle(x[i], y[i], x[(i + 1) % 4], y[(i + 1) % 4], x[(i + 3) % 4], y[(i + 3) % 4]);
			panelFrames[i] = new ImageFrame(image);
		}
	}

	/** Shows a panel above the screen until it is removed. */
	public void addPanel(Panel panel)
	{
		panels.addSprite(panel);
	}

	/** Keeps the best score of the game; true when this one beats it. */
	public boolean submitScore(int score)
	{
		byte[] best = readRecord(SCORES);
		if (best != null && best.length == 4 && score <= ((best[0] & 0xFF) << 24 | (best[1] & 0xFF) << 16 | (best[2] & 0xFF) << 8 | (best[3] & 0xFF)))
			return false;
		writeRecord(SCORES, new byte[] { (byte) (score >> 24), (byte) (score >> 16), (byte) (score >> 8), (byte) score });
		return true;
	}

	public boolean canSave(int slot)
	{
		return slot > 0;
	}

	/** The game's record in a store, or null. */
	byte[] readRecord(String store)
	{
		try {
			RecordStore rs = RecordStore.openRecordStore(store, true);
			try {
				return saveSlot <= rs.getNumRecords() ? rs.getRecord(saveSlot) : null;
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	void writeRecord(String store, byte[] data)
	{
		try {
			RecordStore rs = RecordStore.openRecordStore(store, true);
			while (rs.getNumRecords() < saveSlot)
				rs.addRecord(new byte[0], 0, 0);
			rs.setRecord(saveSlot, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private byte[] read(String resource)
	{
		try {
			InputStream in = getClass().getResourceAsStream(resource);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[SoundManager.bufferSize];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/** Ends the screen and shows the menu. */
	synchronized void showMenu()
	{
		GameScreen ended = screen;
		screen = null;
		if (ended != null)
			ended.releaseResources();
		midlet.showMenu();
	}

	void stop()
	{
		running = false;
	}

	public void run()
	{
		while (running) {
			long start = System.currentTimeMillis();
			step();
			try {
				Thread.sleep(Math.max(5, 50 - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** One tick: the screen's update, its sprites, its prepare, then a repaint. */
	void step()
	{
		synchronized (this) {
			ticks++;
			GameScreen s = screen;
			if (s != null) {
				s.update();
				s.tick();
				s.prepare();
			}
			panels.tick();
		}
		if (fullRedraw)
			repaint();
		else
			repaint(repaintArea[0], repaintArea[1], repaintArea[2], repaintArea[3]);
		fullRedraw = true;
	}

	protected synchronized void paint(Graphics g)
	{
		if (clipArea != null)
			g.clipRect(clipArea[0], clipArea[1], clipArea[2], clipArea[3]);
		g.setColor(0);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		if (screen != null)
			screen.paint(screen.screenOffset[0], screen.screenOffset[1], g);
		panels.paint(0, 0, g);
	}

	/** The game action of a key; keys with none, or only a GAME_ key, give their own code. */
	public int getGameAction(int keyCode)
	{
		int action = super.getGameAction(keyCode);
		return action == 0 || action >= GAME_A ? keyCode : action;
	}

	/** Whether a key, given by its code or its game action, is held. */
	public boolean isKeyDown(int key)
	{
		if (heldKeys.containsKey(new Integer(key)))
			return true;
		return heldKeys.contains(new Integer(key));
	}

	public void releaseKeys()
	{
		heldKeys.clear();
	}

	protected synchronized void keyPressed(int keyCode)
	{
		heldKeys.put(new Integer(keyCode), new Integer(getGameAction(keyCode)));
		if (screen != null)
			screen.onKeyPressed(keyCode);
	}

	protected synchronized void keyReleased(int keyCode)
	{
		heldKeys.remove(new Integer(keyCode));
	}

	protected void showNotify()
	{
		if (screen != null)
			screen.onFocusChanged(true);
	}

	protected void hideNotify()
	{
		if (screen != null)
			screen.onFocusChanged(false);
	}
}
