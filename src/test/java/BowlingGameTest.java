import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Bowling as the menu starts it. The game keeps its state in private fields, so the tests read
 * them, and knock pins down, through reflection.
 */
public class BowlingGameTest
{
	private static final String SPLIT_COMMENTS = "that wasn't very clever was it!|you've done the splits!|"
		+ "you're not supposed to do that!|a tricky split!|oh dear, right down the middle!|that split's gonna get ya!|";

	private GameCanvas canvas;
	private GameScreen game;

	private Object field(String name) throws Exception
	{
		Field f = game.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game);
	}

	/** Starts bowling from the menu and reads the "frame 1" message away. */
	private String start() throws Exception
	{
		Phone.midlet();
		Phone.reset();
		canvas = Phone.choose(2);
		game = canvas.screen;
		return nextBall();
	}

	/** Starts the other version of the bowling screen in the menu's bowling's place. */
	private String startBowlingScreen() throws Exception
	{
		start();
		game.returnToMenu();
		game = new BowlingScreen(canvas);
		game.loadSounds();
		game.startGame();
		canvas.screen = game;
		return nextBall();
	}

	/**
	 * Runs ticks, pressing FIRE on each message shown, until a ball waits to be placed or the game
	 * is over; gives the messages shown, each followed by "|".
	 */
	private String nextBall() throws Exception
	{
		String shown = "";
		for (int i = 0; i < 2000 && canvas.screen == game && game.screenState != 3; i++) {
			Phone.ticks(canvas, 1);
			if (game.screenState == 18) {
				String[] messages = (String[]) field("messages");
				Object index = field(game instanceof BowlingGame ? "messageIndex" : "bannerIndex");
				shown += messages[((Integer) index).intValue()] + "|";
				Phone.press(canvas, canvas.getKeyCode(Canvas.FIRE));
			}
		}
		return shown;
	}

	private void hold(int action, int ticks)
	{
		int key = canvas.getKeyCode(action);
		canvas.keyPressed(key);
		Phone.ticks(canvas, ticks);
		canvas.keyReleased(key);
	}

	/** Waits the given ticks, then stops the bar with FIRE and lets it blink out. */
	private void stopAfter(int ticks, int nextState)
	{
		Phone.ticks(canvas, ticks);
		Phone.press(canvas, canvas.getKeyCode(Canvas.FIRE));
		assertEquals(6, game.screenState);
		for (int i = 0; i < 100 && game.screenState != nextState; i++)
			Phone.ticks(canvas, 1);
	}

	/** Knocks down the given number of standing pins, head pin first, and ends the ball. */
	private String bowl(int down) throws Exception
	{
		int[][] pins = (int[][]) field("pinPositions");
		for (int i = 9; i >= 0 && down > 0; i--) {
			if (pins[i] != null) {
				pins[i] = null;
				down--;
			}
		}
		Sprite ball = new Sprite();
		ball.setId((short) 8);
		game.onSpriteEvent(ball);
		return nextBall();
	}

	/** Plays a game of gutter balls up to frame 8, then the given balls to the end of the game. */
	private String playFromFrame8(int[] balls) throws Exception
	{
		start();
		for (int ball = 0; ball < 14; ball++)
			bowl(0);
		String shown = null;
		for (int ball = 0; ball < balls.length; ball++)
			shown = bowl(balls[ball]);
		assertEquals(null, canvas.screen);
		return shown;
	}

	private void assertScores(int[] frames, int total) throws Exception
	{
		int[] scores = (int[]) field("frameScores");
		assertEquals(java.util.Arrays.toString(frames), java.util.Arrays.toString(scores));
		assertEquals(total, ((Integer) field("totalScore")).intValue());
	}

	@Test
	public void aBallIsPlacedAimedRolledAndScored() throws Exception
	{
		assertEquals("frame 1|", start());
		assertTrue(((Sprite) field("pinSprite")).zOrder > ((Sprite) field("scoreBoard")).zOrder);
		Sprite ball = (Sprite) field("ballSprite");
		hold(Canvas.LEFT, 3);
		assertEquals(-3, ball.pos[0]);
		hold(Canvas.RIGHT, 3);
		assertEquals(0, ball.pos[0]);
		Phone.press(canvas, canvas.getKeyCode(Canvas.FIRE));
		assertEquals(5, game.screenState);
		stopAfter(20, 4);
		stopAfter(0, 12);
		stopAfter(16, 7);
		for (int i = 0; i < 1000 && game.screenState == 7; i++)
			Phone.ticks(canvas, 1);
		assertEquals(10, ((Integer) field("state")).intValue());
		int down = 0;
		int[][] pins = (int[][]) field("pinPositions");
		for (int i = 0; i < 10; i++)
			down += pins[i] == null ? 1 : 0;
		assertTrue(down > 0 && down < 10);
		String shown = nextBall();
		assertTrue(shown, shown.startsWith(down + " down|"));
		assertEquals(down, ((int[]) field("rolls"))[0]);
		assertEquals(2, ((Integer) field("rollNumber")).intValue());
	}

	@Test
	public void framesScoreStrikesDoublesSparesAndOpenFrames() throws Exception
	{
		start();
		assertTrue(bowl(10).startsWith("you bowled a strike!|"));
		assertTrue(bowl(10).startsWith("you rolled a double!|"));
		assertTrue(bowl(7).startsWith("7 down|"));
		assertTrue(bowl(2).startsWith("9 pins down|"));
		assertScores(new int[] { 27, 19, 9, 0, 0, 0, 0, 0, 0, 0 }, 55);
		bowl(0);
		String shown = bowl(10);
		assertTrue(shown, shown.startsWith("spare|"));
		bowl(5);
		assertTrue(bowl(0).startsWith("gutter ball|5 pins down|"));
		assertScores(new int[] { 27, 19, 9, 15, 5, 0, 0, 0, 0, 0 }, 75);
		int[][] pins = (int[][]) field("pinPositions");
		for (int i = 1; i < 10; i++)
			pins[i] = i == 3 ? pins[i] : null;
		shown = bowl(0);
		assertTrue(shown, shown.startsWith("8 down|") && SPLIT_COMMENTS.indexOf(shown.substring(7)) >= 0);
		for (int ball = 0; ball < 7; ball++)
			bowl(0);
		bowl(3);
		shown = bowl(4);
		assertTrue(shown, shown.endsWith("final score 90 points.|new high score!90|game over|"));
		assertEquals(null, canvas.screen);
	}

	@Test
	public void tenthFrameGivesExtraBallsAndPaysTheBonusesOwed() throws Exception
	{
		String shown = playFromFrame8(new int[] { 10, 10, 10, 10, 10 });
		assertTrue(shown, shown.startsWith("five alive!|") && shown.indexOf("down") < 0);
		assertScores(new int[] { 0, 0, 0, 0, 0, 0, 0, 30, 30, 30 }, 90);
		assertTrue(playFromFrame8(new int[] { 10, 10, 10, 4, 6 }).startsWith("spare|"));
		assertScores(new int[] { 0, 0, 0, 0, 0, 0, 0, 30, 24, 20 }, 74);
		playFromFrame8(new int[] { 0, 0, 5, 5, 3, 7, 4 });
		assertScores(new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 13, 14 }, 27);
	}

	@Test
	public void theOtherVersionScoresADoubleASpareAfterAGutterBallAndTheTenthFrame() throws Exception
	{
		assertEquals("frame 1|", startBowlingScreen());
		bowl(10);
		bowl(10);
		bowl(7);
		bowl(2);
		assertScores(new int[] { 27, 19, 9, 0, 0, 0, 0, 0, 0, 0 }, 55);
		bowl(0);
		String shown = bowl(10);
		assertTrue(shown, shown.startsWith("spare|"));
		for (int ball = 0; ball < 6; ball++)
			bowl(0);
		bowl(10);
		bowl(10);
		bowl(10);
		bowl(4);
		bowl(6);
		assertEquals(null, canvas.screen);
		assertScores(new int[] { 27, 19, 9, 10, 0, 0, 0, 30, 24, 20 }, 139);
	}
}
