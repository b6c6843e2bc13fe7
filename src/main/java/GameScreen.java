import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base class of the game screens: the screen's sprites, its messages and saves, the callbacks the
 * canvas makes, and empty defaults for the sprite events a screen does not use.
 */
public abstract class GameScreen extends Panel implements ShotListener, Drawable
{
	/** Horizontal pad, in pixels, of a layout narrower than the screen. */
	public static int screenPad;

	public GameCanvas engine;
	public int width;
	public int height;
	public int centerX;
	public int centerY;
	public int screenState;
	/** Where the screen's origin is drawn on the canvas. */
	public int[] screenOffset = new int[2];
	public int turnCount;

	private Sprite label;

	public GameScreen(GameCanvas engine)
	{
		super(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
		this.engine = engine;
		width = GameCanvas.SCREEN_WIDTH;
		height = GameCanvas.SCREEN_HEIGHT;
		centerX = width / 2;
		centerY = height / 2;
	}

	public void startGame()
	{
	}

	public void loadSounds()
	{
	}

	public void loadState() throws Exception
	{
	}

	public void saveState() throws Exception
	{
	}

	/** Called each tick before the sprites move. */
	public boolean update()
	{
		return true;
	}

	/** Called each tick after the sprites have moved. */
	public boolean prepare()
	{
		return true;
	}

	public void onKeyPressed(int keyCode)
	{
	}

	public void onFocusChanged(boolean gained)
	{
	}

	public void onPause()
	{
	}

	public void onResume() throws Exception
	{
	}

	/** The screen ends: its sprites are removed. */
	public void releaseResources()
	{
		release();
	}

	public void onSpriteEvent(Sprite sprite)
	{
	}

	public void onAnimationEnd(Sprite sprite, ImageFrame frame)
	{
	}

	public boolean onSpriteUpdate(Sprite sprite)
	{
		return true;
	}

	public boolean onSpriteMoved(Sprite sprite)
	{
		return true;
	}

	public boolean onSpriteStateChanged(Sprite sprite, int oldState, int newState)
	{
		return true;
	}

	public void onSpriteDone(Sprite sprite, int id)
	{
	}

	public boolean canHit(Sprite sprite, int x, int y, int code)
	{
		return true;
	}

	/** Draws the screen's sprites with its origin at (x, y). */
	public boolean paint(Graphics g, int x, int y)
	{
		paint(x, y, g);
		return true;
	}

	/** Repaints the whole canvas. */
	public void repaint()
	{
		engine.repaint();
	}

	/** Repaints a part of the canvas. */
	public void repaint(int x, int y, int w, int h)
	{
		engine.repaint(x, y, w, h);
	}

	/**
	 * Shows text in the middle of the screen until the screen removes it, which gives the screen
	 * onSpriteEvent with the id. style holds a Font's face, style and size bits. A new message
	 * replaces the one shown.
	 */
	public Sprite createLabel(String text, short id, int style)
	{
		if (label != null) {
			label.listener = null;
			label.remove();
		}
		TextLabel textLabel = new TextLabel(text);
		textLabel.setFont(Font.getFont(style & 0x60, style & 0x07, style & 0x18));
		textLabel.wrapText(width - 16);
		label = new Sprite(width / 2, height / 2, new ImageFrame(textLabel));
		label.setId(id);
		label.listener = this;
		label.zOrder = Integer.MAX_VALUE;
		addSprite(label);
		return label;
	}

	/** Keeps the game's save. */
	public void writeData(byte[] data)
	{
		engine.writeRecord(GameCanvas.SAVES, data);
	}

	/** The game's save, or null when there is none. */
	public DataInputStream openInput()
	{
		byte[] data = engine.readRecord(GameCanvas.SAVES);
		return data == null || data.length == 0 ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	/** The match is over: its save is dropped, so the game starts afresh next time. */
	public void recordWin()
	{
		writeData(new byte[0]);
	}

	/** Ends the screen and shows the menu again. */
	public void returnToMenu()
	{
		engine.showMenu();
	}
}
