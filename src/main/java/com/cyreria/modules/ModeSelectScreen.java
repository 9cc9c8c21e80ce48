/*
 * Start screen keyed "l" with two states. The constructor loads images and language names, sums
 * the heights of the first two entry images, and asks the "h" module for per-language banners,
 * which add a third entry when present. init skips the language list when a language is detected;
 * otherwise the list stays until a select key switches to the entry list. There, entries 0 and 1
 * start the "f" splash screen with a Game-N property and the language, the banner entry opens "h"
 * with this screen as parent, and -7 ends the midlet.
 */
package com.cyreria.modules;

import com.cyreria.core.GameMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Language selection followed by a list of entries to start.
 * The first state lists the languages; the second lists the entry images
 * and, if available, a banner image for the selected language.
 */
public class ModeSelectScreen extends GameModule implements LocaleTable {

    /** State constant: language selection. */
    private byte stateLanguage = 0;
    /** State constant: entry selection. */
    private byte stateModes = 1;

    /** Number of selectable entries; grows by one when banners exist. */
    private byte entryCount = 2;

    /** Padding above and below the banner image in pixels. */
    private byte padding = 3;

    /** Currently selected language index. */
    private byte selectedLanguage = 0;

    /** Currently selected entry index. */
    private byte selectedEntry = 0;

    /** Whether a game has already been started from this screen. */
    private boolean launched = false;

    /** Language button image. */
    Image buttonImage;
    /** Highlighted (selected) language button image. */
    Image selectedButtonImage;

    /** Softkey bar image drawn at the bottom of the screen. */
    Image softkeyBar;
    /** Left softkey icon. */
    Image leftIcon;
    /** Right softkey icon. */
    Image rightIcon;

    /** Tiled background image. */
    Image background;

    /** Index of the font variant. */
    private byte fontIndex = 0;

    /** Banner images per language provided by the "h" module, or null. */
    private Object[] bannerImages;

    /** Maximum width of the first two entry images. */
    private int maxEntryWidth;

    /** Entry images. */
    Object[] entryImages;
    /** Total height of the entries. */
    int entriesHeight = 0;

    /** Localized language names. */
    Object[] languageNames;
    /** Total height of all language buttons. */
    int languagesHeight = 0;

    /** Item table, only released by this screen. */
    Object[] reservedItems;

    /** Text table, only released by this screen. */
    Object[] reservedTexts;

    /**
     * Needs the screen and its text renderer to exist, since the font data is loaded through them
     * at the end.
     */
    public ModeSelectScreen() {
        softkeyBar = (Image) GameMidlet.instance.cache.getResource(18750);
        leftIcon = (Image) GameMidlet.instance.cache.getResource(22489);
        rightIcon = (Image) GameMidlet.instance.cache.getResource(22687);

        languageNames = (Object[]) GameMidlet.instance.cache.getResource(11662);

        buttonImage = (Image) GameMidlet.instance.cache.getResource(23085);
        selectedButtonImage = (Image) GameMidlet.instance.cache.getResource(23327);
        // All language buttons share one height, so the block height is that height times the
        // number of names, e.g. 5 names of 30 pixels give 150.
        languagesHeight = buttonImage.getHeight() * languageNames.length;

        entryImages = (Object[]) GameMidlet.instance.cache.getResource(11596);

        // Only the first two entry images count toward entriesHeight and maxEntryWidth, since
        // those are the two drawn from entryImages; the banner's height is added later, once a
        // language is known.
        for (int i = 0; i < 2; i++) {
            entriesHeight += ((Image) entryImages[i]).getHeight();

            if (((Image) entryImages[i]).getWidth() > maxEntryWidth) {
                maxEntryWidth = ((Image) entryImages[i]).getWidth();
            }
        }

        // MenuScreen's getData returns null here when its property rules withhold the banners;
        // entryCount then stays 2 and drawPages never indexes bannerImages.
        bannerImages = (Object[]) GameMidlet.instance.getModuleValue("h", (byte) 7);

        if (bannerImages != null) {
            entryCount++;
        }

        background = (Image) GameMidlet.instance.cache.getResource(16025);

        // Keeps the font index the renderer returns after loading the font data; paint and the "h"
        // screen both reselect it.
        fontIndex = GameMidlet.instance.screen.getRenderer().loadFontData(16013);
    }

