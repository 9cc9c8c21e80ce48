/*
 * Message screen keyed "h", opened either from another module with a parent, language and font
 * index, or with no parameters. In the second case an application property named by a data-cache
 * string, together with the midlet's hasPassedScreen flag, decides whether it shows. When shown,
 * beginState wraps one localized text to the screen width and paint centers the lines above a
 * softkey bar; when skipped, update starts the next module. The same property rules gate getData
 * id 7, through which ModeSelectScreen obtains per-language banner images.
 */
package com.cyreria.modules;

import com.cyreria.core.GameMidlet;
import com.cyreria.core.TextRenderer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text screen showing a localized, word-wrapped message over a tiled
 * background with softkey icons.  Whether it is shown without a parent
 * depends on an application property ("Both", "Begin" or "End").
 */
public class MenuScreen extends GameModule implements LocaleTable {

    /** Device type reported by the midlet at construction. */
    byte deviceType;

    /** Banner images from the data cache, handed out through {@link #getData(byte)}. */
    private Object[] bannerImages;

    /** Frame flag: no left icon. */
    private byte leftIconHidden = 0;
    /** Frame flag: left icon shown. */
    private byte leftIconShown = 1;

    /** Frame flag: right icon for a screen opened from a parent module. */
    private byte rightIconParent = 2;
    /** Frame flag: right icon for a screen without a parent module. */
    private byte rightIconNoParent = 3;

    /** Softkey bar image drawn at the bottom of the screen. */
    private Image softkeyBar;

    /** Right softkey icon used when a parent module exists. */
    private Image parentIcon;
    /** Left softkey icon. */
    private Image leftIcon;
    /** Right softkey icon used without a parent module. */
    private Image rightIcon;

    /** Tiled background image. */
    private Image background;

    /** Localized texts of the selected language. */
    private Object[] localeTexts;

    /** Page data, only released by this screen. */
    Object[] pageData;

    /** Item data, only released by this screen. */
    Object[] itemData;

    /** Screen width in pixels. */
    int screenWidth;
    /** Screen height in pixels. */
    int screenHeight;

    /** Currently selected language index. */
    byte languageIndex = -1;

    /** Language picked in the launcher's list, held by the "f" module when this screen is built. */
    private byte pickedLanguage;

    /** State constant: text is shown. */
    private byte stateShowing = 0;
    /** State constant: screen is skipped and the next module is started. */
    private byte stateDone = 1;

    /** Module that opened this screen, if any. */
    private GameModule parentModule = null;

    /** Index of the font variant. */
    private byte fontIndex = 0;

    /** Word-wrapped lines of the current text. */
    String[] lines;

    /** Link opened by the select keys. */
    private String linkUrl;

    public final byte getFlags() {
        return 4;
    }

    /** Always returns false. */
    public final boolean remembersState() {
        return false;
    }

    /**
     * Needs GameMidlet.instance.screen to exist already, because the screen size is captured here
     * and used for all later layout; images and the link are loaded eagerly, and after release
     * only bannerImages is reloaded on demand by getData.
     */
    public MenuScreen() {
        screenWidth = GameMidlet.instance.screen.getScreenWidth();
        screenHeight = GameMidlet.instance.screen.getScreenHeight();

        deviceType = GameMidlet.instance.getImplType();

        bannerImages = (Object[]) GameMidlet.instance.cache.getResource(25309);
        softkeyBar = (Image) GameMidlet.instance.cache.getResource(18750);
        parentIcon = (Image) GameMidlet.instance.cache.getResource(22888);
        leftIcon = (Image) GameMidlet.instance.cache.getResource(22489);
        rightIcon = (Image) GameMidlet.instance.cache.getResource(22687);
        background = (Image) GameMidlet.instance.cache.getResource(16025);
        linkUrl = GameMidlet.instance.getAppProperty((String) GameMidlet.instance.cache.getResource(1371));
        // After a game "f" is still loaded here; switchModule releases it before init.
        pickedLanguage = (Byte) GameMidlet.instance.getModuleValue("f", (byte) 0);
    }

