package com.cyreria.core;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.cyreria.modules.GameModule;
import com.cyreria.modules.LocaleTable;
import com.cyreria.utils.Loadable;
import com.cyreria.utils.ResourceReader;

/**
 * Core MIDlet and orchestrator of the bundle.
 *
 * <p>GameMidlet manages screen switching, module loading, game launch and locale detection.
 *
 * <p><b>Locale Detection Logic</b> ({@link #detectLocale()}):
 * <ol>
 *   <li>Read the MIDlet property <code>"Force-Locale"</code> (defaults to <code>"auto-"</code> if absent)</li>
 *   <li>Read the system property <code>"microedition.locale"</code> and extract the first two characters</li>
 *   <li><b>Auto mode</b> (<code>lang.startsWith("auto-")</code>): first tries to match the system's language code;
 *       if no match, falls back to the string at positions 5-6 of the <code>lang</code> string (after the <code>"auto-"</code> prefix)</li>
 *   <li><b>Manual mode</b>: first tries to match the first two characters of the <code>lang</code> string;
 *       if no match, falls back to the system <code>"microedition.locale"</code> first two characters</li>
 *   <li>When <code>lang</code> equals <code>"menu"</code> no matching is done and -1 is returned</li>
 * </ol>
 * Returns the index into {@link LocaleTable#LANGUAGES}, or -1 if no match is found.
 *
 * <p><b>Game Launching</b> ({@link #startGame(String)}):
 * Loads the game's ModuleBase, releases the screens and the resource cache,
 * unloads the loaded modules except "f" via {@link #unloadModule(GameModule)},
 * and then resumes the game.
 *
 * <p><b>Sequence Marker</b> ({@link #hasPassedScreen()}):
 * Returns true if the entry "f" of the ordered module names has already been consumed.
 */
public class GameMidlet extends MIDlet implements Marker, LocaleTable, Loadable
{
    /** Singleton instance - the application entry point. */
    public static GameMidlet instance;

    // ==================== Resource Cache ====================
    public ResourceReader cache;     // Cached data reader (discarded on game launch)

    // ==================== Module Engine ====================
    private static final byte MAX_MODULES = 10;   // Maximum size of the modules array
    /**
     * Holds at most MAX_MODULES entries; slots at or above moduleCount are null, and indexOfModule
     * only scans below moduleCount.
     */
    private GameModule[] modules;      // Fixed-size array of currently loaded modules
    private byte moduleCount = 0;      // Number of currently loaded modules
    private GameModule currentModule;  // The currently active module (controls UI, input, state)
    private boolean firstLaunch = true; // Cleared once the first interactive module becomes current

    // Module names loaded in order from the com.cyreria.modules package
    public final String[] moduleNames = new String[] { "j", "l", "e", "g", "h", "f", "e", "h" };
    /**
     * Advances past every name tried, including names that failed to load, so a missing class is
     * never retried by the sequence.
     */
    private int moduleIndex = 0;       // Pointer to the next module to load in the normal sequence

    // Screen Management
    public Screen screen;                          // The currently active screen
    private Screen fallbackScreen;                 // Screen loaded from com.cyreria.core.h
    private Screen gameScreen;                     // Screen loaded from com.cyreria.core.g

    // Game Engine State
    private ModuleBase activeBase; // The launched game's ModuleBase
    protected boolean running = false; // true while a launched game is running

    private ModuleLoadTimer exitTimer; // Countdown that loads a pending module when it expires

    // Locale property names and special values
    private String forceLocaleKey = "Force-Locale";
    private String localeKey = "microedition.locale";
    private String autoLocalePrefix = "auto-";
    private String menuLocale = "menu";

    /**
     * Creates the MIDlet and initializes all core systems.
     */
    public GameMidlet()
    {
        instance = this;

        this.cache = new ResourceReader();

        this.fallbackScreen = this.createScreen("com.cyreria.core.h");
        this.gameScreen = this.createScreen("com.cyreria.core.g");

        // Prefer the game screen; switched at runtime based on module flags
        if(this.gameScreen != null)
            this.screen = this.gameScreen;
        else
            this.screen = this.fallbackScreen;

        // Initialize the fixed-size module array
        this.modules = new GameModule[MAX_MODULES];

        this.exitTimer = new ModuleLoadTimer();

        // Launch the first module in the sequence
        this.switchModule(this.nextModule(), null, false);
    }

