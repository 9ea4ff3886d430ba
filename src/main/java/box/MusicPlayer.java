/*
 * Plays one MP3 track at a time through static state. loadTrack puts the track's bytes in
 * Navigation.contentBytes, open builds a SoundPlayer from them, and play, pause and stop drive it.
 * Position is counted in whole seconds from the clock: the time since player.lastStartTime plus
 * elapsedMillis. pause adds the running span to elapsedMillis. stop releases the player and nulls
 * it, so open must run again before play or the update methods.
 */
package box;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class MusicPlayer {
	static final byte PLAYER_PLAYING = 0;
	static final byte PLAYER_PAUSED = 1;
	static final byte PLAYER_IDLE = 2;

	private static sound.SoundPlayer player;
	public static ProductInfo track;
	/**
	 * Volume steps run from 0 to 12, and the volume methods keep it in that range.
	 */
	public static int volume = 12;
	public static int length;
	public static int position;
	/**
	 * Holds the playback milliseconds gathered before the most recent start.
	 */
	public static long elapsedMillis;
	public static byte state = PLAYER_IDLE;

	/**
	 * Cache entries win over bundled data; with copy false this only reports whether the track is
	 * available, and leaves Navigation.contentBytes unchanged.
	 */
	public static boolean loadTrack(ProductInfo track, boolean copy) {
		// Does a linear search of cacheKeys for the track id. The entry at the same index in
		// cacheValues is the storage id handed to GameStorage.readBlob, and a null read reports
		// the track as unavailable.
		int cachePos = Navigation.cacheKeys.size();
		for (int i = 0; i < cachePos; i++) {
			if (track.id == ((Integer) Navigation.cacheKeys.elementAt(i))
					.intValue()) {
				if (copy) {
					byte[] mp3Raw;
					if ((mp3Raw = GameStorage.readBlob(((Integer) Navigation.cacheValues
							.elementAt(i)).intValue())) == null)
						return false;
					Navigation.contentBytes = mp3Raw;
					return true;
				} else {
					return true;
				}
			}
		}
		// A kind-2 track not found in the cache is a bundled resource at /data/<id>. readFully
		// needs exactly track.size bytes, and a short stream throws EOFException, which is caught
		// as IOException and returns false. Any other kind not in the cache is unavailable.
		if (track.kind == 2) {
			if (copy) {
				try {
					Navigation.contentBytes = new byte[track.size];
					DataInputStream in = new DataInputStream(new Object().getClass()
							.getResourceAsStream("/data/" + track.id));
					in.readFully(Navigation.contentBytes, 0, track.size);
					in.close();
				} catch (IOException ex) {
					ex.printStackTrace();
					return false;
				}
			}
			return true;
		}
		return false;
	}

	// Builds "mm:ss/mm:ss" from the current position and the track length
	public static String formatTime() {
		String time = "";
		// Position is first clamped to the length. A position of 75 and a length of 200 give
		// 01:15/03:20.
		length = track.duration;
		if (position > length)
			position = length;

		time += (position / 60 < 10 ? "0" + Integer.toString(position / 60)
				: Integer.toString(position / 60))
				+ ":";
		time += (position - position / 60 * 60 < 10 ? "0"
				+ Integer.toString(position - position / 60 * 60) : Integer
				.toString(position - position / 60 * 60))
				+ "/";
		time += (length / 60 < 10 ? "0" + Integer.toString(length / 60)
				: Integer.toString(length / 60))
				+ ":";
		time += (length - length / 60 * 60 < 10 ? "0"
				+ Integer.toString(length - length / 60 * 60) : Integer
				.toString(length - length / 60 * 60));

		return time;
	}

	public static void open() {
		// Needs Navigation.contentBytes already filled by loadTrack with copy true. The clock
		// restarts from zero.
		player = new sound.SoundPlayer(1);
		player.load(Navigation.contentBytes, "audio/mpeg", 1);
		position = 0;
		elapsedMillis = 0;
	}

	public static void play() {
		// A track whose data made no player plays nothing.
		if (player.current == null)
			return;
		VolumeControl vc = (VolumeControl) player.current
				.getControl("VolumeControl");
		// Volume runs 0 to 12 and maps to level volume * 8, so 11 gives 88; the top step jumps to
		// 100 instead of 96. A player may have no volume control, as SoundPlayer.load allows.
		if (vc == null) {
		} else if (volume == 12) {
			vc.setLevel(100);
		} else {
			vc.setLevel(volume * 8);
		}

		// The start time is reset unless the position already sits at a nonzero track end.
		if ((position != length) || (position == 0))
			player.lastStartTime = System.currentTimeMillis();
		player.play(0, 1, true);
		state = PLAYER_PLAYING;
	}

	public static void pause() {
		state = PLAYER_PAUSED;
		elapsedMillis += System.currentTimeMillis() - player.lastStartTime;
		player.stop();
	}

	public static void stop() {
		state = PLAYER_IDLE;
		// Sets player to null, so later calls other than open would fail on it.
		player.release();
		player = null;
	}

	public static void updatePlayer() {
		// When playback has stopped and the position has reached the length, the track goes idle
		// and rewinds to 0 with its elapsed time cleared.
		if (player.current.getState() == Player.STARTED) {
			state = PLAYER_PLAYING;
		} else {
			if (position >= length) {
				state = PLAYER_IDLE;
				position = length;
				elapsedMillis = 0;
				position = 0;
			}
		}
	}

	public static boolean updatePosition() {
		// Seconds are (now - lastStartTime + elapsedMillis) / 1000. With 4000 ms stored and 2500
		// ms since the start, that gives 6. It returns true only when the whole second changes.
		if ((System.currentTimeMillis() - player.lastStartTime + elapsedMillis)
				/ 1000L != position) {
			position = (int) ((System.currentTimeMillis()
					- player.lastStartTime + elapsedMillis) / 1000L);
			return true;
		}
		return false;
	}

	/**
	 * A new level takes effect at once only while the player is started; otherwise play applies it
	 * later. At the top step this returns false.
	 */
	public static boolean volumeUp() {
		if (volume < 12) {
			volume += 1;
			if ((player.current != null)
					&& (player.current.getState() == Player.STARTED)) {
				VolumeControl vc = (VolumeControl) player.current
						.getControl("VolumeControl");
				if (vc == null) {
				} else if (volume == 12) {
					vc.setLevel(100);
				} else {
					vc.setLevel(volume * 8);
				}
			}
			return true;
		}
		return false;
	}

	public static boolean volumeDown() {
		if (volume > 0) {
			volume -= 1;
			if ((player.current != null)
					&& (player.current.getState() == Player.STARTED)) {
				VolumeControl vc = (VolumeControl) player.current
						.getControl("VolumeControl");
				// This sets volume * 8, so stepping down from 12 drops the level from 100 to 88.
				if (vc != null) vc.setLevel(volume * 8);
			}
			return true;
		}
		return false;
	}
}
