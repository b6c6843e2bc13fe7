import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite holding child sprites, placed relative to its own position and drawn in zOrder.
 */
public class Panel extends Sprite
{
	public int style;

	private Vector children = new Vector();
	private int[] background;
	private int[] area;
	private int[] clip;

	public Panel()
	{
	}

	public Panel(int x, int y, int w, int h)
	{
		super(x, y);
		area = new int[] { 0, 0, w, h };
	}

	public void setBackground(int[] rgb)
	{
		background = rgb;
	}

	/** Adds a child in front of the children with the same or a lower zOrder. */
	public void addSprite(Sprite s)
	{
		if (s.parent != null)
			s.parent.detach(s);
		int i = children.size();
		while (i > 0 && ((Sprite) children.elementAt(i - 1)).zOrder > s.zOrder)
			i--;
		children.insertElementAt(s, i);
		s.attach(this);
	}

	/**
	 * Adds a child at a depth, behind the children added with addSprite: a larger depth is drawn
	 * further back.
	 */
	public void addLayer(Sprite s, int depth)
	{
		s.zOrder = -depth;
		addSprite(s);
	}

	void detach(Sprite s)
	{
		children.removeElement(s);
		s.parent = null;
		s.setFlag(ATTACHED, false);
	}

	/** Removes every child. */
	public void release()
	{
		Sprite[] all = snapshot();
		for (int i = 0; i < all.length; i++)
			all[i].remove();
	}

	/** Sizes the panel to the box around its children. */
	public void layout()
	{
		int[] box = null;
		for (int i = 0; i < children.size(); i++) {
			int[] b = ((Sprite) children.elementAt(i)).getBounds();
			box = box == null ? b : GameCanvas.union(box, b);
		}
		area = box == null ? new int[4] : box;
	}

	public int[] getBounds()
	{
		if (area == null)
			return super.getBounds();
		return new int[] { pos[0] + area[0], pos[1] + area[1], area[2], area[3] };
	}

	/** Limits drawing to a box given from the panel's top left corner. */
	public void setClip(int x, int y, int w, int h)
	{
		clip = new int[] { x, y, w, h };
	}

	/** Sets the low byte of the flags; 16 makes the panel leave at its next change of state. */
	public void setFlags(byte value)
	{
		flags = (flags & ~0xFF) | (value & 0xFF);
	}

	/** Hands an event code and its argument to the listener as a change of state. */
	public void sendEvent(short code, byte arg)
	{
		if (listener != null)
			listener.onSpriteStateChanged(this, code, arg);
	}

	void tick()
	{
		super.tick();
		Sprite[] all = snapshot();
		for (int i = 0; i < all.length; i++) {
			if (all[i].parent == this)
				all[i].tick();
		}
	}

	public void paint(int dx, int dy, Graphics g)
	{
		if (!isShown())
			return;
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		if (clip != null) {
			int[] b = getBounds();
			int most = GameCanvas.SCREEN_WIDTH + GameCanvas.SCREEN_HEIGHT;
			g.clipRect(dx + b[0] + clip[0], dy + b[1] + clip[1], Math.min(clip[2], most), Math.min(clip[3], most));
		}
		if (background != null && area != null) {
			g.setColor(background[0], background[1], background[2]);
			g.fillRect(dx + pos[0] + area[0], dy + pos[1] + area[1], area[2], area[3]);
		}
		Sprite[] all = snapshot();
		for (int i = 0; i < all.length; i++)
			all[i].paint(dx + pos[0], dy + pos[1], g);
		g.setClip(cx, cy, cw, ch);
	}

	/** The children, copied in one step: other threads add and remove them while a tick or a paint runs. */
	private Sprite[] snapshot()
	{
		synchronized (children) {
			Sprite[] all = new Sprite[children.size()];
			children.copyInto(all);
			return all;
		}
	}
}