    /**
     * Dynamically creates a Screen instance by class name.
     * @param className The fully qualified class name of the screen to create
     * @return The Screen instance, or null if creation failed
     */
    private Screen createScreen(String className)
    {
        Screen created = null;

        try
        {
            Class cls = Class.forName(className);
            created = (Screen)cls.newInstance();
        }
        catch(Exception ex){ }

        return(created);
    }

    /** MIDlet lifecycle - called when the app is started/resumed. */
    public final void startApp()
    {
        if(this.running == true)
        {
            this.activeBase.onResume();

            if(exitTimer.isRunning() && exitTimer.isPaused())
                exitTimer.setPaused(false);
        }
    }

    /** MIDlet lifecycle - called when the app is paused. */
    public final void pauseApp()
    {
        if(this.running == true)
        {
            this.activeBase.onPause();

            if(exitTimer.isRunning() && (exitTimer.isPaused() == false))
                exitTimer.setPaused(true);
        }
    }

    /** MIDlet lifecycle - called when the app is destroyed. Drops the screens and the cache. */
    public final void destroyApp(boolean unconditional)
    {
        this.gameScreen = null;
        this.fallbackScreen = null;
        this.cache = null;
    }

    /**
     * Finds the index of a module by its internal name.
     * @param cls The class name (e.g. "e", "l")
     * @return Index in this.modules, or -1 if not found
     */
    private int indexOfModule(String cls)
    {
        int pos = -1;

        for(int i = 0; i < this.moduleCount; i++)
        {
            if(this.modules[i].getKey().equals(cls))
            {
                pos = i;
                break;
            }
        }

        return(pos);
    }

    /**
     * Returns the next loadable module in the ordered sequence, or null if exhausted.
     * Advances the internal sequence pointer past every tried name.
     * @return The next GameModule to load, or null if the sequence is finished
     */
    private GameModule nextModule()
    {
        GameModule game = null;

        // With the pointer at or past the end, null is returned; startModule then ends the MIDlet.
        if(this.moduleIndex >= this.moduleNames.length)
            return(null);

        // The post-increment moves the pointer before the load result is known; a run of
        // unloadable names is skipped until one loads or the list ends.
        while((game = this.loadModule(this.moduleNames[this.moduleIndex++])) == null)
        {
            if(this.moduleIndex >= this.moduleNames.length)
                break;
        }

        return(game);
    }

    /**
     * Moves the sequence pointer past the next "f" entry, if there is one.
     * Called when a game is launched.
     */
    private void skipPastScreen()
    {
        int found = -1;

        for(int i = this.moduleIndex; i < this.moduleNames.length; i++)
        {
            if(this.moduleNames[i].equals("f"))
            {
                found = i + 1;
                break;
            }
        }

        if(found > -1)
            this.moduleIndex = found;
    }

    /**
     * Checks whether the module sequence has passed the "f" entry.
     * @return true if an "f" entry lies before the sequence pointer
     */
    public final boolean hasPassedScreen()
    {
        int found = -1;

        for(int i = 0; i < this.moduleIndex; i++)
        {
            if(i >= this.moduleNames.length)
                break;

            if(this.moduleNames[i].equals("f"))
            {
                found = i;
                break;
            }
        }

        if(found > -1)
            return(true);

        return(false);
    }

    /**
     * Loads a module by its internal name. Returns the existing instance if already loaded.
     * @param cls The class name (e.g. "e")
     * @return The GameModule instance, or null if loading failed or the module array is full
     */
    public final GameModule loadModule(String cls)
    {
        GameModule game = null;

        try
        {
            int i = this.indexOfModule(cls);

            if(i >= 0)
                return(this.modules[i]);

            // Dynamically load the module class from the package; l, h and f are its screens
            Class moduleClass = Class.forName("com.cyreria.modules." + (cls.equals("l") ? "ModeSelectScreen" :
                                              cls.equals("h") ? "MenuScreen" : cls.equals("f") ? "SplashScreen" : cls));
            Object created = null;

            if((created = moduleClass.newInstance()) instanceof GameModule)
                game = (GameModule)created;
            else
                return(null);

            // Give up silently if the module array is full
            if(this.moduleCount == MAX_MODULES)
                return(null);

            this.modules[this.moduleCount] = game;
            this.moduleCount++;

            return(game);
        }
        catch(Exception ex)
        {
            return(null);
        }
    }

    // ==================== Display Management ====================

    /** Returns the J2ME Display manager for screen transitions. */
    public final Display getDisplay()
    { return(Display.getDisplay(this)); }

    /** Makes a Displayable the currently visible screen. */
    public final void showDisplayable(Displayable d)
    { if(d != null) this.getDisplay().setCurrent(d); }

