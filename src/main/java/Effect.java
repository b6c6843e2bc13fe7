/**
 * What moves a sprite each tick: an Animator, a Body or a preset.
 */
public abstract class Effect
{
	/** Sets one of the effect's keyed properties. */
	public abstract void setProperty(int key, int value);

	/** Moves the sprite one tick. */
	abstract void apply(Sprite sprite);
}
