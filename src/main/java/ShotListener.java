//! 精灵事件的回调接口。
public interface ShotListener
{
	/**
	 * Implementations receive sprite events; each method takes the sprite concerned as its first
	 * argument.
	 */
	public abstract void onBallStopped(Sprite sprite);

	public abstract void onBallHit(Sprite sprite, Collision collision);

	public abstract boolean isPocketable(Sprite sprite);

	public abstract boolean hasExited(Sprite sprite);

	public abstract boolean allowsMove(Sprite sprite, int speed, int times);

	public abstract void onBallChanged(Sprite sprite, int velX);

	public abstract boolean canHit(Sprite sprite, int posX, int posY, int velX);
}
