import javax.microedition.lcdui.Graphics;

/**
 * Something that draws itself at a point: paint gets the anchor in screen pixels, getBounds the
 * {x, y, w, h} box around that anchor, or null when it has none.
 */
public interface Drawable
{
	public abstract boolean paint(Graphics g, int x, int y);

	public abstract int[] getBounds();
}
