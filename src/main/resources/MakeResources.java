// Writes resources.bin beside this file (run: java MakeResources.java); not run by the build.
// Each entry sits at the offset the launcher reads it from; the items of arrays are appended.
// Images are plain boxes, with text glyphs drawn from DejaVu Sans so labels and the font read.
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * All state is static: put writes an entry at a fixed offset inside its reserved room, append
 * writes one at end and moves end on, and main writes bytes 0 up to end, so every entry must be
 * placed before the file is written.
 */
public class MakeResources
{
    /**
     * Grows in put when an entry runs past it; bytes no entry covers stay zero, so the gap between
     * a fixed entry and the next fixed offset is zero-filled.
     */
    static byte[] file = new byte[26000];
    /**
     * Starts above the highest fixed entry, which ends at 25309 + 24 = 25333, so appended items
     * never overlap the fixed ones; its final value is also the written file's length.
     */
    static int end = 25400;
    /**
     * Bold 11 is drawn into the glyph atlas; box labels use a 14-point copy of it.
     */
    static Font font = new Font("DejaVu Sans", Font.BOLD, 11);

    /**
     * Frames data as one type byte and a big-endian two-byte length; bo.write keeps only the low 8
     * bits of each int, so only the low 16 bits of the length are stored. For example, text("min")
     * gives 0, 0, 3, 'm', 'i', 'n': six bytes, within its room of 10.
     */
    static byte[] entry(int type, byte[] data) throws Exception
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.write(type); bo.write(data.length >> 8); bo.write(data.length); bo.write(data);
        return bo.toByteArray();
    }

    /**
     * Room is the number of bytes reserved up to the next fixed offset, so an entry that is too
     * large fails here instead of overwriting its neighbour; the buffer grows with 4096 bytes to
     * spare; it returns the offset, which append passes on as the entry's id.
     */
    static int put(int at, byte[] e, int room)
    {
        if(e.length > room) throw new IllegalStateException("entry at " + at + " needs " + e.length + ", has " + room);
        if(at + e.length > file.length) file = java.util.Arrays.copyOf(file, at + e.length + 4096);
        System.arraycopy(e, 0, file, at, e.length);
        return at;
    }

    /**
     * Room equals the entry's own length, so the room check never throws for appended items.
     */
    static int append(byte[] e) { int at = put(end, e, e.length); end += e.length; return at; }

    /**
     * Length counts UTF-8 bytes, not chars: "Français" is 8 chars but 9 bytes.
     */
    static byte[] text(String s) throws Exception { return entry(0, s.getBytes("UTF-8")); }

    /**
     * Stored as type 1, holding the whole PNG stream.
     */
    static byte[] image(BufferedImage img) throws Exception
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return entry(1, bo.toByteArray());
    }

    /**
     * Built by hand as type 3; the length field covers the count byte and the ids, 1 + 4n. With
     * two ids, e is 12 bytes and the length field is 9, which exactly fills the 12-byte rooms used
     * below. The count fits in one byte, so more than 255 ids would wrap.
     */
    static byte[] array(int[] ids)
    {
        byte[] e = new byte[4 + 4 * ids.length];
        e[0] = 3; e[1] = (byte)((e.length - 3) >> 8); e[2] = (byte)(e.length - 3); e[3] = (byte)ids.length;
        for(int i = 0; i < ids.length; i++)
            for(int b = 0; b < 4; b++) e[4 + 4 * i + b] = (byte)(ids[i] >> (24 - 8 * b));
        return e;
    }

    /**
     * Entries are appended in input order, so the returned ids rise in the same order as the
     * strings.
     */
    static int[] appendTexts(String[] s) throws Exception
    {
        int[] ids = new int[s.length];
        for(int i = 0; i < s.length; i++) ids[i] = append(text(s[i]));
        return ids;
    }

    /**
     * Antialiasing is off, so label pixels are pure white on the fill colour, never blends.
     */
    static BufferedImage box(int w, int h, int rgb, String label)
    {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb)); g.fillRect(0, 0, w, h);
        if(label != null)
        {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font.deriveFont(14f)); g.setColor(Color.WHITE);
            FontMetrics fm = g.getFontMetrics();
            // (h + ascent - descent) / 2 puts the baseline so the glyph body is centred: with h
            // 44, ascent 14 and descent 3, the baseline is at 27.
            g.drawString(label, (w - fm.stringWidth(label)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
        }
        return img;
    }

    public static void main(String[] args) throws Exception
    {
        String[] splash = { "Loading...", "Chargement...", "Caricamento...", "Laden...", "Cargando..." };
        String[] names = { "English", "Français", "Italiano", "Deutsch", "Español" };
        String[][] menu = {
            { "%game:Game-Name%: more games at %descr:Ad-Link% - press select to visit. Offer ends in %Time[descr:Ad-Time]%.",
              "Thanks for playing %game:Game-Name%!" },
            { "%game:Game-Name% : d'autres jeux sur %descr:Ad-Link% - appuyez sur OK pour y aller. Fin de l'offre dans %Time[descr:Ad-Time]%.",
              "Merci d'avoir joué à %game:Game-Name% !" },
            { "%game:Game-Name%: altri giochi su %descr:Ad-Link% - premi OK per visitarlo. L'offerta scade tra %Time[descr:Ad-Time]%.",
              "Grazie per aver giocato a %game:Game-Name%!" },
            { "%game:Game-Name%: mehr Spiele auf %descr:Ad-Link% - OK drücken zum Öffnen. Angebot endet in %Time[descr:Ad-Time]%.",
              "Danke fürs Spielen von %game:Game-Name%!" },
            { "%game:Game-Name%: más juegos en %descr:Ad-Link% - pulsa OK para visitarlo. La oferta termina en %Time[descr:Ad-Time]%.",
              "¡Gracias por jugar a %game:Game-Name%!" } };
        String[] banners = { "MORE GAMES", "PLUS DE JEUX", "ALTRI GIOCHI", "MEHR SPIELE", "MÁS JUEGOS" };

        put(0, text("min"), 10);
        put(10, text("s"), 66);
        put(76, entry(2, new byte[0]), 1271);
        // The argument is evaluated first, so the five splash texts are appended before their
        // 24-byte array, 4 + 5 × 4, fills the room exactly.
        put(1347, array(appendTexts(splash)), 24);
        put(1371, text("Ad-Link"), 11);
        put(1382, text("Ad-Show"), 106);
        // Each offset holds a two-text array of 12 bytes, one per menu language.
        int[] menuAt = { 1488, 1632, 1752, 1870, 1984 };
        for(int i = 0; i < 5; i++) put(menuAt[i], array(appendTexts(menu[i])), 12);
        put(11596, array(new int[] { append(image(box(150, 44, 0x2050A0, "GAME 1"))),
                                     append(image(box(150, 44, 0xA03020, "GAME 2"))) }), 66);
        put(11662, array(appendTexts(names)), 24);

        // Font: one cell a glyph, as tall as the line, so the baseline byte is the line height.
        TreeSet<Character> chars = new TreeSet<Character>();
        // A TreeSet sorts and deduplicates, so the glyph records come out in char order, each char
        // once: printable ASCII plus every char of the listed strings. The banners are not scanned
        // because they are drawn into images.
        for(char c = 32; c < 127; c++) chars.add(c);
        List<String> all = new ArrayList<String>();
        for(String s : splash) all.add(s);
        for(String s : names) all.add(s);
        for(String[] m : menu) for(String s : m) all.add(s);
        for(String s : all) for(char c : s.toCharArray()) chars.add(c);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        // The font's full line height, used both as each cell's height and as the row step in the
        // atlas.
        int lineHeight = fm.getHeight();
        BufferedImage atlas = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = atlas.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font); g.setColor(Color.WHITE);
        ByteArrayOutputStream glyphs = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(glyphs);
        // The glyph count is one byte, so more than 255 distinct chars would wrap.
        dos.writeByte(lineHeight); dos.writeByte(lineHeight); dos.writeByte(chars.size());
        int x = 0, y = 0;
        for(char c : chars)
        {
            int w = fm.charWidth(c);
            // Wraps to the next row before a glyph would pass x 255, so each cell's x fits in one
            // byte.
            if(x + w > 255) { x = 0; y += lineHeight; }
            // Drawing at y + ascent puts the glyph's top on row y of its cell.
            g.drawString(String.valueOf(c), x, y + fm.getAscent());
            // Each record is 8 big-endian bytes: 16-bit char, then one byte each for x, y, width
            // and height, then two zero bytes. 'A' at x 10, y 0 with width 8 and height 13 gives
            // 00 41 0A 00 08 0D 00 00.
            dos.writeLong(((long)c << 48) | ((long)x << 40) | ((long)y << 32) | ((long)w << 24) | ((long)lineHeight << 16));
            x += w;
        }
        // Crops to the rows in use; if the rows ran past 256 pixels, getSubimage would throw here.
        BufferedImage used = atlas.getSubimage(0, 0, 256, y + lineHeight);
        put(16013, array(new int[] { append(image(used)), append(entry(2, glyphs.toByteArray())) }), 12);

        // Each room is the distance to the next fixed offset, so an image may use all the space up
        // to it.
        put(16025, image(box(32, 32, 0x101840, null)), 18750 - 16025);
        put(18750, image(box(240, 20, 0x505050, null)), 22489 - 18750);
        put(22489, image(box(14, 12, 0x30C030, null)), 22687 - 22489);
        put(22687, image(box(14, 12, 0xC03030, null)), 22888 - 22687);
        put(22888, image(box(14, 12, 0xE0A020, null)), 23085 - 22888);
        put(23085, image(box(150, 24, 0x303070, null)), 23327 - 23085);
        put(23327, image(box(150, 24, 0x6060D0, null)), 25309 - 23327);
        int[] bannerIds = new int[5];
        // Appended because each label's PNG size is known only after encoding.
        for(int i = 0; i < 5; i++) bannerIds[i] = append(image(box(130, 26, 0x087500, banners[i])));
        put(25309, array(bannerIds), 24);

        File out = new File(args.length > 0 ? args[0] : "resources.bin");
        FileOutputStream fo = new FileOutputStream(out);
        // Writes only up to end, leaving out the spare capacity the buffer gained in put.
        fo.write(file, 0, end);
        fo.close();
        System.out.println("wrote " + out + ": " + end + " bytes, " + chars.size() + " glyphs, line " + lineHeight);
    }
}
