/*
 * Draws a box placed relative to the anchor point it is given, in an RGB colour, filled or as an
 * outline.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A rectangle given from the point it is drawn at, filled unless told otherwise.
 */
public class Shape implements Drawable
{
	private int[] box;
	private int[] color = { 0, 0, 0 };
	private boolean filled = true;

	public Shape(int x, int y, int w, int h)
	{
		setBounds(x, y, w, h);
	}

	public void setColor(int[] rgb)
	{
		color = rgb;
	}

	public void setFilled(boolean filled)
	{
		this.filled = filled;
	}

	public void setBounds(int x, int y, int w, int h)
	{
		box = new int[] { x, y, w, h };
	}

	public boolean paint(Graphics g, int x, int y)
	{
		g.setColor(color[0], color[1], color[2]);
		// drawRect covers one pixel more each way than its size, so the outline takes one off to
		// cover the same w by h as the fill.
		if (filled)
			g.fillRect(x + box[0], y + box[1], box[2], box[3]);
		else
			g.drawRect(x + box[0], y + box[1], box[2] - 1, box[3] - 1);
		return true;
	}

	public int[] getBounds()
	{
		// A copy, so callers cannot change the box.
		return new int[] { box[0], box[1], box[2], box[3] };
	}
}
