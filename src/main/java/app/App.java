/*
 * Holds the static state the screens share: a centred 240x320 layout, two fonts and a string
 * table, one scrolling text box, a single MIDI player and a settings record. Launcher calls init
 * first; it sets the play area, loads fonts and strings and reads the saved record. saveSettings
 * writes the same seven fields in the same order that init reads them, so the two must change
 * together. loadText and wrapText turn resource bytes into lines for setScroller and drawScroller.
 * The rest are small integer, rotation, resource-table and digit-drawing helpers.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.a.e;
import javax.microedition.a.f;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import unnamed.GameScreen;
import unnamed.Launcher;
import unnamed.SpriteSheet;

/**
 * Shared state and helpers of the screens: layout, fonts and texts, the text scroller, music,
 * the saved settings and a few number routines.
 */
public final class App
{
    // screen: the 240x320 game area, centred in the canvas
    public static int displayWidth;
    public static int displayHeight;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Left and top offsets of the game area inside the canvas, set by prepareScreen. They are
     * negative when the canvas is smaller than 240x320.
     */
    public static int screenX;
    public static int screenY;
    /**
     * Computed once from the initial sizes (120 and 160), so they do not follow later changes to
     * screenWidth or screenHeight.
     */
    public static int centerX = screenWidth >> 1;
    public static int centerY = screenHeight >> 1;
    /**
     * prepareScreen sets this true and Launcher's sizeChanged sets it false.
     */
    public static boolean backgroundDrawn;

    // screens
    public static final int menuScreenId = 0;
    public static final int gameScreenId = 1;
    public static int frameCount;

    // text
    public static SpriteSheet menuFont;
    public static SpriteSheet smallFont;
    /**
     * The lines of /strings.txt, unwrapped, loaded by init.
     */
    public static String[] strings;

    // scroller
    public static SpriteSheet scrollerFont;
    public static String[] scrollerLines;
    /**
     * Mirrors scrollerLines.length. clearScroller zeroes it, so drawScroller then draws no lines.
     */
    public static int textLineCount;
    public static int scrollerHeight;
    private static int scrollerWidth;

    // music
    public static boolean musicOn = true;
    public static int volume = 100;
    public static Player player;
    /**
     * Resource name of the tune now playing, or null. playMusic compares against it so that it
     * does not restart the same tune.
     */
    public static String currentMusic;

    // settings
    public static boolean vibrationOn = true;
    // 257 is stage 1, level 1
    public static int savedLevel = 257;
    public static int savedScore;
    public static int hiScore;
    public static int historyLevel;

    /**
     * The store holds one record, id 1, with every setting.
     */
    private static final String STORE = "settings";