    /**
     * Synchronizes the active screen with the current module's requirements.
     * Switches between game screen and fallback screen as needed.
     */
    public final synchronized void updateScreen()
    {
        boolean switched = false;

        // The game screen wins when a module wants both screens. When neither is wanted or
        // available, the previous screen stays and is only refreshed. This requires screen to be
        // non-null.
        if((this.currentModule.wantsGameScreen() == true) && (this.gameScreen != null))
        {
            this.screen = this.gameScreen;
            switched = true;
        }
        else if((this.currentModule.wantsFallbackScreen() == true) && (this.fallbackScreen != null))
        {
            this.screen = this.fallbackScreen;
            switched = true;
        }

        // tick runs on every screen sync, including straight after init in switchModule.
        this.currentModule.tick();

        if(switched == true)
            this.screen.show(this.getDisplay());

        this.screen.refresh();
    }

    /**
     * Starts a new module by name, loading it if necessary and switching to it.
     * @param targetModule The module name, or null to get the next in sequence
     * @param params Optional parameters to pass to the module's init method
     * @param dispose Whether to unload the current module when switching
     * @return true if the module was started successfully, false otherwise
     */
    public final synchronized boolean startModule(String targetModule, Object[] params, boolean dispose)
    {
        boolean started = true;
        GameModule game = null;

        // After a game the cache and the screen are gone; the module's constructor needs both
        if(this.cache == null)
        { this.cache = new ResourceReader(); }
        if(this.screen == null)
            this.screen = this.gameScreen = this.createScreen("com.cyreria.core.g");

        if(targetModule == null)
        {
            // No module name given - advance to the next in sequence
            if((game = this.nextModule()) == null)
                this.notifyDestroyed(); // All modules exhausted - exit application
        }
        else
        { game = this.loadModule(targetModule); }

        if(game != null)
            this.switchModule(game, params, dispose);
        else
        { started = false; }

        return(started);
    }

    /**
     * Unloads a module, removing it from the internal array and releasing its resources.
     * @param module The module to unload
     */
    private void unloadModule(GameModule module)
    {
        // pos is -1 when the name is not loaded, and the shift loop then starts at index -1.
        int pos = this.indexOfModule(module.getKey());

        // Shift array elements left to remove the gap
        for(int i = pos; i < this.moduleCount; i++)
            this.modules[i] = this.modules[i + 1];

        this.modules[this.moduleCount - 1] = null;
        this.moduleCount--;

        module.release();
    }

    /**
     * Switches from the current module to a new one.
     * Handles optional unloading of the previous module and screen management.
     * @param game The module to switch to
     * @param params Parameters to pass to the new module's init method
     * @param dispose Whether to unload the previous module
     */
    private void switchModule(GameModule game, Object[] params, boolean dispose)
    {
        int pos = -1;

        // Optionally unload the previous module
        if((this.currentModule != null) && (dispose == true))
        {
            pos = this.indexOfModule(this.currentModule.getKey());

            // This repeats the shift from unloadModule, so the same index rules apply; the current
            // module must be in the array or pos is -1.
            for(int i = pos; i < this.moduleCount; i++)
                this.modules[i] = this.modules[i + 1];

            this.modules[this.moduleCount - 1] = null;
            this.moduleCount--;

            // release runs on the old module before init on the new one, so the two modules are
            // never both initialised here.
            this.currentModule.release();
        }

        // Lazy-load the game screen if the new module needs it
        if((this.gameScreen == null) && (game.wantsGameScreen() == true))
            this.gameScreen = this.createScreen("com.cyreria.core.g");
        // Lazy-load the fallback screen if the new module needs it
        if((this.fallbackScreen == null) && (game.wantsFallbackScreen() == true))
            this.fallbackScreen = this.createScreen("com.cyreria.core.h");

        if(this.modules == null)
            this.modules = new GameModule[MAX_MODULES];

        // Make the new module current
        this.currentModule = game;
        // init runs before updateScreen, so the module's state is ready before it is deactivated,
        // shown and painted.
        game.init(params); // Initialize the new module with parameters

        this.updateScreen();

        // The first interactive module clears the first-launch flag
        if((this.currentModule.remembersState() == true) && (this.firstLaunch == true))
        { this.firstLaunch = false; }
    }

    /** Returns the first-launch flag if the current module is interactive, false otherwise. */
    public final boolean isFirstLaunch()
    {
        if(this.currentModule.remembersState() == true)
            return(this.firstLaunch);

        return(false);
    }

    /** Returns the currently active module. */
    public final GameModule getCurrentModule()
    { return(this.currentModule); }

    // ==================== Game Lifecycle ====================

