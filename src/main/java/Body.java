/**
 * Fixed-point point-mass physics for a sprite: a position, a speed along a unit direction, a
 * friction taken off the speed each tick, and optional limits. At a limit the sprite's state
 * becomes 8; unless the listener vetoes it, the body bounces back off the limit.
 * Keys: 708031/708032 x/y, 708033/708034 vx/vy, 10220220 speed, 10220221 friction,
 * 1105022/1105023 direction x/y, 1105024..1105027 min x, max x, min y, max y, 1506061 the least
 * speed friction leaves a moving body (it rolls on at that speed until something stops it).
 */
public class Body extends Effect
{
	private Sprite sprite;
	private int x, y;
	private int dirX = GameCanvas.SPEED_SCALE, dirY;
	private int speed;
	private int friction;
	private int minSpeed;
	private int[] limits = { Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE };

	public Body(Sprite sprite)
	{
		this.sprite = sprite;
		x = GameCanvas.toFixed(sprite.pos[0]);
		y = GameCanvas.toFixed(sprite.pos[1]);
	}

	public int getProperty(int key)
	{
		switch (key) {
		case 708031: return x;
		case 708032: return y;
		case 708033: return GameCanvas.mul(dirX, speed);
		case 708034: return GameCanvas.mul(dirY, speed);
		case 10220220: return speed;
		case 10220221: return friction;
		case 1105022: return dirX;
		case 1105023: return dirY;
		case 1506061: return minSpeed;
		default: return key >= 1105024 && key <= 1105027 ? limits[key - 1105024] : 0;
		}
	}

	public void setProperty(int key, int value)
	{
		switch (key) {
		case 708031: x = value; break;
		case 708032: y = value; break;
		case 708033: setVelocity(value, getProperty(708034)); break;
		case 708034: setVelocity(getProperty(708033), value); break;
		case 10220220: speed = value; break;
		case 10220221: friction = value; break;
		case 1105022: dirX = value; break;
		case 1105023: dirY = value; break;
		case 1506061: minSpeed = value; break;
		default:
			if (key >= 1105024 && key <= 1105027)
				limits[key - 1105024] = value;
			break;
		}
	}

	public void setVelocity(int vx, int vy)
	{
		speed = GameCanvas.length(new int[] { vx, vy });
		if (speed != 0) {
			dirX = GameCanvas.div(vx, speed);
			dirY = GameCanvas.div(vy, speed);
		}
	}

	/** Advances the body one tick, whether or not a sprite carries it as its effect. */
	public void step()
	{
		apply(sprite);
	}

	void apply(Sprite s)
	{
		// A game that moved the sprite itself moves the body with it.
		if (sprite.pos[0] != GameCanvas.toInt(x))
			x = GameCanvas.toFixed(sprite.pos[0]);
		if (sprite.pos[1] != GameCanvas.toInt(y))
			y = GameCanvas.toFixed(sprite.pos[1]);
		x += GameCanvas.mul(dirX, speed);
		y += GameCanvas.mul(dirY, speed);
		speed = speed - friction > minSpeed ? speed - friction : Math.min(speed, minSpeed);
		boolean outX = x < limits[0] || x > limits[1];
		boolean outY = y < limits[2] || y > limits[3];
		sprite.pos[0] = GameCanvas.toInt(x);
		sprite.pos[1] = GameCanvas.toInt(y);
		if ((outX || outY) && sprite.changeState(8)) {
			if (outX) {
				x = x < limits[0] ? limits[0] : limits[1];
				dirX = -dirX;
			}
			if (outY) {
				y = y < limits[2] ? limits[2] : limits[3];
				dirY = -dirY;
			}
			sprite.pos[0] = GameCanvas.toInt(x);
			sprite.pos[1] = GameCanvas.toInt(y);
		}
	}
}
