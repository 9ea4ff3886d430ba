package sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * This is a sound player class. Its goal is to provide
 * some amount of control for playback of sound and melodies.
 * On top of this, 0 volume is treated as muted.
 */
public final class SoundPlayer 
{
	/** Loaded sound players. */
	private Player[] players;
	private int[] priorities;
	private int currentPriority = -1;

	/** 
	 * The actual player contained in this class.
	 * Only one can play at time.
	 */
	public Player current;
	private int loadedCount = 0;
	
	public long lastStartTime = 0;
	
	public int volume = 70;

	public SoundPlayer(int length)
	{
		players = new Player[length];
		priorities = new int[length];
	}
	
	/**
	 * Plays the sound with the given id.
	 * 
	 * @param loopCount Number of loops. -1 means infinite.
	 */
	public final void play(int id, int loopCount, boolean ignoreLastStart)
	{
		// Zero volume means muted.
		if (volume <= 0) return;
		
		// A sound whose load failed has no player; the one playing goes on.
		if (players[id] == null) return;
		
		if ((current != null) && (current.getState() == Player.STARTED)) 
		{
			// Equal or higher priority interrupts the playing sound. Lower priority is dropped,
			// not queued.
			if (priorities[id] >= currentPriority) 
			{
				try	{ current.stop(); } 
				catch (MediaException e) { }
			} else {
					return;
			}
		}
		current = players[id];
		try {
			// Media errors are ignored, but current and currentPriority still change to the
			// requested sound.
			current.prefetch();
			current.setLoopCount(loopCount);
			current.start();
		} 
		catch (MediaException e) { }
		
		// When ignoreLastStart is set, the previous start time is kept, for example for background
		// restarts.
		if (!ignoreLastStart) lastStartTime = System.currentTimeMillis();
		
		currentPriority = priorities[id];
	}
	
	/**
	 * Ids are assigned in load order starting at 0. Loading more than the constructor length
	 * throws before the player is created.
	 */
	public final void load(byte[] data, String type, int priority)
	{
		priorities[loadedCount] = priority;
		Player created = null;
		
		try{
			current = created = Manager.createPlayer(new ByteArrayInputStream(data), type);
			current.realize();
			
			VolumeControl volumeControl = (VolumeControl)
				current.getControl("VolumeControl");
			
			if (volumeControl != null) {
				// Volume is applied only at load. Later changes to volume only affect the mute
				// check in play.
				volumeControl.setLevel(volume);
			}
			
			players[loadedCount] = current;
		} 
		catch (Exception e) {
			// A player made for data it could not realize is closed, and no sound is current.
			if (created != null) {
				created.close();
				current = null;
			}
		}
		
		// The slot is consumed even if creation failed, so later ids stay aligned with load order.
		loadedCount++;
	}
	
	public final void release()
	{
		// Only the most recently loaded or played player is closed.
		if (current != null) current.close(); 
	}
	
	/**
	 * Simply stops melody playing.
	 */
	public final void stop()
	{
		if ((current != null) && (current.getState() == Player.STARTED)) 
			try	{ current.stop(); } 
			catch (MediaException e) { }
	}
}
