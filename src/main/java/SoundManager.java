/*
 * Keeps raw audio byte arrays as numbered sources and plays them through MIDP media players,
 * creating a player for a source only on its first play. addSource and addSourceRange copy the
 * bytes, and registerSource appends them while growing the players array in step, so one id
 * indexes both arrays. play keeps recentPlayers ordered most recent first and, when a new player
 * is needed and the list already holds maxPlayers ids, closes the player at the list's end.
 * playerUpdate maps player events back to source ids for the owning canvas, and releaseAll closes
 * every loaded player.
 */
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundManager implements AudioService, PlayerListener{

    /**
     * Holds Integer source ids, most recently played first; only ids with a loaded player are
     * inserted.
     */
    private Vector recentPlayers = new Vector();
    /**
     * Keyed by the byte array object itself, so play finds the type through the same sources[id]
     * reference that registerSource stored.
     */
    private Hashtable typeBySource = new Hashtable();
    /**
     * -1 means no level was set; play applies a level only when this is 0 or more.
     */
    private int volume = -1;
    private int maxPlayers = 2;
    /**
     * players[i] plays sources[i]; a slot stays null until its first play and again after its
     * player is closed.
     */
    private Player[] players = {};
    private byte[][] sources = {};
    private int currentIndex = -1;

    private GameCanvas owner;

    public SoundManager(GameCanvas owner){
        this.owner = owner;

    }

    public void reset() {
    }

    public int addSource( byte[] source, int type  ) {
        try {
            // A null source fails on source.length before the range call and is reported as -1,
            // while failures caught inside addSourceRange return -2.
            return addSourceRange( source, 0, source.length, type );
        } catch( Exception e ) {
            e.printStackTrace();
            return -1;
        }
    }

    public int addSourceRange( byte[] source, int offset, int length, int type ) {
        ByteArrayInputStream is = new ByteArrayInputStream(source);
        is.skip( offset  );
        byte[] data = null;
        try {
            // 1 = MIDI, 4 = WAV, 6 = AMR; types 3 and 5 are not supported
            switch ( type ) {

                case 1:
                case 4:
                case 6:
                    // Copies only the requested range, so offset 10 and length 100 store bytes 10
                    // to 109; a range past the array's end throws and yields -2.
                    data = new byte[length];
                    System.arraycopy( source, offset, data, 0, length );

                    break;
                case 3:
                    return -1;
                case 5:
                    return -1;
                default:
                    break;
            }
            return registerSource( data, type );
        } catch (Exception e) {

            e.printStackTrace();
        }
        return -2;
    }

    private int registerSource( byte[] source, int type ) throws Exception {

        // The new id is the old array length, so the first source gets id 0 and the third gets id
        // 2.
        byte[][] sources = new byte[this.sources.length+1][];
        System.arraycopy(this.sources,0,sources,0,this.sources.length);
        sources[this.sources.length] = source;
        this.sources = sources;
        // The players already loaded keep their slots, which recentPlayers names; the new source
        // loads its player on its first play.
        Player[] playersCopy = new Player[this.sources.length];
        System.arraycopy(players, 0, playersCopy, 0, players.length);
        players = playersCopy;
        typeBySource.put(source,new Integer(type));
        return this.sources.length - 1;

    }

    /**
     * Plays nothing unless GameCanvas.soundEnabled is set. Negative ids such as the -1 and -2 error
     * codes are ignored.
     */
    public void play(int id, int loops) {
        // Integer compares by value, so indexOf and removeElement find entries boxed on earlier
        // calls.
        final Integer idInt = new Integer(id);

        if( !GameCanvas.soundEnabled )
        return;
        if( id < 0 )
        return;

        // A count of 0 becomes -1, which setLoopCount treats as looping until stopped.
        if( loops == 0 ) loops = -1;
        if( GameCanvas.debugTrace )
            owner.debugLog = "";
        try{
            Player player = null;
            if( players[id] == null ) {
                if( GameCanvas.debugTrace )
                    owner.debugLog += "size="+recentPlayers.size()+", ";
                // Release the least recently used player when all slots are taken
                if(recentPlayers.size() == maxPlayers && recentPlayers.indexOf(idInt) == -1){
                    // Each play inserts its id at index 0, so the last element was played longest
                    // ago. With maxPlayers 2, playing 0 then 1 leaves [1, 0]; loading 2 then
                    // closes player 0 and leaves [2, 1].
                    final int trash = ((Integer)recentPlayers.elementAt(maxPlayers - 1)).intValue();

                    players[trash].close();

                    players[trash] = null;
                    recentPlayers.removeElementAt(maxPlayers - 1);
                    if( GameCanvas.debugTrace )
                        owner.debugLog += "trash="+trash+", ";
                }
                ByteArrayInputStream inputStream = new ByteArrayInputStream(sources[id]);
                int type = ((Integer)typeBySource.get(sources[id])).intValue();
                switch( type ) {
                    case 1: {
                        player = Manager.createPlayer( inputStream, "audio/midi" );
                        break;
                    }
                    case 6: {
                        player = Manager.createPlayer( inputStream, "audio/amr" );
                        break;
                    }
                    case 4: {
                        player = Manager.createPlayer( inputStream, "audio/x-wav" );
                        break;
                    }
                    // An unknown type returns before recentPlayers is touched, so nothing is
                    // evicted for it beyond the player already closed above.
                    default: {
                        return;
                    }
                }
                // The level is set only when a player is created; setVolume does not change
                // players already loaded.
                if ( volume >= 0 ) {
                    Control control = ((Controllable)player ).getControl( "VolumeControl" );
                    if ( control != null )
                        ((VolumeControl)control ).setLevel( volume );
                }
                player.addPlayerListener(this);
                players[id] = player;
                if( GameCanvas.debugTrace )
                    owner.debugLog += "load="+id+", ";
            } else {
                player = players[id];
            }
            // Moves the id to the front whether the player was just loaded or reused.
            recentPlayers.removeElement(idInt);
            recentPlayers.insertElementAt(idInt,0);
                // setLoopCount throws on a started player, so a running player is stopped first;
                // when the owner's game state is 38 the stop is skipped and that exception ends in
                // the catch below.
                if ( player.getState() == Player.STARTED && owner.getGameState() != 38 )
                    player.stop();
                player.setLoopCount(loops);
                player.start();
        } catch ( Exception e ) {
            if( GameCanvas.debugTrace ){
                owner.debugLog += " buf=";
                for(Enumeration elements = recentPlayers.elements();elements .hasMoreElements();){
                    owner.debugLog += elements .nextElement()+", ";
                }
                owner.debugLog += e.toString()+" id="+id;
            }
            e.printStackTrace();
        }
    }

    public void stop(int id){

        // Negative ids, including the error codes from addSource, are ignored here as in play.
        if( id < 0 ) return;

        if ( players[id] != null ) {
            try {
                players[id].stop();
            } catch ( Exception e ) { }
        }
    }
    public void releaseAll(){
        for ( int i = 0; i < players.length; i++ ) {
            if ( players[i] != null ) {
                // Closing frees the player's resources; clearing the slot lets the next play of
                // that id load a fresh player.
                stop( i );
                players[i].close();
                players[i] = null;
            }
        }
        recentPlayers.removeAllElements();
    }

    public void enterFullScreen(Canvas canvas, boolean b) {
        // The flag argument is ignored; full-screen mode is always switched on.
        canvas.setFullScreenMode(true  );
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        int index = -1;
        // Matches by identity; events from a player already closed and cleared from its slot find
        // no index and are dropped.
        for( int i = 0; i < players.length; i++ ) {
            if( players[i] == player ) {
                index = i;
                break;
            }
        }
        if( index == -1 ) return;
        // Reported sound states: 2 = completed, 1 = stopped, 6 = running
        if ( event.equals( "END_OF_MEDIA" ) || event.equals( "endOfMedia" ) ) {
            owner.setSoundState( index, 2 );
        } else if ( event.equals( "STOPPED" ) || event.equals( "stopped" )) {
            owner.setSoundState( index, 1 );
        } else if ( event.equals( "STARTED" ) || event.equals( "started" ) ) {
            owner.setSoundState( index, 6 );
        }
    }

    /**
         * returns the Max Number of Players
         * @return the maximum number of players kept loaded
         */
    public final int getMaxPlayers() {
        return maxPlayers;
    }
    /**
         *
         * @param maxPlayers int value specifying the number of supported players
         */
    public void setMaxPlayers(int maxPlayers) {
        // Only the size check in play reads this; changing it closes no player already loaded.
        this.maxPlayers = maxPlayers;
    }
    /**
         * Sets the volume level applied to newly created players.
         * @param value volume level
         */
    public void setVolume(int value) {
        volume = value;
    }
    public static int bufferSize = 1024;
}
