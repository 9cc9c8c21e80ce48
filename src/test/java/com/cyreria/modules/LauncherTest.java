/*
 * Tests the launcher end to end through MicroEmulator. Each test boots GameMidlet with
 * Phone.start, passing JAD lines such as Force-Locale, Ad-Show, MG_Impl or Game-1 in place of the
 * bundle's own. It then presses keys and checks private fields of the current module, painted
 * pixels, or whether the MIDlet has exited. The system property microedition.locale is JVM-wide
 * state shared by all tests, so phoneLocale clears it after each one.
 */
package com.cyreria.modules;

import static com.cyreria.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import com.cyreria.core.GameMidlet;
import com.cyreria.core.ModuleBase;
import com.cyreria.utils.ResourceReader;

/** Tests of the launcher, run through GameMidlet in MicroEmulator as the README's start runs it. */
public class LauncherTest
{
    /**
     * Without this, a locale a test sets, such as "it-IT", would still be the phone's locale when
     * the next test starts its MIDlet.
     */
    @After
    public void phoneLocale()
    { System.clearProperty("microedition.locale"); }

    /**
     * This is the MIDlet's own active module, not Phone.current, which asks the emulator for its
     * current Displayable.
     */
    private static Object current(GameMidlet m)
    { return m.getCurrentModule(); }

    /**
     * Unboxes any Number, so counters compare as int whatever their declared numeric type.
     */
    private static int number(Object o, String name) throws Exception
    { return ((Number)field(o, name)).intValue(); }

    /** Returns the texts of a MenuScreen as they are read, joined as the player reads them. */
    private static String shown(Object menu) throws Exception
    {
        // Trims each line and joins the lines with single spaces, so text broken across lines
        // compares as one sentence; lines {"a ", " b"} give "a b".
        String s = "";
        for(String line : (String[])field(menu, "lines"))
            s += (s.length() == 0 ? "" : " ") + line.trim();
        return s;
    }

    /**
     * The phone locale is set before start, so the launcher reads it at startup.
     */
    @Test
    public void phoneLocaleOpensTheEntryListWithBanner() throws Exception
    {
        System.setProperty("microedition.locale", "it-IT");
        GameMidlet m = start();
        ModeSelectScreen l = (ModeSelectScreen)current(m);
        // State 1 with language 2 means the language list was skipped. The three entries include
        // the banner, whose box is the colour checked at (48, 240).
        assertEquals(1, l.state);
        assertEquals(2, number(l, "selectedLanguage"));
        assertEquals(3, number(l, "entryCount"));
        int[] s = screen();
        assertEquals(0xFFFF00, pixel(s, 40, 60));   // the highlight around entry 1
        assertEquals(0x087500, pixel(s, 48, 240));  // the banner entry's box
    }

    @Test
    public void languageMenuMovesWrapsAndSelects() throws Exception
    {
        // Force-Locale menu opens the language list in state 0.
        GameMidlet m = start("Force-Locale: menu");
        ModeSelectScreen l = (ModeSelectScreen)current(m);
        assertEquals(0, l.state);
        // From language 0, one press of -1 wraps to the last one (4), and KEY_NUM8 from 4 wraps
        // back to 0.
        press(-1);
        assertEquals(4, number(l, "selectedLanguage"));
        press(Canvas.KEY_NUM8);
        assertEquals(0, number(l, "selectedLanguage"));
        // -2 moves from 0 to 1. KEY_NUM5 then confirms language 1 and moves on to state 1.
        press(-2);
        press(Canvas.KEY_NUM5);
        assertEquals(1, l.state);
        assertEquals(1, number(l, "selectedLanguage"));
    }

