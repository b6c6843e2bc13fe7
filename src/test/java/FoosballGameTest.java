/*
 * Plays foosball on the emulated phone, mostly through Game, a FoosballGame that records the ball
 * sprite, how far it moves each tick and every label text. start() builds a match from the menu
 * and an optional five-int save; put() and the hold field place the ball, and saved() reads the
 * save back to check goals, score and level. Ticks run only when a test calls Phone, so each
 * assertion sees the state after an exact number of steps.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FoosballGameTest
{
	/** FoosballGame with its ball and its messages in sight; hold, when set, puts the ball there once it has moved. */
	static class Game extends FoosballGame
	{
		/**
		 * The sprite of id 1 with no homePos, caught on its first update; null until a tick has
		 * run.
		 */
		Sprite ball;
		int[] hold;
		int[] moved = new int[2];
		Vector shown = new Vector();
		private int[] from = new int[2];

		Game(GameCanvas canvas)
		{
			super(canvas);
		}

		/**
		 * Sprite.tick calls this before the effects and onSpriteMoved after them, so from and
		 * moved span exactly one tick's step.
		 */
		public boolean onSpriteUpdate(Sprite s)
		{
			if (s.getId() == 1 && s.homePos == null) {
				ball = s;
				from = new int[] { s.pos[0], s.pos[1] };
			}
			return true;
		}

		public boolean onSpriteMoved(Sprite s)
		{
			if (s == ball) {
				moved = new int[] { s.pos[0] - from[0], s.pos[1] - from[1] };
				if (hold != null) {
					// Overwriting pos after the effects pins the ball while its effects still run
					// each tick, so a kick's speed keeps changing.
					s.pos[0] = hold[0];
					s.pos[1] = hold[1];
				}
			}
			return true;
		}

		public Sprite createLabel(String text, short id, int style)
		{
			shown.addElement(text);
			return super.createLabel(text, id, style);
		}
	}

	/** Between the rows, where no rod reaches the ball. */
	static final int[] AWAY = { 120, 138 };

	/** Foosball chosen from the menu, then played on by a Game from the given save (or a new match), first message dismissed. */
	static Game start(int[] save) throws Exception
	{
		Phone.midlet();
		Phone.reset();
		GameCanvas canvas = Phone.choose(1);
		// The menu's own screen is replaced on the same canvas; canvas.screen is set only once
		// this Game is started or loaded.
		Game game = new Game(canvas);
		game.loadSounds();
		if (save == null) {
			game.startGame();
		} else {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			// Four bytes each, the layout saved() reads back.
			for (int i = 0; i < save.length; i++)
				data.writeInt(save[i]);
			canvas.writeRecord(GameCanvas.SAVES, bytes.toByteArray());
			game.loadState();
		}
		canvas.screen = game;
		Phone.press(canvas, Canvas.KEY_NUM0);
		return game;
	}

	/** The save: rounds won, the computer's goals, yours, the score, the side that scored last (1 the computer). */
	static int[] saved(GameCanvas canvas) throws Exception
	{
		DataInputStream data = new DataInputStream(new ByteArrayInputStream(canvas.readRecord(GameCanvas.SAVES)));
		int[] save = new int[5];
		for (int i = 0; i < 5; i++)
			save[i] = data.readInt();
		return save;
	}

	/** The ball put at (x, y) before the next tick moves it. */
	static void put(Game game, int x, int y)
	{
		game.ball.pos[0] = x;
		game.ball.pos[1] = y;
		Phone.ticks(game.engine, 1);
	}

	@Test
	public void rodsMoveAndKickFromTheMenu() throws Exception
	{
		Phone.midlet();
		Phone.reset();
		final GameCanvas canvas = Phone.choose(1);
		FoosballGame game = (FoosballGame) canvas.screen;
		final Vector heard = new Vector();
		final AudioService audio = GameCanvas.audio;
		// Sounds are recorded by id instead of played; the other calls pass through, and the
		// finally block restores the real service for later tests.
		GameCanvas.audio = new AudioService() {
			public int addSource(byte[] source, int type) { return audio.addSource(source, type); }
			public void play(int id, int loops) { heard.addElement(new Integer(id)); }
			public void releaseAll() { audio.releaseAll(); }
			public int getMaxPlayers() { return audio.getMaxPlayers(); }
		};
		try {
			Phone.press(canvas, Canvas.KEY_NUM0); // "First one to five goals wins!"
			Image shot = Image.createImage(GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
			canvas.paint(shot.getGraphics());
			int[] bar = new int[1], pitch = new int[1];
			shot.getRGB(bar, 0, 1, FoosballGame.scoreBarX, FoosballGame.scoreBarY + game.screenOffset[1], 1, 1);
			shot.getRGB(pitch, 0, 1, FoosballGame.scoreBarX - 10, FoosballGame.scoreBarY + game.screenOffset[1], 1, 1);
			assertTrue(bar[0] != pitch[0]); // the score bar is drawn over the pitch
			Sprite[][] rows = game.getRows(0);
			int x = rows[1][0].pos[0];
			Phone.press(canvas, Canvas.KEY_NUM7);
			assertEquals(x - FoosballGame.kickStep, rows[1][0].pos[0]);
			x = rows[2][1].pos[0];
			Phone.press(canvas, canvas.getKeyCode(Canvas.RIGHT)); // the row nearest the ball, where the ball starts
			assertEquals(x + FoosballGame.kickStep, rows[2][1].pos[0]);
			assertTrue(heard.isEmpty());
			Phone.press(canvas, canvas.getKeyCode(Canvas.FIRE));
			assertTrue(heard.contains(new Integer(canvas.loadSound("thwump"))));
			assertTrue(rows[2][1].hasFlag(512));
			// Flag 512 marks a kicking rod; press already ran one tick, so seven more make the
			// eight.
			Phone.ticks(canvas, 7); // the kick's eight frames end in onAnimationEnd
			assertFalse(rows[2][1].hasFlag(512));
		} finally {
			GameCanvas.audio = audio;
		}
	}

	@Test
	public void ballAtTheGoalLineIsKickedBackScoresOrBounces() throws Exception
	{
		Game game = start(null);
		// The ball's lowest y at this goal line: at (40, 10), beside the mouth, it is put back on
		// it instead of scoring.
		int top = FoosballGame.leftLimit + FoosballGame.ballSize;
		put(game, 40, 10); // beside the goal mouth
		assertNotNull(game.ball.parent);
		assertEquals(top, game.ball.pos[1]);

		game.selectRod(1, 0); // the computer's keeper kicks
		put(game, 120, 15);
		Phone.ticks(game.engine, 2);
		assertNotNull(game.ball.parent);
		assertTrue(game.ball.pos[1] > top);

		// With the keeper 100 away the mouth is open, so the ball leaves in the same tick; the
		// save then shows one goal for the player, 100 points and the player as last scorer.
		game.shiftRow(1, 0, 100); // the keeper steps aside
		Sprite ball = game.ball;
		put(game, 100, 10);
		assertNull(ball.parent);
		Phone.ticks(game.engine, 50);
		assertEquals("Score so far: 100", game.shown.lastElement());
		assertArrayEquals(new int[] { 0, 0, 1, 100, 0 }, saved(game.engine));
	}

	@Test
	public void slowBallRollsOnUntilARodStopsIt() throws Exception
	{
		Game game = start(null);
		Phone.press(game.engine, game.engine.getKeyCode(Canvas.FIRE));
		// Held where no rod reaches, the ball is still moving after 150 ticks.
		game.hold = AWAY;
		Phone.ticks(game.engine, 150); // friction slows the kick down to 1 and no further
		assertTrue(game.moved[0] != 0 || game.moved[1] != 0);
		Sprite rod = game.getRows(0)[1][0];
		// One tick beside the rod, then free: ten ticks later it rests at the rod's x, 9 less than
		// its y.
		game.hold = new int[] { rod.pos[0] + 10, rod.pos[1] - 10 };
		Phone.ticks(game.engine, 1);
		game.hold = null;
		Phone.ticks(game.engine, 10);
		assertEquals(rod.pos[0], game.ball.pos[0]);
		assertEquals(rod.pos[1] - 9, game.ball.pos[1]);
	}

	@Test
	public void sameRodTurnsTheBallFourTimesInARowAtMost() throws Exception
	{
		Game game = start(null);
		Phone.press(game.engine, game.engine.getKeyCode(Canvas.FIRE));
		Sprite rod = game.getRows(0)[1][0];
		for (int hit = 1; hit <= 5; hit++) {
			// The ball goes 14 either side of the rod in turn; a turn counts when the next tick
			// moves it away from the rod in x, true for hits 1 to 4 and false for the fifth.
			int side = hit % 2 == 1 ? 1 : -1;
			game.hold = new int[] { rod.pos[0] + side * 14, rod.pos[1] - 4 };
			Phone.ticks(game.engine, 1);
			game.hold = AWAY;
			Phone.ticks(game.engine, 1);
			assertEquals("hit " + hit, hit <= 4, game.moved[0] * side > 0);
		}
	}

	@Test
	public void fifthGoalEndsTheMatch() throws Exception
	{
		// The player's fourth goal is already saved, so this goal wins the round: the next level
		// saves 1 round won, goals reset and 900 points.
		Game game = start(new int[] { 0, 0, 4, 300, 1 });
		game.shiftRow(1, 0, 100);
		put(game, 100, 10);
		Phone.ticks(game.engine, 50);
		Phone.press(game.engine, Canvas.KEY_NUM0);
		Phone.press(game.engine, Canvas.KEY_NUM0);
		assertEquals("[Score so far: 300, You Win!, Level Up, Score so far: 900]", game.shown.toString());
		assertArrayEquals(new int[] { 1, 0, 0, 900, 0 }, saved(game.engine));
	}

	@Test
	public void lostMatchEndsAndLeavesNoSave() throws Exception
	{
		Game game = start(new int[] { 0, 4, 0, 300, 1 });
		// The player's keeper (side 0) steps aside and y 270 is the player's goal, giving the
		// computer its fifth.
		game.shiftRow(0, 0, 100);
		put(game, 100, 270);
		Phone.ticks(game.engine, 50);
		for (int i = 0; i < 4; i++)
			Phone.press(game.engine, Canvas.KEY_NUM0);
		assertEquals("[Score so far: 300, I Win!, Game Over, Final Score: 300, New High Score!]", game.shown.toString());
		assertNull(game.engine.screen);
		// The 300 just entered is refused when submitted again, and no save remains to open.
		assertFalse(game.engine.submitScore(300));
		assertNull(game.openInput());
	}

	@Test
	public void computerChoosesTheRowNearestTheBallAgainAfterTheThreshold() throws Exception
	{
		Game game = start(null);
		Phone.press(game.engine, game.engine.getKeyCode(Canvas.FIRE));
		game.hold = AWAY;
		Phone.ticks(game.engine, 100); // more than the threshold's ten ticks of play: row 2 chosen
		Sprite keeper = game.getRows(1)[0][0];
		int x = keeper.pos[0];
		// The computer's keeper must change x within 100 ticks for a ball held 8 below it.
		game.hold = new int[] { 60, keeper.pos[1] + 8 };
		Phone.ticks(game.engine, 100);
		assertTrue(keeper.pos[0] != x);
	}

	@Test
	public void computerKicksEveryBallItTouchesAfterEnoughLevels() throws Exception
	{
		// Twenty rounds won; the eight ticks at AWAY let each kick end before the next touch.
		Game game = start(new int[] { 20, 0, 0, 0, 1 });
		Sprite rod = game.getRows(1)[2][1];
		for (int i = 0; i < 20; i++) {
			game.hold = new int[] { rod.pos[0], rod.pos[1] + 8 };
			Phone.ticks(game.engine, 1);
			assertTrue(rod.hasFlag(512));
			game.hold = AWAY;
			Phone.ticks(game.engine, 8);
		}
	}

	@Test
	public void leftMatchResumesAtItsScoreAndLevel() throws Exception
	{
		Game game = start(new int[] { 2, 1, 3, 350, 1 });
		game.shiftRow(1, 0, 100);
		put(game, 100, 10);
		Phone.ticks(game.engine, 50);
		// The goal adds 100, as at level 0, and makes the player last scorer.
		assertArrayEquals(new int[] { 2, 1, 4, 450, 0 }, saved(game.engine));
		game.returnToMenu();
		assertTrue(Phone.choose(1).screen instanceof FoosballGame);
		// saved again by the resumed match, its two levels replayed
		assertArrayEquals(new int[] { 2, 1, 4, 450, 0 }, saved(game.engine));
	}
}
