package com.cyreria.core;

import com.cyreria.modules.LocaleTable;

/**
 * Countdown runnable that loads a pending module when its time runs out.
 *
 * <p>The countdown does not advance while paused; {@link GameMidlet} pauses it
 * in pauseApp and resumes it in startApp.
 */
public class ModuleLoadTimer implements Runnable, Marker, LocaleTable
{
    private volatile boolean running; // true while the timer loop is active
    private volatile boolean paused;  // true while the countdown is paused (set from pauseApp)
    // remaining countdown time
    private long remainingMillis;
    // internal name of the module to load
    private String pendingModule;

    ModuleLoadTimer()
    { }

    /** Returns true if the timer loop is currently running. */
    public final boolean isRunning()
    { return(this.running); }

    /** Returns true if the timer countdown is paused. */
    public final boolean isPaused()
    { return(this.paused); }

    /** Signals the timer loop to stop. */
    public final void stop()
    { this.running = false; }

    /**
     * Pauses/resumes the countdown without stopping the loop.
     */
    public final void setPaused(boolean paused)
    { this.paused = paused; }

    public final void run()
    {
        long curTime = 0L;

        this.running = true;

        try
        {
            Thread.sleep(100); // Brief startup pause
            curTime = System.currentTimeMillis();

            while(this.running == true)
            {
                // Timer expired - load the pending module and shut down
                if(remainingMillis <= 0)
                {
                    remainingMillis = 0L;
                    GameMidlet.instance.loadModule(pendingModule);

                    this.stop();
                    this.pendingModule = null;
                }

                // Only count down while not paused
                if((this.paused == false) && (remainingMillis > 0))
                {
                    long now = System.currentTimeMillis();

                    // Subtract real-time elapsed since last update
                    remainingMillis = remainingMillis - ( (now - curTime) );
                }

                // The timestamp is reset even while paused, so paused time is never subtracted
                // when counting resumes.
                curTime = System.currentTimeMillis();
                Thread.sleep(500); // 0.5-second resolution
            }
        }
        catch(Exception ex){ this.stop(); }
    }
}
