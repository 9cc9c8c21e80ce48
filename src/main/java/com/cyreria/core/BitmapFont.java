package com.cyreria.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.cyreria.modules.LocaleTable;
import com.cyreria.utils.Loadable;

/**
 * Bitmap font renderer that draws text from a sprite-sheet atlas using packed glyph data.
 *
 * <p>Each loaded font (slots 1-9) has its own atlas image, glyph array and dimension
 * metadata. Font index 0 represents the system font.
 *
 * <p>The glyph array is stored as longs sorted by character for binary search.
 */
public class BitmapFont implements TextRenderer, LocaleTable, Loadable
{
    private Image[] pages;            // Sprite-sheet atlas images indexed by fontIndex
    /**
     * Bit layout from the high end: char in bits 48-63, then x, y, width, height, spacing and top
     * offset in one byte each, down to bit 0.
     */
    private long[][] glyphData;       // Packed glyphs, one long each: char(16 bits), x, y, width, height, spacing, top offset
    private int[] lineHeights;        // Line height per font
    private int[] baselines;          // Baseline offset per font

    Font font;                        // System font (for fontIndex 0)
    /**
     * Slot 0 is the system font, so data goes into slots 1-9. Slot 10 would be outside the arrays,
     * and each call uses a slot even when loading fails.
     */
    private byte loadIndex = 1;       // Next font data load slot (starts at 1)
    private byte fontIndex = 0;       // Currently active font index (0 = system font)

    public BitmapFont()
    {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.pages = new Image[10];
        this.glyphData = new long[10][];
        this.lineHeights = new int[10];
        this.baselines = new int[10];
    }

    /**
     * Loads font data from the resource cache into the next free slot.
     * @param resbaseIndex Resource ID
     * @return The font index of the loaded data
     */
    public final byte loadFontData(int resbaseIndex)
    {
        DataInputStream dis = null;

        try
        {
            // Load the atlas image and glyph stream from resource cache
            Object[] data = (Object[])GameMidlet.instance.cache.getResource(resbaseIndex);
            this.pages[this.loadIndex] = (Image)data[0];
            dis = new DataInputStream((ByteArrayInputStream)data[1]);
        }
        catch(Exception ex){ }

        // When the resource lookup failed, dis is null; the NullPointerException from the reads is
        // not an IOException, so it leaves this method.
        try
        {
            // Read font metadata header
            this.lineHeights[this.loadIndex] = dis.readByte();    // Line height
            this.baselines[this.loadIndex] = dis.readByte();      // Baseline offset
            int glyphCount = dis.readUnsignedByte();               // Number of glyphs (0-255)
            this.glyphData[this.loadIndex] = new long[glyphCount]; // Allocate glyph array

            // Read all glyph records (8 bytes each)
            for(int i = 0; i < glyphCount; i++)
                this.glyphData[this.loadIndex][i] = dis.readLong();
        }
        catch(IOException ex){ }
        finally
        {
            try { if(dis != null) dis.close(); }
            catch(IOException ex){ }
        }

        // The slot index is returned and advanced even if reading failed partway.
        return(this.loadIndex++);
    }

    /** Sets the active font index. Index 0 = system font. */
    public final void setFontIndex(byte index)
    { this.fontIndex = index; }

    /** Releases all loaded font data and dereferences all sub-objects. */
    public final void release()
    {
        if(this.pages != null)
        {
            for(int i = 0; i < 10; i++)
                this.pages[i] = null;
            this.pages = null;
        }

        if(this.glyphData != null)
        {
            for(int i = 0; i < 10; i++)
                this.glyphData[i] = null;
            this.glyphData = null;
        }

        this.lineHeights = null;
        this.baselines = null;
        this.font = null;
    }

    // ==================== Drawing ====================

