import com.cyreria.core.GameMidlet;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The class that plays sounds.
 *
 */
public class SoundPlayer implements PlayerListener {

	/**
	 * Array containing the filenames of the sounds that can be played.
	 */
	private String soundNames[];

	/**
	 * Array containing the offsets of the sounds that can be played.
	 */
	protected int startTimes[];

	/**
	 * Array containing the priorities of the sounds that can be played.
	 */
	protected int priorities[];

	/**
	 * Array containing the loop counts of the sounds that can be played.
	 */
	protected int loopCounts[];

	/**
	 * Array containing booleans that are set if the sound with same
	 * index is currently playing.
	 */
	private boolean playing[];

	/**
	 * Player handling the playback.
	 */
	protected Player player;

	/**
	 * Boolean indicating whether the current sound has ended.
	 */
	private boolean ended;

	/**
	 * Boolean indicating whether sound is enabled.
	 */
	protected boolean soundEnabled = true;

	/**
	 * Boolean indicating whether sound is paused.
	 */
	protected boolean paused = false;

	/**
	 * Current sound being played.
	 */
	protected int currentSound;

	/**
	 * Set to false by load() and to true by the first getSoundCount() call, so the sound count is
	 * reported only once per load.
	 */
	boolean initialized;

    /**
     * Constructs a new player.
     */
	public SoundPlayer(boolean sound, boolean soundFirst) {
		// The second constructor argument is accepted but never read.
		soundEnabled = sound;
	}

	/**
     * Returns the type of sound engine that this player uses.
     *
     * @return the engine type identifier
     */
	public final int getType() {
		return 1;
	}

	/**
     * Sets up the sounds that can be played.
     *
     * @param names the filename of the sounds that can be played
     * @param times offsets of the sounds in the soundfile
     * @param prios the priorities of the sounds
     * @param loops the loop counts of the sounds (0 loops forever)
     * @throws IllegalArgumentException thrown if any parameters are illegal
     */
	public final void load(String[] names, int[] times, int[] prios, int[] loops) throws IllegalArgumentException {
		initialized = false;

		// The arrays are kept by reference, not copied; a missing name array makes the null
		// fallbacks below throw a NullPointerException.
		soundNames = names;
		startTimes = times;
		priorities = prios;
		if (priorities == null) {
			// With no priorities given, every sound gets priority 0.
			priorities = new int[soundNames.length];
		}
		loopCounts = loops;
		if (loopCounts == null) {
			// With no loop counts given, every sound plays once; a count of 0 would instead loop
			// forever.
			loopCounts = new int[soundNames.length];
			for (int i = loopCounts.length - 1; i >= 0; i--) {
				loopCounts[i] = 1;
			}
		}
		// The lengths are checked only after the fields are assigned, so a mismatch leaves them
		// holding the rejected arrays.
		if ((startTimes != null && soundNames.length != startTimes.length) ||
			(prios != null && soundNames.length != prios.length) ||
			(loops != null && soundNames.length != loops.length)) {
			throw new IllegalArgumentException("loadSoundsByName: lengths of arrays do not match");
		}
		// Allocated last, so playing is only replaced when the arrays passed the length check.
		playing = new boolean[soundNames.length];
	}

	/**
     * Returns the number of sounds on the first call, 0 afterwards.
     *
     * @return the number of sounds
     */
	public final int getSoundCount() {
		if (!initialized) {
			initialized = true;
			return soundNames.length;
		} else {
			return 0;
		}
	}

	/**
	 * Creates a player for the given sound.
	 *
	 * @param index index of the sound to create a player for
	 * @return a Player to play the sound
	 */
	protected final Player createPlayer(int index) {
		Player p = null;
		String name = soundNames[index];
		String typeStr;
		// A name with no dot makes typeOff -1 and substring throws, so every sound name needs an
		// extension.
		int typeOff = name.lastIndexOf('.');
		String suffix = name.substring(typeOff).toLowerCase();
		if (suffix.equals(".mid")) {
			typeStr = "audio/midi";
		} else if (suffix.equals(".mp3")) {
			typeStr = "audio/mpeg";
		} else if (suffix.equals(".amr")) {
			typeStr = "audio/amr";
		} else if (suffix.equals(".wav")) {
			typeStr = "audio/wav";
		} else {
			throw new IllegalArgumentException("Unsupported sound type: " + suffix);
		}
		try {
			// A failed open or create leaves p null, and callers must cope with a null player.
			p = Manager.createPlayer(GameMidlet.instance.openResource(name, 1), typeStr);
		} catch (Exception e) {}
		return p;
	}

