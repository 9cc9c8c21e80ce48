package com.cyreria.core;

import javax.microedition.lcdui.Display;

/**
 * Abstracts the screens used by the modules.
 *
 * <p>Implemented by the screens loaded from <code>com.cyreria.core.g</code>
 * ({@link g}, a {@link javax.microedition.lcdui.game.GameCanvas}) and <code>com.cyreria.core.h</code>.
 */
public interface Screen
{
    /** Makes this screen currently visible on the given display. */
    public void show(Display d);

    /** Returns the screen width in pixels. */
    public int getScreenWidth();

    /** Returns the screen height in pixels. */
    public int getScreenHeight();

    /** Releases all screen resources and dereferences sub-objects. */
    public void release();

    /** Triggers a repaint and ensures repaint processing is serviced. */
    public void refresh();

    /** Returns the text renderer associated with this screen. */
    public TextRenderer getRenderer();
}
