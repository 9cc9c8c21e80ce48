package com.cyreria;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.cyreria.core.GameMidlet;

/** Starts the bundle in MicroEmulator headless, as the README's start does in a window, and drives its keys. */
public final class Phone
{
    public interface Condition { boolean holds() throws Exception; }

    /**
     * Starts GameMidlet with the project's JAD, each given line ("Key: value") replacing the line of
     * its key; a bare "Key" removes it.
     */
    public static GameMidlet start(String... jadLines) throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        StringBuilder jad = new StringBuilder();
        for(String line : Files.readAllLines(new File("src/main/resources/GalaBundle.jad").toPath()))
        {
            boolean replaced = false;
            for(String given : jadLines)
                replaced |= line.startsWith(given.split(":")[0] + ":");
            if(!replaced)
                jad.append(line).append('\n');
        }
        for(String line : jadLines)
            if(line.contains(":"))
                jad.append(line).append('\n');
        File f = File.createTempFile("bundle", ".jad");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(jad.toString());
        w.close();
        GameMidlet old = GameMidlet.instance;
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system",
                                     "com.cyreria.core.GameMidlet", "--propertiesjad", f.getAbsolutePath() });
        waitFor(() -> GameMidlet.instance != old && current() != null, 10000);
        return GameMidlet.instance;
    }

    /** True once the MIDlet has ended and the emulator's own launcher took its place. */
    public static boolean exited(GameMidlet m)
    { return MIDletBridge.getCurrentMIDlet() != m; }

    /** Reads a field of the object or of its superclasses, whatever its access. */
    public static Object field(Object o, String name) throws Exception
    {
        for(Class<?> c = o.getClass(); ; c = c.getSuperclass())
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            }
            catch(NoSuchFieldException ex) { if(c.getSuperclass() == null) throw ex; }
    }

    public static DisplayAccess display()
    { return MIDletBridge.getMIDletAccess().getDisplayAccess(); }

    public static Displayable current()
    { return MIDletBridge.getMIDletAccess() == null ? null : display().getCurrent(); }

    /**
     * Presses and releases one key on the current Displayable, and waits up to 2 s until the event
     * thread has handled both (a key that ends the MIDlet ends its queue too).
     */
    public static void press(int key) throws Exception
    {
        DisplayAccess d = display();
        d.keyPressed(key);
        d.keyReleased(key);
        handled(2000);
        Thread.sleep(30);
    }

    /** Waits until the phone's event queue has handled the events put before (keys are queued); false if not within ms. */
    public static boolean handled(long ms) throws Exception
    {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
        return done.await(ms, TimeUnit.MILLISECONDS);
    }

    /** Paints the current Displayable into a 240x320 image and returns its pixels. */
    public static int[] screen()
    {
        Image img = Image.createImage(240, 320);
        display().paint(img.getGraphics());
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    public static int pixel(int[] screen, int x, int y)
    { return screen[y * 240 + x] & 0xFFFFFF; }

    /** Waits until the condition holds; fails after the given milliseconds. */
    public static void waitFor(Condition c, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while(true)
        {
            try { if(c.holds()) return; }
            catch(Exception ex) { if(System.currentTimeMillis() > end) throw ex; }
            if(System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in " + ms + " ms");
            Thread.sleep(20);
        }
    }
}
