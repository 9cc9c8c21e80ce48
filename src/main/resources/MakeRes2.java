// Writes game 2's res2_rom.bin, res2_gfx.png and its sounds (res2_gx*.mid, .amr, .awb) beside this
// file (run here: java MakeRes2.java); not run by the build. The values are placeholders made for
// this project. The ROM image is read into GameLogic.RAM from 0; the sheet holds tiles 0-255 (8x8)
// above sprites 0-63 (16x16), white on transparent (Galaxian tints it per colour), text and digits
// drawn from DejaVu Sans Mono.
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import javax.imageio.ImageIO;

public class MakeRes2
{
    static byte[] rom = new byte[0x2500];
    static int textEnd = 0x2380;

    static void put(int addr, int... v)
    { for(int i = 0; i < v.length; i++) rom[addr + i] = (byte)v[i]; }

    /** String n: its tile address from column x (0 left) and row y, characters ('@' blank), 0x3F. */
    static void text(int n, int x, int y, String s)
    {
        int tile = 0x5000 + (31 - x) * 32 + y;
        put(0x2355 + 2 * n, textEnd & 0xFF, textEnd >> 8);
        put(textEnd, tile & 0xFF, tile >> 8);
        for(int i = 0; i < s.length(); i++) put(textEnd + 2 + i, s.charAt(i));
        put(textEnd + 2 + s.length(), 0x3F);
        textEnd += 3 + s.length();
    }

