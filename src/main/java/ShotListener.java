//! 精灵事件的回调接口。
public interface ShotListener
{
	public abstract void onSpriteEvent(Sprite sprite);

	public abstract void onAnimationEnd(Sprite sprite, ImageFrame frame);

	public abstract boolean onSpriteUpdate(Sprite sprite);

	public abstract boolean onSpriteMoved(Sprite sprite);

	/**
	 * Receives the sprite's previous and new state values along with the sprite.
	 */
	public abstract boolean onSpriteStateChanged(Sprite sprite, int oldState, int newState);

	public abstract void onSpriteDone(Sprite sprite, int id);

	/**
	 * Gets a position and a velocity value and answers with a boolean.
	 */
	public abstract boolean canHit(Sprite sprite, int posX, int posY, int velX);
}