    public final byte getFlags() {
        return 4;
    }

    /**
     * Initializes the screen.  Goes straight to the entry selection when
     * a language is detected, otherwise to the language selection.
     */
    public final void init(Object[] param) {
        // Once the entry list is reached, a later init changes nothing, so the selection and
        // entriesHeight stay as they are and the banner height is not added twice.
        if (state != stateModes) {
            boolean selected = readSelection();

            // Without a detected locale the user picks a language first; the banner height is then
            // added when onKey leaves that state.
            if (selected == false) {
                state = stateLanguage;
                return;
            }

            // Adds the banner of the selected language plus padding above and below, e.g. a
            // 40-pixel banner adds 40 + 2 * 3 = 46.
            if (bannerImages != null) {
                entriesHeight += ((Image) bannerImages[selectedLanguage]).getHeight() + (2 * padding);
            }

            state = stateModes;
        }
    }

    public final void update(byte currentState) {
    }

    /** Always returns false. */
    public final boolean remembersState() {
        return false;
    }

    /** Reads the detected language and stores it; false if none was detected. */
    public final boolean readSelection() {
        // detectLocale returns -1 when nothing is found; any other value becomes the language
        // number that indexes languageNames, bannerImages and the splash messages.
        byte locale = GameMidlet.instance.detectLocale();

        if (locale == -1) {
            return false;
        }

        selectedLanguage = locale;

        return true;
    }