    /**
     * Instantiates a ModuleBase by its fully qualified class name.
     * @param className The class name of the game
     * @return The ModuleBase instance, or null if not found
     */
    private ModuleBase loadGameModule(String className)
    {
        ModuleBase base = null;

        try
        {
            Object created = Class.forName(className).newInstance();
            if(created instanceof ModuleBase)
                base = (ModuleBase)created;
        }
        catch(Exception ex){ }

        return(base);
    }

    /**
     * Launches a game given by the class name of its ModuleBase.
     * Releases the screens, the cache and the loaded modules except "f",
     * then resumes the game.
     * @param className Fully qualified class name of the game's ModuleBase
     */
    public final synchronized void startGame(String className)
    {
        // Re-entry is blocked only while running; running is set at the end, after a sleep of over
        // three seconds.
        if(this.running == true)
            return;

        try
        {
            Thread.sleep(1000);

            // Jumps the sequence past the next "f", so the module started after the game ends
            // comes after that entry.
            this.skipPastScreen();

            // Dynamically load the game logic
            this.activeBase = this.loadGameModule(className);

            this.screen = null;

            // Release the screens
            if(this.fallbackScreen != null)
                this.fallbackScreen.release();
            this.fallbackScreen = null;

            if(this.gameScreen != null)
                this.gameScreen.release();
            this.gameScreen = null;

            this.cache.releaseData();
            this.cache = null;
            this.fallbackScreen = null;

            // Unload all loaded modules except "f", from the end, since unloading shifts the later ones left
            for(int i = this.moduleCount - 1; i >= 0; i--)
            {
                if(this.modules[i] == null)
                    continue;

                GameModule module = this.modules[i];

                if(module.getKey().equals("f"))
                    continue;

                this.unloadModule(module);
            }

            // The gc calls with sleeps in between give the old screens, the cache and the modules
            // time to be collected before the game's onResume.
            System.gc();
            Thread.sleep(1000);
            System.gc();
            Thread.sleep(1000);

            // Hand over control to the game logic
            if(this.activeBase != null)
                this.activeBase.onResume();

            this.running = (this.activeBase != null);
            Thread.sleep(50);
        }
        catch(InterruptedException ex){ }
    }

    /**
     * Stops the running game and drops its ModuleBase.
     */
    public final synchronized void stopGame()
    {
        // running is cleared even when ModuleBase.suspendGame has already cleared it; activeBase
        // is always dropped.
        if(this.running == true)
            this.running = false;
        this.activeBase = null;

        System.gc();

        try
        { Thread.sleep(1000); }
        catch(InterruptedException ex){ }
    }

    // ==================== Game Properties & Values ====================

    /**
     * Reads a custom JAD property for a specific game.
     * Properties are namespaced as "Game{gameId}-{propertyName}".
     * @param propName The property name suffix
     * @param gameId The target game identifier
     * @return The property value, or null if not found
     */
    public final String getGameProperty(String propName, int gameId)
    {
        String key = "Game" + gameId + "-" + propName;
        // Example: propName "Url" and gameId 3 give the key "Game3-Url".
        return(instance.getAppProperty(key));
    }

    /**
     * Queries a module for a value, loading the module if needed.
     * @param id The module class name to query
     * @param key The key identifying the value to retrieve
     * @return The requested value, or null if the module can't be loaded
     */
    public final Object getModuleValue(String id, byte key)
    {
        GameModule game = null;

        if((game = this.loadModule(id)) == null)
            return(null);

        return(game.getData(key));
    }

    /**
     * Returns a metadata string about the game.
     * @param key The info key (e.g. "Game-Name")
     * @return The corresponding string value
     */
    public final String getGameInfo(String key)
    {
        if(key.equals("Game-Name"))
            return("GalaBundle");

        // Every key except "Game-Name" goes to the current module, so currentModule must not be
        // null here.
        return(this.currentModule.passThrough(key));
    }

