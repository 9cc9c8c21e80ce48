/*
 * Runs the first game end to end through the launcher midlet in the emulator. game() resets the
 * module's static view and save bytes, starts the phone with an English locale forced, and enter()
 * presses centre on launcher entry 1 and waits for the game view. The helpers then read the view's
 * private state array, level data and bullets through field, post keys and sync on the event
 * queue, so each assertion sees the keys already handled. The static midlet and view are shared by
 * the helpers, restart and the @After, which finishes the last view so its frame loop stops
 * spinning.
 */
import static com.cyreria.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

import com.cyreria.core.GameMidlet;
import com.cyreria.core.Screen;
import com.cyreria.modules.MenuScreen;

/** Game 1 through GameMidlet in MicroEmulator: launcher entry 1, then the game's keys. */
public class Game1Test
{
    /**
     * Direction, centre and soft keys go to the display as these negative codes; digit and star
     * keys are passed as their chars, such as '0' and '*'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CENTRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Static so that restart and stopView can reach the view the current test entered.
     */
    static GameMidlet midlet;
    static Object view;

    /** Ends the view's frame loop: a view left behind by a test would spin while hidden. */
    @After
    public void stopView() throws Exception
    {
        if(view != null)
            set(view, "finished", true);
    }

    /**
     * An o that is a Class sets a static field with a null target. getDeclaredField searches only
     * that exact class, so the field must be declared on it and not inherited.
     */
    static void set(Object o, String name, Object value) throws Exception
    {
        Field f = (o instanceof Class ? (Class<?>)o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        f.set(o instanceof Class ? null : o, value);
    }

    /**
     * Starts the phone as a new VM would (no game view, blank save bytes), with the given record store
     * manager kept if not null, and enters launcher entry 1.
     */
    static Object game(RecordStoreManager rms, String... jad) throws Exception
    {
        set(galaga.class, "gameView", null);
        // With gameView cleared above and nine zero save bytes, the module starts as in a new VM;
        // both are static and would otherwise carry over between tests in one JVM.
        galaga.setSaveData(new byte[9]);
        // One spare slot puts the Force-Locale line after the caller's lines: game(null, "X")
        // starts with "X" and then the locale line.
        String[] lines = Arrays.copyOf(jad, jad.length + 1);
        lines[jad.length] = "Force-Locale: en";
        midlet = start(lines);
        // Swapped in after start, so a restarted game reads the record store the previous run
        // wrote.
        if(rms != null)
            ((Common)MIDletBridge.getMicroEmulator()).setRecordStoreManager(rms);
        return enter();
    }

    static Object enter() throws Exception
    {
        key(CENTRE);
        // Matched by name because the view is a nested class of the module.
        waitFor(() -> current().getClass().getName().equals("galaga$GameView"), 20000);
        return view = current();
    }

    /**
     * The old view is finished first so two frame loops never run at once, and its record store
     * manager is reused so saved bytes survive.
     */
    static Object restart(String... jad) throws Exception
    {
        set(view, "finished", true);
        return game(MIDletBridge.getRecordStoreManager(), jad);
    }

    static int[] state() throws Exception
    { return (int[])field(view, "state"); }

    static galaga module() throws Exception
    { return (galaga)field(view, "game"); }

    /**
     * Opens "GA" without creating it, so this throws if the game has not saved yet.
     */
    static byte[] record() throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore("GA", false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return b;
    }

    /** Waits until the phone's event queue has handled the events put before (keys are queued). */
    static void sync() throws Exception
    { assertTrue(handled(10000)); }

    static void key(int code) throws Exception
    {
        press(code);
        sync();
    }

    /** Holds a key over a few frames, as the frame loop reads held keys. */
    static void hold(int code, long ms) throws Exception
    {
        // Press and release are sent as two events with a sleep between, so the frame loop sees
        // the key held for ms.
        display().keyPressed(code);
        sync();
        Thread.sleep(ms);
        display().keyReleased(code);
        sync();
    }

    static void title() throws Exception
    {
        waitFor(() -> state()[2] == 6, 10000);
        key(CENTRE);
        // Waiting for the exact sixth menu command as the right command makes sure the title's
        // soft keys are set before a test presses them.
        waitFor(() -> state()[2] == 1 && field(view, "rightCommand") == ((Object[])field(view, "menuCommands"))[5], 20000);
    }

    /** From the title into stage 1; the one-time demo is run by stageAfterDemoMovesFiresScoresAndLeadsToNext and skipped elsewhere. */
    static void play(boolean demo) throws Exception
    {
        if(!demo)
            set(view, "splashDone", true);
        display().keyPressed(CENTRE);      // no sync: the demo runs inside a paint on the event thread
        Thread.sleep(150);
        display().keyReleased(CENTRE);
        // The long limit covers a demo that runs inside a paint.
        waitFor(() -> (Boolean)field(view, "splashDone") && state()[2] < 0 && state()[66] == 1, 120000);
        waitFor(() -> state()[27] == 0, 20000);
    }

    static boolean seen(int[] screen, int rgb, int x0, int y0, int x1, int y1)
    {
        // The upper bounds are exclusive: x in [x0, x1) and y in [y0, y1), so an empty rectangle
        // gives false.
        for(int y = y0; y < y1; y++)
            for(int x = x0; x < x1; x++)
                if(pixel(screen, x, y) == rgb)
                    return true;
        return false;
    }

    /** Moves under the lowest enemy and fires, or with fire false flies into the lowest attacker. */
    static void bot(boolean fire) throws Exception
    {
        int[] s = state();
        int[][] ld = (int[][])field(view, "levelData");
        int best = -1;
        // Of the 64 level-data rows, a candidate needs column 2 of at least 0 when firing or 5
        // when not, a non-negative column 0 and a column 4 below slot 26; the candidate with the
        // largest column 4 wins.
        for(int k = 0; k < 64; k++)
            if(ld[k][2] >= (fire ? 0 : 5) && ld[k][0] >= 0 && ld[k][4] < s[26] && (best < 0 || ld[k][4] > ld[best][4]))
                best = k;
        // dx is the target's column 3 minus slot 25: 100 against 90 gives 10, so RIGHT is pressed.
        // With no candidate, dx is 0.
        int dx = best < 0 ? 0 : ld[best][3] - s[25];
        for(short[] b : (short[][])field(view, "enemyBullets"))
            if(fire && b[1] > s[26] - 70 && b[1] < s[26] + 16 && Math.abs(b[0] - s[25] - 8) < 16)
                dx = b[0] < s[25] + 8 ? 20 : -20;
        // The opposite key is released first, so left and right are never held together.
        display().keyReleased(dx < 0 ? RIGHT : LEFT);
        // Within 4 pixels the key is released and the ship stops, so it does not swing across the
        // target.
        if(Math.abs(dx) > 4)
            display().keyPressed(dx < 0 ? LEFT : RIGHT);
        else
            display().keyReleased(dx < 0 ? LEFT : RIGHT);
        if(fire)
            key('0');
        // Lets a few frames run before the next decision.
        Thread.sleep(40);
    }

    @Test
    public void asksLanguageOnEachStartWithTheSavedOnePreselected() throws Exception
    {
        game(null);
        waitFor(() -> state()[2] == 6, 10000);
        assertEquals(3, module().currentScreen);
        // Byte 8 of the record stores the confirmed index; restarting with the same manager must
        // preselect it and then give the back label asserted at the end.
        key('*');
        key(DOWN);
        key(DOWN);
        key(DOWN);
        assertEquals(0, module().languageIndex);
        key(UP);
        key(UP);
        assertEquals(1, module().languageIndex);
        key(CENTRE);
        waitFor(() -> state()[2] == 1, 20000);
        assertEquals(1, record()[8]);
        restart();
        waitFor(() -> state()[2] == 6, 10000);
        assertEquals(1, module().languageIndex);
        key(CENTRE);
        waitFor(() -> state()[2] == 1, 20000);
        assertEquals("Zurück", module().strings.softkeyBack);
    }

    @Test
    public void loadingBarSplashThenTitle() throws Exception
    {
        game(null);
        waitFor(() -> state()[2] == 6, 10000);
        key(CENTRE);
        assertEquals(3, state()[2]);
        // A one-pixel-wide column, x 30, is searched from y 100 to 199 for the bar's white.
        assertTrue("loading bar", seen(screen(), 0xFFFFFF, 30, 100, 31, 200));
        waitFor(() -> state()[2] == 7, 20000);
        int[] s = screen();
        assertEquals(0xA02020, pixel(s, 128, 150));
        assertEquals(0xFFFFFF, pixel(s, 4, 150));
        waitFor(() -> state()[2] == 1, 5000);
        // Slot 14 is the title's top edge, and the later pixel checks are made relative to it.
        int top = state()[14];
        assertEquals(0x2040A0, pixel(screen(), 40, top + 34));
        assertTrue("sound state", seen(screen(), 0xFFFFFF, 60, top + 100, 180, top + 115));
        waitFor(() -> seen(screen(), 0x00FFFF, 20, top + 120, 220, top + 250), 3000);
    }

    @Test
    public void mainMenuHelpPagesScrollAndBack() throws Exception
    {
        game(null);
        title();
        key(SOFT_RIGHT);
        assertEquals(6, state()[2]);
        assertEquals(0, module().currentScreen);
        key(CENTRE);
        assertEquals(5, state()[2]);
        assertEquals(0, field(view, "helpIndex"));
        key(SOFT_LEFT);
        assertEquals(6, state()[2]);
        key(DOWN);
        key(CENTRE);
        assertEquals(1, field(view, "helpIndex"));
        // Each DOWN scrolls one line, so four give offset 4 and an UP gives 3.
        for(int i = 0; i < 4; i++)
            key(DOWN);
        assertEquals(4, field(view, "scrollOffset"));
        key(UP);
        assertEquals(3, field(view, "scrollOffset"));
        key(SOFT_LEFT);
        key(DOWN);
        key(DOWN);
        key(CENTRE);
        assertEquals(2, field(view, "helpIndex"));
        key(SOFT_LEFT);
        key(SOFT_LEFT);
        assertEquals(1, state()[2]);
    }

    @Test
    public void stageAfterDemoMovesFiresScoresAndLeadsToNext() throws Exception
    {
        game(null);
        title();
        play(true);
        // Set after play so the loop below can check slot 2 for game over without the bot running
        // out of ships.
        state()[42] = 99;                  // lives: the bot may lose ships, and game over would end the stage
        int x = state()[25];
        hold('4', 300);
        assertTrue(state()[25] < x);
        x = state()[25];
        hold(RIGHT, 300);
        assertTrue(state()[25] > x);
        int shots = state()[43];
        // '0' and CENTRE must each add one to slot 43.
        key('0');
        Thread.sleep(200);
        key(CENTRE);
        Thread.sleep(200);
        assertEquals(shots + 2, state()[43]);
        boolean entered = false, placed = false, attacked = false, shot = false;
        // The flags collect sightings over every poll, because each enemy phase may last only a
        // few frames; the loop ends when slot 66 leaves 1 or after four minutes.
        long end = System.currentTimeMillis() + 240000;
        while(state()[66] == 1 && System.currentTimeMillis() < end)
        {
            assertNotEquals("game over in stage 1", -8, state()[2]);
            for(int[] e : (int[][])field(view, "levelData"))
            {
                entered |= e[2] == 1;
                placed |= e[2] == 0 && e[0] >= 0;
                attacked |= e[2] >= 10;
            }
            for(short[] b : (short[][])field(view, "enemyBullets"))
                shot |= b[1] >= 0;
            bot(true);
        }
        assertEquals(2, state()[66]);
        assertTrue("enter", entered);
        assertTrue("take places", placed);
        assertTrue("attack", attacked);
        assertTrue("shoot", shot);
        assertTrue(state()[39] > 0);
    }

    @Test
    public void pauseContinueMenuAndTitleQuestion() throws Exception
    {
        game(null);
        title();
        play(false);
        key(SOFT_RIGHT);
        assertEquals(0, state()[2]);
        key(CENTRE);
        assertTrue(state()[2] < 0);
        // Showing a Form hides the view, as an incoming call would, and slot 2 must fall back to 0
        // by itself.
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        waitFor(() -> state()[2] == 0, 3000);
        Display.getDisplay(midlet).setCurrent((Displayable)view);
        waitFor(() -> current() == view, 3000);
        key(CENTRE);
        // A pause and resume of the midlet must keep slot 2 at 0 instead of starting play again.
        midlet.pauseApp();
        midlet.startApp();
        assertEquals(0, state()[2]);
        key(DOWN);
        key(CENTRE);
        assertEquals(6, state()[2]);
        assertFalse(module().menuEnabled[3]);
        key(SOFT_LEFT);
        assertEquals(0, state()[2]);
        key(SOFT_LEFT);
        assertEquals(2, module().currentScreen);
        key(CENTRE);
        assertEquals(0, state()[2]);
        key(SOFT_LEFT);
        key(UP);
        key(CENTRE);
        assertEquals(1, state()[2]);
    }

    @Test
    public void gameOverKeepsHighScoreAfterRestart() throws Exception
    {
        // With fire off, the bot flies into attackers until slot 2 returns to 1, giving up after
        // five minutes.
        game(null, "Game1-NAMCO-HISCORE");
        title();
        play(false);
        long end = System.currentTimeMillis() + 300000;
        while(state()[2] != 1 && System.currentTimeMillis() < end)
            bot(false);
        int score = state()[39];
        assertTrue(score > 0);
        byte[] r = record();
        // The score is stored big-endian in record bytes 2 to 5.
        assertEquals(score, (r[2] & 0xFF) << 24 | (r[3] & 0xFF) << 16 | (r[4] & 0xFF) << 8 | r[5] & 0xFF);
        restart("Game1-NAMCO-HISCORE");
        title();
        assertEquals(score, state()[41]);
    }

    @Test
    public void starTogglesSoundAndSavesIt() throws Exception
    {
        game(null);
        title();
        key('*');
        // Record byte 1 is 1 while the music's soundEnabled is false and 0 while it is true; each
        // star press flips both.
        assertEquals(1, record()[1]);
        assertFalse((Boolean)field(module().music, "soundEnabled"));
        key('*');
        assertEquals(0, record()[1]);
        assertTrue((Boolean)field(module().music, "soundEnabled"));
    }

    @Test
    public void quitReturnsToTheLaunchersNextModule() throws Exception
    {
        game(null);
        title();
        key(SOFT_RIGHT);
        key(UP);
        key(CENTRE);
        // Done only when the launcher's current module is a MenuScreen and a Screen is shown; the
        // quit must also mark the view finished.
        waitFor(() -> midlet.getCurrentModule() instanceof MenuScreen && display().getCurrent() instanceof Screen, 10000);
        assertTrue((Boolean)field(view, "finished"));
    }

    @Test
    public void loaderStopsAtATruncatedTable() throws Exception
    {
        URL u = galaga.class.getResource("/res1_galaga_nosound.dat");
        Path p = Paths.get(u.toURI());
        byte[] data = Files.readAllBytes(p);
        try
        {
            // Integer arithmetic multiplies first: 1000 bytes are cut to 666. The finally block
            // writes the original bytes back even when an assertion fails.
            Files.write(p, Arrays.copyOf(data, data.length * 2 / 3));
            Files.setLastModifiedTime(p, FileTime.fromMillis(0));   // a later build copies it anew
            game(null);
            waitFor(() -> state()[2] == 6, 10000);
            key(CENTRE);
            Thread.sleep(3000);
            // After 3 seconds, slot 2 must still be 3, the loaded tables must hold exactly 94
            // frames, and trajectory 59 must be left null.
            assertEquals(3, state()[2]);
            assertTrue(state()[11] < 80);
            assertEquals(0, state()[5]);
            assertEquals(94, ((short[][])field(view, "frames")).length);
            assertNull(((short[][][])field(view, "trajectories"))[59]);
        }
        finally
        {
            Files.write(p, data);
        }
    }

    @Test
    public void recordWithoutMarkerResetsSoundAndScoreButKeepsLanguage() throws Exception
    {
        set(galaga.class, "gameView", null);
        // The same reset as game(), but the record is added before enter so the module loads it.
        galaga.setSaveData(new byte[9]);
        midlet = start("Force-Locale: en");
        RecordStore rs = RecordStore.openRecordStore("GA", true);
        rs.addRecord(new byte[] { 0, 1, 0, 0, 1, 0, 0, 3, 2 }, 0, 9);
        rs.closeRecordStore();
        enter();
        title();
        // After the title, byte 0 reads 71, bytes 1 to 7 are zero and byte 8 keeps 2, which gives
        // the French back label.
        assertArrayEquals(new byte[] { 71, 0, 0, 0, 0, 0, 0, 0, 2 }, record());
        assertEquals("Retour", module().strings.softkeyBack);
    }

    @Test
    public void stringsFallBackAndSplitLines() throws Exception
    {
        start();
        // "de-AT" must resolve to the German strings, and an unknown tag such as "xx" to the
        // English ones.
        assertEquals("Zurück", new LocalizedStrings("de-AT").softkeyBack);
        LocalizedStrings en = new LocalizedStrings("xx");
        assertEquals("Back", en.softkeyBack);
        assertArrayEquals(new String[] { "Back to the title?", "The game in play ends." }, en.gotoTitleLines);
        assertEquals("", en.helpTexts[1][1]);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        en.wrapHelpText(font, 120);
        String[] rules = en.helpTexts[1];
        assertEquals("%C%HOW TO PLAY", rules[0]);
        assertEquals("", rules[1]);
        boolean indented = false;
        for(String line : rules)
        {
            // At width 120, a line may exceed 116 pixels only if it is a single word with no space
            // to break at; at least one line must begin with exactly two spaces before text.
            assertTrue(line, font.stringWidth(line) <= 116 || line.trim().indexOf(' ') < 0);
            indented |= line.startsWith("  ") && line.charAt(2) != ' ';
        }
        assertTrue(indented);
    }
}