	/**
     * Plays the sound with the given sound number.
     *
     * @param index the index of the sound to play
     * @param loop indicates whether the sound should loop or not
     */
	public final void play(int index, boolean loop) {
		// While paused, play requests are dropped entirely, not queued.
		if (!paused && soundNames[index] != null) {
			if (this.player != null) {
				try {
					// Only one Player exists at a time, so the previous one is closed before
					// another is created.
					this.player.close();
					this.player = null;
				} catch (Exception e) {}
			}
			try {
				this.player = createPlayer(index);
				this.currentSound = index;
				if (loopCounts[index] == 0) {
					// MMAPI uses -1 for endless looping, so the stored 0 ("loop forever") is
					// translated here.
					this.player.setLoopCount(-1);
				} else {
					this.player.setLoopCount(loopCounts[index]);
				}
			} catch (Exception e) {}
			try {
				// When sound is disabled the player is still created but never started, so the
				// looping flags below are still recorded and enableSound can restart them.
				if (soundEnabled) {
					this.player.realize();
					VolumeControl c = (VolumeControl) this.player.getControl("VolumeControl");
					if (c != null) {
						c.setLevel(40);
					}
					this.player.start();
				}
				for (int i = playing.length - 1; i >= 0; i--) {
					// Only the requested sound is marked, and only when it loops forever; one-shot
					// sounds are never restarted by enableSound or resume.
					playing[i] = ((i == index) && (loopCounts[index] == 0));
				}
			} catch (Exception e) {}
			this.ended = false;
		}
	}

	/**
     * Stops the sound with the given sound number if it is playing.
     *
     * @param index the index of the sound to stop
     */
	public final void stopSound(int index) {
		// The player is only stopped if this index is the one it was created for; any other index
		// just clears its looping flag.
		if (index == currentSound) {
			if (this.player != null) {
				try {
					this.player.stop();
				} catch (Exception e) {}
			}
		}
		if (playing != null) {
			playing[index] = false;
		}
	}

	/**
     * Resumes sound playback and restarts all sounds that were playing when
     * sound was (temporarily) disabled.
     * @see #disableSound
     * @see #pause
     */
	public final void enableSound() {
		soundEnabled = true;
		if (playing != null) {
			for (int i = playing.length - 1; i >= 0; i--) {
				if (playing[i]) {
					// The loop argument is ignored by play; the looping comes from loopCounts.
					play(i, false);
				}
			}
		}
	}

	/**
     * Stops the current sound and disables sound playback.
     * @see #enableSound
     * @see #pause
     */
	public final void disableSound() {
		this.stopCurrent();
		soundEnabled = false;
	}

	/**
     * Pauses sound playback. Resuming is done using {@link #resume}.
     * @see #disableSound
     */
	public final void pause() {
		this.stopCurrent();
		paused = true;
	}

	/**
     * Resumes sound playback again. Will also restart sounds that were
     * set to loop.
     * @see #pause
     * @see #enableSound
     */
	public final void resume() {
		paused = false;
		if (playing != null) {
			for (int i = playing.length - 1; i >= 0; i--) {
				// The player is closed and recreated from the start; play is called with
				// currentSound rather than i.
				if (playing[i] && !ended) {
					// This listener is never added in the shown code, so removal only guards
					// against a registration made elsewhere.
					this.player.removePlayerListener(this);
					this.player.close();
					this.player = null;
					play(currentSound, true);
				}
			}
		}
	}

	/**
     * Stops the sound currently playing, if any.
     * @see #stopAll
     */
	private void stopCurrent() {
		if (this.player != null) {
			try {
				this.player.stop();
			} catch (Exception e) {}
		}
	}

	/**
     * Stops the sound playing and cancels all sounds set to loop.
     * @see #stopCurrent
     */
	public final void stopAll() {
		this.stopCurrent();
		if (playing != null) {
			for (int i = playing.length - 1; i >= 0; i--) {
				playing[i] = false;
			}
		}
	}

	/**
	 * Stops all sounds and clears the paused state.
	 */
	public final void reset() {
		this.stopAll();
		paused = false;
	}

	/**
	 * Listens for updates from the sound player.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		// Release the player's resources when playback reaches the end.
		if (event == PlayerListener.END_OF_MEDIA)
		{
			try {
				// This releases the field's player, which may differ from the player argument if
				// play has replaced it since.
				this.player.deallocate();
			} catch (Exception e) {}
		}
	}
}
