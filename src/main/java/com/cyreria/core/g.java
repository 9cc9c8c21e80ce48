package com.cyreria.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import com.cyreria.modules.LocaleTable;
import com.cyreria.utils.Loadable;

/**
 * Full-screen screen for the modules, extending {@link GameCanvas}.
 *
 * <p>Forwards key input and paint calls to the current GameModule and owns
 * the {@link TextRenderer} (bitmap font) used for text drawing.
 * Loaded by name as <code>com.cyreria.core.g</code>.
 */
public class g extends GameCanvas implements LocaleTable, Marker, Loadable, Screen
{
    private TextRenderer renderer;       // The text rendering engine
    private byte fontIndex = 0;            // Index of the bitmap font loaded for this screen

    // Screen dimensions
    public int width = 240;
    public int height = 320;

    /**
     * Nothing in this class sets keyLocked, so it stays false.
     */
    private boolean keyLocked = false;   // When true, key repeats are not forwarded

    // Key Repeat Configuration
    private byte repeatLimit = 0;        // Upper bound for repeats of down/8
    private byte repeatCount = 0;        // Current repeat count
    private boolean repeatBlocked = false; // When true, repeats of down/8 and 2 are not forwarded
    private byte repeatOffset = 0;      // Added to the count when checked against the limit

    public g()
    {
        // Key events are not suppressed
        super(false);
        this.setFullScreenMode(true);

        this.renderer = new BitmapFont();
        // The cache must already exist, so GameMidlet creates it before constructing this screen.
        this.fontIndex = this.renderer.loadFontData(16013);
        this.renderer.setFontIndex(this.fontIndex);

        // The result is discarded; ResourceReader keeps no copy of an entry, so this call only
        // reads the entry at 76.
        GameMidlet.instance.cache.getResource(76);
    }

    /** Releases renderer resources and dereferences sub-objects */
    public final void release()
    {
        this.renderer.release();
        this.renderer = null;
    }

    // ==================== Paint ====================

    /** Forwards paint calls to the current GameModule. */
    public final void paint(Graphics g)
    {
        try
        { if(GameMidlet.instance.getCurrentModule() != null) GameMidlet.instance.getCurrentModule().paint(g); }
        catch(Exception ex){ }
    }

    // ==================== Key Input ====================

    /**
     * Handles key repeat events for interactive modules.
     * Down/8 repeat while below the repeat limit, up/2 while the count is positive.
     * Always repaints afterwards.
     */
    protected final void keyRepeated(int keyCode)
    {
        if((GameMidlet.instance.getCurrentModule() != null) && (GameMidlet.instance.getCurrentModule().remembersState() == true))
        {
            if( (keyCode == -2) || (keyCode == Canvas.KEY_NUM8) )
            {
                if((this.keyLocked == false) && ((this.repeatCount +
                    this.repeatOffset) < repeatLimit) && (this.repeatBlocked == false))
                { keyPressed(keyCode); }
            }
            else if( (keyCode == -1) || ((keyCode == Canvas.KEY_NUM2) && (this.repeatBlocked == false)) )
            {
                if( (this.keyLocked == false) && (this.repeatCount > 0) )
                { keyPressed(keyCode); }
            }
        }

        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Handles key press events. Forwards to the current module's onKey method.
     */
    protected final void keyPressed(int keyCode)
    {
        try
        {
            if(GameMidlet.instance.getCurrentModule() != null)
                GameMidlet.instance.getCurrentModule().onKey(keyCode);

            this.repaint();
            this.serviceRepaints();
        }
        catch(Exception ex){ }
    }

    /** Returns the screen height in pixels. */
    public final int getScreenHeight()
    { return(height); }

    /** Returns the screen width in pixels. */
    public final int getScreenWidth()
    { return(width); }

    /** Triggers a repaint and ensures repaint processing is serviced. */
    public final void refresh()
    {
        this.repaint();
        this.serviceRepaints();
    }

    /** Sets this screen as the current display. */
    public final void show(Display disp)
    {
        this.setFullScreenMode(true);
        disp.setCurrent(this);
        this.refresh();
    }

    /** No-op - commands are not used on this screen. */
    public final void addCommand(Command cmd){}

    /** No-op - commands are not used on this screen. */
    public final void removeCommand(Command cmd){}

    /** Returns the text renderer associated with this screen. */
    public final TextRenderer getRenderer()
    { return(this.renderer); }
}
