/*
 * Models a pool table in scaled world units. It holds the balls, advances their motion frame by
 * frame, records pocketed balls and the first ball struck, and plans computer shots. The
 * constructor scales every size field once. setBallPosition, kickBall and toScreen take unscaled
 * table units, while paint divides ball positions back by the scale before applying the pixel
 * scale. Shot planning mirrors the shooter across a rail in tryShot, refines an aim point with
 * computeContactPoint on two private scratch balls, and checks lanes with isPathClear. Those
 * scratch balls and the getCenter buffer are shared, so each result must be used before the next
 * call.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//! 表示一个撞球桌。
public class BilliardTable implements Drawable
{
	//! 构造一个撞球桌。
	public BilliardTable(float scale)
	{
		this.scale = scale;
		// Field initializers have already set the unscaled sizes, so each multiply runs once per
		// table; at scale 2 the 140-unit length becomes 280.
		tableHeight *= scale;
		tableWidth *= scale;
		margin *= scale;
		cornerSize *= scale;
		bounceLimit *= scale;
		wallThickness *= scale;
		pocketLength *= scale;
		ballRadius *= scale;
		//
		innerTop = tableHeight - cornerSize;
		maxDistance = Ball.length(tableWidth, tableHeight);
		//
		cushions[0] = new float[] {0, 0, wallThickness, wallThickness};
		cushions[1] = new float[] {tableWidth - wallThickness, 0, wallThickness, wallThickness};
		cushions[2] = new float[] {0, (tableHeight / 2) - (pocketLength / 2), wallThickness / 2, pocketLength};
		cushions[3] = new float[] {tableWidth - (wallThickness / 2), (tableHeight / 2) - (pocketLength / 2), wallThickness / 2, pocketLength};
		cushions[4] = new float[] {0, tableHeight - wallThickness, wallThickness, wallThickness};
		cushions[5] = new float[] {tableWidth - wallThickness, tableHeight - wallThickness, wallThickness, wallThickness};
		//
		balls = new Vector();
		pockets = new Vector();
		//
		probeBall = new Ball(this, 0, 0, null, (byte)0);
		probeBall.rescale(scale);
		tempBall = new Ball(this, 0, 0, null, (byte)0);
		tempBall.rescale(scale);
	}

	//! 获取已落袋的球。
	public final Vector getPockets()
	{
		return pockets;
	}

	//! 获取本轮第一个被撞击或落袋的球，没有则返回 null。
	public final Ball getContactBall()
	{
		return cueBall;
	}

	//! 获取可见且类型为 colorType 的球；colorType 为 -1 时获取除 ball 和 orbitingBallType 类型以外的所有可见球。
	public final Vector findBallsInLane(Ball ball, int colorType, int orbitingBallType)
	{
		// With a real colorType, any visible ball of that id matches, including the ball argument
		// itself; with -1, every visible ball matches except ball and balls whose id equals
		// orbitingBallType.
		Vector laneBalls = new Vector();
		for (Enumeration e = balls.elements(); e.hasMoreElements(); )
		{
			Ball next = (Ball)e.nextElement();
			if (next.visible && (next.getId() == colorType || (colorType == -1 && next.getId() != orbitingBallType && next != ball)))
			{
				laneBalls.addElement(next);
			}
		}
		return laneBalls;
	}

	//! 获取当前在球台上可见的所有球。
	public final Vector getActiveBalls()
	{
		Vector ballList = new Vector();
		for (Enumeration e = balls.elements(); e.hasMoreElements(); )
		{
			Ball next = (Ball)e.nextElement();
			if (next.visible)
			{
				ballList.addElement(next);
			}
		}
		return ballList;
	}

	// AI 的库边击球计数，仅 tryShot 使用。
	static int shotCount;

	//! 将击球球关于第 orbitingBallType 条库边镜像后，搜索能使目标球朝 (pocketX, pocketY) 方向运动的撞击点；d 大于 0 时按该点击球。返回通往撞击点的路径是否畅通。
	public final boolean tryShot(int orbitingBallType, Ball shooter, Ball pocketedBall, float pocketX, float pocketY, float d)
	{
		// The shooter's position is saved because reflectBall moves it in place; it is put back
		// once the aim is found and any kick is given.
		float shooterX = shooter.posX;
		float shooterY = shooter.posY;
		reflectBall(shooter, orbitingBallType);
		// pocket is the direction the target must travel; shot is the head-on direction from the
		// possibly mirrored shooter to the target.
		float[] pocket = Ball.directionBetween(pocketedBall.posX, pocketedBall.posY, pocketX, pocketY);
		float[] shot = Ball.directionBetween(shooter.posX, shooter.posY, pocketedBall.posX, pocketedBall.posY);
		float explored = pocketedBall.posX;
		float diminish = pocketedBall.posY;
		// The aim point slides across the shot: when the shot runs mostly along x (axis 1) the y
		// coordinate is varied and compared, otherwise x is.
		int axis = Math.abs(pocketedBall.posX - shooter.posX) > Math.abs(pocketedBall.posY - shooter.posY) ? 1 : 0;
		float step;
		if (axis == 0)
		{
			step = (pocket[0] > shot[0]) ? 1 : -1;
		}
		else
		{
			step = (pocket[1] > shot[1]) ? 1 : -1;
		}
		// 逐步逼近撞击点，每轮反向并把步长缩小为十分之一。
		while (true)
		{
			// Each pass steps until the predicted target direction passes the wanted one, a miss
			// is predicted, or 50 steps are taken; the outer loop then reverses and divides the
			// step, giving steps of 1, 0.1, 0.01 and so on until it drops under 0.0001.
			int iterationCount = 0;
			while (true)
			{
				iterationCount++;
				
				if (axis == 0)
				{
					explored += step;
				}
				else
				{
					diminish += step;
				}
				
				float[] contact = computeContactPoint(shooter, pocketedBall, explored, diminish);
				
				// A zero vector from computeContactPoint means the shooter would miss the target,
				// so the pass stops at that step.
				if (contact[0] == 0 && contact[1] == 0) break;
				if (((contact[axis] > pocket[axis] && step > 0) || (contact[axis] < pocket[axis] && step < 0)) && iterationCount < 50) continue;
				break;
			}
			step = 0 - (step / 10);
			if (Math.abs(step) < 0.0001f) break;
		}
		//
		boolean predictedDirect = isPathClear(shooter, new float[] {explored, diminish});
		//
		if (d > 0)
		{
			// A d of zero or less only tests the shot, as findReachableBalls does, and gives no
			// kick. fromWorld undoes the scale because kickBall applies it again; an aim point 10
			// world units from the target at scale 2 adds 2.5.
			float velocity = d;
			//
			velocity += (fromWorld(Ball.length((pocketedBall.posX - explored), (pocketedBall.posY - diminish))) / 2); // 加上撞击点到目标球距离的一半。
			//
			if (orbitingBallType != 0)
			{
				// Only bank shots (a nonzero rail) advance the static counter shared by every
				// table; with aiDifficulty 3, the third, sixth and later multiples go unperturbed.
				shotCount++;
				// 除每隔固定杆数的一杆外，给撞击点加上随机偏差。
				if ((shotCount % PoolGame.aiDifficulty) != 0)
				{
					// (r - 50) / 50 maps r = 0 to -1 and r = 100 to +1, so each offset stays
					// within ballSpeed of the computed point.
					float offsetX = (((float)GameCanvas.randomInt(100) - 50) / 50) * PoolGame.ballSpeed;
					float offsetY = (((float)GameCanvas.randomInt(100) - 50) / 50) * PoolGame.ballSpeed;
					explored += offsetX;
					diminish += offsetY;
				}
			}
			// The kick starts from the mirrored position, so its direction points at the rail's
			// reflection of the real aim line.
			slideBall(shooter, explored, diminish, velocity);
		}
		// Restoring the real position and negating the velocity component normal to the rail turns
		// the mirrored aim into a bank shot that reaches the aim point after one bounce; rail 0
		// flips nothing.
		shooter.posX = shooterX;
		shooter.posY = shooterY;
		switch (orbitingBallType)
		{
			case 1: // top
			case 2: // bottom
				shooter.velY = 0 - shooter.velY;
				break;
			case 3: // left
			case 4: // right
				shooter.velX = 0 - shooter.velX;
				break;
		}
		//
		return predictedDirect;
	}

	//! 模拟 ball1 沿直线射向 (endX1, endY1) 时撞击 ball2，返回 ball2 被撞后的运动方向；不会相撞时返回 (0, 0)。
	private final float[] computeContactPoint(Ball ball1, Ball ball2, float endX1, float endY1)
	{
		// 保存当前活动球个数，以便计算完碰撞点后将其恢复。
		int savedActive = activeCount;
		// 调整两个临时球的初始状态。
		tempBall.posX = ball1.posX;
		// tempBall plays ball1 with its speed set to the whole distance to the end point, while
		// probeBall plays ball2 at rest.
		tempBall.posY = ball1.posY;
		//
		probeBall.posX = ball2.posX;
		probeBall.posY = ball2.posY;
		probeBall.speed = 0;
		probeBall.velX = 0;
		probeBall.velY = 0;
		float[] d = Ball.directionBetween(ball1.posX, ball1.posY, endX1, endY1);
		float dis = Ball.length(endX1 - ball1.posX, endY1 - ball1.posY);
		tempBall.velX = d[0];
		tempBall.velY = d[1];
		tempBall.speed = dis;
		// 模拟碰撞，并记录 probeBall 被撞后的方向。
		float time = tempBall.timeToCollision(probeBall, 1.0f);
		// A negative time means no collision. The returned array is a shared buffer that the next
		// call overwrites.
		if (time < 0)
		{
			resultPoint[0] = 0;
			resultPoint[1] = 0;
		}
		else
		{
			// After the collision, probeBall's velocity is ball2's outgoing direction, which
			// tryShot compares with the pocket direction.
			tempBall.moveAndCollide(time, probeBall);
		    resultPoint[0] = probeBall.velX;
		    resultPoint[1] = probeBall.velY;
		}
		//
		activeCount = savedActive;
		//
		return resultPoint;
	}

	//! 以指定方向和缩放后的速度击打指定的球。
	public final void kickBall(Ball ball, float dirX, float dirY, float velocity)
	{
		// velocity is in unscaled units; at scale 2, a velocity of 5 kicks at 10.
		ball.kick(dirX, dirY, toWorld(velocity));
	}

	//! 清除已落袋球的列表和本轮第一个被撞击的球。
	public final void clearPockets()
	{
		// Pocketed balls and the first-contact ball accumulate across frames until this is called.
		pockets.removeAllElements();
		cueBall = null;
	}

	//! 以指向指定终点的方向击打一个球。
	public final void slideBall(Ball ball, float endX, float endY, float d)
	{
		float[] linearDirection = Ball.directionBetween(ball.posX, ball.posY, endX, endY);
		kickBall(ball, linearDirection[0], linearDirection[1], d);
	}

	//! 将指定的球标记为落袋，停止其运动并加入已落袋列表。
	public final void pocketBall(Ball ball)
	{
		ball.visible = false;
		ball.halt();
		pockets.addElement(ball);
		// A pocketed ball becomes the contact ball only when no ball has been struck or pocketed
		// yet this round.
		if (cueBall == null)
		{
			cueBall = ball;
		}
	}

	//! 将指定球的位置关于指定的库边镜像。
	public void reflectBall(Ball ball, int direction)
	{
		// The mirror line is where a ball's centre sits when touching the rail, margin plus radius
		// from the edge; at scale 1 that is 4.25, so a ball at y 10 mirrors across rail 1 to y
		// -1.5. Other direction values leave the ball unchanged.
		float roundedMargin = margin + ballRadius;
		//
		switch (direction)
		{
			case 1:
				ball.posY = roundedMargin - (ball.posY - roundedMargin);
				break;
			case 2:
				ball.posY = tableHeight - roundedMargin + (tableHeight - roundedMargin - ball.posY);
				break;
			case 3:
				ball.posX = roundedMargin - (ball.posX - roundedMargin);
				break;
			case 4:
				ball.posX = tableWidth - roundedMargin + (tableWidth - roundedMargin - ball.posX);
				break;
		}
	}

	//! 测试球是否位于指定的袋口区域内。
	public final boolean hitsCushion(Ball ball, int cushionType)
	{
		// Corner cases compare the ball's bounding box with the corner square; the middle-pocket
		// cases look only at the centre's y against a pocket's vertical span.
		float ballLeft = ball.posX - ballRadius;
		float ballRight = ball.posX + ballRadius;
		float ballTop = ball.posY - ballRadius;
		float ballBottom = ball.posY + ballRadius;
		//
		switch (cushionType)
		{
			case 0:
				if (ballLeft <= cushions[0][0] + cushions[0][2] && ballTop <= cushions[0][1] + cushions[0][3])
				{
					return true;
				}
				break;
			case 1:
				if (ballRight >= cushions[1][0] && ballTop <= cushions[1][1] + cushions[1][3])
				{
					return true;
				}
				break;
			case 2:
				if (ball.posY >= cushions[2][1] && ball.posY <= cushions[2][1] + cushions[2][3])
				{
					return true;
				}
			case 3:
				if (ball.posY >= cushions[3][1] && ball.posY <= cushions[3][1] + cushions[3][3])
				{
					return true;
				}
				break;
			case 4:
				if (ballLeft <= cushions[4][0] + cushions[0][2] && ballBottom >= cushions[4][1])
				{
					return true;
				}
				break;
			case 5:
				if (ballRight >= cushions[5][0] && ballBottom >= cushions[4][1])
				{
					return true;
				}
				break;
		}
		return false;
	}

	//! 添加新的球到桌球台上。
	public void addBall(Ball ball)
	{
		// Each ball is rescaled to this table's scale as it is added, so callers pass balls built
		// in unscaled units.
		ball.rescale(scale);
		balls.addElement(ball);
	}

	//! 设置桌球台的像素缩放值。
	public void setPixelScale(float pixelScale)
	{
		this.pixelScale = pixelScale;
	}

	//! 根据缩放值把指定的尺寸转换为世界坐标系尺寸。
	public float toWorld(float x)
	{
		return x * scale;
	}
	
	//! 根据像素缩放值把指定的尺寸转换为屏幕坐标系尺寸。
	public int toPixels(float x)
	{
		// pixelScale stays 0 until setPixelScale is called, so every result is 0 before then.
		return Ball.round(x * pixelScale);
	}

	//! 推进一帧物理模拟：移动此桌球台上的球并处理碰撞，但不绘制它们。
	public final void updatePhysics()
	{
		// 创建当前位于桌球台上的球的列表。
		Ball ballList[] = new Ball[balls.size()];
		// The snapshot lets the loops index balls directly; balls move one at a time, so a later
		// ball tests against positions already updated this frame.
		balls.copyInto(ballList);
		// 遍历这些球，并根据其他球的存在对该球进行碰撞测试。
		for (int i = 0; i < ballList.length; i++)
		{
			// 只移动处于运动状态的那些球。
			if (ballList[i].inPlay)
			{
				// 获取最近有效碰撞的时间（若存在）。
				// 1000 only means nothing has been found yet. Any time above -1 counts as a hit,
				// and the earliest hit wins.
				float time = 1000;
				Ball blockedBall = null;
				for (int j = 0; j < ballList.length; j++)
				{
					// 不能碰撞自己，而且碰撞目标必须可见。
					if (j != i && ballList[j].visible)
					{
						float currentTime = ballList[i].timeToCollision(ballList[j], 1.0f);
						// On a tie the earlier ball in the list wins, because only a strictly
						// smaller time replaces the best.
						if (currentTime > -1.0f && currentTime < time)
						{
							time = currentTime;
							blockedBall = ballList[j];
						}
					}
				}
				// 若本帧内有碰撞，则移动当前球到碰撞点并处理碰撞；否则全速移动当前球。
				if (blockedBall == null)
				{
					ballList[i].move(1.0f);
				}
				else
				{
					// The first ball struck this round becomes the contact ball, unless a pocketed
					// ball already took that slot.
					if (cueBall == null)
					{
						cueBall = blockedBall;
					}
					ballList[i].moveAndCollide(time, blockedBall);
				}
				// 将当前球的速度衰减 1.5%。
				ballList[i].damp(0.985f);
			}
		}
	}

	//! 设置指定球在桌球台上的缩放后位置，并将球设为可见。
	public final void setBallPosition(Ball ball, float posX, float posY)
	{
		// posX and posY are unscaled table units, like the static spots; centerSpot at scale 2
		// lands at world (77, 140).
		ball.posX = toWorld(posX);
		ball.posY = toWorld(posY);
		ball.visible = true;
	}

	//! 活动球计数加一。子类可以覆盖该方法。
	public void onBallAdded(Ball ball)
	{
		activeCount++;
	}

	//! 活动球计数减一。子类可以覆盖该方法。
	public void onBallRemoved(Ball ball)
	{
		activeCount--;
	}

	//! 返回当前活动球的个数。
	public int getActiveCount()
	{
		return activeCount;
	}

	//! 测试从指定球到指定矩形中心的路径是否畅通。
	public boolean canPlaceBall(Ball ball, float rect[])
	{
		// getCenter returns the shared pointBuffer, which isPathClear reads at once, before any
		// other getCenter call.
		return isPathClear(ball, getCenter(rect));
	}

	//! 测试指定球沿直线移动到指定点时是否不会撞到其他任何球。
	public boolean isPathClear(Ball ball, float rect[])
	{
		boolean predictedDirect = true;
		// 设置临时探测球的方向和速度，使其射向指定的点。
		float[] pocketDirection = Ball.directionBetween(ball.posX, ball.posY, rect[0], rect[1]);
		float pocketDistance = Ball.length(rect[0] - ball.posX, rect[1] - ball.posY);
		probeBall.posX = ball.posX;
		probeBall.posY = ball.posY;
		probeBall.velX = pocketDirection[0];
		probeBall.velY = pocketDirection[1];
		// Setting the speed to the full distance makes one tested step cover the whole lane to the
		// point.
		probeBall.speed = pocketDistance;
		// 测试运动路线上是否有障碍。
		for (Enumeration e = balls.elements(); e.hasMoreElements(); )
		{
			Ball next = (Ball)e.nextElement();
			// A ball sharing either coordinate exactly with the point is skipped, which keeps a
			// target resting on the point from blocking its own lane.
			if (next.visible && next != ball && next.posX != rect[0] && next.posY != rect[1] && probeBall.timeToCollision(next, 1.0f) >= 0)
			{
				predictedDirect = false;
				break;
			}
		}
		return predictedDirect;
	}

	//! 获取可从指定球出发、击向指定矩形中心方向的那些目标球。
	public Vector findReachableBalls(Ball ball, float rect[], int colorType, int orbitingBallType)
	{
		Vector reachable = new Vector();
		float[] ballCenter = new float[] {0, 0};
		for (Enumeration e = balls.elements(); e.hasMoreElements(); )
		{
			Ball next = (Ball)e.nextElement();
			ballCenter[0] = next.posX;
			ballCenter[1] = next.posY;
			// Cheap filters run before tryShot, which with rail 0 and d 0 only tests the lane to
			// the computed aim point. A ball of id orbitingBallType qualifies only when it is the
			// requested colour. isBetween and canPlaceBall use rect's centre, while tryShot aims
			// at rect's first two entries.
			if (next != ball && next.visible && (colorType == -1 || next.getId() == colorType) && (next.getId() != orbitingBallType || (colorType == orbitingBallType)) && isBetween(ball, next, rect) && isPathClear(ball, ballCenter) && canPlaceBall(next, rect) && tryShot(0, ball, next, rect[0], rect[1], 0))
			{
				reachable.addElement(next);
			}
		}
		return reachable;
	}

	//! 计算从 actor 指向 target 的直线与指定库边的交点。
	public final float[] computeCushionPoint(Ball actor, Ball target, int touchedCushion)
	{
		// The rail coordinate is fixed first, then the other coordinate is extended along the
		// actor-to-target line by the distance ratio. At scale 1, actor (10, 20), target (30, 60)
		// and rail 2 at y 138.25 give a ratio of 2.956, so x is 69.125. Other rail values return
		// (0, 0).
		float[] ballRect = new float[] {0, 0};
		switch (touchedCushion)
		{
			case 1:
				ballRect[1] = margin;
				break;
			case 2:
				ballRect[1] = tableHeight - margin;
				break;
			case 3:
				ballRect[0] = margin;
				break;
			case 4:
				ballRect[0] = tableWidth - margin;
				break;
		}
		switch (touchedCushion)
		{
			case 1:
			case 2:
				ballRect[0] = actor.posX + (target.posX - actor.posX) * Math.abs(((ballRect[1] - actor.posY)) / (target.posY - actor.posY));
				break;
			case 3:
			case 4:
				ballRect[1] = actor.posY + (target.posY - actor.posY) * Math.abs(((ballRect[0] - actor.posX)) / (target.posX - actor.posX));
				break;
		}
		return ballRect;
	}

	//! 判断目标球是否位于 actor 和指定矩形中心之间。
	public final boolean isBetween(Ball actor, Ball target, float[] rect)
	{
		// 获取矩形的中心点。
		float[] topLeft = getCenter(rect);
		//
		if (topLeft[0] < actor.posX)
		{
			if (target.posX > actor.posX || target.posX < topLeft[0]) return false;
		}
		else if (topLeft[0] > actor.posX)
		{
			if (target.posX < actor.posX || target.posX > topLeft[0]) return false;
		}
		if (topLeft[1] < actor.posY)
		{
			if (target.posY > actor.posY || target.posY < topLeft[1]) return false;
		}
		else if (topLeft[1] > actor.posY)
		{
			if (target.posY < actor.posY || target.posY > topLeft[1]) return false;
		}
		else if (topLeft[1] == actor.posY)
		{
			if (target.posY < actor.posY - ballRadius * 2 || target.posY > topLeft[1] + ballRadius * 2) return false;
		}
		return true;
	}

	//! 获取指定矩形的中心点坐标。
	public final float[] getCenter(float[] rect)
	{
		// Returns the shared pointBuffer, so the next getCenter call overwrites an earlier result;
		// copy it if it must survive.
		pointBuffer[0] = (rect[0] + (rect[2] / 2));
		pointBuffer[1] = (rect[1] + (rect[3] / 2));
		return pointBuffer;
	}

	//! 获取指定的球到指定矩形中心的直线距离。
	public float distanceTo(Ball ball, float[] rect)
	{
		float[] ballRect = getCenter(rect);
		return Ball.length(ballRect[0] - ball.posX, ballRect[1] - ball.posY);
	}

	//! 将指定点限制在开球区内。
	public float[] clampInside(float x, float y)
	{
		// 不允许越过开球线。
		if (y < innerTop) y = innerTop;
		// 开球区半圆的圆心。
		float[] centerPoint = new float[] {tableWidth / 2, innerTop};
		// 超出半圆时，沿圆心方向把该点拉回到半圆边界上。
		float dis = Ball.length(centerPoint[0] - x, centerPoint[1] - y);
		// At scale 1, the centre is (38.5, 110.5); a point (38.5, 130) is 19.5 away, over the
		// limit of 14, so it is pulled back to (38.5, 124.5).
		if (dis > bounceLimit)
		{
			float[] viewDirection = Ball.directionBetween(centerPoint[0], centerPoint[1], x, y);
			// leftover times dis equals bounceLimit, so the point lands exactly on the semicircle.
			float leftover = (bounceLimit / dis);
			x = centerPoint[0] + (viewDirection[0] * (dis * leftover));
			y = centerPoint[1] + (viewDirection[1] * (dis * leftover));
		}
		return new float[] {x, y};
	}

	//! 绘制此桌球台上的所有球。
	public boolean paint(Graphics g, int offsetX, int offsetY)
	{
		// The offsets are stored for toScreen, and each ball's world position is divided by scale
		// back to table units before pixelScale is applied.
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		for (Enumeration e = balls.elements(); e.hasMoreElements(); )
		{
			Ball next = (Ball)e.nextElement();
			next.paint(g, offsetX + toPixels(next.posX / scale), offsetY + toPixels(next.posY / scale));
		}
		return true;
	}

	public int[] getBounds()
	{
		return null;
	}
	
	//! 根据偏移值和像素缩放值把指定的尺寸转换为屏幕坐标系尺寸。
	public final int[] toScreen(float x, float y)
	{
		int[] coords = new int[2];
		// x and y go straight through toPixels, so callers pass unscaled table units.
		coords[0] = offsetX + toPixels(x);
		coords[1] = offsetY + toPixels(y);
		return coords;
	}

	//! 根据缩放值把世界坐标系尺寸还原为未缩放的尺寸。
	public final float fromWorld(float x)
	{
		return x / scale;
	}

	//! 获取所有袋口区域。
	public float[][] getCushions()
	{
		return cushions;
	}

	// 球台中心点（未缩放）。
	public static final float[] centerSpot = new float[] {38.5f, 70.0f};

	// 上边框与球台中心之间的中点（未缩放）。
	public static final float[] upperSpot = new float[] {38.5f, 1.75f + (centerSpot[1] - 1.75f) / 2.0f};

	// 球台上部的点（未缩放）。
	public static final float[] topSpot = new float[] {38.5f, 14.5f};

	// 球台下部中间的点（未缩放）。
	public static final float[] bottomSpot = new float[] {38.5f, 110.5f};

	// 球台下部偏右的点（未缩放）。
	public static final float[] bottomRightSpot = new float[] {52.5f, 110.5f};

	// 球台下部偏左的点（未缩放）。
	public static final float[] bottomLeftSpot = new float[] {24.5f, 110.5f};

	// 球台的长度。
	public float tableHeight = 140;

	// 球台的宽度。
	public float tableWidth = 77;

	// 球台边框的厚度，用于计算库边反射线。
	public float margin = (float)1.75;

	// 开球线到球台底边的距离。
	public float cornerSize = (float)29.5;

	// 开球线的纵坐标。
	public float innerTop;

	// 球台对角线的长度。
	public float maxDistance;

	// 开球区半圆的半径。
	public float bounceLimit = 14;

	// 袋口区域的宽度。
	public float wallThickness = 7;

	// 中袋区域的高度。
	public float pocketLength = 9;

	// 世界坐标的缩放值。
	private float scale;
	
	// 球的半径。
	public float ballRadius = (float)2.5;

	//! 像素缩放值。
	private float pixelScale;

	/**
	 * These fields hold the GameCanvas arrays themselves, so changing an element shows in both
	 * places.
	 */
	private static final int tableColor[] = GameCanvas.accentColor;

	private static final int railColor[] = GameCanvas.accentColor;

	public static final int borderColor[] = GameCanvas.foregroundColor;

	//! 灰色。
	public static final int grayColor[] = new int[] {128, 128, 128};

	//! 粉色。
	public static final int pinkColor[] = new int[] {255, 128, 182};

	//! 蓝色。
	public static final int blueColor[] = new int[] {0, 90, 255};

	//! 绿色。
	public static final int greenColor[] = new int[] {0, 128, 32};

	//! 棕色。
	public static final int brownColor[] = new int[] {118, 50, 17};

	public static final int highlightColor[] = GameCanvas.accentColor;

	public static final int shadowColor[] = GameCanvas.shadowColor;

	// 袋口区域（x、y、宽、高）。
	private float[][] cushions = new float[6][4];

	// 此桌球台的所有球。
	private Vector balls;

	// 已落袋的球。
	private Vector pockets;

	// 本轮第一个被撞击或落袋的球。
	private Ball cueBall;

	// 当前活动的球个数。
	private int activeCount = 0;

	//! 桌球台渲染的X坐标偏移值。
	private int offsetX;

	//! 桌球台渲染的Y坐标偏移值。
	private int offsetY;

	// 用于路径探测和碰撞计算的临时球。
	private Ball probeBall;

	//! 用于碰撞计算的临时球。
	private Ball tempBall;

	// computeContactPoint 的结果缓冲区。
	private float[] resultPoint = new float[2];

	// getCenter 的结果缓冲区。
	private float[] pointBuffer = new float[2];
}
