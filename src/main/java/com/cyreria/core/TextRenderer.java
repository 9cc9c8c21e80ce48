package com.cyreria.core;

import javax.microedition.lcdui.Graphics;

/**
 * Interface for text rendering engines.
 * Implemented by {@link BitmapFont} which uses a sprite-sheet atlas with packed glyph data.
 */
public interface TextRenderer
{
    /**
     * Draws a string at the given position with clipping and alignment.
     * @param g Graphics context
     * @param str The text string
     * @param x X position
     * @param y Y position
     * @param w Clipping width (max)
     * @param alignmentFlags Graphics anchor flags
     */
    public void drawString(Graphics g, String str, int x, int y, int w, int alignmentFlags);

    /** Returns the line height of the current font. */
    public int getHeight();

    /** Returns the baseline offset of the current font. */
    public int getAscent();

    /** Sets the active font index. */
    public void setFontIndex(byte fontIndex);

    /**
     * Loads font data from the specified resource ID.
     * @param resbaseIndex The resource ID to load
     * @return The loaded font index
     */
    public byte loadFontData(int resbaseIndex);

    /**
     * Wraps text to fit within the given width constraint.
     * @param text The input text
     * @param constraintWidth Maximum line width
     * @return Array of wrapped text lines
     */
    public String[] wrapText(String text, int constraintWidth);

    /** Releases all resources held by the renderer. */
    public void release();
}
