import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame cell: a rectangle of an image, drawn centred on a point and moved by an offset.
 */
public class Glyph
{
	private Image image;
	private int[] rect;
	private int offsetX, offsetY;
	private int shownWidth, shownHeight;

	/** rect is the cell in the image, {x, y, w, h}; every caller passes null for the last argument. */
	public Glyph(int offsetX, int offsetY, Image image, int[] rect, int[] unused)
	{
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.image = image;
		this.rect = rect;
		shownWidth = rect[2];
		shownHeight = rect[3];
	}

	public void setOffset(int dx, int dy)
	{
		offsetX = dx;
		offsetY = dy;
	}

	/** {w, h} of the whole cell. */
	public int[] getSizes()
	{
		return new int[] { rect[2], rect[3] };
	}

	/** Shows only the left w by h part of a cell of fullWidth by fullHeight. */
	public void setShownSize(int fullWidth, int fullHeight, int w, int h)
	{
		shownWidth = Math.max(0, Math.min(w, fullWidth));
		shownHeight = Math.max(0, Math.min(h, fullHeight));
	}

	void paint(Graphics g, int x, int y)
	{
		if (shownWidth > 0 && shownHeight > 0)
			g.drawRegion(image, rect[0], rect[1], shownWidth, shownHeight, 0,
				x - rect[2] / 2 + offsetX, y - rect[3] / 2 + offsetY, Graphics.TOP | Graphics.LEFT);
	}

	int[] getBounds()
	{
		return new int[] { offsetX - rect[2] / 2, offsetY - rect[3] / 2, rect[2], rect[3] };
	}
}
