import javax.microedition.lcdui.Graphics;

/**
 * A number drawn with a strip of digit frames, in a box of a given number of digits centred on
 * pos: alignment 1 puts it at the box's right, 2 in its middle, anything else at its left.
 */
public class Bar extends Sprite
{
	private int digits;
	private int value;
	private int alignment;
	private int spacing;

	public Bar(int x, int y, int digits, ImageFrame digitFrames)
	{
		super(x, y, digitFrames);
		this.digits = digits;
	}

	public void setValue(int value)
	{
		this.value = value;
	}

	public void setAlignment(int alignment)
	{
		this.alignment = alignment;
	}

	/** Pixels between digits; negative values overlap them. */
	public void setSpacing(int spacing)
	{
		this.spacing = spacing;
	}

	public int[] getBounds()
	{
		int[] cell = getFrame().getBounds();
		int w = digits * (cell[2] + spacing) - spacing;
		return new int[] { pos[0] - w / 2, pos[1] + cell[1], w, cell[3] };
	}

	public void paint(int dx, int dy, Graphics g)
	{
		if (!isShown())
			return;
		ImageFrame digitFrames = getFrame();
		String text = String.valueOf(value);
		int[] box = getBounds();
		int step = digitFrames.getBounds()[2] + spacing;
		int w = text.length() * step - spacing;
		int x = alignment == 1 ? box[0] + box[2] - w : alignment == 2 ? pos[0] - w / 2 : box[0];
		for (int i = 0; i < text.length(); i++) {
			digitFrames.select(text.charAt(i) - '0');
			digitFrames.paint(g, dx + x + i * step + step / 2, dy + pos[1]);
		}
	}
}