    /**
     * Draws the softkey bar with optional left and right icons.
     * @param g the graphics context
     * @param showLeft whether the left icon is drawn
     * @param showRight whether the right icon is drawn
     */
    private void drawSelector(Graphics g, boolean showLeft, boolean showRight, int screenWidth, int screenHeight) {
        // The icons sit on the bar's vertical midline, half the bar height above the bottom edge.
        g.drawImage(softkeyBar, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);

        int barHeight = softkeyBar.getHeight();

        if (showRight) {
            g.drawImage(rightIcon, screenWidth, screenHeight - barHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
        }
        if (showLeft) {
            g.drawImage(leftIcon, 0, screenHeight - barHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        }
    }

    /**
     * Draws the language buttons evenly spaced above the softkey bar,
     * highlighting the selected one.
     * @param g the graphics context
     * @param screenWidth screen width
     * @param screenHeight screen height
     */
    private void drawItems(Graphics g, int screenWidth, int screenHeight) {
        int buttonHeight = buttonImage.getHeight();

        int ascent = GameMidlet.instance.screen.getRenderer().getAscent();

        // Spreads the spare height into n + 1 equal gaps for n names: a 320-pixel screen, a
        // 20-pixel bar and 150 pixels of buttons leave 150, so gap = 150 / 6 = 25 and rows start
        // at 25, 80 and 135. When the buttons do not fit, the gap is 1 and rows may run under the
        // bar.
        int freeSpace = (screenHeight - softkeyBar.getHeight() - languagesHeight);

        int gap = (freeSpace <= 0) ? 1 : freeSpace / (languageNames.length + 1);

        int rowY = gap;

        for (int i = 0; i < languageNames.length; i++) {
            if (selectedLanguage == i) {
                g.drawImage(selectedButtonImage, screenWidth / 2, rowY, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawImage(buttonImage, screenWidth / 2, rowY, Graphics.HCENTER | Graphics.TOP);
            }

            // Centers the label in its button by offsetting half the difference between button
            // height and font ascent, e.g. (30 - 12) / 2 = 9.
            GameMidlet.instance.screen.getRenderer().drawString(g, (String) languageNames[i], screenWidth / 2, rowY + (buttonHeight - ascent) / 2, screenWidth, Graphics.HCENTER | Graphics.TOP);

            rowY += gap + buttonHeight;
        }

        // Only the left icon is shown here, since -7 does nothing in the language state.
        drawSelector(g, true, false, screenWidth, screenHeight);
    }

    /**
     * Draws the entry list.  The selected entry gets a yellow border;
     * the third entry is the banner of the selected language on a green box.
     * @param g the graphics context
     * @param screenWidth screen width
     * @param screenHeight screen height
     */
    private void drawPages(Graphics g, int screenWidth, int screenHeight) {
        // Same spacing rule as the language list, using entriesHeight and entryCount; rows start
        // one pixel below the first gap, and the highlight border is the gap capped at 10, e.g.
        // gap 50 gives border 10 and gap 6 gives border 6.
        int freeSpace = (screenHeight - softkeyBar.getHeight() - entriesHeight);

        int gap = (freeSpace <= 0) ? 1 : freeSpace / (entryCount + 1);

        int rowY = gap + 1;
        int border = (gap > 10) ? 10 : gap;

        drawSelector(g, true, true, screenWidth, screenHeight);

        for (int i = 0; i < entryCount; i++) {
            Image img;

            // Index 2 exists only when bannerImages is non-null, because entryCount is 2
            // otherwise.
            if (i == 2) {
                img = (Image) bannerImages[selectedLanguage];
            } else {
                img = (Image) entryImages[i];
            }

            int imgHeight = img.getHeight();
            int imgWidth = img.getWidth();

            int imgX = (screenWidth - imgWidth) / 2;

            int bannerHeight = 0;
            if (bannerImages != null) {
                bannerHeight = ((Image) bannerImages[selectedLanguage]).getHeight() + 2 * padding;
            }

            // The banner sits on a green box as wide as the widest entry image and as tall as the
            // banner plus padding, with the yellow highlight around that box rather than the
            // image; the image is centered horizontally by its own width and vertically within the
            // box.
            if (i == 2) {
                int boxX = (screenWidth - maxEntryWidth) / 2;

                if (i == selectedEntry) {
                    g.setColor(0x00FFFF00);
                    g.fillRect(boxX - border, rowY - border, maxEntryWidth + (2 * border), bannerHeight + (2 * border));
                    g.setColor(0x00087500);
                    g.fillRect(boxX, rowY, maxEntryWidth, bannerHeight);
                } else {
                    g.setColor(0x00087500);
                    g.fillRect(boxX, rowY, maxEntryWidth, bannerHeight);
                }

                g.drawImage(img, imgX, rowY + (bannerHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
            } else {
                if (i == selectedEntry) {
                    g.setColor(0x00FFFF00);
                    g.fillRect(imgX - border, rowY - border, imgWidth + (2 * border), imgHeight + (2 * border));
                }

                g.drawImage(img, imgX, rowY, Graphics.LEFT | Graphics.TOP);
            }

            rowY += gap + imgHeight;
        }
    }

    /**
     * Tiles the background image across the screen.
     * @param g the graphics context
     * @param screenWidth screen width
     * @param screenHeight screen height
     */
    private void tileBackground(Graphics g, int screenWidth, int screenHeight) {
        int tileWidth = background.getWidth();
        int tileHeight = background.getHeight();

        int tileX = 0;
        int tileY = 0;
        for (int i = 0; i < screenWidth / tileWidth + 1; i++) {
            tileY = 0;
            for (int j = 0; j < screenHeight / tileHeight + 1; j++) {
                g.drawImage(background, tileX, tileY, Graphics.LEFT | Graphics.TOP);
                tileY += tileHeight;
            }
            tileX += tileWidth;
        }
    }

    /**
     * Paints the screen.  Delegates to the language list or the
     * entry list depending on the current state.
     */
    public final void paint(Graphics g) {
        int screenWidth = GameMidlet.instance.screen.getScreenWidth();
        int screenHeight = GameMidlet.instance.screen.getScreenHeight();

        GameMidlet.instance.screen.getRenderer().setFontIndex(fontIndex);

        tileBackground(g, screenWidth, screenHeight);

        if (state == stateLanguage) {
            drawItems(g, screenWidth, screenHeight);
            return;
        }
        if (state == stateModes) {
            drawPages(g, screenWidth, screenHeight);
        }
    }

    /**
     * Handles key input for both states.  -1/-2 and the keys 2/8 move the
     * selection, -5/-6 and key 5 confirm, -7 exits from the entry list.
     * @param key the key code
     */
    public final void onKey(int key) {
        // Selecting a language adds its banner height, switches to the entry list and asks the
        // screen to repaint.
        if (state == stateLanguage) {
            switch (key) {
                case -6:
                case -5:
                case Canvas.KEY_NUM5:
                    if (bannerImages != null) {
                        entriesHeight += ((Image) bannerImages[selectedLanguage]).getHeight() + (2 * padding);
                    }

                    state = stateModes;

                    if (GameMidlet.instance.screen != null) {
                        GameMidlet.instance.screen.refresh();
                    }
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    // Down and up wrap around: moving past the last name returns to 0, and moving
                    // before 0 goes to the last name.
                    if (++selectedLanguage > languageNames.length - 1) {
                        selectedLanguage = 0;
                    }
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    if (--selectedLanguage < 0) {
                        selectedLanguage = (byte) (languageNames.length - 1);
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        if (state == stateModes) {
            switch (key) {
                // -7 ends the midlet through notifyDestroyed, which does not call destroyApp.
                case -7:
                    GameMidlet.instance.notifyDestroyed();
                    return;
                case -6:
                case -5:
                case Canvas.KEY_NUM5:
                    // Entries 0 and 1 start the "f" screen with the Game-1 or Game-2 property and
                    // the language as a Byte. launched allows this only once; after that, as for
                    // the banner entry, confirming opens "h" with this screen, the language and
                    // the font index.
                    if (selectedEntry < 2 && launched == false) {
                        launched = true;
                        String gameProperty = GameMidlet.instance.getAppProperty("Game-" + (selectedEntry + 1));
                        GameMidlet.instance.startModule("f", new Object[]{gameProperty, new Byte(selectedLanguage)}, true);
                        return;
                    }

                    GameMidlet.instance.startModule("h", new Object[]{this, new Byte(selectedLanguage), new Byte(fontIndex)}, false);
                    return;
                case -2:
                case Canvas.KEY_NUM8:
                    selectedEntry++;

                    // Wraps in both directions over entryCount entries; the early return on
                    // forward wrap ends the method just as the break would.
                    if (selectedEntry > entryCount - 1) {
                        selectedEntry = 0;
                        return;
                    }

                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    selectedEntry--;

                    if (selectedEntry < 0) {
                        selectedEntry = (byte) (entryCount - 1);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Releases all held references.
     */
    public final void release() {
        // Clears the image references and every slot of the loaded arrays; reservedItems and
        // reservedTexts are never filled in this class.
        buttonImage = null;
        selectedButtonImage = null;
        softkeyBar = null;
        leftIcon = null;
        rightIcon = null;
        background = null;

        if (bannerImages != null) {
            for (int i = 0; i < bannerImages.length; i++) {
                bannerImages[i] = null;
            }
        }
        bannerImages = null;

        if (entryImages != null) {
            for (int i = 0; i < entryImages.length; i++) {
                entryImages[i] = null;
            }
        }
        entryImages = null;

        if (languageNames != null) {
            for (int i = 0; i < languageNames.length; i++) {
                languageNames[i] = null;
            }
        }
        languageNames = null;

        if (reservedItems != null) {
            for (int i = 0; i < reservedItems.length; i++) {
                reservedItems[i] = null;
            }
        }
        reservedItems = null;

        if (reservedTexts != null) {
            for (int i = 0; i < reservedTexts.length; i++) {
                reservedTexts[i] = null;
            }
        }
        reservedTexts = null;
    }

    public final String getKey() {
        return "l";
    }

}
