/*
 * Sets the program up on the first startApp: builds the canvas, the list of the three games with
 * its Exit command, starts the canvas's loop on its own thread and shows the list. Picking a game
 * builds its screen, picks its record slot, loads its sounds, then restores the save or starts
 * afresh before handing the screen to the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: a menu of the three games and an Exit command.
 */
public class GameMIDlet extends MIDlet implements CommandListener
{
	private Command exit = new Command("Exit", Command.EXIT, 1);
	private List menu;
	private GameCanvas canvas;

	protected void startApp()
	{
		// A later startApp, after a pause, only resumes the current screen.
		if (canvas != null) {
			try {
				if (canvas.screen != null)
					canvas.screen.onResume();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		canvas = new GameCanvas(this);
		menu = new List("Games", List.IMPLICIT, new String[] { "Pool", "Foosball", "Bowling" }, null);
		menu.addCommand(exit);
		menu.setCommandListener(this);
		new Thread(canvas).start();
		showMenu();
	}

	protected void pauseApp()
	{
		if (canvas.screen != null)
			canvas.screen.onPause();
	}

	protected void destroyApp(boolean unconditional)
	{
		canvas.stop();
		GameCanvas.audio.releaseAll();
	}

	void showMenu()
	{
		Display.getDisplay(this).setCurrent(menu);
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == exit) {
			destroyApp(true);
			notifyDestroyed();
			return;
		}
		int game = menu.getSelectedIndex();
		GameScreen screen = game == 0 ? new PoolGame(canvas) : game == 1 ? new FoosballGame(canvas) : new BowlingGame(canvas);
		// Set before openInput, whose record read uses this slot: game 0 reads record 1.
		canvas.saveSlot = game + 1;
		screen.loadSounds();
		try {
			if (screen.openInput() != null)
				screen.loadState();
			else
				screen.startGame();
		} catch (Exception e) {
			e.printStackTrace();
			// A save that fails to load starts a new game instead.
			screen.startGame();
		}
		// Set only after loading, so the loop thread never ticks or paints a half-loaded screen.
		canvas.screen = screen;
		Display.getDisplay(this).setCurrent(canvas);
	}
}
