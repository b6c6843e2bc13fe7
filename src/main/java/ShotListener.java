//! 精灵事件的回调接口。
public interface ShotListener
{
	/**
	 * Implementations receive sprite events; each method takes the sprite concerned as its first
	 * argument.
	 */
	public abstract void onSpriteEvent(Sprite sprite);

	public abstract void setRodAnimation(Sprite sprite, ImageFrame collision);

	public abstract boolean onSpriteUpdate(Sprite sprite);

	public abstract boolean onEffectDone(Sprite sprite);

	public abstract boolean onSpriteStateChanged(Sprite sprite, int speed, int times);

	public abstract void onSpriteDone(Sprite sprite, int velX);

	public abstract boolean canHit(Sprite sprite, int posX, int posY, int velX);
}
