/*
 * Checks the three-entry menu: each name, in order, starts its own screen class on the shared
 * canvas, which runs 40 ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class GameMIDletTest
{
	@Test
	public void menuStartsEachGame() throws Exception
	{
		Phone.midlet();
		Phone.reset();
		List menu = (List) Phone.shown(List.class);
		assertEquals(3, menu.size());
		String[] names = { "Pool", "Foosball", "Bowling" };
		Class[] screens = { PoolGame.class, FoosballGame.class, BowlingGame.class };
		for (int game = 0; game < 3; game++) {
			assertEquals(names[game], menu.getString(game));
			GameCanvas canvas = Phone.choose(game);
			GameScreen screen = canvas.screen;
			assertSame(screens[game], screen.getClass());
			Phone.ticks(canvas, 40);
			// Leaving must show the very same List again, not a new menu.
			screen.returnToMenu();
			assertSame(menu, Phone.shown(List.class));
		}
	}
}