    /**
     * Draws a string at the specified position using the active font.
     * Font index 0 uses the system font; all other indices use bitmap glyph rendering.
     */
    public final void drawString(Graphics g, String text, int x, int y, int w, int alignmentFlags)
    {
        if(this.fontIndex == 0)
        {
            // Use system font
            g.setFont(this.font);
            g.drawString(text, x, y, alignmentFlags);
            return;
        }

        int offset = 0;

        // Adjust vertical position for bottom anchoring
        if((alignmentFlags & Graphics.BOTTOM) != 0)
            y -= this.getAscent();

        // Adjust horizontal position for alignment
        if((alignmentFlags & Graphics.RIGHT) != 0)
            x -= this.getStringWidth(text);
        else if((alignmentFlags & Graphics.HCENTER) != 0)
            x -= this.getStringWidth(text) / 2;

        int tslen = text.length();

        int advance = 0;
        for(int i = 0; i < tslen; i++)
        {
            char c = text.charAt(i);

            // Skip glyphs outside the range [-w, w]
            if( ((x + offset) <= w) && ((x + offset) >= -w) )
                advance = this.drawChar(g, c, x + offset, y);
            else
                advance = this.getCharWidth(c);

            offset = offset + advance;
        }
    }

    /** Returns the height of a line in the active font. */
    public final int getHeight()
    {
        if(this.fontIndex == 0)
            return((byte)this.font.getHeight());

        return(this.lineHeights[this.fontIndex]);
    }

    /** Returns the pixel width of a string in the active font. */
    public final int getStringWidth(String str)
    {
        if(this.fontIndex == 0)
            return(this.font.stringWidth(str));

        int width = 0;
        int len = str.length();

        for(int j = 0; j < len; j++)
            width += getCharWidth(str.charAt(j));

        return(width);
    }

    /** Returns the baseline offset of the active font (the system font's height for index 0). */
    public final int getAscent()
    {
        if(this.fontIndex == 0)
            return(this.font.getHeight());

        return(this.baselines[this.fontIndex]);
    }

    /** Returns the width of a single character in the active font. */
    public final int getCharWidth(char c)
    {
        if(this.fontIndex == 0)
            return(this.font.charWidth(c));

        int gi = this.findGlyphIndex(c);
        if(gi == -1) return(0);

        long l = this.glyphData[this.fontIndex][gi];
        // Advance is width plus the spacing byte; a negative spacing pulls the next glyph back.
        return(this.getGlyphWidth(l) + this.getGlyphSpacing(l));
    }

    /** Returns the horizontal advance (width + spacing) for a glyph by index. */
    public final int getGlyphAdvance(int gi)
    {
        if(gi == -1)
            return(0);

        long l = this.glyphData[this.fontIndex][gi];
        return(this.getGlyphWidth(l) + this.getGlyphSpacing(l));
    }

    /**
     * Binary search for a character in the current font's glyph array.
     * Assumes the glyph array is sorted by character code.
     * @return Index of the matching glyph, or -1 if not found
     */
    private int findGlyphIndex(char c)
    {
        int i = 0;
        // An empty glyph array makes j -1, and the range check then reads index 0 and throws.
        int j = ((this.glyphData[this.fontIndex]).length - 1);
        int k = i;
        int retPos = -1;

        if( (c < this.getGlyphChar(this.glyphData[this.fontIndex][i]))||
            (c > this.getGlyphChar(this.glyphData[this.fontIndex][j])) )
        { k = -1; retPos = -1; }
        else if( this.getGlyphChar(this.glyphData[this.fontIndex][j]) == c)
        { k = j; retPos = j; }
        else
          {
            // The first probe is j / 2 with i at 0; the loop then narrows i and j to the half
            // holding c.
            k = (j / 2);

            while(this.getGlyphChar(this.glyphData[this.fontIndex][k]) != c)
            {
                if(this.getGlyphChar(this.glyphData[this.fontIndex][k]) > c)
                { j = k; }
                else
                { i = k; }

                // Binary search termination: range exhausted
                if( ((j - i) <= 1) &&
                    (this.getGlyphChar(this.glyphData[this.fontIndex][j]) != c) &&
                    (this.getGlyphChar(this.glyphData[this.fontIndex][i]) != c) )
                { return(-1); }

                k = ((i + j) / 2);
            }

            retPos = k;
          }

        return(retPos);
    }

