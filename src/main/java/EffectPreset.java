/**
 * Ready-made motions shared by any number of sprites.
 */
public class EffectPreset extends Effect
{
	/** The hint arrows' bob: one pixel up and down, eight ticks each way. */
	public static final Effect ARROW = new EffectPreset();

	private int ticks;

	public void setProperty(int key, int value)
	{
		ticks = value;
	}

	void apply(Sprite sprite)
	{
		sprite.pos[1] += ((ticks++ >> 3) & 1) == 0 ? 1 : -1;
	}
}
