import javax.microedition.lcdui.Graphics;

/**
 * A positioned thing on a screen: an optional frame drawn centred on pos, up to two effects that
 * move it each tick, an id for the game, flags, and a listener told of its events.
 */
public class Sprite
{
	/** Engine flag: the sprite is on a screen or panel. */
	static final int ATTACHED = 4096;
	/** Engine flag, set through Panel.setFlags: the sprite leaves once its state changes. */
	static final int LEAVE_ON_STATE = 16;

	public int[] pos = new int[2];
	public ShotListener listener;
	public Object homePos;
	/** zOrder of a sprite that sets none: above the layers FoosballGame sets (10 to 255). */
	static final int DEFAULT_Z = 1000;

	/** Drawing order among siblings: higher is drawn on top. */
	public int zOrder = DEFAULT_Z;

	Panel parent;
	int flags;
	private ImageFrame frame;
	private Effect effect;
	private Effect secondaryEffect;
	private short id;
	private int state;
	private byte mode;
	private int timer;
	private boolean timerEnds;
	private boolean hidden;
	private boolean ended;

	public Sprite()
	{
		this(0, 0, null);
	}

	public Sprite(int x, int y)
	{
		this(x, y, null);
	}

	public Sprite(ImageFrame frame)
	{
		this(0, 0, frame);
	}

	public Sprite(int x, int y, ImageFrame frame)
	{
		pos[0] = x;
		pos[1] = y;
		this.frame = frame;
	}

	/** Takes the sprite off its screen; the listener hears of it once. */
	public void remove()
	{
		if (parent != null)
			parent.detach(this);
		if (listener != null && !ended) {
			ended = true;
			listener.onSpriteEvent(this);
		}
	}

	public short getId()
	{
		return id;
	}

	public void setId(short id)
	{
		this.id = id;
	}

	public void setEffect(Effect effect)
	{
		this.effect = effect;
	}

	public void setSecondaryEffect(Effect effect)
	{
		secondaryEffect = effect;
	}

	void endEffect(Effect done)
	{
		if (effect == done)
			effect = null;
		if (secondaryEffect == done)
			secondaryEffect = null;
	}

	public void setFrame(ImageFrame frame)
	{
		this.frame = frame;
	}

	public ImageFrame getFrame()
	{
		return frame;
	}

	/** Back to steady display: no flashing, no running timer. */
	public void restore()
	{
		mode = 0;
		timer = 0;
	}

	/** Runs for the given ticks, then the sprite ends. */
	public void startAnimation(short ticks)
	{
		timer = ticks;
		timerEnds = true;
	}

	/** Runs for the given ticks in the given mode, then the listener hears onSpriteDone. */
	public void play(short ticks, byte mode)
	{
		timer = ticks;
		timerEnds = false;
		this.mode = mode;
	}

	/** 0 draws the sprite steadily; any other mode makes it flash. */
	public void setMode(byte mode)
	{
		this.mode = mode;
	}

	public void open()
	{
		hidden = false;
	}

	public void close()
	{
		hidden = true;
	}

	/** Gives the sprite a new state; false when the listener vetoes the default reaction. */
	boolean changeState(int newState)
	{
		int old = state;
		state = newState;
		if (listener != null && !listener.onSpriteStateChanged(this, old, newState))
			return false;
		if (hasFlag(LEAVE_ON_STATE))
			remove();
		return true;
	}

	public boolean hasFlag(int flag)
	{
		return (flags & flag) != 0;
	}

	public void setFlag(int flag, boolean on)
	{
		flags = on ? flags | flag : flags & ~flag;
	}

	/** {x, y, w, h} in the coordinates of the sprite's parent. */
	public int[] getBounds()
	{
		int[] b = frame == null ? null : frame.getBounds();
		if (b == null)
			return new int[] { pos[0], pos[1], 0, 0 };
		return new int[] { pos[0] + b[0], pos[1] + b[1], b[2], b[3] };
	}

	public int getLeft()
	{
		return getBounds()[0];
	}

	public int getTop()
	{
		return getBounds()[1];
	}

	public int getRight()
	{
		int[] b = getBounds();
		return b[0] + b[2];
	}

	public int getBottom()
	{
		int[] b = getBounds();
		return b[1] + b[3];
	}

	public int getHeight()
	{
		return getBounds()[3];
	}

	public void setLeft(int x)
	{
		pos[0] += x - getLeft();
	}

	public void setTop(int y)
	{
		pos[1] += y - getTop();
	}

	public void setRight(int x)
	{
		pos[0] += x - getRight();
	}

	public void setBottom(int y)
	{
		pos[1] += y - getBottom();
	}

	public boolean collidesWith(Sprite other)
	{
		int[] a = getBounds();
		int[] b = other.getBounds();
		return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
	}

	/** The sprite's position on the screen, its parents' positions added. */
	public int[] getPosition()
	{
		int[] p = parent == null ? new int[2] : parent.getPosition();
		return new int[] { p[0] + pos[0], p[1] + pos[1] };
	}

	/** Draws the sprite at its position moved by (dx, dy). */
	public void paint(int dx, int dy, Graphics g)
	{
		if (isShown() && frame != null)
			frame.paint(g, dx + pos[0], dy + pos[1]);
	}

	boolean isShown()
	{
		return !hidden && (mode == 0 || ((GameCanvas.ticks >> 2) & 1) == 0);
	}

	/** One tick: onSpriteUpdate, the effects, the frame's animation, onSpriteMoved, the timer. */
	void tick()
	{
		if (listener != null && !listener.onSpriteUpdate(this))
			return;
		if (effect != null)
			effect.apply(this);
		if (secondaryEffect != null)
			secondaryEffect.apply(this);
		if (frame != null && frame.tick() && listener != null)
			listener.onAnimationEnd(this, frame);
		if (listener != null)
			listener.onSpriteMoved(this);
		if (timer > 0 && --timer == 0) {
			if (timerEnds)
				remove();
			else if (listener != null)
				listener.onSpriteDone(this, id);
		}
	}

	void attach(Panel panel)
	{
		parent = panel;
		ended = false;
		setFlag(ATTACHED, true);
	}
}
