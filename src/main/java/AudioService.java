/**
 * The canvas's audio: the calls the engine makes on it. SoundManager implements it.
 */
public interface AudioService
{
	public abstract int addSource(byte[] source, int type);

	public abstract void play(int id, int loops);

	public abstract void releaseAll();

	public abstract int getMaxPlayers();
}
