/*
 * Loading screen for one game. init takes an optional game name and message index, loads the
 * message table and background from the data cache, and resets state to the start state. Each
 * update in that state hands the launch to a minimum-priority thread so the frame loop keeps
 * running, and paint tiles the background and centers the chosen message.
 */
package com.cyreria.modules;

import com.cyreria.core.GameMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen shown while a game is being started.
 * Draws a tiled background with a message and starts the game
 * on a background thread.
 */
public class SplashScreen extends GameModule {

    /** State in which the game start is triggered. */
    private byte startState = 0;

    /** Message strings from the data cache. */
    private Object[] messages;

    /** Index of the current message in {@link #messages}. */
    private byte messageIndex;

    /** Tiled background image drawn behind the message. */
    private Image background;

    /** Name of the game to start, or null to read it from the application properties. */
    String gameName = null;

    public final byte getFlags() {
        return 4;
    }

    /**
     * Initializes the screen with an optional game name and message index,
     * and loads the messages and the background image.
     */
    public final void init(Object[] param) {
        // Expects param[0] to be a String (possibly null) and param[1] a Byte; ModeSelectScreen
        // passes the Game-N property and the selected language, so the message index follows the
        // language number. With null params both fields keep their current values.
        if (param != null) {
            gameName = (String) param[0];
            messageIndex = (Byte) param[1];
        }

        state = startState;

        messages = (Object[]) GameMidlet.instance.cache.getResource(1347);
        background = (Image) GameMidlet.instance.cache.getResource(16025);
    }

    /** Always returns false. */
    public final boolean remembersState() {
        return false;
    }

    public final String getKey() {
        return "f";
    }

    /** Id 0 returns the message index, which is the language picked in the list. */
    public final Object getData(byte id) {
        return (id == 0) ? new Byte(messageIndex) : null;
    }

    /**
     * In the start state, spawns a low-priority worker thread that reads the
     * game name from the application properties if needed and starts the game.
     */
    public final void update(byte currentState) {
        if (state == startState) {
            // The launch runs off the frame thread; a null name falls back to the Game application
            // property, so init(null) after release launches whatever that property names.
            Thread loader = new Thread(new Runnable() {
                public final void run() {
                    if (gameName == null) {
                        gameName = GameMidlet.instance.getAppProperty("Game");
                    }
                    GameMidlet.instance.startGame(gameName);
                }
            });
            // At minimum priority the loader yields to normal-priority threads.
            loader.setPriority(Thread.MIN_PRIORITY);
            loader.start();
        }
    }

    /**
     * Releases all held references.
     */
    public final void release() {
        gameName = null;

        if (messages != null) {
            for (int i = 0; i < messages.length; i++) {
                messages[i] = null;
            }
        }

        messages = null;
        background = null;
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
        // Draws width/tileWidth + 1 columns and height/tileHeight + 1 rows from the top-left, so
        // the last tile may run off screen; for a 176-pixel width and 64-pixel tiles that is 3
        // columns covering 192 pixels.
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
     * Paints the screen.  Draws the tiled background and the
     * current message string.
     */
    public final void paint(Graphics g) {
        // Nothing is drawn until the midlet has a screen, since the size and text renderer come
        // from it.
        if (GameMidlet.instance.screen == null) {
            return;
        }

        tileBackground(g, GameMidlet.instance.screen.getScreenWidth(), GameMidlet.instance.screen.getScreenHeight());

        String message = null;
        // messages must have been loaded by init and messageIndex must lie within it; a null entry
        // or missing renderer leaves only the background.
        if ((message = (String) messages[messageIndex]) != null && GameMidlet.instance.screen.getRenderer() != null) {
            GameMidlet.instance.screen.getRenderer().drawString(g, message, GameMidlet.instance.screen.getScreenWidth() / 2, GameMidlet.instance.screen.getScreenHeight() / 2, GameMidlet.instance.screen.getScreenWidth(), Graphics.HCENTER | Graphics.BASELINE);
        }
    }

}