    /**
     * Initializes the screen.  With parameters it is opened from a parent
     * module (parent, language, optional font index); without them the
     * application property decides whether it is shown or skipped.
     */
    public final void init(Object[] param) {
        // Parent path: param[0] is the calling module and param[1] a Byte language; languageIndex
        // is taken only while it is still -1, so later openings keep the first language and its
        // texts even if a different index is passed.
        if (param != null) {
            parentModule = (GameModule) param[0];

            if (languageIndex == -1) {
                languageIndex = (Byte) param[1];
                loadLocaleTexts(languageIndex);
            }

            // A third element overrides fontIndex; without it the previous font index stays.
            if (param.length > 2) {
                fontIndex = (Byte) param[2];
            }

            beginState(stateShowing);
        } else {
            parentModule = null;

            // Standalone path: the property value is compared case-sensitively with Both, Begin
            // and End, so a missing or different value falls into the skip branch.
            String appProperty = GameMidlet.instance.getAppProperty((String) GameMidlet.instance.cache.getResource(1382));
            boolean passed = GameMidlet.instance.hasPassedScreen();

            // Both always shows; Begin shows only while hasPassedScreen is false and End only once
            // it is true. For example, End with the flag false sets stateDone, and the next update
            // starts the next module.
            if ("Both".equals(appProperty)) {
                languageIndex = chosenLanguage();
                loadLocaleTexts(languageIndex);
                beginState(stateShowing);
            } else if (!passed && "Begin".equals(appProperty)) {
                languageIndex = chosenLanguage();
                loadLocaleTexts(languageIndex);
                beginState(stateShowing);
            } else if (passed && "End".equals(appProperty)) {
                languageIndex = chosenLanguage();
                loadLocaleTexts(languageIndex);
                beginState(stateShowing);
            } else {
                // Skipped screens return here without loading texts or wrapping lines, so paint
                // draws only the background.
                state = stateDone;
                return;
            }
        }

        // beginState already set this font before wrapping, so the line breaks are measured with
        // the same font paint uses.
        GameMidlet.instance.screen.getRenderer().setFontIndex(fontIndex);
    }

    /** The detected language, or the one picked in the list when detectLocale finds none. */
    private byte chosenLanguage() {
        byte locale = GameMidlet.instance.detectLocale();
        return (locale == -1) ? pickedLanguage : locale;
    }

    /** Loads the localized texts for the selected language. */
    private void loadLocaleTexts(byte value) {
        // Language numbers 0 to 4 each map to one text table, matching the five LANGUAGES codes;
        // any other value, including -1, leaves localeTexts unchanged.
        if (value == 0) {
            localeTexts = (Object[]) GameMidlet.instance.cache.getResource(1488);
        } else if (value == 1) {
            localeTexts = (Object[]) GameMidlet.instance.cache.getResource(1632);
        } else if (value == 2) {
            localeTexts = (Object[]) GameMidlet.instance.cache.getResource(1752);
        } else if (value == 3) {
            localeTexts = (Object[]) GameMidlet.instance.cache.getResource(1870);
        } else if (value == 4) {
            localeTexts = (Object[]) GameMidlet.instance.cache.getResource(1984);
        }
    }

    /**
     * Starts the next module when the screen is skipped.
     */
    public final void update(byte currentState) {
        // Only the skip state does anything; the call is the same one the -7 key makes when there
        // is no parent.
        if (state == stateDone) {
            GameMidlet.instance.startModule(null, null, true);
        }
    }