    /**
     * Detects the locale based on the <code>"Force-Locale"</code> JAD property
     * and the system <code>"microedition.locale"</code> property.
     *
     * Matching logic:
     *   - Auto mode (lang starts with "auto-"): match system language code (positions 0-1) first,
     *     then fall back to lang string positions 5-6 (e.g. "auto-en" → "en")
     *   - Manual mode: match lang string positions 0-1,
     *     then fall back to the system "microedition.locale" prefix
     *   - "menu": skip all matching and return -1
     *
     * @return The locale index into languages[], or -1 if no match was found
     */
    public final byte detectLocale()
    {
        String lang = this.getAppProperty(this.forceLocaleKey);
        String sysLang = null;
        String sysProp = null;

        if(null == lang)
            lang = this.autoLocalePrefix;

        byte localeId = -1;
        sysProp = System.getProperty(this.localeKey);

        // Extract first two characters of the system locale
        try { sysLang = sysProp.toLowerCase().trim().substring(0, 2); }
        catch(Exception ex) { sysLang = ""; }

        if(lang.startsWith(this.autoLocalePrefix) == true)
        {
            // Auto mode: try system locale first
            for(byte i = 0; i < LocaleTable.LANGUAGES.length; i++)
            {
                if(sysLang.equals(LocaleTable.LANGUAGES[i]) == true)
                {
                    localeId = i;
                    break;
                }
            }

            // Fallback: try language code from lang string (after "auto-" prefix)
            if(localeId == -1)
            {
                String langCode;
                // Takes characters 5 and 6, so "auto-en" gives "en". The plain default "auto-" is
                // too short, which leaves langCode empty.
                try { langCode = lang.substring(5, 7); }
                catch(Exception ex) { langCode = ""; }

                for(byte i = 0; i < LocaleTable.LANGUAGES.length; i++)
                {
                    if(langCode.equals(LocaleTable.LANGUAGES[i]))
                    {
                        localeId = i;
                        break;
                    }
                }
            }
        }
        else
        {
            // Manual mode ("menu" matches nothing)
            if(lang.equals(this.menuLocale) == false)
            {
                // Try the first two characters of the lang string
                String langCode;
                try { langCode = lang.substring(0, 2); }
                catch(Exception ex) { langCode = ""; }

                for(byte i = 0; i < LocaleTable.LANGUAGES.length; i++)
                {
                    if(langCode.equals(LocaleTable.LANGUAGES[i]))
                    {
                        localeId = i;
                        break;
                    }
                }

                // Fallback: try system locale
                if(localeId == -1)
                {
                    for(byte i = 0; i < LocaleTable.LANGUAGES.length; i++)
                    {
                        if(sysLang.equals(LocaleTable.LANGUAGES[i]))
                        {
                            localeId = i;
                            break;
                        }
                    }
                }
            }
        }

        return(localeId);
    }

    /**
     * Returns the implementation type from the <code>"MG_Impl"</code> JAD property.
     * @return 0 for "wap", 1 for "wapstatic", 2 for "static", 3 otherwise
     */
    public final byte getImplType()
    {
        byte implType = 3;
        String implProperty = instance.getAppProperty("MG_Impl");

        if((implProperty == null) || (implProperty.equals("")))
            return(implType);

        // The outer test accepts only the three known values, so the "off" branch never runs and
        // every other value returns 3.
        if(implProperty.equals("static") || implProperty.equals("wap") ||
           implProperty.equals("wapstatic"))
        {
            if(implProperty.equals("off"))
                implType = 3;
            else if(implProperty.equals("wap"))
                implType = 0;
            else if(implProperty.equals("wapstatic"))
                implType = 1;
            else if(implProperty.equals("static"))
                implType = 2;
        }

        return(implType);
    }

    /** Opens a URL via a platform request, then exits the MIDlet. */
    public final void openUrl(String url)
    {
        try { instance.platformRequest(url); }
        catch(ConnectionNotFoundException ex)
        {
            ex.printStackTrace();
        }

        // The MIDlet exits whether or not the platform request succeeded.
        instance.notifyDestroyed();
    }

    // ==================== Resource Loading ====================

    /**
     * Opens a resource file as a raw InputStream.
     * @param resId Resource file name
     * @param langIndex Number used in the "/res{n}_" file-name prefix
     * @return The InputStream for reading the resource file
     */
    public final InputStream openResource(String resId, int langIndex)
    {
        // Example: resId "/a.png" with langIndex 2 gives "/res2_a.png". A missing resource gives a
        // null stream.
        String path = "/res" + langIndex + "_" +
                      (resId.startsWith("/") ? resId.substring(1) : resId);

        return(instance.getClass().getResourceAsStream(path));
    }

    /**
     * Loads an image from the JAR resources using the prefixed path.
     * @param id Resource file name
     * @param langIndex Number used in the "/res{n}_" file-name prefix
     * @return The loaded Image, or null if loading failed
     */
    public final Image loadImage(String id, int langIndex)
    {
        String path = "/res" + langIndex + "_" +
                      (id.startsWith("/") ? id.substring(1) : id);
        Image img = null;

        try
        { img = Image.createImage(path); }
        catch(Exception ex){ }

        return(img);
    }
}
