/*
 * Plays music and effects from up to twelve preloaded media players through a single channel.
 * Callers queue a clip with request, and playQueued hands the pending clip to playOnChannel, which
 * will not interrupt a running clip with a lower priority value. updateMusic picks background
 * music from the game state and from values read from GameLogic.RAM, queueing it only when nothing
 * is pending. loadAll must run first, since a null clip plays nothing, and setEnabled(true) is
 * needed before any sound starts.
 */
import com.cyreria.core.GameMidlet;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's music and sound effects on a single channel,
 * letting higher priority sounds replace lower priority ones.
 */
public class SoundManager
{
    /**
     * The game, whose states 15 and 16 and the addresses read from GameLogic.RAM are used as given.
     */
    Galaxian game;
    /**
     * One player per clip number; index 1 is never loaded or queued, so it stays null.
     */
    Player[] clips = new Player[12];
    Player[] chan = new Player[1];
    /**
     * Pending clip number per channel, or -1 when none is pending; reqLoop holds its loop flag.
     */
    int[] req = { -1 };
    boolean[] reqLoop = new boolean[1];
    /**
     * Priority per clip number, where a lower value wins: clip 0 (1) can replace clip 7 (8), but
     * not the reverse.
     */
    static final int[] prio = {1, 2, 3, 2, 1, 1, 6, 8, 7, 7, 7, 7 };
    /**
     * Priority value of the last clip started; it begins above every entry in prio.
     */
    int playingPrio = prio.length;
    private boolean enabled;

    public SoundManager(Galaxian game)
    {
        this.game = game;
    }

    public final void loadAll()
    {
        String prefix = "gx";
        // Resource names are the prefix, the clip number and an extension, such as gx7.mid: clips
        // 0 and 6 to 11 are MIDI, 2 and 3 AMR, and 4 and 5 wideband AMR.
        for (int i = 11; i >= 0; i--)
        {
            if (i == 1)
            {
                continue;
            }
            String ext;
            String type;
            if ((i == 0) || (i >= 6))
            {
                ext = ".mid";
                type = "audio/midi";
            }
            else if ((i == 2) || (i == 3))
            {
                ext = ".amr";
                type = "audio/amr";
            }
            else
            {
                ext = ".awb";
                type = "audio/amr-wb";
            }

            try {
                // A failed open leaves the slot null, and playOnChannel then plays nothing for it.
                clips[i] = Manager.createPlayer(GameMidlet.instance.openResource(prefix + i + ext, 2), type);
            } catch (Exception e) {}

            if ((i == 2) || (i == 3))
            {
                // Clips 2 and 3 are realized in advance at full volume; a null player throws here
                // and is ignored.
                try {
                    clips[i].realize();
                    ((VolumeControl) clips[i].getControl("VolumeControl")).setLevel(100);
                } catch (Exception e) {}
            }
        }
    }

    public final void updateMusic()
    {
        // Music is chosen only in game state 16 and only when no request is pending.
        if (game.gameState == 16 && req[0] == -1)
        {
            if (GameLogic.RAM[16934] == 0 && (GameLogic.RAM[16389] & 255) != 1)
            {
                if (chan[0] == null || chan[0] != clips[6] || chan[0].getState() != Player.STARTED)
                {
                    request(7, 0, false);
                }
            }
            else if (GameLogic.RAM[16928] == 0)
            {
                if (chan[0] == null || chan[0] != clips[0] || chan[0].getState() != Player.STARTED)
                {
                    request(pickLevelTrack(), 0, false);
                }
            }
            else if (chan[0] != null && playingPrio >= 6 && chan[0].getState() == Player.STARTED)
            {
                stopChannel(0);
            }
        }
    }

    private int pickLevelTrack() {
        // The byte at 0x421C, divided by 12 and capped at 3, selects clips 8 to 11: 30 gives 2 and
        // clip 10, while 200 gives 16, which is capped to clip 11.
        int t = (GameLogic.RAM[0x421C] & 0xFF) / 12;
        if (t > 3) t = 3;
        return 8 + t;
    }

    public final void playQueued()
    {
        // Covers channel 0 only, and clears the request once it has been handed to playOnChannel.
        for (int i = 0; i >= 0; i--)
        {
            if (req[i] != -1)
            {
                playOnChannel(req[i], i, reqLoop[i]);
                req[i] = -1;
            }
        }
    }

    public final void request(int clip, int ch, boolean loop)
    {
        // A pending request is replaced when its priority value is equal or higher, so of two
        // equal requests the later one wins.
        if (clip != 1 && (req[ch] == -1 || prio[req[ch]] >= prio[clip]))
        {
            reqLoop[ch] = loop;
            req[ch] = clip;
        }
    }

    public final void stopAllChannels()
    {
        for (int i = 0; i >= 0; i--)
        {
            stopChannel(i);
        }
    }

    public final void stopChannel(int ch)
    {
        try {
            if (chan[ch] != null)
            {
                chan[ch].stop();
            }

        } catch (Exception e) {}
    }

    public final void playOnChannel(int sndNo, int ch, boolean loop)
    {
        if (!enabled || game.gameState == 15)
        {
            return;
        }
        if (chan[ch] != null && chan[ch].getState() == Player.STARTED)
        {
            // A running clip keeps playing when its priority value is lower than the new clip's.
            if (playingPrio < prio[sndNo])
            {
                return;
            }
        }
        // Switching to another clip stops and deallocates the old player, trying each call up to
        // ten times.
        if (chan[ch] != null && chan[ch] != clips[sndNo])
        {
            for (int i = 0; i < 10; i++) {
                try {
                    chan[ch].stop();
                } catch (Exception e) {
                    continue;
                }
                break;
            }

            for (int i = 0; i < 10; i++) {
                try {
                    chan[ch].deallocate();
                } catch (Exception e) {
                    continue;
                }
                break;
            }
        }
        chan[ch] = clips[sndNo];
        // A looping request restarts the clip from its beginning; clips 2 and 3 are deallocated
        // instead of rewound.
        if (loop && chan[ch] != null)
        {
            try {
                chan[ch].stop();
            } catch (Exception e) {}
            try {
                if (sndNo == 2 || sndNo == 3) {
                    chan[ch].deallocate();
                } else {
                    chan[ch].setMediaTime(0L);
                }
            } catch (Exception e) {}
        }
        // A null clip (no file, or no player for its type) plays nothing.
        if (chan[ch] == null || chan[ch].getState() == Player.STARTED)
        {
            return;
        }
        // Clips 7 to 11 repeat indefinitely.
        if (sndNo >= 7) {
            try {
                chan[ch].setLoopCount(-1);
            } catch (Exception e) {}
        }
        for (int i = 0; i < 10; i++) {
            try {
                chan[ch].start();
                // playingPrio is updated only when start succeeds.
                playingPrio = prio[sndNo];
            } catch (Exception e) {
                continue;
            }
            break;
        }
    }

    public final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
}