    // called once by the Launcher at start
    public static void init()
    {
        // play area: below the 32 pixel HUD bar and above the 67 pixel tray
        GameScreen.drawY = 32;
        GameScreen.levelWidth = screenWidth;
        // 320 - 32 - 67 leaves a play area 221 pixels high.
        GameScreen.levelHeight = screenHeight - 32 - 67;
        // prepareScreen reads Launcher.host.canvas, so init must run after the Launcher has set
        // both.
        prepareScreen();
        menuFont = new SpriteSheet("/menu.fnt");
        smallFont = new SpriteSheet("/small.fnt");
        strings = loadText("/strings.txt", null, 0);
        try {
            // Passing true creates the store when it is missing. A first run therefore finds zero
            // records and keeps the defaults.
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() > 0) {
                // Field order must match saveSettings exactly.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                musicOn = in.readBoolean();
                volume = in.readInt();
                vibrationOn = in.readBoolean();
                savedLevel = in.readInt();
                savedScore = in.readInt();
                hiScore = in.readInt();
                historyLevel = in.readInt();
            }
            rs.closeRecordStore();
        }
        catch (Exception ex) { }
    }

    /**
     * Centres the game area in the current canvas. For example, a 320x400 canvas gives screenX 40
     * and screenY 40, and a 240x320 canvas gives 0 and 0.
     */
    public static void prepareScreen()
    {
        displayWidth = Launcher.host.canvas.getWidth();
        displayHeight = Launcher.host.canvas.getHeight();
        screenX = displayWidth - screenWidth >> 1;
        screenY = displayHeight - screenHeight >> 1;
        backgroundDrawn = true;
    }

    /**
     * Two one-byte booleans and five four-byte ints make a 22-byte record.
     */
    public static void saveSettings()
    {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(musicOn);
            out.writeInt(volume);
            out.writeBoolean(vibrationOn);
            out.writeInt(savedLevel);
            out.writeInt(savedScore);
            out.writeInt(hiScore);
            out.writeInt(historyLevel);
            byte[] b = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            // The first save adds the record, which gets id 1 in a fresh store; later saves
            // overwrite record 1.
            if (rs.getNumRecords() == 0) rs.addRecord(b, 0, b.length);
            else rs.setRecord(1, b, 0, b.length);
            rs.closeRecordStore();
        }
        catch (Exception ex) { }
    }

    // the resource's lines; with a font each line is wrapped to width
    public static String[] loadText(String path, SpriteSheet font, int width)
    {
        Vector lines = new Vector();
        try {
            InputStream is = App.class.getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            // Collects the whole resource in 512-byte chunks before splitting it.
            for (int n; (n = is.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            is.close();
            byte[] text = bytes.toByteArray();
            // Splits on '\n'; start = ++i steps past the newline. A final newline adds no empty
            // last line, blank lines in between give "", and an empty resource gives no lines.
            for (int start = 0, i = 0; i < text.length; start = ++i) {
                while (i < text.length && text[i] != '\n') i++;
                // Drops a '\r' before the newline, so files with CRLF line ends yield the same
                // lines.
                int end = i > start && text[i - 1] == '\r' ? i - 1 : i;
                byte[] line = new byte[end - start];
                System.arraycopy(text, start, line, 0, line.length);
                if (font == null) lines.addElement(latin1(line, 0, line.length));
                else {
                    // Each source line wraps on its own, so line breaks in the file always start a
                    // new line.
                    String[] wrapped = wrapText(line, font, width);
                    for (int k = 0; k < wrapped.length; k++) lines.addElement(wrapped[k]);
                }
            }
        }
        catch (IOException ex) { }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // breaks text at spaces into lines that fit width
    public static String[] wrapText(byte[] text, SpriteSheet font, int width)
    {
        Vector lines = new Vector();
        String line = "";
        // The bound includes text.length, so the last word is taken even with no trailing space.
        for (int start = 0, i = 0; i <= text.length; start = ++i) {
            while (i < text.length && text[i] != ' ') i++;
            String word = latin1(text, start, i - start);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() == 0 || font.stringWidth(joined) <= width) line = joined;
            else {
                lines.addElement(line);
                line = word;
            }
        }
        // The last line is always added, so empty text gives one "" entry.
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Masking with 0xff maps bytes 0x80 to 0xFF onto chars U+0080 to U+00FF, which is ISO-8859-1
     * decoding.
     */
    private static String latin1(byte[] b, int off, int len)
    {
        char[] c = new char[len];
        for (int i = 0; i < len; i++) c[i] = (char) (b[off + i] & 0xff);
        return new String(c);
    }

    public static void setScroller(SpriteSheet font, String[] lines, int width, int height)
    {
        scrollerFont = font;
        // Keeps the caller's array itself.
        scrollerLines = lines;
        textLineCount = lines.length;
        scrollerWidth = width;
        scrollerHeight = height;
    }

    /**
     * The font, width and height stay set.
     */
    public static void clearScroller()
    {
        scrollerLines = null;
        textLineCount = 0;
    }

    // fills the box and draws the lines offset pixels below its top, clipped to the box
    public static void drawScroller(e g, int x, int y, int offset, int color)
    {
        g.a(color);
        g.d(x, y, scrollerWidth, scrollerHeight);
        int cx = g.c(), cy = g.d(), cw = g.b(), ch = g.a();
        g.a(x, y, scrollerWidth, scrollerHeight);
        for (int i = 0; i < textLineCount; i++)
            scrollerFont.drawString(g, scrollerLines[i], x + (scrollerWidth >> 1), y + offset + i * scrollerFont.offsetX, 1);
        g.e(cx, cy, cw, ch);
    }

    public static void playMusic(String name, int loops)
    {
        // Returning early on the same name lets callers ask for a tune every frame without
        // restarting it.
        if (!musicOn || name.equals(currentMusic)) return;
        // Closes any previous player first, so at most one player exists.
        stopMusic();
        try {
            player = Manager.createPlayer(App.class.getResourceAsStream(name), "audio/midi");
            player.realize();
            player.prefetch();
            // The volume is applied before start, so the tune never plays at the old level.
            Launcher.setSoundLevel(player, volume);
            // Per MMAPI, -1 loops without end.
            player.setLoopCount(loops);
            player.start();
            // Set only after start succeeds, so after a failure currentMusic stays null and the
            // next call tries again.
            currentMusic = name;
        }
        catch (Exception ex) { }
    }

    public static void stopMusic()
    {
        if (player != null) {
            // Exceptions from stop are ignored so that close and the reset still run.
            try {
                player.stop();
            }
            catch (Exception ex) { }
            player.close();
            player = null;
        }
        // Clearing the name lets playMusic start the same tune again.
        currentMusic = null;
    }

    // moves value toward target by at most step
    public static int approach(int value, int target, int step)
    {
        if (value < target) return Math.min(value + step, target);
        return Math.max(value - step, target);
    }

    public static int clamp(int v, int min, int max)
    {
        return v < min ? min : v > max ? max : v;
    }

    public static int sign(int v)
    {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    // turns the point p[i], p[i + 1] about the origin by angle degrees, rounded
    public static void rotate(int[] p, int i, int angle)
    {
        double r = Math.toRadians(angle);
        double c = Math.cos(r), s = Math.sin(r);
        int x = p[i], y = p[i + 1];
        // floor(v + 0.5) rounds halves up. Turning (10, 0) by 90 gives x = floor(6e-16 + 0.5) = 0
        // and y = 10.
        p[i] = (int) Math.floor(x * c - y * s + 0.5);
        p[i + 1] = (int) Math.floor(x * s + y * c + 0.5);
    }

    // a short count, then that many ints
    public static int[] loadInts(String path) throws IOException
    {
        // Values are big-endian, as DataInputStream reads them.
        DataInputStream in = new DataInputStream(App.class.getResourceAsStream(path));
        int[] values = readInts(in);
        in.close();
        return values;
    }

    // a short row count, then rows as in loadInts
    public static int[][] loadIntTable(String path) throws IOException
    {
        DataInputStream in = new DataInputStream(App.class.getResourceAsStream(path));
        int[][] rows = new int[in.readShort()][];
        // Each row carries its own count, so rows may differ in length.
        for (int i = 0; i < rows.length; i++) rows[i] = readInts(in);
        in.close();
        return rows;
    }

    private static int[] readInts(DataInputStream in) throws IOException
    {
        int[] values = new int[in.readShort()];
        for (int i = 0; i < values.length; i++) values[i] = in.readInt();
        return values;
    }

    // value zero-padded to digits digits from x, each digit cut from a strip of ten
    public static void drawNumber(e g, int value, int digits, int x, int y, f strip)
    {
        // Each digit's slice is one tenth of strip.c(); digit d starts at d * w.
        int w = strip.c() / 10;
        // Draws from the rightmost place leftward and divides value by 10 each step. 42 with 4
        // digits gives 0042, and 12345 with 4 digits gives 2345.
        for (int i = digits - 1; i >= 0; i--, value /= 10)
            g.a(strip, value % 10 * w, 0, w, strip.b(), 0, x + i * w, y, 0);
    }
}
