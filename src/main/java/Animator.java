/**
 * Keyed motion of one coordinate of a sprite: mode 15 moves pos[0], 16 moves pos[1].
 * Keys: 1 the lower bound, 0 the upper bound, 10220220 a fixed-point speed that swings the
 * coordinate between the bounds, 3 a whole-pixel step that moves it once to the bound it heads
 * for (forward, at most until the sprite has left the screen), and 4 the state the sprite takes
 * when that step arrives.
 */
public class Animator extends Effect
{
	private Sprite sprite;
	private int axis;
	private int low = Integer.MIN_VALUE / 2;
	private int high = Integer.MAX_VALUE / 2;
	private int speed;
	private int step;
	private int endState;
	private int value;

	public Animator(Sprite sprite, int mode)
	{
		this.sprite = sprite;
		axis = mode == 15 ? 0 : 1;
		value = GameCanvas.toFixed(sprite.pos[axis]);
	}

	public void setProperty(int key, int value)
	{
		switch (key) {
		case 0: high = value; break;
		case 1: low = value; break;
		case 3: step = value; break;
		case 4: endState = value; break;
		case 10220220: speed = value; break;
		default: break;
		}
	}

	void apply(Sprite s)
	{
		if (step != 0) {
			int v = sprite.pos[axis] + step;
			boolean arrived = step < 0 ? v <= low : v >= high;
			sprite.pos[axis] = arrived ? (step < 0 ? low : high) : v;
			// with no upper bound set, a step forward ends once the sprite has left the screen
			if (arrived || step > 0 && sprite.getBounds()[axis] >= (axis == 0 ? GameCanvas.SCREEN_WIDTH : GameCanvas.SCREEN_HEIGHT)) {
				sprite.endEffect(this);
				sprite.changeState(endState);
			}
			return;
		}
		value += speed;
		if (value < GameCanvas.toFixed(low) || value > GameCanvas.toFixed(high)) {
			speed = -speed;
			value += 2 * speed;
		}
		sprite.pos[axis] = GameCanvas.toInt(value);
	}
}