    @Test
    public void entryMovesWrapAndEntryOneSplashesThenStartsGameOne() throws Exception
    {
        GameMidlet m = start("Force-Locale: de");
        ModeSelectScreen l = (ModeSelectScreen)current(m);
        // NUM8, -2 and -2 are three moves down: 0 to 1, 1 to 2, then a wrap back to 0. This holds
        // when there are three entries.
        press(Canvas.KEY_NUM8);
        press(-2);
        press(-2);
        assertEquals(0, number(l, "selectedEntry"));
        // -1 wraps up from 0 to 2, and the two NUM2 presses move up 2 to 1 to 0. The soft key -6
        // then opens entry 0.
        press(-1);
        assertEquals(2, number(l, "selectedEntry"));
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM2);
        press(-6);
        SplashScreen f = (SplashScreen)current(m);
        assertEquals("galaga", f.gameName);
        assertEquals("Laden...", ((Object[])field(f, "messages"))[number(f, "messageIndex")]);
        int[] s = screen();
        int white = 0;
        // Counts white pixels on row 165 between x 80 and 159. More than five means the message
        // text was painted, not only the background.
        for(int x = 80; x < 160; x++)
            white += pixel(s, x, 165) == 0xFFFFFF ? 1 : 0;
        assertTrue("the message is drawn", white > 5);
        // The splash loads the game while the test goes on, so this polls for up to 10 s until
        // activeBase is set and running is true.
        waitFor(() -> field(m, "activeBase") != null && (Boolean)field(m, "running"), 10000);
        assertEquals("galaga", field(m, "activeBase").getClass().getName());
    }

    @Test
    public void gameThatFailsToLoadLeavesNoRunningGame() throws Exception
    {
        // Game-1 names a class that does not exist, so loading the first entry's game fails.
        GameMidlet m = start("Force-Locale: en", "Game-1: NoSuchGame");
        press(-5);
        Thread.sleep(300);
        synchronized(m) { }   // the splash's loader is in startGame, which holds the MIDlet's lock
        assertFalse((Boolean)field(m, "running"));
        // An exception from pauseApp or startApp after the failed load would fail the test.
        m.pauseApp();
        m.startApp();
    }

    @Test
    public void bitmapFontAlignsRightAndAdvancesOverClippedGlyphs() throws Exception
    {
        // The MIDlet is started only so that m.screen and its renderer exist.
        GameMidlet m = start("Force-Locale: en");
        Image img = Image.createImage(240, 40);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 40);
        // right-aligned at 120 ends there; left of the range [-20, 20], the text still advances into it
        m.screen.getRenderer().drawString(g, "MMMM", 120, 0, 240, Graphics.RIGHT | Graphics.TOP);
        m.screen.getRenderer().drawString(g, "MMMMMMMMMM", -60, 20, 20, Graphics.LEFT | Graphics.TOP);
        int[] rgb = new int[240 * 40];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 40);
        // Rows 0 to 19 hold the right-aligned text and rows 20 to 39 the clipped one.
        int left = 0, right = 0, clipped = 0;
        for(int y = 0; y < 20; y++)
            for(int x = 0; x < 240; x++)
            {
                left += x < 120 && pixel(rgb, x, y) != 0 ? 1 : 0;
                right += x >= 120 && pixel(rgb, x, y) != 0 ? 1 : 0;
                clipped += x < 40 && pixel(rgb, x, y + 20) != 0 ? 1 : 0;
            }
        assertTrue(left > 0);
        // right must stay 0 because the text's right edge is at x 120. clipped must be above 0,
        // which shows that some glyphs of the second string still land left of x 40.
        assertEquals(0, right);
        assertTrue(clipped > 0);
    }

    @Test
    public void bannerEntryShowsTextReturnsAndOpensLink() throws Exception
    {
        GameMidlet m = start("Force-Locale: fr");
        ModeSelectScreen l = (ModeSelectScreen)current(m);
        // -1 from entry 0 wraps to the last entry, the banner. -5 opens its MenuScreen in state 0.
        press(-1);
        press(-5);
        MenuScreen h = (MenuScreen)current(m);
        assertEquals(0, h.state);
        assertTrue(((String[])field(h, "lines")).length > 1);
        assertEquals("GalaBundle : d'autres jeux sur http://localhost/games - appuyez sur OK pour y aller. "
                     + "Fin de l'offre dans 10 min 0 s.", shown(h));
        // -7 goes back to the very same ModeSelectScreen in state 1, and -5 reopens the same
        // MenuScreen instance. -6 there ends the MIDlet.
        press(-7);
        assertSame(l, current(m));
        assertEquals(1, l.state);
        press(-5);
        assertSame(h, current(m));
        press(-6);
        waitFor(() -> exited(m), 3000);
    }

    @Test
    public void staticImplShowsItsOwnTextAndOpensNoLink() throws Exception
    {
        GameMidlet m = start("Force-Locale: es", "MG_Impl: static");
        press(-1);
        press(-5);
        MenuScreen h = (MenuScreen)current(m);
        assertEquals("¡Gracias por jugar a GalaBundle!", shown(h));
        // With MG_Impl static, neither -6 nor NUM5 ends the MIDlet. After 300 ms the same screen
        // is still current.
        press(-6);
        press(Canvas.KEY_NUM5);
        Thread.sleep(300);
        assertFalse(exited(m));
        assertSame(h, current(m));
    }

    @Test
    public void rightSoftKeyOnEntryListExits() throws Exception
    {
        GameMidlet m = start("Force-Locale: en");
        press(-7);
        waitFor(() -> exited(m), 3000);
    }

    @Test
    public void gameEndLeadsToEndScreenAndRightSoftKeyExits() throws Exception
    {
        // The language is picked in the list (Deutsch), and the End screen after the game keeps it
        GameMidlet m = start("Force-Locale: menu", "Ad-Show: End");
        // In the language list, two presses of -1 go 0 to 4 to 3, which is Deutsch as in
        // detectLocale below. Ad-Show End leaves two entries.
        press(-1);
        press(-1);
        press(-5);
        assertEquals(2, number(current(m), "entryCount"));
        press(-5);
        waitFor(() -> (Boolean)field(m, "running"), 10000);
        ((ModuleBase)field(m, "activeBase")).suspendGame();
        MenuScreen h = (MenuScreen)current(m);
        assertEquals(0, h.state);
        assertNull(field(h, "parentModule"));
        assertTrue(shown(h).startsWith("GalaBundle: mehr Spiele auf http://localhost/games"));
        assertTrue(display().getCurrent() instanceof com.cyreria.core.Screen);
        press(-7);
        waitFor(() -> exited(m), 3000);
    }

    @Test
    public void resourceTextsResolvePlaceholdersAndReadAlikeFromCacheAndStream() throws Exception
    {
        // Started only so that resources load inside the emulator.
        GameMidlet m = start();
        ResourceReader cached = new ResourceReader();
        ResourceReader streamed = new ResourceReader();
        // releaseData makes this reader read each resource from the stream rather than the cache.
        // Every assertion must then hold for both readers.
        streamed.releaseData();
        for(ResourceReader r : new ResourceReader[] { cached, streamed })
        {
            Object[] texts = (Object[])r.getResource(1488);
            assertEquals("GalaBundle: more games at http://localhost/games - press select to visit. "
                         + "Offer ends in 10 min 0 s.", texts[0]);
            assertEquals("Thanks for playing GalaBundle!", texts[1]);
            assertEquals("Ad-Link", r.getResource(1371));
            assertEquals("Français", ((Object[])r.getResource(11662))[1]);
            assertEquals(240, ((Image)r.getResource(18750)).getWidth());
            Object[] font = (Object[])r.getResource(16013);
            assertTrue(font[0] instanceof Image);
            assertEquals(14, ((java.io.InputStream)font[1]).read());
        }
    }

    @Test
    public void detectLocaleModes() throws Exception
    {
        // auto-xx: the phone's language first, then xx
        GameMidlet m = start("Force-Locale: auto-fr");
        // "DE-de" matches language 3 despite its case. "nl" matches none, so the forced fr (1) is
        // used.
        System.setProperty("microedition.locale", "DE-de");
        assertEquals(3, m.detectLocale());
        System.setProperty("microedition.locale", "nl");
        assertEquals(1, m.detectLocale());
        // xx: xx first, then the phone's language
        m = start("Force-Locale: es-ES");
        // The phone locale is still "nl" here. The forced es-ES gives 4.
        assertEquals(4, m.detectLocale());
        // menu: always the language list
        m = start("Force-Locale: menu");
        System.setProperty("microedition.locale", "it");
        assertEquals(-1, m.detectLocale());
        // an unknown language falls back to the phone's, and without one to the list
        m = start("Force-Locale: xx");
        // The unknown xx falls back to the phone's "it" (2). Once the property is cleared, the
        // result is -1, the language list.
        assertEquals(2, m.detectLocale());
        System.clearProperty("microedition.locale");
        assertEquals(-1, m.detectLocale());
    }

    @Test
    public void promoPropertyRules() throws Exception
    {
        // Begin shows the banner before a game; End and an unset property neither show it nor the
        // standalone screen; without MG_Impl there is no banner whatever the property says.
        String[][] cases = { { "Ad-Show: Begin" }, { "Ad-Show: End" }, { "Ad-Show" }, { "MG_Impl" } };
        // Expected entry counts for each case: only Begin has the third entry.
        int[] entries = { 3, 2, 2, 2 };
        for(int i = 0; i < cases.length; i++)
        {
            GameMidlet m = start(cases[i]);
            assertEquals(cases[i][0], entries[i], number(current(m), "entryCount"));
        }
        GameMidlet m = start("Ad-Show: End");
        // After init(null), module "h" is in state 1 under Ad-Show End and in state 0 under Begin
        // with en.
        MenuScreen h = (MenuScreen)m.loadModule("h");
        h.init(null);
        assertEquals(1, h.state);
        h = (MenuScreen)start("Ad-Show: Begin", "Force-Locale: en").loadModule("h");
        h.init(null);
        assertEquals(0, h.state);
    }
}