    /**
     * Releases all held references.
     */
    public final void release() {
        // Each array is emptied slot by slot before being dropped; pageData and itemData are never
        // assigned in this class, so these loops only matter if another class fills them.
        if (pageData != null) {
            for (int i = 0; i < pageData.length; i++) {
                pageData[i] = null;
            }
        }
        pageData = null;

        if (itemData != null) {
            for (int i = 0; i < itemData.length; i++) {
                itemData[i] = null;
            }
        }
        itemData = null;

        if (bannerImages != null) {
            for (int i = 0; i < bannerImages.length; i++) {
                bannerImages[i] = null;
            }
            bannerImages = null;
        }

        if (localeTexts != null) {
            for (int i = 0; i < localeTexts.length; i++) {
                localeTexts[i] = null;
            }
            localeTexts = null;
        }

        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                lines[i] = null;
            }
            lines = null;
        }

        softkeyBar = null;
        parentIcon = null;
        leftIcon = null;
        rightIcon = null;
        background = null;

        linkUrl = null;
        parentModule = null;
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
        // Same tiling as the splash screen: one extra column and row beyond the integer quotient
        // so a partial tile covers the remainder.
        for (int i = 0; i < screenWidth / tileWidth + 1; i++) {
            tileY = 0;
            for (int j = 0; j < screenHeight / tileHeight + 1; j++) {
                g.drawImage(background, tileX, tileY, Graphics.LEFT | Graphics.TOP);
                tileY += tileHeight;
            }
            tileX += tileWidth;
        }
    }

    /** Returns the key to identify this module for dispatch. */
    public final String getKey() {
        return "h";
    }

    /**
     * Returns data values requested by other modules.
     * Id 7 returns the banner images when the application property
     * permits this screen to be shown.
     */
    public final Object getData(byte id) {
        // Id 7 mirrors the show rules in init but also returns null on device type 3 or when the
        // property is absent; every other id returns null.
        if (id == 7) {
            if (deviceType == 3) {
                return null;
            }

            String propertyName = (String) GameMidlet.instance.cache.getResource(1382);
            String appProperty;
            if ((appProperty = GameMidlet.instance.getAppProperty(propertyName)) == null) {
                return null;
            }

            boolean passed = GameMidlet.instance.hasPassedScreen();

            if (appProperty.equals("Both")) {
                if (bannerImages == null) {
                    bannerImages = (Object[]) GameMidlet.instance.cache.getResource(25309);
                }
                return bannerImages;
            }

            if (!passed && appProperty.equals("Begin")) {
                if (bannerImages == null) {
                    bannerImages = (Object[]) GameMidlet.instance.cache.getResource(25309);
                }

                return bannerImages;
            }

            if (passed && appProperty.equals("End")) {
                if (bannerImages == null) {
                    bannerImages = (Object[]) GameMidlet.instance.cache.getResource(25309);
                }

                return bannerImages;
            }

            return null;
        }
        return null;
    }

    /**
     * Draws the softkey bar with its left and right icons.
     * @param g the graphics context
     * @param leftFlag left icon flag
     * @param rightFlag right icon flag
     */
    private void drawFrame(Graphics g, byte leftFlag, byte rightFlag) {
        // Resets the clip to the full screen, then draws the bar flush with the bottom edge; icons
        // are centered on the bar's midline, e.g. y = 310 for a 320-pixel screen and a 20-pixel
        // bar.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(softkeyBar, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);

        if (rightFlag == rightIconParent) {
            g.drawImage(parentIcon, screenWidth, screenHeight - softkeyBar.getHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
        } else if (rightFlag == rightIconNoParent) {
            g.drawImage(rightIcon, screenWidth, screenHeight - softkeyBar.getHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
        }

        if (leftFlag == leftIconShown) {
            g.drawImage(leftIcon, 0, screenHeight - softkeyBar.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
        }
    }

    /**
     * Draws the wrapped text lines centered above the softkey bar,
     * then the frame.
     * @param g the graphics context
     * @param textRenderer the text renderer
     */
    private void drawItems(Graphics g, TextRenderer textRenderer) {
        // Centers the text block in the space above the bar: for a 320-pixel screen, a 20-pixel
        // bar and 4 lines of 15 pixels, the first line starts at (320 - 20 - 60) / 2 = 120.
        int textHeight = lines.length * textRenderer.getHeight();

        int textTop = (screenHeight - softkeyBar.getHeight() - textHeight) / 2;

        g.setColor(0x00FFFFFF);

        textRenderer.setFontIndex(fontIndex);
        for (int i = 0; i < lines.length; i++) {
            textRenderer.drawString(g, lines[i], screenWidth / 2, textTop + i * textRenderer.getHeight(), screenWidth, Graphics.HCENTER | Graphics.TOP);
        }

        // Device type 2 hides the left icon, consistent with onKey, which does not open the link
        // on that type, and with beginState, which picks the second text for it.
        byte leftFlag = (GameMidlet.instance.getImplType() == 0x02) ? leftIconHidden : leftIconShown;
        byte rightFlag = (parentModule != null) ? rightIconParent : rightIconNoParent;
        drawFrame(g, leftFlag, rightFlag);
    }

    /**
     * Paints the tiled background and, while showing, the text.
     */
    public final void paint(Graphics g) {
        // The font is reselected on every paint because the renderer is shared; ModeSelectScreen
        // sets its own font index on the same renderer.
        TextRenderer textRenderer = GameMidlet.instance.screen.getRenderer();
        textRenderer.setFontIndex(fontIndex);
        g.setClip(0, 0, screenWidth, screenHeight);
        tileBackground(g, screenWidth, screenHeight);

        // In stateDone no lines may have been wrapped, so text is drawn only while showing.
        if (state == stateShowing) {
            drawItems(g, textRenderer);
        }
    }

    /**
     * Handles key input.  -7 returns to the parent module or starts the
     * next one; -6 and -5 open the link unless the device type is 2.
     * @param key the key code
     */
    public final void onKey(int key) {
        // Map numeric keys onto the navigation key codes.
        switch (key) {
            // Because of this rewrite, keypad 5 behaves exactly like -5 and opens the link; the
            // other rewritten codes have no case below.
            case Canvas.KEY_NUM2:
                key = -1;
                break;
            case Canvas.KEY_NUM4:
                key = -3;
                break;
            case Canvas.KEY_NUM5:
                key = -5;
                break;
            case Canvas.KEY_NUM6:
                key = -4;
                break;
            case Canvas.KEY_NUM8:
                key = -2;
                break;
            default:
                break;
        }

        if (state == stateShowing) {
            switch (key) {
                // With a parent, the parent's key is started with no parameters; without one, the
                // same call as the skip path in update is made.
                case -7:
                    if (parentModule != null) {
                        GameMidlet.instance.startModule(parentModule.getKey(), null, false);
                        return;
                    }
                    GameMidlet.instance.startModule(null, null, true);
                    return;
                case -6:
                case -5:
                    // Both select softkeys open linkUrl unless the device type is 2, the type for
                    // which no left icon is drawn.
                    if (GameMidlet.instance.getImplType() != 0x02) {
                        GameMidlet.instance.openUrl(linkUrl);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Transitions the screen to a new state.
     * Wraps the localized text when entering the showing state.
     */
    private void beginState(byte newState) {
        // Only entering stateShowing does work: localeTexts must already be loaded, index 1 holds
        // the text for device type 2 and index 0 the text for all others, and wrapping uses the
        // full screen width with the font just selected.
        if (newState == stateShowing) {
            GameMidlet.instance.screen.getRenderer().setFontIndex(fontIndex);

            String text;
            if (GameMidlet.instance.getImplType() == 0x02) {
                text = (String) localeTexts[1];
            } else {
                text = (String) localeTexts[0];
            }

            lines = GameMidlet.instance.screen.getRenderer().wrapText(text, screenWidth);
        }

        state = newState;
    }

}
