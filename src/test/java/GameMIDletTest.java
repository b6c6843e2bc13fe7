import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class GameMIDletTest
{
	static GameMIDlet midlet;

	@BeforeClass
	public static void startEmulator() throws Exception
	{
		Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "GameMIDlet" });
		for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet); i++)
			Thread.sleep(50);
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	/** The displayable shown once the display has switched to one of the given class. */
	static Object shown(Class type) throws Exception
	{
		Display display = Display.getDisplay(midlet);
		for (int i = 0; i < 100 && !type.isInstance(display.getCurrent()); i++)
			Thread.sleep(50);
		return display.getCurrent();
	}

	static GameCanvas choose(int game) throws Exception
	{
		List menu = (List) shown(List.class);
		menu.setSelectedIndex(game, true);
		midlet.commandAction(List.SELECT_COMMAND, menu);
		return (GameCanvas) shown(GameCanvas.class);
	}

	@Test
	public void menuStartsEachGame() throws Exception
	{
		List menu = (List) shown(List.class);
		assertEquals(3, menu.size());
		String[] names = { "Pool", "Foosball", "Bowling" };
		Class[] screens = { PoolGame.class, FoosballGame.class, BowlingGame.class };
		for (int game = 0; game < 3; game++) {
			assertEquals(names[game], menu.getString(game));
			GameCanvas canvas = choose(game);
			GameScreen screen = canvas.screen;
			assertSame(screens[game], screen.getClass());
			for (int i = 0; i < 40; i++)
				canvas.step();
			screen.returnToMenu();
			assertSame(menu, shown(List.class));
		}
	}
}
