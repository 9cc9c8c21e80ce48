package com.cyreria.core;

import com.cyreria.modules.LocaleTable;

/**
 * Base class of a launched game.
 *
 * <p>A ModuleBase is instantiated by {@link GameMidlet#startGame(String)}. Its two
 * lifecycle callbacks are invoked from {@link GameMidlet#startApp()} and
 * {@link GameMidlet#pauseApp()}.
 */
public abstract class ModuleBase implements Marker, LocaleTable
{
    /** Called when the game is started or resumed. */
    public abstract void onResume();

    /** Called when the MIDlet is paused while the game runs. */
    public abstract void onPause();

    private boolean suspended = false; // set once suspendGame() has run

    /**
     * Stops the running game and returns to the next module of the sequence.
     * Only acts once per instance.
     */
    public final void suspendGame()
    {
        // Guard: only suspend if the game is currently running
        if((GameMidlet.instance.running == true) && (this.suspended == false))
        {
            GameMidlet.instance.running = false;
            // stopGame is entered with running already false, and then the next module in the
            // sequence is started with the old one disposed.
            GameMidlet.instance.stopGame();
            GameMidlet.instance.startModule(null, null, true);
            this.suspended = true;
        }
    }
}
