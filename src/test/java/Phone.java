import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The program started once in MicroEmulator without a window. The canvas's own loop is stopped,
 * so that the tests run its ticks themselves.
 */
public class Phone
{
	private static GameMIDlet midlet;
	private static GameCanvas canvas;

	public static synchronized GameMIDlet midlet() throws Exception
	{
		if (midlet == null) {
			Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "GameMIDlet" });
			for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet); i++)
				Thread.sleep(50);
			midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	/** The displayable shown once the display has switched to one of the given class. */
	public static Object shown(Class type) throws Exception
	{
		Display display = Display.getDisplay(midlet());
		for (int i = 0; i < 100 && !type.isInstance(display.getCurrent()); i++)
			Thread.sleep(50);
		return display.getCurrent();
	}

	/** Chooses a game in the menu (0 pool, 1 foosball, 2 bowling) and gives the canvas. */
	public static GameCanvas choose(int game) throws Exception
	{
		List menu = (List) shown(List.class);
		menu.setSelectedIndex(game, true);
		midlet.commandAction(List.SELECT_COMMAND, menu);
		GameCanvas shownCanvas = (GameCanvas) shown(GameCanvas.class);
		if (canvas == null) {
			canvas = shownCanvas;
			canvas.stop();
			Thread.sleep(200);
		}
		return canvas;
	}

	/** Leaves the game shown, if any, and drops the saves and scores of every game. */
	public static void reset() throws Exception
	{
		if (canvas != null && canvas.screen != null)
			canvas.screen.returnToMenu();
		for (int slot = 1; slot <= 3; slot++) {
			if (canvas != null) {
				canvas.saveSlot = slot;
				canvas.writeRecord(GameCanvas.SAVES, new byte[0]);
				canvas.writeRecord(GameCanvas.SCORES, new byte[0]);
			}
		}
		shown(List.class);
	}

	public static void ticks(GameCanvas canvas, int n)
	{
		for (int i = 0; i < n; i++)
			canvas.step();
	}

	/** Presses and releases a key, with a tick between. */
	public static void press(GameCanvas canvas, int keyCode)
	{
		canvas.keyPressed(keyCode);
		canvas.step();
		canvas.keyReleased(keyCode);
	}
}
