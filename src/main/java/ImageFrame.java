import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from an image, or a whole image, or any Drawable. The frames may play as an
 * animation: period ticks a frame, through the sequence (all cells in order by default), loop
 * count times (127 for ever).
 */
public class ImageFrame implements Drawable
{
	private Vector cells = new Vector();
	private Drawable drawable;
	private int[] sequence;
	private int index;
	private int period = 1;
	private int loops = 127;
	private int loopsDone;
	private int ticks;
	private int lastTick = -1;
	private boolean playing;
	private int[] bounds;

	public ImageFrame()
	{
	}

	public ImageFrame(boolean playing)
	{
		this.playing = playing;
	}

	public ImageFrame(Image image)
	{
		this(image, 0, 0, image.getWidth(), image.getHeight(), 1);
	}

	public ImageFrame(Drawable drawable)
	{
		this.drawable = drawable;
	}

	/** n cells of w by h, side by side from (x, y). */
	public ImageFrame(Image image, int x, int y, int w, int h, int n)
	{
		for (int i = 0; i < n; i++)
			addFrame(new Glyph(0, 0, image, new int[] { x + i * w, y, w, h }, null));
	}

	/** n cells that play for loops times, period ticks a cell. */
	public ImageFrame(Image image, int x, int y, int w, int h, int n, int period, int loops)
	{
		this(image, x, y, w, h, n);
		this.period = period;
		this.loops = loops;
		playing = true;
	}

	public void addFrame(Glyph glyph)
	{
		cells.addElement(glyph);
	}

	/** The cells, to be shared with another frame through setCells. */
	public Vector getCells()
	{
		return cells;
	}

	public void setCells(Vector cells)
	{
		this.cells = cells;
	}

	/** Shows one cell and stops the animation. */
	public void select(int i)
	{
		index = i;
		playing = false;
	}

	/** Plays on from the frame shown. */
	public void refresh()
	{
		playing = true;
	}

	/** Back to the start of the sequence and of the loop count. */
	public void reset()
	{
		index = 0;
		ticks = 0;
		loopsDone = 0;
	}

	/** Plays again from the start. */
	public void rewind()
	{
		reset();
		refresh();
	}

	/** Plays with the given ticks a frame. */
	public void setPeriod(int period)
	{
		this.period = period;
		playing = true;
	}

	/** Takes the ticks a frame of another frame. */
	public void setPeriod(ImageFrame template)
	{
		period = template.period;
	}

	public void setSequence(int[] sequence)
	{
		this.sequence = sequence;
		index = 0;
	}

	public void clearSequence()
	{
		sequence = null;
		index = 0;
	}

	public void setLoopCount(int loops)
	{
		this.loops = loops;
	}

	/** The cell shown now. */
	public Glyph getCell()
	{
		return cells.size() == 0 ? null : (Glyph) cells.elementAt((sequence == null ? index : sequence[index]) % cells.size());
	}

	public void dispose()
	{
		cells = new Vector();
		drawable = null;
	}

	/** Draws the cell shown centred on (x, y), or the Drawable at (x, y). */
	public boolean paint(Graphics g, int x, int y)
	{
		Glyph cell = getCell();
		if (drawable != null)
			drawable.paint(g, x, y);
		else if (cell != null)
			cell.paint(g, x, y);
		return true;
	}

	/** The box set by setBounds, else the Drawable's or the cell's box around the anchor. */
	public int[] getBounds()
	{
		if (bounds != null)
			return bounds;
		if (drawable != null)
			return drawable.getBounds();
		Glyph cell = getCell();
		return cell == null ? null : cell.getBounds();
	}

	public void setBounds(int[] bounds)
	{
		this.bounds = bounds;
	}

	/** Advances the animation once a canvas tick; true when its last loop has just ended. */
	boolean tick()
	{
		if (!playing || lastTick == GameCanvas.ticks)
			return false;
		lastTick = GameCanvas.ticks;
		if (++ticks < period)
			return false;
		ticks = 0;
		int n = sequence == null ? cells.size() : sequence.length;
		if (++index < n)
			return false;
		if (loops != 127 && ++loopsDone >= loops) {
			index = n - 1;
			playing = false;
			return true;
		}
		index = 0;
		return false;
	}
}
