// Writes game 1's res1_galaga_nosound.dat, res1_0.png, res1_1.png, res1_2.png,
// res1_splash_namco_logo.png and the sounds res1_s0.mid .. res1_s19.mid beside this file (run
// here: java MakeRes1.java); not run by the build.
// All values are placeholders made for this project. Art is single-colour boxes; digits and labels
// are drawn from DejaVu Sans. Tables: u16 count; per table u16 rows, u16 cols, one bit width a
// column, values packed MSB first, padded to a byte; 4 spare bytes at the end.
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeRes1
{
    static ByteArrayOutputStream out = new ByteArrayOutputStream();
    static int tables;
    static List<int[]> frames = new ArrayList<>();

    static void table(int[][] t)
    {
        int cols = t[0].length;
        int[] w = new int[cols];
        for(int c = 0; c < cols; c++)
            for(int[] r : t)
                w[c] = r[c] < 0 ? 32 : Math.max(w[c], Math.max(1, 32 - Integer.numberOfLeadingZeros(r[c])));
        out.write(t.length >> 8); out.write(t.length); out.write(cols >> 8); out.write(cols);
        for(int x : w) out.write(x);
        long acc = 0; int n = 0;
        for(int[] r : t)
            for(int c = 0; c < cols; c++)
                for(int b = w[c] - 1; b >= 0; b--)
                {
                    acc = acc << 1 | (r[c] >>> b & 1);
                    if(++n == 8) { out.write((int)acc); acc = 0; n = 0; }
                }
        if(n > 0) out.write((int)(acc << (8 - n)));
        tables++;
    }

    // ---------------------------------------------------------------- art
    static BufferedImage[] sheet = { new BufferedImage(256, 128, 2), new BufferedImage(160, 256, 2), new BufferedImage(256, 128, 2) };
    static Font font = new Font("DejaVu Sans", Font.BOLD, 9);

    static void box(int s, int x, int y, int w, int h, int rgb)
    {
        Graphics2D g = sheet[s].createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(x, y, w, h);
        g.dispose();
    }

    static void text(int s, int x, int y, int w, int h, int rgb, String t)
    {
        Graphics2D g = sheet[s].createGraphics();
        g.setFont(font);
        g.setColor(new Color(rgb));
        FontMetrics m = g.getFontMetrics();
        g.drawString(t, x + (w - m.stringWidth(t)) / 2, y + h - 1);
        g.dispose();
    }

    /** Frame row: sheet, x, y, w, h; index is the row's place in the list. */
    static void frame(int index, int s, int x, int y, int w, int h)
    {
        while(frames.size() <= index) frames.add(new int[] { 0, 96, 64, 8, 8 });
        frames.set(index, new int[] { s, x, y, w, h });
    }

    static int labelY = 24;

    static void label(int index, int w, int rgb, String t)
    {
        text(1, 0, labelY, w, 8, rgb, t);
        frame(index, 1, 0, labelY, w, 8);
        labelY += 8;
    }

    // ---------------------------------------------------------------- paths
    /** Direction 1..24 of a move: 15-degree steps counter-clockwise from up. */
    static int dir(int dx, int dy)
    {
        double a = Math.toDegrees(Math.atan2(-dx, -dy));
        return (int)Math.round((a + 360) % 360 / 15) % 24 + 1;
    }

    /** Path table from absolute x,y pairs; each point faces the next one. */
    static int[][] path(int... xy)
    {
        int n = xy.length / 2;
        int[][] t = new int[n][3];
        for(int i = 0; i < n; i++)
        {
            int j = i < n - 1 ? i : i - 1;
            t[i][0] = xy[2 * i];
            t[i][1] = xy[2 * i + 1];
            t[i][2] = dir(xy[2 * j + 2] - xy[2 * j], xy[2 * j + 3] - xy[2 * j + 1]);
        }
        return t;
    }

    static List<int[][]> paths = new ArrayList<>();

    // ---------------------------------------------------------------- formation layout
    static int column(int slot)
    {
        if(slot < 4) return slot + 3;
        if(slot < 20) return (slot - 4) % 8 + 1;
        return (slot - 20) % 10;
    }

    static int line(int slot)
    { return slot < 4 ? 0 : slot < 12 ? 1 : slot < 20 ? 2 : slot < 30 ? 3 : 4; }

    static int type(int slot)
    { return slot < 4 ? 0 : slot < 20 ? 3 : 2; }

    /** Formation: ten rows of four slots (0..39 in order) in five groups; cols 11, 12 hold unused slot 50. */
    static int[][] formation(int[] traj, int[] sx, int[] sy, int[] pair, int shotTimer)
    {
        int[][] t = new int[10][13];
        for(int r = 0; r < 10; r++)
        {
            int[] row = t[r];
            row[0] = traj[r]; row[1] = 0; row[2] = shotTimer; row[3] = sx[r]; row[4] = sy[r];
            row[5] = pair[r / 2]; row[6] = type(4 * r);
            for(int c = 0; c < 4; c++) row[7 + c] = 4 * r + c;
            row[11] = 50; row[12] = 50;
        }
        return t;
    }

    /** Start x of a path's first point, or its mirror image for odd (mirrored) trajectories. */
    static int startX(int traj)
    {
        int x = paths.get(traj / 2)[0][0];
        return traj % 2 == 0 ? x : 210 - x;
    }

    static int startY(int traj)
    { return paths.get(traj / 2)[0][1]; }

    static int[][] formationFor(int[] traj, int[] pair, int shotTimer)
    {
        int[] sx = new int[10], sy = new int[10];
        for(int r = 0; r < 10; r++) { sx[r] = startX(traj[r]); sy[r] = startY(traj[r]); }
        return formation(traj, sx, sy, pair, shotTimer);
    }

    public static void main(String[] a) throws Exception
    {
        // ---------- sheet 0: sprites
        int[] typeColour = { 0x30c030, 0xc040c0, 0xe03030, 0x4060ff, 0xffffff, 0xff9020, 0x808080,
                             0x808080, 0xffff40, 0x40ffff, 0xa0ff40, 0x808080, 0xf0f0f0 };
        for(int t = 0; t < 13; t++)
            box(0, 16 * t + 2, 2, 12, 12, typeColour[t]);
        box(0, 0, 16, 3, 6, 0xffff80);                      // 0 enemy bullet
        frame(0, 0, 0, 16, 3, 6);
        box(0, 8, 16, 3, 8, 0x80ffff);                      // 1 shot straight up
        frame(1, 0, 8, 16, 3, 8);
        for(int i = 2; i <= 8; i++)                         // 2..8 shots in the seven other directions
        {
            box(0, 16 + 8 * (i - 2), 16, 4, 4, 0x80ffff);
            frame(i, 0, 16 + 8 * (i - 2), 16, 4, 4);
        }
        int[] grow = { 12, 20, 28, 20 };
        for(int i = 0; i < 4; i++)                          // 22..25 ship explosion, 32x32
        {
            int m = (32 - grow[i]) / 2;
            box(0, 32 * i + m, 32 + m, grow[i], grow[i], i % 2 == 0 ? 0xffa000 : 0xff4000);
            frame(22 + i, 0, 32 * i, 32, 32, 32);
        }
        box(0, 128 + 4, 32 + 4, 8, 8, 0xffe000);            // 26, 27 enemy explosion, 16x16
        frame(26, 0, 128, 32, 16, 16);
        box(0, 144 + 2, 32 + 2, 12, 12, 0xffa000);
        frame(27, 0, 144, 32, 16, 16);
        int[] grow2 = { 16, 24, 30 };
        for(int i = 0; i < 3; i++)                          // 28..30, 32x32
        {
            int m = (32 - grow2[i]) / 2;
            box(0, 160 + 32 * i + m, 32 + m, grow2[i], grow2[i], i == 2 ? 0x803000 : 0xff6000);
            frame(28 + i, 0, 160 + 32 * i, 32, 32, 32);
        }
        box(0, 1, 64, 6, 14, 0xff4040);                     // 31, 32 stage badges 8 wide
        frame(31, 0, 0, 64, 8, 16);
        box(0, 9, 64, 6, 14, 0xffff40);
        frame(32, 0, 8, 64, 8, 16);
        int[] badge = { 0x40ff40, 0x4040ff, 0xff40ff, 0x40ffff };
        for(int i = 0; i < 4; i++)                          // 33..36 badges 16 wide
        {
            box(0, 16 + 16 * i + 1, 64, 14, 14, badge[i]);
            frame(33 + i, 0, 16 + 16 * i, 64, 16, 16);
        }
        box(0, 80, 64, 12, 12, 0x40c040);                   // 47 sound icon
        frame(47, 0, 80, 64, 12, 12);

        // ---------- sheet 1: digits and labels
        int[] digitColour = { 0xffffff, 0xffff40, 0x40ffff };
        int[] digitFirst = { 12, 74, 84 };
        for(int set = 0; set < 3; set++)
            for(int d = 0; d < 10; d++)
            {
                text(1, 8 * d, 8 * set, 8, 8, digitColour[set], String.valueOf(d));
                frame(digitFirst[set] + d, 1, 8 * d, 8 * set, 8, 8);
            }
        label(11, 32, 0xff4040, "SCORE");
        label(71, 80, 0xff4040, "HIGH SCORE");
        label(49, 128, 0xff4040, "SHIP TAKEN");
        label(50, 120, 0xffff40, "HITS");
        label(51, 120, 0x40ffff, "HITS IN STAGE");
        label(54, 120, 0xffffff, "HIT RATIO");
        label(55, 8, 0xffffff, "%");
        label(56, 8, 0xffffff, ".");
        label(57, 96, 0x40ffff, "BONUS");
        label(58, 56, 0x40ffff, "BONUS");
        label(59, 48, 0xffff40, "EXTRA");
        label(60, 120, 0xffff40, "SHOTS");
        label(61, 40, 0x40ffff, "READY");
        label(62, 56, 0x40ffff, "PLAYER");
        label(63, 48, 0x40ffff, "STAGE");
        label(64, 72, 0xff4040, "GAME OVER");
        label(65, 72, 0xff4040, "RESULTS");
        label(66, 64, 0xffff40, "ALL HIT");
        label(67, 24, 0xffff40, "PTS");
        label(68, 72, 0xffff40, "PERFECT");
        String[] popup = { "400", "1200", "2000", "1000", "1500", "2000", "3000" };
        for(int i = 0; i < 7; i++)                          // 37..43 point pop-ups
            label(37 + i, 32, 0x40ffff, popup[i]);

        // ---------- sheet 2: title, footer, beam
        box(2, 0, 0, 160, 40, 0x2040a0);                    // 9 title box
        text(2, 0, 8, 160, 24, 0xffffff, "GAME 1");
        frame(9, 2, 0, 0, 160, 40);
        box(2, 0, 40, 120, 8, 0x606060);                    // 10 footer
        frame(10, 2, 0, 40, 120, 8);
        int[] beam = { 0x6080ff, 0x80a0ff, 0xa0c0ff };
        int[][] beamAt = { { 160, 0 }, { 200, 0 }, { 0, 48 } };
        for(int i = 0; i < 3; i++)                          // 44..46 beam 40x80
        {
            box(2, beamAt[i][0], beamAt[i][1], 40, 80, beam[i]);
            frame(44 + i, 2, beamAt[i][0], beamAt[i][1], 40, 80);
        }
        box(0, 96, 64, 8, 8, 0x808080);                     // unused rows point here

        File dir = new File(".");
        for(int s = 0; s < 3; s++)
            ImageIO.write(sheet[s], "png", new File(dir, "res1_" + s + ".png"));
        BufferedImage splash = new BufferedImage(120, 40, 2);
        Graphics2D g = splash.createGraphics();
        g.setColor(new Color(0xa02020));
        g.fillRect(0, 0, 120, 40);
        g.dispose();
        ImageIO.write(splash, "png", new File(dir, "res1_splash_namco_logo.png"));

        // ---------- sounds s0.mid .. s19.mid: one short note (SMF format 0, 96 ticks a beat)
        byte[] note = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
                        0, (byte)0x90, 60, 100, 48, (byte)0x80, 60, 64, 0, (byte)0xFF, 0x2F, 0 };
        for(int i = 0; i < 20; i++)
            Files.write(new File(dir, "res1_s" + i + ".mid").toPath(), note);

        // ---------- table 0: frames
        table(frames.toArray(new int[0][]));

        // ---------- table 1: small frames, 25 a type, all pointing at the type's box
        int[][] small = new int[13 * 25][];
        for(int i = 0; i < small.length; i++)
            small[i] = new int[] { 0, 16 * (i / 25), 0 };
        table(small);

        // ---------- table 2: per type: first small frame, points in formation, attacking, dive x, y
        int[][] types = new int[13][];
        int[][] points = { { 150, 400 }, { 150, 400 }, { 50, 100 }, { 80, 160 }, { 0, 0 }, { 500, 1000 },
                           { 100, 200 }, { 100, 200 }, { 160, 320 }, { 160, 320 }, { 160, 320 }, { 100, 200 }, { 0, 0 } };
        for(int t = 0; t < 13; t++)
            types[t] = new int[] { 25 * t, points[t][0], points[t][1], 0xffff & (t == 2 || t == 12 ? 20 : 10), 20 };
        table(types);

        // ---------- table 3: formation places: mirror flag, x,y at sway step 0, x,y at step 30
        int[][] place = new int[44][];
        int[] y0 = { 36, 54, 70, 86, 102 }, y30 = { 32, 54, 74, 94, 114 };
        for(int s = 0; s < 44; s++)
        {
            int slot = s < 40 ? s : s - 40, c = column(slot), l = line(slot);
            int up = s < 40 ? 0 : 16;
            place[s] = new int[] { c < 5 ? 0 : 1, 43 + 14 * c, y0[l] - up, 13 + 20 * c, y30[l] - up };
        }
        table(place);

        // ---------- table 4: directions 0..24: x, y (times 10000) and |x/y| (times 10000)
        int[][] ang = new int[25][3];
        for(int d = 1; d <= 24; d++)
        {
            double r = Math.toRadians(15 * (d - 1));
            int x = (int)Math.round(-Math.sin(r) * 10000), y = (int)Math.round(-Math.cos(r) * 10000);
            ang[d] = new int[] { x, y, y == 0 ? 1000000 : Math.abs(x) * 10000 / Math.abs(y) };
        }
        table(ang);

        // ---------- table 5: stages 1..31
        int[][] stage = new int[31][];
        for(int s = 0; s < 31; s++)
        {
            int shots = Math.min(1 + s / 6, 3);
            int[] bonus = { 10, 15, 20, 30 };
            stage[s] = new int[] { shots, shots, Math.max(1, shots - 1), Math.max(1, shots - 1), Math.min(1 + s / 2, 6),
                                   0, 0, 0, 0, 0, 30, 60, 5, s >= 10 ? 1 : 0, s >= 6 ? 1 : 0,
                                   Math.min(2 + s / 5, 6), bonus[(s / 4) % 4] };
        }
        table(stage);

        // ---------- paths (tables 18..47), absolute points in the 226x290 field
        paths.add(path(100, -16, 100, 40, 112, 100, 140, 140, 170, 130, 176, 96, 156, 72, 130, 70));   // 0,1 entry from the top
        paths.add(path(-16, 220, 30, 214, 80, 196, 110, 160, 112, 120, 90, 100, 60, 104));          // 2,3 entry from the side
        paths.add(path(0, 0, 0, 40, 10, 80, 0, 120, 0, 160));                                       // 4,5 (escort entries, unused)
        paths.add(path(0, 0, -4, -10, -14, -16, -24, -10, -28, 2));                                   // 6,7 leave the formation
        paths.add(path(0, 0, 20, 50, 40, 110, 20, 170, -10, 220, 0, 270, 10, 310));                 // 8,9 boss dive
        paths.add(path(0, 0, 20, 50, 36, 120, 30, 180, 10, 200, -10, 186, -16, 150));               // 10,11 dive and curl (sets type 2's dive y)
        paths.add(path(0, 0, -20, 60, -30, 130, -10, 190, 20, 200, 30, 170));                       // 12,13 special dive (sets its dive y)
        paths.add(path(0, 0, 30, 40, 50, 120, 40, 200, 20, 260, 10, 310));                          // 14,15 special's escorts
        paths.add(path(0, 0, 30, 60, 50, 140, 30, 220, 10, 310));                                   // 16,17 dive A
        paths.add(path(0, 0, 10, 70, -20, 150, 10, 230, 30, 310));                                  // 18,19 dive B
        paths.add(path(0, 0, 40, 40, 60, 100, 20, 160, -20, 220, -10, 310));                        // 20,21 dive C
        paths.add(path(0, 0, 10, 30, 0, 70, -5, 110));                                              // 22,23 loop on down
        // 24..59: bonus stage sweeps, each leaving the field
        for(int k = 0; k < 18; k++)
        {
            int v = k % 6;
            if(v == 0) paths.add(path(-16, 40 + 4 * k, 60, 60, 120, 120, 130, 180, 90, 220, 60, 190, 90, 150, 160, 140, 242, 160));
            if(v == 1) paths.add(path(60 + k, -16, 70, 60, 100, 120, 150, 150, 190, 130, 200, 80, 170, 40, 150, -20));
            if(v == 2) paths.add(path(-16, 180 - 3 * k, 40, 170, 90, 130, 120, 80, 110, 40, 80, 30, 60, 60, 90, 100, 242, 110));
            if(v == 3) paths.add(path(100 - k, -16, 90, 50, 60, 100, 70, 150, 110, 170, 140, 140, 120, 100, 60, 90, -20, 100));
            if(v == 4) paths.add(path(-16, 100 + k, 50, 90, 110, 90, 150, 120, 150, 170, 110, 190, 80, 160, 90, 120, 140, 60, 180, -20));
            if(v == 5) paths.add(path(210, -16 + k, 160, 40, 100, 80, 50, 80, 30, 120, 50, 160, 100, 170, 160, 200, 242, 230));
        }

        // ---------- tables 6..16: formations 0..2 (normal stages) and 3..10 (bonus stages)
        int[][] normalTraj = { { 0, 1, 2, 3, 3, 2, 0, 1, 1, 0 }, { 1, 0, 3, 2, 2, 3, 1, 0, 0, 1 }, { 0, 0, 2, 2, 3, 3, 1, 1, 0, 0 } };
        int[][] normalPair = { { 0, 1, 1, 0, 0 }, { 0, 0, 1, 1, 0 }, { 0, 1, 0, 1, 0 } };
        List<int[][]> forms = new ArrayList<>();
        for(int f = 0; f < 3; f++)
            forms.add(formationFor(normalTraj[f], normalPair[f], 20));
        for(int b = 0; b < 8; b++)
        {
            int[] traj = new int[10];
            for(int r = 0; r < 10; r++)
                traj[r] = 24 + (4 * b + 2 * (r / 2) + (r % 2) + 2 * b) % 36;
            forms.add(formationFor(traj, new int[] { b % 2, 1 - b % 2, b % 2, 1 - b % 2, b % 2 }, 40));
        }

        // ---------- table 17: refinement steps for path tables 30+2r, 31+2r (>= 15), bonus entry interval
        int[][] attack = new int[9][];
        for(int r = 0; r < 9; r++)
            attack[r] = new int[] { 45 + 5 * (r % 3), 50 + 5 * (r % 2), 3 };

        for(int[][] f : forms) table(f);
        table(attack);
        for(int[][] p : paths) table(p);
        out.write(0); out.write(0); out.write(0); out.write(0);

        byte[] body = out.toByteArray();
        FileOutputStream o = new FileOutputStream(new File(dir, "res1_galaga_nosound.dat"));
        o.write(tables >> 8); o.write(tables); o.write(body);
        o.close();
        System.out.println(tables + " tables, " + (body.length + 2) + " bytes");
    }

}
