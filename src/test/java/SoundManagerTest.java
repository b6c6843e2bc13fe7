/*
 * Tests sound handling: one case checks that loading a name twice on a canvas gives the same index
 * and that playing a sound records a state for it; the other feeds one WAV resource to a separate
 * manager and checks rejected format codes, that index -1 plays nothing, and the exact trace text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;

public class SoundManagerTest
{
	/**
	 * Resets the static trace flag so a failing test cannot leave tracing on for later tests.
	 */
	@After
	public void traceOff()
	{
		GameCanvas.debugTrace = false;
	}

	@Test
	public void canvasPlaysALoadedSound() throws Exception
	{
		Phone.reset();
		GameCanvas canvas = Phone.choose(0);
		int thwump = canvas.loadSound("thwump");
		int win = canvas.loadSound("win");
		assertEquals(thwump, canvas.loadSound("thwump"));
		assertTrue(thwump >= 0 && win >= 0 && win != thwump);
		GameCanvas.playSound(win, 1);
		// Polls up to 40 times at 50 ms, about two seconds, because the state may be recorded
		// after playSound returns.
		for (int i = 0; i < 40 && canvas.soundStates.get(new Integer(win)) == null; i++)
			Thread.sleep(50);
		assertTrue(canvas.soundStates.get(new Integer(win)) != null);
	}

	@Test
	public void leastRecentlyUsedPlayerIsClosedAndBadInputIgnored() throws Exception
	{
		Phone.reset();
		GameCanvas canvas = Phone.choose(0);
		SoundManager sounds = new SoundManager(canvas);
		byte[] wav = new byte[844];
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/ting.wav"));
		// readFully throws if the resource holds fewer than 844 bytes.
		in.readFully(wav);
		in.close();
		// Codes 3 and 5 give -1, while code 4 gives indices in the order sources are added, from
		// 0.
		assertEquals(-1, sounds.addSource(wav, 3));
		assertEquals(-1, sounds.addSource(wav, 5));
		for (int i = 0; i < 2; i++)
			assertEquals(i, sounds.addSource(wav, 4));
		GameCanvas.debugTrace = true;
		sounds.play(-1, 1);
		assertEquals("", canvas.debugLog);
		sounds.play(0, 1);
		sounds.play(1, 1);
		// a source added after others have played leaves their players loaded
		assertEquals(2, sounds.addSource(wav, 4));
		sounds.play(1, 1);
		assertEquals("", canvas.debugLog);
		sounds.play(2, 1);
		// Only this play writes to the trace, so the log matches this exact text.
		assertEquals("size=2, trash=0, load=2, ", canvas.debugLog);
		assertEquals(3, sounds.addSource(wav, 6)); // AMR
		sounds.releaseAll();
	}
}
