/*
 * Tests the second game through the launcher: launch moves down to its entry, waits for the
 * midlet's active base to become the game, and stops in the attract screens. The game's memory is
 * the static RAM array shared with GameLogic, so tests read and poke fixed addresses directly.
 * until holds the game's own loop with gameState 15, runs frames on the test thread and sets 16
 * again afterwards. clips swaps the sound manager's players for proxies that log each start and
 * stop into played, so sound order can be asserted. Tests go from attract, play, game over, pause
 * and music down to ROM loading, bomb speed, input bits and sound priority.
 */
import static com.cyreria.Phone.*;
import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

import com.cyreria.core.GameMidlet;

/** Game 2's tests, run through GameMidlet in MicroEmulator from the launcher's second entry. */
public class Game2Test
{
    /**
     * The same array object the game uses, so writes here change the running game at once; being
     * static, its contents also persist between tests in one JVM.
     */
    static final byte[] RAM = GameLogic.RAM;
    GameMidlet midlet;
    Galaxian game;
    /** What the clip players were asked: "start 8", "stop 0", ... */
    List<String> played = new ArrayList<String>();

    /** Starts the bundle and game 2 through the launcher's entry list; returns in the attract screens. */
    void launch() throws Exception
    {
        midlet = start("Force-Locale: en");
        // DOWN then centre pick the launcher's second entry; the codes match the key constants in
        // Game1Test.
        press(-2);
        press(-5);
        // instanceof is false while the field is still null, so the wait covers the game not being
        // created yet.
        waitFor(() -> field(midlet, "activeBase") instanceof Galaxian, 15000);
        game = (Galaxian)field(midlet, "activeBase");
        waitFor(() -> current() == game.screen && RAM[0x4005] == 1, 10000);
    }

    /** Presses 0 in the attract screens and waits for the ship (game state 3, step 5). */
    void startPlay() throws Exception
    {
        press(Canvas.KEY_NUM0);
        // Address 0x4005 reaching 3 means play has begun; the ship's step is then reached by
        // running up to 400 frames.
        waitFor(() -> RAM[0x4005] == 3, 2000);
        assertTrue("the ship", until(() -> RAM[0x400A] == 5, 400));
    }

    /** Leaves the game with the right soft key and waits for the launcher's next screen. */
    void leave() throws Exception
    {
        press(-7);
        // Both must hold: no active base, and the game's screen no longer current.
        waitFor(() -> field(midlet, "activeBase") == null && current() != game.screen, 5000);
    }

    @After
    public void hold()
    {
        // Null when launch failed before the game was read.
        if(game != null)
            game.onPause();
    }

    /**
     * Runs the game's frames on this thread, its own held, until the condition holds; false if it
     * did not within max frames.
     */
    boolean until(Condition c, int max) throws Exception
    {
        // The sleep gives the game's own thread time to see state 15 before this thread starts
        // running frames.
        game.gameState = 15;
        Thread.sleep(50);
        // The finally block sets gameState 16 on every exit, whether the condition held, max
        // frames ran out or a frame threw.
        try
        {
            for(int i = 0; i < max; i++)
            {
                // One frame is updateFrame then runScript, and the condition is checked after
                // each, so max 400 means at most 400 frames.
                GameLogic.updateFrame();
                GameLogic.runScript();
                if(c.holds())
                    return true;
            }
            return false;
        }
        finally { game.gameState = 16; }
    }

    /** True if string n of the ROM stands in the tile map where its record puts it. */
    static boolean shows(int n)
    {
        // The pointer table at 0x2355 holds two little-endian bytes per string, so n 15 reads
        // 0x2373 and 0x2374. The record starts with the first tile's address, also little-endian.
        int rec = RAM[0x2355 + 2 * n] & 0xFF | (RAM[0x2356 + 2 * n] & 0xFF) << 8;
        int tile = RAM[rec] & 0xFF | (RAM[rec + 1] & 0xFF) << 8;
        // Each char minus 0x30 must match its tile; each next tile sits 32 bytes lower in the map,
        // until a byte 0x3F ends the string.
        for(int i = rec + 2; RAM[i] != 0x3F; i++, tile -= 32)
            if(RAM[tile] != RAM[i] - 0x30)
                return false;
        return true;
    }

    /**
     * Three bytes, little-endian from 0x40A2: 0x30, 0x01, 0x00 give 0x130.
     */
    static int score()
    { return (RAM[0x40A4] & 0xFF) << 16 | (RAM[0x40A3] & 0xFF) << 8 | RAM[0x40A2] & 0xFF; }