    /**
     * Draws a single character from the sprite-sheet atlas.
     * Applies glyph height, top offset and baseline offset to the y position.
     * @return The horizontal advance (glyph width + spacing)
     */
    public final int drawChar(Graphics g, char c, int x, int y)
    {
        int glyphIndex = findGlyphIndex(c);

        if(glyphIndex != -1)
        {
            long l = this.glyphData[this.fontIndex][glyphIndex];

            g.drawRegion(this.pages[this.fontIndex], this.getGlyphX(l), this.getGlyphY(l),
                         this.getGlyphWidth(l), this.getGlyphHeight(l), 0, x,
                         (y - this.getGlyphHeight(l) + this.getGlyphTop(l) + this.baselines[this.fontIndex]),
                         (Graphics.LEFT | Graphics.TOP));
        }
        else
            return(0);

        return(getGlyphAdvance(glyphIndex));
    }

    // ==================== Glyph Accessors ====================

    /** Extracts the character from a glyph long. */
    private int getGlyphChar(long l)
    { return((char)(l >> 48)); }

    /** Extracts the X coordinate in the sprite-sheet atlas. */
    private int getGlyphX(long l)
    { return((int)(l >> 40) & 0xFF); }

    /** Extracts the Y coordinate in the sprite-sheet atlas. */
    private int getGlyphY(long l)
    { return((int)(l >> 32) & 0xFF); }

    /** Extracts the glyph width (signed byte). */
    private int getGlyphWidth(long l)
    { return((byte)((l >> 24) & 0xFF)); }

    /** Extracts the glyph height (signed byte). */
    private int getGlyphHeight(long l)
    { return((byte)((l >> 16) & 0xFF)); }

    /** Extracts the extra spacing added to the glyph's advance (signed byte). */
    private int getGlyphSpacing(long l)
    { return((byte)((l >> 8) & 0xFF)); }

    /** Extracts the vertical offset (signed byte). */
    private int getGlyphTop(long l)
    { return((byte)(l & 0xFF)); }

    // ==================== Text Wrapping ====================

    /**
     * Splits a string into lines that fit within the given width.
     * Breaks on spaces and newlines; overlong words are split by characters.
     * @param text The input string
     * @param maxWidth The maximum line width in pixels
     * @return Array of lines
     */
    public final String[] wrapText(String text, int maxWidth)
    {
        int j = 0;
        int k = 0;
        int m = 0;
        // At most 97 lines fit; a longer result throws ArrayIndexOutOfBoundsException.
        String[] work = new String[100];    // Work buffer (entries 0-2 scratch, 3-99 results)
        work[0] = "";
        int blankWidth = this.getStringWidth(" ");

        int next = 3;
        for(;;)
        {
            // If the current accumulated string exceeds the width, split it
            if(this.getStringWidth(work[0]) > maxWidth)
            {
                work[2] = "";
                int k2 = 0;

                // Accumulate characters until the string fits
                while(this.getStringWidth(work[2]) < (maxWidth - blankWidth))
                { work[2] = work[2] + work[0].charAt(k2++); }

                work[next++] = work[2];
                work[0] = work[0].substring(k2);
            }
            else
            {
                if(k != 0)
                { work[next++] = work[0]; break; }

                if(m != 0)
                { work[next++] = work[0]; j++; work[0] = ""; m = 0; }

                // The search for a space starts at j + 1 because position j holds the space that
                // ended the last word.
                int spacePos = text.indexOf(' ', j + 1);
                int newlinePos = text.indexOf('\n', j);
                int k2 = 0;

                // Find the next break point (space or newline)
                if( ((newlinePos != -1) && (spacePos >= newlinePos)) || (spacePos == -1) )
                {
                    if(newlinePos != -1)
                    { k2 = newlinePos; m = 1; }
                }
                else
                { k2 = spacePos; }

                // No break found -> end of string
                if((newlinePos == -1) && (spacePos == -1))
                { k2 = text.length(); k = 1; }

                work[1] = text.substring(j, k2);

                // Append the word to the current line if it fits
                if(this.getStringWidth(work[0] + work[1]) < maxWidth)
                {
                    work[0] = work[0] + work[1];
                    if(k != 0)
                    { work[next++] = work[0]; break; }
                }
                else
                {
                    // Store the current line if non-empty, then start a new line
                    if(!work[0].equals(""))
                        work[next++] = work[0];
                    work[0] = work[1].trim();
                }

                j = k2;

            }

        }

        // Entries 0-2 are scratch space, so the result is the entries from index 3 up to next.
        String[] lines = new String[next - 3];
        System.arraycopy(work, 3, lines, 0, lines.length);
        return(lines);
    }
}