    public static void main(String[] a) throws Exception
    {
        put(0x0154, 0x50);                                         // bonus ship at 5000 points
        put(0x039A, 0x5C, 0x10, 0x10, 0x10, 0x5C, 0x10, 0x10, 0x10, 0x5C, 0x5C, 0x5C, 0x5C); // icon frames
        put(0x03A6, 0x5D, 0x5D, 0x5D, 0x5D, 0x5D, 0x5D, 0x5D, 0x5D, 0x5D);
        // formation: rows 2-4 columns 3-12, row 5 columns 4-11, row 6 columns 5-10, row 7 columns 6 and 9
        put(0x051B, 0, 0, 0, 0, 0xF8, 0x1F, 0xF8, 0x1F, 0xF8, 0x1F, 0xF0, 0x0F, 0xE0, 0x07, 0x40, 0x02);
        put(0x052B, 60, 20, 0, 0, 0, 3, 0, 0);                     // timers, levels, waves 0, lives 3
        put(0x15CA, 30, 6, 7, 5, 9, 6, 8, 11, 7, 10, 6, 9, 12, 8, 10, 13);   // attack timers
        put(0x1A49, 1, 0, 2, 1, 0xFF, 0, 0xFE, 0xFF, 2, 1, 1, 0, 0xFE, 0xFF, 0xFF, 0); // demo steering
        int[] game = { 1, 7, 0, 0, 1, 1, 2, 3, 3, 4, 4, 4, 4, 0, 0, 0, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6, 6 };
        int[] chart = { 1, 7, 0, 0, 0, 2, 2, 7, 7, 0, 0, 4, 4, 4, 4, 4, 4, 7, 7, 1, 4, 2, 4, 3, 4, 4, 4, 4, 6, 6, 6, 6 };
        if(game.length != 32 || chart.length != 32) throw new Error("32 rows");
        for(int i = 0; i < 32; i++) { put(0x1D75 + i, game[i]); put(0x1D95 + i, game[i]); put(0x1DB5 + i, chart[i]); }
        put(0x1DD5, 7, 0, 7, 0, 4, 0, 4, 0, 4, 0, 3, 1, 2, 1, 1, 2); // per row: diver colour, turn
        // dive arc: 47 frames on a half circle, up first, then sideways, then down
        int px = 0, py = 0;
        for(int k = 1; k <= 47; k++)
        {
            double t = Math.PI * k / 47;
            int x = (int)Math.round(15 * (1 - Math.cos(t))), y = (int)Math.round(-15 * Math.sin(t));
            put(0x1E00 + 2 * (k - 1), (y - py) & 0xFF, (x - px) & 0xFF);
            px = x; py = y;
        }
        put(0x2157, 0x30, 0x34, 0x38, 0x3C, 0x44, 0x48, 0x4C, 0x50);    // alien frames: 1-high, 2-high
        // scores (BCD, low byte first): in formation by row, diving by row, diving flagship
        put(0x22C9, 0x10, 0, 0, 0x20, 0, 0, 0x30, 0, 0, 0x50, 0, 0, 0x20, 0, 0, 0x40, 0, 0,
            0x60, 0, 0, 0, 1, 0, 0x50, 1, 0, 0x50, 2, 0, 0, 5, 0);
        text(0, 11, 16, "GAME@OVER");
        text(1, 10, 16, "PRESS@START");
        text(2, 9, 18, "PILOT@ONE@READY");
        text(3, 9, 18, "PILOT@TWO@READY");
        text(4, 11, 0, "TOP@SCORE");
        text(5, 10, 16, "PRESS@START");
        text(6, 11, 24, "BONUS@SHIP@@@00@PTS");
        text(7, 9, 17, "ROW@@@DIVE");
        text(8, 10, 13, "SCORE@CHART");
        text(9, 8, 8, "FROM@ALIEN@RAIDS");
        text(10, 6, 6, "PROTECT@THE@STATION");
        text(11, 9, 25, "10@OR@20");
        text(12, 9, 23, "20@OR@40");
        text(13, 9, 21, "30@OR@60");
        text(14, 9, 19, "50@TO@500");
        text(15, 7, 28, "PRESS@FIRE@TO@PLAY");
        FileOutputStream out = new FileOutputStream("res2_rom.bin");
        out.write(rom, 0, textEnd);
        out.close();
        ImageIO.write(sheet(), "png", new File("res2_gfx.png"));
        // sounds: gx0 and gx6..gx11 one short note (SMF format 0); gx2, gx3 (AMR) and gx4, gx5 (AMR-WB)
        // the format's header and one silent (no data) frame
        byte[] note = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
                        0, (byte)0x90, 60, 100, 48, (byte)0x80, 60, 64, 0, (byte)0xFF, 0x2F, 0 };
        for(int i : new int[] { 0, 6, 7, 8, 9, 10, 11 })
            Files.write(new File("res2_gx" + i + ".mid").toPath(), note);
        for(int i = 2; i <= 5; i++)
            Files.write(new File("res2_gx" + i + (i < 4 ? ".amr" : ".awb")).toPath(), ((i < 4 ? "#!AMR\n" : "#!AMR-WB\n") + "\u007C").getBytes("ISO-8859-1"));
    }

    static BufferedImage img = new BufferedImage(128, 256, BufferedImage.TYPE_INT_ARGB);
    static Graphics2D g = img.createGraphics();

    /** A box in tile code c, leaving out the edges that join its neighbours (l, r, t, b). */
    static void tile(int c, boolean l, boolean r, boolean t, boolean b, int inset)
    {
        int x = c % 16 * 8, y = c / 16 * 8;
        g.fillRect(x + (l ? 1 + inset : 0), y + (t ? 1 : 0), 8 - (l ? 1 + inset : 0) - (r ? 1 + inset : 0), 8 - (t ? 1 : 0) - (b ? 1 : 0));
    }

    static void glyph(int c, char ch, Font f)
    {
        int x = c % 16 * 8, y = c / 16 * 8;
        g.setClip(x, y, 8, 8);
        g.setFont(f);
        g.drawString(String.valueOf(ch), x + (8 - g.getFontMetrics().charWidth(ch)) / 2, y + 8);
        g.setClip(null);
    }

    static void sprite(int n, int w, int h, boolean hollow)
    {
        int x = n % 8 * 16 + (16 - w) / 2, y = 128 + n / 8 * 16 + (16 - h) / 2;
        if(hollow) g.drawRect(x, y, w - 1, h - 1); else g.fillRect(x, y, w, h);
    }

    static BufferedImage sheet()
    {
        g.setColor(Color.WHITE);
        Font f = new Font("DejaVu Sans Mono", Font.BOLD, 10);
        for(int d = 0; d < 10; d++) { glyph(d, (char)('0' + d), f); glyph(0x90 + d, (char)('0' + d), f); }
        for(int c = 0x11; c <= 0x2A; c++) glyph(c, (char)('A' + c - 0x11), f);
        for(int k = 0; k < 4; k++)
        {
            tile(0x30 + 4 * k, false, true, true, true, k & 1);      // 1-high alien: c right, c+2 left
            tile(0x32 + 4 * k, true, false, true, true, k & 1);
            tile(0x44 + 4 * k, false, true, true, false, k & 1);     // 2-high alien: c, c+1 right
            tile(0x45 + 4 * k, false, true, false, true, k & 1);
            tile(0x46 + 4 * k, true, false, true, false, k & 1);
            tile(0x47 + 4 * k, true, false, false, true, k & 1);
        }
        for(int c : new int[] { 0x64, 0xA4, 0x68 })                     // ship icon, flagship, wave flag
        {
            tile(c, false, true, true, false, 1);                        // c, c+1 right; c+2, c+3 left
            tile(c + 1, false, true, false, true, 1);
            tile(c + 2, true, false, true, false, 1);
            tile(c + 3, true, false, false, true, 1);
        }
        tile(0x6C, true, true, true, false, 2);                          // small wave flag
        tile(0x6D, true, true, false, true, 2);
        g.fillRect(0x5C % 16 * 8 + 3, 0x5C / 16 * 8 + 3, 2, 2);          // icon dot and dash
        g.fillRect(0x5D % 16 * 8 + 1, 0x5D / 16 * 8 + 3, 6, 2);
        for(int n = 17; n <= 23; n++) sprite(n, 12, 10, false);          // alien
        for(int n = 41; n <= 47; n++) sprite(n, 14, 12, false);          // flagship
        for(int n = 28; n <= 31; n++) sprite(n, 6 + 3 * (n - 28), 6 + 3 * (n - 28), true); // explosion
        sprite(48, 12, 12, false);                                       // ship
        for(int n = 49; n <= 53; n++) sprite(n, 4 + 2 * (n - 48), 4 + 2 * (n - 48), true); // ship explosion
        Font small = new Font("DejaVu Sans Mono", Font.PLAIN, 7);
        String[] points = { "100", "150", "250", "500" };
        g.setFont(small);
        for(int n = 0; n < 4; n++) g.drawString(points[n], (32 + n) % 8 * 16, 128 + (32 + n) / 8 * 16 + 11);
        return img;
    }
}
