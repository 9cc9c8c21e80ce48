/*
 * Base for the screens in this package: each screen supplies its key, flags, init, update and
 * release, and tick is called once per frame. tick may record the key and state, then calls update
 * with the current state. Subclasses keep their own mode in the shared state byte. They set it in
 * init or in key handling and read it back in update and paint.
 */
package com.cyreria.modules;

import com.cyreria.core.GameMidlet;
import com.cyreria.utils.Loadable;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract base class for all game screens.
 * Each screen is identified by a string key and is driven through
 * init, update, paint, key and release callbacks.
 */
public abstract class GameModule implements LocaleTable, Loadable {

    /** Current state as a numeric mode constant. */
    protected byte state;

    /** Key of the module recorded by the last {@link #tick()}. */
    private String savedKey = null;

    /** State recorded together with {@link #savedKey}. */
    private byte savedState = -1;

    /**
     * Returns the capability flags for this module.
     * Tested bits are 0x02 and 0x04.
     */
    public abstract byte getFlags();

    /**
     * Initializes the module for display.
     * Parameters vary by module and may be null.
     */
    public abstract void init(Object[] params);

    /** Performs per-frame logic for the current state. */
    public abstract void update(byte currentState);

    /** Releases all held references. */
    public abstract void release();

    /**
     * @return true if this module's key and state should be recorded on each tick
     */
    public abstract boolean remembersState();

    /**
     * @return String key identifying this module
     */
    public abstract String getKey();

    protected GameModule() {
    }

    /** Returns the given string unchanged. */
    public final String passThrough(String text) {
        return text;
    }

    /** Returns module data for the given id; none by default. */
    public Object getData(byte id) {
        return null;
    }

    /**
     * Executes per-frame module logic.
     * Records the module key and state when requested, then runs the update.
     */
    public final void tick() {
        // Recording needs both the subclass opting in and the midlet's first-launch flag being set;
        // every subclass shown returns false from remembersState, so none of them is recorded.
        if (remembersState() && GameMidlet.instance.isFirstLaunch()) {
            savedKey = getKey();
            savedState = state;
        }

        // Passes the state field itself, so update sees whatever init or onKey last stored there.
        update(state);
    }

    /** No-op paint callback (override in subclass for custom rendering). */
    public void paint(Graphics g) {
    }

    /** No-op key event callback (override in subclass for input handling). */
    public void onKey(int key) {
    }

    /** Returns true if flag bit 0x02 is set: the module wants the fallback screen. */
    public final boolean wantsFallbackScreen() {
        // Masks a single bit; every subclass shown returns 4 from getFlags, so this is false for
        // them while wantsGameScreen is true.
        return (getFlags() & 0x02) != 0;
    }

    /** Returns true if flag bit 0x04 is set: the module wants the game screen. */
    public final boolean wantsGameScreen() {
        return (getFlags() & 0x04) != 0;
    }

}