    static boolean anyBomb()
    {
        // The step of 5 gives seven slots, 0x4260 to 0x427E; a nonzero first byte in any of them
        // counts as a bomb.
        for(int b = 0x4260; b < 0x4283; b += 5)
            if(RAM[b] != 0)
                return true;
        return false;
    }

    /** Drops a bomb just above the ship. */
    static void bombOnShip()
    { RAM[0x4260] = 1; RAM[0x4261] = (byte)224; RAM[0x4263] = RAM[0x4202]; }

    /** A player that only keeps its state and logs start and stop as "start i", "stop i". */
    Player clip(int i)
    {
        // A one-element array, so the handler lambda can change the state; every player starts
        // PREFETCHED.
        int[] state = { Player.PREFETCHED };
        // hashCode returns i and equals compares identity, so proxies behave in collections; any
        // other method returns null, which makes the proxy throw NullPointerException where the
        // result type is primitive.
        return (Player)Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] { Player.class }, (p, m, a) -> {
            switch(m.getName())
            {
            case "getState": return state[0];
            case "start": state[0] = Player.STARTED; played.add("start " + i); return null;
            case "stop": state[0] = Player.PREFETCHED; played.add("stop " + i); return null;
            case "setMediaTime": return 0L;
            case "hashCode": return i;
            case "equals": return p == a[0];
            default: return null;
            }
        });
    }

    /** Puts a logging player in every clip slot that has a file name (all but 1). */
    void clips()
    {
        // The game's own players are replaced, so every request after this reaches the logging
        // proxies.
        for(int i = 0; i < 12; i++)
            game.soundManager.clips[i] = i == 1 ? null : clip(i);
    }

    // ---- attract screens, play, game over, pause and music as a player meets them

    @Test
    public void attractShowsTextsFormationAndDemo() throws Exception
    {
        launch();
        // The first two strings must show on their own; the next three need frames run by until.
        waitFor(() -> shows(0) && shows(4), 3000);
        assertTrue(until(() -> shows(10) && shows(7) && shows(15), 3000));
        assertTrue("the demo's ship", until(() -> RAM[0x400A] == 15 && RAM[0x4200] == 1, 3000));
        int x = RAM[0x4202];
        assertTrue("the demo's ship steers and an alien dives", until(() -> RAM[0x4202] != x && RAM[0x4226] == 0, 1500));
        // the formation's lowest row stands in the picture in the chart's colour for 10 or 20 (tile row 12, green)
        Thread.sleep(100);
        int[] s = screen();
        boolean green = false;
        // Row 131 is 12 tile rows of 8 pixels below 32, plus 3 into the tile.
        for(int px = 0; px < 240; px++)
            green |= pixel(s, px, 32 + 12 * 8 + 3) == 0x40E040;
        assertTrue(green);
    }

    @Test
    public void playScoresDivesBombsDiesAndClearsWaves() throws Exception
    {
        launch();
        startPlay();
        assertEquals(3, RAM[0x421D]);
        // At most 12 presses, 700 ms apart, to hit an alien.
        for(int i = 0; i < 12 && score() == 0; i++)
        {
            press(Canvas.KEY_NUM0);
            Thread.sleep(700);
        }
        assertTrue("a hit alien adds its score", score() > 0 && score() % 0x10 == 0);
        assertTrue("an alien dives and bombs", until(() -> RAM[0x4226] == 0 && anyBomb(), 4000));
        // Waiting for a ship and no bomb makes the bomb placed next the only one that can hit.
        assertTrue(until(() -> RAM[0x4200] == 1 && !anyBomb(), 2000));
        int lives = RAM[0x421D];
        bombOnShip();
        waitFor(() -> RAM[0x4201] == 1 && (Integer)field(game.screen, "shaking") > 0, 500);
        // The lost life must already show when the shaking starts.
        assertEquals(lives - 1, RAM[0x421D]);
        waitFor(() -> RAM[0x4201] == 0, 2000);   // the frames go on past the death sound, which has no player
        assertTrue("the next ship", until(() -> RAM[0x4200] == 1 && RAM[0x4226] == 1, 3000));
        // Clearing 0x4100 to 0x417F removes the wave, so the next one must begin within 400
        // frames.
        for(int a = 0x4100; a < 0x4180; a++)
            RAM[a] = 0;
        assertTrue("the next wave", until(() -> RAM[0x421C] == 1 && RAM[0x4123] == 1, 400));
    }

    @Test
    public void gameOverReturnsToAttract() throws Exception
    {
        launch();
        startPlay();
        // One life left, so the bomb ends the game and play must return to attract.
        RAM[0x421D] = 1;
        bombOnShip();
        assertTrue(until(() -> RAM[0x4005] == 1 && shows(0), 1000));
        assertEquals(0, RAM[0x4006]);
    }

    @Test
    public void pauseHoldsAndSilencesResumeGoesOnRightSoftKeyLeaves() throws Exception
    {
        launch();
        startPlay();
        clips();
        // Clip 8 is put on channel 0 and started, so the pause has a playing clip to stop.
        game.soundManager.chan[0] = game.soundManager.clips[8];
        game.soundManager.clips[8].start();
        // Pressed before the call, so the release arrives while the game's screen is hidden.
        display().keyPressed(Canvas.KEY_NUM4);
        Thread.sleep(100);
        midlet.showDisplayable(new Form("call"));
        waitFor(() -> game.gameState == 15, 2000);
        display().keyReleased(Canvas.KEY_NUM4);   // the call's screen has it, not the game's
        assertEquals("stop 8", played.get(played.size() - 1));
        // 0x425F is read as the frame counter: it must not change while hidden, must change after
        // resuming, and must not change after leaving.
        byte frame = RAM[0x425F];
        Thread.sleep(300);
        assertEquals(frame, RAM[0x425F]);
        midlet.showDisplayable(game.screen);
        waitFor(() -> RAM[0x425F] != frame, 2000);
        byte x = RAM[0x4202];
        Thread.sleep(200);
        assertEquals("a key let go while hidden is not held", x, RAM[0x4202]);
        leave();
        assertTrue("the launcher's screen", current() instanceof com.cyreria.core.Screen);
        byte left = RAM[0x425F];
        Thread.sleep(300);
        assertEquals("the frames end", left, RAM[0x425F]);
    }

    @Test
    public void musicAndEffectsFollowTheGameState() throws Exception
    {
        launch();
        clips();
        startPlay();
        assertTrue("the start tune", played.contains("start 0"));
        // Stopping the start tune by hand lets the game move on to clip 8; indexOf compares first
        // occurrences, so 6 must follow 8 and 7 must follow 6.
        game.soundManager.clips[0].stop();
        waitFor(() -> played.contains("start 8"), 2000);
        assertTrue(until(() -> RAM[0x4226] == 0, 2000));
        waitFor(() -> played.indexOf("start 6") > played.indexOf("start 8"), 2000);
        game.soundManager.clips[6].stop();
        waitFor(() -> played.indexOf("start 7") > played.indexOf("start 6"), 2000);
    }

    // ---- the rules they rest on

    @Test
    public void romFileFillsTheTablesBelow0x4000() throws Exception
    {
        launch();
        InputStream in = getClass().getResourceAsStream("/res2_rom.bin");
        byte[] rom = new byte[0x4000];
        int n = 0;
        // Reads until the stream ends or the buffer is full; with no room left, read returns 0 and
        // the loop stops.
        for(int r; (r = in.read(rom, n, rom.length - n)) > 0; n += r);
        // More than 0x2374 bytes covers the string pointers that shows reads for strings 0 to 15;
        // every address below 0x4000, the zeros past the file's end included, must equal RAM.
        assertTrue(n > 0x2374);
        for(int a = 0; a < 0x4000; a++)
            assertEquals("address " + a, rom[a], RAM[a]);
    }

    @Test
    public void bombSpeedTakesTheNextRandomNumber() throws Exception
    {
        java.lang.reflect.Method speed = GameLogic.class.getDeclaredMethod("bombSpeed");
        java.lang.reflect.Field acc = GameLogic.class.getDeclaredField("acc"), hi = GameLogic.class.getDeclaredField("ptrHi");
        speed.setAccessible(true);
        acc.setAccessible(true);
        hi.setAccessible(true);
        for(int seed : new int[] { 0, 3 })
        {
            RAM[0x401E] = (byte)seed;
            acc.setInt(null, 0);
            hi.setInt(null, 1);
            speed.invoke(null);
            // + binds tighter than &, so seed 0 gives 1 + 6 = 7 and seed 3 gives (16 & 0x1F) + 6 =
            // 22.
            assertEquals("seed " + seed, (5 * seed + 1 & 0x1F) + 6, acc.getInt(null));
        }
    }

    @Test
    public void keysSetInputBitsThatMoveTheShipAndFire() throws Exception
    {
        launch();
        startPlay();
        int x = RAM[0x4202] & 0xFF;
        display().keyPressed(Canvas.KEY_NUM4);
        Thread.sleep(200);
        // Key 4 sets bit 0x04 at 0x4010 and raises X; right (-4) sets 0x08 and lowers X until it
        // stops at an edge below 30.
        assertEquals(0x04, RAM[0x4010]);
        display().keyReleased(Canvas.KEY_NUM4);
        assertTrue("4 moves to higher X, the screen's left", (RAM[0x4202] & 0xFF) > x);
        RAM[0x4202] = 30;
        display().keyPressed(-4);
        Thread.sleep(300);
        assertEquals(0x08, RAM[0x4010]);
        byte edge = RAM[0x4202];
        Thread.sleep(100);
        assertTrue("right stops at the edge", edge < 30 && edge == RAM[0x4202]);
        display().keyReleased(-4);
        press(-5);
        // Waits until the missile is flying above y 200, so the next press meets a missile already
        // in flight.
        waitFor(() -> RAM[0x4208] == 1 && (RAM[0x4209] & 0xFF) < 200, 500);
        int y = RAM[0x4209] & 0xFF;
        press(Canvas.KEY_NUM0);
        Thread.sleep(50);
        assertTrue("a press while the missile flies starts none", (RAM[0x4209] & 0xFF) < y);
    }

    @Test
    public void soundPriorityDecidesWhatIsQueuedAndWhatPlays() throws Exception
    {
        launch();
        // Leaving first keeps the game's own frames from using the manager during the calls below.
        leave();
        SoundManager sm = game.soundManager;
        clips();
        sm.request(6, 0, false);
        sm.request(2, 0, false);
        sm.request(7, 0, false);
        sm.request(1, 0, false);
        // Traced: 6 is queued, 2 replaces it as the lower number, 7 is higher and is dropped, and
        // 1 has no clip.
        assertEquals("a lower number replaces, a higher one and clip 1 do not", 2, sm.req[0]);
        game.gameState = 16;
        sm.playQueued();
        assertEquals(-1, sm.req[0]);
        sm.playOnChannel(8, 0, false);
        sm.playOnChannel(4, 0, false);
        sm.clips[0] = null;
        sm.playOnChannel(0, 0, true);
        // playQueued starts 2, 8 does not replace it, 4 stops 2 and starts, and clip 0, set to
        // null, stops 4 and leaves the channel empty.
        assertEquals(Arrays.asList("start 2", "stop 2", "start 4", "stop 4"), played);
        assertNull("a clip without a file plays nothing", sm.chan[0]);
    }

    @Test
    public void soundStartsOnlyWhilePlayingAndEnabled() throws Exception
    {
        launch();
        leave();
        SoundManager sm = game.soundManager;
        clips();
        // Puts a diver in play in state 3 while the game has been left, so updateMusic must make
        // no request.
        RAM[0x4226] = 0;
        RAM[0x4005] = 3;
        sm.updateMusic();
        assertEquals("no request while paused", -1, sm.req[0]);
        sm.request(0, 0, true);
        sm.playQueued();
        sm.setEnabled(false);
        game.gameState = 16;
        sm.playOnChannel(0, 0, true);
        // Neither the queued request made before state 16 nor the channel play while disabled may
        // start a clip.
        assertTrue(played.isEmpty());
        sm.setEnabled(true);
        sm.updateMusic();
        assertEquals("a diver in play asks for the dive music", 7, sm.req[0]);
        assertNotNull("its file", midlet.openResource("gx7.mid", 2));
    }

    @Test
    public void unusedKeyChangesNothing() throws Exception
    {
        launch();
        startPlay();
        int x = RAM[0x4202], frame = RAM[0x425F];
        display().keyPressed(Canvas.KEY_POUND);
        Thread.sleep(200);
        // '#' must set neither input byte, and the ship's X and step must stay put, while the
        // frame counter shows frames still ran.
        assertEquals(0, RAM[0x4010]);
        assertEquals(0, RAM[0x4011]);
        display().keyReleased(Canvas.KEY_POUND);
        assertEquals(x, RAM[0x4202]);
        assertEquals(5, RAM[0x400A]);
        assertNotEquals(frame, RAM[0x425F]);
        assertSame(game, field(midlet, "activeBase"));
    }
}
