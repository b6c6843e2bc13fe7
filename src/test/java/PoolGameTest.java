import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PoolGameTest
{
	private static final int FIRE = -5, LEFT = -3;
	/** Ball types. */
	private static final int SOLID = 0, STRIPE = 1, BLACK = 2, CUE = 3;
	/** The numbers of a save (see save()). */
	private static final int BALLS = 0, AI = 1, HUMAN = 2, SHOTS = 3, TURN = 4, STRIPES_IN = 6, STATE = 7, SCORE = 8, RACKS = 9, LEVEL = 10;
	/** The saved states: the computer's go, the player's go. */
	private static final int MY_GO = 16, YOUR_GO = 17;

	@Test
	public void breakIsPlayedFromTheMenu() throws Exception
	{
		Phone.midlet();
		Phone.reset();
		GameCanvas canvas = Phone.choose(0);
		assertSame(PoolGame.class, canvas.screen.getClass());
		int[] saved = breakRack(canvas, null);
		assertTrue(saved[STATE] >= MY_GO && saved[STATE] <= 18);
		// the rack is broken: not every ball is on its spot any more
		float[][] balls = balls(canvas);
		int onSpot = 0;
		for (int i = 0; i < balls.length; i++)
			for (int row = 0; row < 5; row++)
				for (int col = 0; col <= row; col++)
					if (Math.abs(balls[i][0] - (38.5F - 2.75F * row + 5.5F * col)) < 0.01F
						&& Math.abs(balls[i][1] - (BilliardTable.upperSpot[1] - 5.5F * row)) < 0.01F)
						onSpot++;
		assertTrue(onSpot < 15);
	}

	@Test
	public void firstBallPottedGivesTheShooterItsGroup() throws Exception
	{
		// The player pots a stripe into the top left pocket, scores and plays on.
		GameCanvas canvas = resume(new float[][] { { 20, 20, CUE }, { 12, 12, STRIPE }, { 50, 100, SOLID }, { 30, 100, STRIPE },
			{ 60, 120, BLACK } }, -1, -1, YOUR_GO);
		byte[] before = record(canvas);
		strike(canvas, 0, 8);
		int[] saved = next(canvas, before);
		assertEquals(STRIPE, saved[HUMAN]);
		assertEquals(SOLID, saved[AI]);
		assertEquals(YOUR_GO, saved[STATE]);
		assertEquals(10, saved[SCORE]);
		// The computer pots a stripe and plays on.
		canvas = resume(new float[][] { { 20, 20, CUE }, { 12, 12, STRIPE }, { 50, 100, STRIPE }, { 60, 120, BLACK } }, -1, -1, MY_GO);
		saved = next(canvas, record(canvas));
		assertEquals(STRIPE, saved[AI]);
		assertEquals(SOLID, saved[HUMAN]);
		assertEquals(MY_GO, saved[STATE]);
	}

	@Test
	public void foulsGiveTheComputerTwoShots() throws Exception
	{
		// The player is on solids. Holding LEFT 36 ticks turns the cue half round, from the solid it
		// aims at to the pocket behind the cue ball.
		float[][] cueBallPotted = { { 20, 20, CUE }, { 28, 28, SOLID }, { 50, 100, STRIPE }, { 60, 120, BLACK } };
		float[][] stripePotted = { { 36, 36, CUE }, { 24, 24, SOLID }, { 12, 12, STRIPE }, { 50, 100, STRIPE }, { 60, 120, BLACK } };
		float[][] stripeHitFirst = { { 30, 120, CUE }, { 30, 105, STRIPE }, { 30, 90, SOLID }, { 60, 20, BLACK } };
		float[][][] layouts = { cueBallPotted, stripePotted, cueBallPotted, stripeHitFirst };
		String[] fouls = { "cue ball pocketed", "wrong colour pocketed", "no contact ball", "wrong contact ball" };
		// ticks LEFT is held, ticks the gauge runs: for no contact it falls back to 0 and strikes
		int[][] shots = { { 36, 8 }, { 0, 14 }, { 0, 60 }, { 0, 2 } };
		for (int i = 0; i < layouts.length; i++) {
			GameCanvas canvas = resume(layouts[i], STRIPE, SOLID, YOUR_GO);
			byte[] before = record(canvas);
			strike(canvas, shots[i][0], shots[i][1]);
			int[] saved = next(canvas, before);
			assertEquals(fouls[i], 2, saved[TURN]);
			assertEquals(fouls[i], 2, saved[SHOTS]);
			assertEquals(fouls[i], MY_GO, saved[STATE]);
			if (i == 0) {
				// the potted cue ball is back on its spot for the computer
				float[] cue = balls(canvas)[0];
				assertEquals(CUE, (int) cue[2]);
				assertEquals(38.5F, cue[0], 0.01F);
				assertEquals(117.5F, cue[1], 0.01F);
			}
		}
	}

	@Test
	public void blackPottedEarlyLosesTheMatch() throws Exception
	{
		GameCanvas canvas = resume(new float[][] { { 20, 20, CUE }, { 28, 28, SOLID }, { 12, 12, BLACK }, { 50, 100, STRIPE } },
			STRIPE, SOLID, YOUR_GO);
		GameScreen match = canvas.screen;
		strike(canvas, 36, 8);
		Phone.press(canvas, FIRE); // "FOUL - black pocketed", then "I win!" drops the save
		assertNull(save(canvas));
		Phone.press(canvas, FIRE); // "Game Over"
		Phone.press(canvas, FIRE); // "New High Score!"
		assertSame(match, canvas.screen);
		Phone.press(canvas, FIRE);
		assertNull(canvas.screen);
		assertNotSame(match, Phone.choose(0).screen);
		assertNull(save(canvas));
	}

	@Test
	public void blackPottedLastWinsAndRacksAgainHarder() throws Exception
	{
		GameCanvas canvas = resume(new float[][] { { 20, 20, CUE }, { 12, 12, BLACK }, { 50, 100, STRIPE } }, STRIPE, BLACK, YOUR_GO);
		byte[] before = record(canvas);
		strike(canvas, 0, 8);
		Phone.press(canvas, FIRE); // "You win!"
		Phone.press(canvas, FIRE); // "Let's play again..."
		assertTrue(Arrays.equals(before, record(canvas)));
		assertEquals(0.9F, PoolGame.ballSpeed, 0.001F);
		int[] saved = breakRack(canvas, before);
		assertTrue(saved[BALLS] > 3);
		assertEquals(1, saved[RACKS]);
		assertTrue(saved[SCORE] >= 50);
	}

	@Test
	public void matchLeftIsResumed() throws Exception
	{
		float[][] balls = { { 30, 30, CUE }, { 15, 15, STRIPE }, { 60, 30, STRIPE }, { 20, 60, SOLID }, { 50, 90, SOLID }, { 60, 110, BLACK } };
		GameCanvas canvas = resume(balls, new int[] { STRIPE, SOLID, 1, 2, 5, 4, MY_GO, 40, 3, 3 }, 0.7F);
		byte[] before = record(canvas);
		canvas.screen.returnToMenu();
		assertTrue(Arrays.equals(before, record(canvas)));
		Phone.choose(0);
		assertEquals(3, PoolGame.aiDifficulty);
		int[] saved = next(canvas, before); // the computer pots the stripe in the corner and plays on
		assertEquals(STRIPE, saved[AI]);
		assertEquals(SOLID, saved[HUMAN]);
		assertEquals(MY_GO, saved[STATE]);
		assertEquals(balls.length - 1, saved[BALLS]);
		assertEquals(5, saved[STRIPES_IN]);
		assertEquals(40, saved[SCORE]);
		assertEquals(3, saved[RACKS]);
		assertEquals(3, saved[LEVEL]);
	}

	@Test
	public void computerPlaysOffACushionRoundABlockingBall() throws Exception
	{
		// No pot and no straight line to its solid: the computer strikes off a cushion and hits the
		// solid first, so the player gets one shot, not two.
		GameCanvas canvas = resume(new float[][] { { 26, 64, CUE }, { 66, 25, SOLID }, { 68, 35, STRIPE }, { 53, 36, BLACK } },
			SOLID, STRIPE, MY_GO);
		int[] saved = next(canvas, record(canvas));
		assertEquals(1, saved[TURN]);
		assertEquals(1, saved[SHOTS]);
	}

	@Test
	public void ballsDropIntoTheCornerAndSidePockets()
	{
		float[][] shots = { { 20, 20, -1, -1 }, { 38.5F, 70, -1, 0 }, { 60, 120, 1, 1 }, { 38.5F, 70, 1, 0 } };
		for (int i = 0; i < shots.length; i++) {
			BilliardTable table = new BilliardTable(1);
			Ball ball = add(table, shots[i][0], shots[i][1], SOLID);
			table.clearPockets();
			float[] d = Ball.normalize(new float[] { shots[i][2], shots[i][3] });
			table.kickBall(ball, d[0], d[1], 3);
			roll(table);
			assertFalse(ball.visible);
			// in the pocket it was sent to, not one it reached after a cushion
			assertTrue((ball.posX - shots[i][0]) * d[0] + (ball.posY - shots[i][1]) * d[1] > 20);
			assertEquals(1, table.getPockets().size());
			assertSame(ball, table.getContactBall());
		}
	}

	@Test
	public void ballsBounceOffTheCushions()
	{
		float[][] shots = { { 38.5F, 40, -1, 0 }, { 38.5F, 70, 0, -1 } };
		for (int i = 0; i < shots.length; i++) {
			BilliardTable table = new BilliardTable(1);
			Ball ball = add(table, shots[i][0], shots[i][1], SOLID);
			table.kickBall(ball, shots[i][2], shots[i][3], 3);
			float least = 100;
			for (int t = 0; t < 1000 && table.getActiveCount() > 0; t++) {
				table.updatePhysics();
				least = Math.min(least, ball.posX * -shots[i][2] + ball.posY * -shots[i][3]);
			}
			assertEquals(table.margin + table.ballRadius, least, 0.001F); // the cushion stopped it
			assertTrue(ball.visible);
			assertTrue(ball.posX * -shots[i][2] + ball.posY * -shots[i][3] > least + 20); // and it rolled back
		}
	}

	@Test
	public void aBallStruckFullTakesOnTheSpeed()
	{
		BilliardTable table = new BilliardTable(1);
		Ball cue = add(table, 38.5F, 100, CUE);
		Ball object = add(table, 38.5F, 60, SOLID);
		table.clearPockets();
		table.kickBall(cue, 0, -1, 4);
		for (int t = 0; t < 12; t++)
			table.updatePhysics();
		assertSame(object, table.getContactBall());
		assertEquals(65, cue.posY, 0.001F); // stopped where it met the object ball
		assertFalse(cue.inPlay);
		assertTrue(object.inPlay && object.posY < 55);
		assertEquals(38.5F, object.posX, 0.001F);
	}

	@Test
	public void theComputersCutShotIsAsStrongOnATableOfAnyScale()
	{
		float[] speeds = new float[2];
		for (int i = 0; i < speeds.length; i++) {
			BilliardTable table = new BilliardTable(i + 1);
			Ball cue = add(table, 38.5F, 100, CUE);
			Ball object = add(table, 30, 60, SOLID);
			table.tryShot(0, cue, object, table.toWorld(2), table.toWorld(2), 3);
			speeds[i] = cue.speed;
		}
		assertTrue(speeds[0] > 3.5F); // the cut adds to the shot
		assertEquals(2 * speeds[0], speeds[1], 0.01F);
	}

	/** Breaks a rack, whichever side breaks, until the balls stop and the save changes from before. */
	private static int[] breakRack(GameCanvas canvas, byte[] before) throws Exception
	{
		// After "me to break" the computer strikes; the keys below then fall while the balls roll.
		Phone.press(canvas, FIRE); // "you to break"
		Phone.press(canvas, FIRE); // "position cue ball"
		hold(canvas, LEFT, 3); // moves the cue ball in the D
		Phone.press(canvas, FIRE); // places it: the cue points at the nearest ball
		Phone.press(canvas, Canvas.KEY_STAR); // turns it 0.2 degrees
		canvas.paint(Image.createImage(240, 320).getGraphics()); // the cue line, through the turn label
		Phone.press(canvas, FIRE); // the gauge
		Phone.ticks(canvas, 10);
		Phone.press(canvas, FIRE); // strikes
		return next(canvas, before);
	}

	/** Takes the player's go: turns the cue holding LEFT, runs the gauge, strikes, lets the balls roll. */
	private static void strike(GameCanvas canvas, int turnTicks, int gaugeTicks)
	{
		Phone.press(canvas, FIRE); // "your go": the cue points at the nearest ball of the group
		hold(canvas, LEFT, turnTicks);
		Phone.press(canvas, FIRE);
		Phone.ticks(canvas, gaugeTicks);
		Phone.press(canvas, FIRE);
		Phone.ticks(canvas, 300);
	}

	/** Dismisses messages and runs ticks until the save differs from before; gives its numbers. */
	private static int[] next(GameCanvas canvas, byte[] before) throws Exception
	{
		for (int i = 0; i < 40; i++) {
			byte[] now = record(canvas);
			if (now != null && now.length > 0 && !Arrays.equals(now, before))
				return save(canvas);
			Phone.press(canvas, FIRE);
			Phone.ticks(canvas, 20);
		}
		fail("no change of turn");
		return null;
	}

	private static void hold(GameCanvas canvas, int key, int ticks)
	{
		canvas.keyPressed(key);
		Phone.ticks(canvas, ticks);
		canvas.keyReleased(key);
	}

	/** Leaves the game and chooses Pool again with a save of the player's or the computer's go. */
	private static GameCanvas resume(float[][] balls, int aiGroup, int humanGroup, int state) throws Exception
	{
		return resume(balls, new int[] { aiGroup, humanGroup, 1, state == MY_GO ? 2 : 1, 0, 0, state, 0, 0, 4 }, 1.0F);
	}

	/**
	 * Leaves the game and chooses Pool again with a save: the balls ({x, y, type}), then aiGroup,
	 * humanGroup, shots left, turnPlayer, solids and stripes pocketed, state, score, racks won,
	 * aiDifficulty, and ballSpeed.
	 */
	private static GameCanvas resume(float[][] balls, int[] numbers, float ballSpeed) throws Exception
	{
		Phone.midlet();
		Phone.reset();
		GameCanvas canvas = Phone.choose(0); // the canvas, known once a game is chosen
		Phone.reset();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(balls.length);
		for (int i = 0; i < balls.length; i++) {
			out.writeFloat(balls[i][0]);
			out.writeFloat(balls[i][1]);
			out.writeByte((int) balls[i][2]);
		}
		for (int i = 0; i < numbers.length; i++)
			out.writeInt(numbers[i]);
		out.writeFloat(ballSpeed);
		canvas.saveSlot = 1;
		canvas.writeRecord(GameCanvas.SAVES, bytes.toByteArray());
		return Phone.choose(0);
	}

	/** The save's ball count, then its numbers as resume() takes them; null when there is no save. */
	private static int[] save(GameCanvas canvas) throws Exception
	{
		DataInputStream in = input(canvas);
		if (in == null)
			return null;
		int[] numbers = new int[11];
		numbers[0] = in.readInt();
		in.skip(numbers[0] * 9);
		for (int i = 1; i < numbers.length; i++)
			numbers[i] = in.readInt();
		return numbers;
	}

	/** The saved balls, {x, y, type} each. */
	private static float[][] balls(GameCanvas canvas) throws Exception
	{
		DataInputStream in = input(canvas);
		float[][] balls = new float[in.readInt()][];
		for (int i = 0; i < balls.length; i++)
			balls[i] = new float[] { in.readFloat(), in.readFloat(), in.readByte() };
		return balls;
	}

	private static byte[] record(GameCanvas canvas)
	{
		canvas.saveSlot = 1;
		return canvas.readRecord(GameCanvas.SAVES);
	}

	private static DataInputStream input(GameCanvas canvas)
	{
		byte[] data = record(canvas);
		return data == null || data.length == 0 ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	private static Ball add(BilliardTable table, float x, float y, int type)
	{
		Ball ball = new Ball(table, x, y, null, (byte) type);
		table.addBall(ball);
		return ball;
	}

	private static void roll(BilliardTable table)
	{
		for (int t = 0; t < 1000 && table.getActiveCount() > 0; t++)
			table.updatePhysics();
	}
}
