/*
 * Runs two screens from one class. An instance made with the no-argument constructor runs the
 * title, options, help, about, high-score and ending menus. An instance made with a byte marker
 * runs a puzzle in which seven polygon pieces are moved, rotated and mirrored until all of them
 * fit inside a level outline. Every public hook branches on variant, which only the game
 * constructor sets to -1, and each side advances its own static state machine once per frame:
 * state for the menu and phase for the game. Because both are static, the game can set state to 8
 * after the last stage, and showEnding acts on it. Many fields carry a different meaning on each
 * side, and piece and outline coordinates are fixed point with 8 fraction bits.
 */
package unnamed;

import app.App;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.a.e;
import javax.microedition.a.f;

/**
 * Scene supplies the lifecycle hooks overridden here (activate, deactivate, update, render,
 * processKeys, onFocusChanged, isDone), and every one of them first checks variant to pick the
 * menu or the game branch.
 */
public final class GameScreen extends Scene
{
    // menu state (shared between menu and game instances)
    private static byte state;
    /**
     * Holds the menuText row for each logical menu index. Logical index 7 holds -1 and every later
     * index holds one less than itself, because activate removes row 7; for example menuIds[8] is
     * 7 and menuIds[10] is 9.
     */
    private byte[] menuIds;                    // menu id's assigned to local 'logical' id's
    private String[] menuText;
    /**
     * Counted from firstItem, so the menuText row of the focused option is firstItem + selected.
     */
    private byte selected;                     // current focused option index
    /**
     * Moves towards scrollTarget; both are multiples of 40, the pixel height of one menu row, and
     * update reads the arrow and select keys only while the two are equal.
     */
    private int scrollY;
    /**
     * In the game this field is instead a frame countdown: phase 6 decrements it and stops HUD
     * slot 0 when it reaches zero, and startAnimation and stopAnimation reset it to 0.
     */
    private int scrollTarget;
    /**
     * In the menu, the y of the first row, clamped between menuMin and menuMax; Integer.MAX_VALUE
     * tells render to recompute those bounds. In the game, the index of the selected piece in
     * pieces.
     */
    private int menuScroll;
    /**
     * Lower and upper clamp bounds for menuScroll in the menu. In the game, setCaption stores the
     * caption's off-screen exit x in menuMin.
     */
    private int menuMin;
    private int menuMax;
    /**
     * In the game this is the caption step driven by updateTransition: 1 slides in, 2 waits, 3
     * slides out.
     */
    private byte firstItem;                    // assigned id of first item in menu window
    /**
     * Number of rows in the current menu window. In the game it is parsed from the boss text and
     * incremented after each dialog line, and paintScreen uses its parity to choose the speaker's
     * side.
     */
    private byte itemCount;
    /**
     * In the game these are the caption lines shown by drawTitle. The menu's render overwrites
     * both every frame with the soft-key labels, and update case 5 reads a non-null subtitle as
     * the sign that a Back label is showing.
     */
    private String title;
    private String subtitle;
    /**
     * In the menu, the x of the left focus line, where Integer.MAX_VALUE means it has not been
     * placed yet. In the game, the x of the caption title.
     */
    private int slideX;
    /**
     * Targets for the two focus lines around the focused row; slideX and slideEnd chase textLeft
     * and textEnd at 5 pixels per frame.
     */
    private int textLeft;
    private int slideEnd;
    private int textEnd;
    /**
     * In the menu, panY is the text-scroller offset and iPanY is the help screen's scroll speed.
     * In the game, panY is the selected piece's horizontal speed in pixels per frame, and iPanY
     * indexes the current line of the boss text.
     */
    private int panY;
    private byte iPanY;
    private SpriteSheet menuSprite;
    /**
     * Set by showEnding and by update case 3; update drops it when the banner finishes sliding or
     * when the ending is left.
     */
    private f introImage;
    /**
     * Starts at a positive value in update case 3 and is stepped to 0 in case 5; render passes it
     * to g.a before drawing the menu.
     */
    private int bannerY;                       // in/out sliding of the menu banner
    /**
     * Name of the music that was playing when the screen was hidden; onFocusChanged starts it
     * again on the next show and then clears it.
     */
    private String savedMusic;
    /**
     * In the game, the screen-sized back buffer composed by drawPieces and by phase 2. In the
     * menu, the graphic loaded from /m.png for the loading bounce.
     */
    private f backImage;
    /**
     * Frame count for the title bounce. It counts down only after both bouncing copies have
     * settled, and case 3 leaves the bounce when it reaches 0 or when any key is held.
     */
    private int fadeTimer;
    /**
     * In the game, the level-sized background that drawBackground and drawShadow work on. In the
     * menu, the graphic from /p.png, drawn twice in the loading bounce.
     */
    private f bgImage;
    /**
     * In the game, the number of vertices in outline. In the menu, the y offset of the first
     * bouncing copy of bgImage, with logoVelocity as its speed.
     */
    private int levelPoints;
    private int logoVelocity;
    /**
     * In the menu, the y offset and speed of the second bouncing copy. In the game, titleProgress
     * is the caption's wait counter, where 0 means wait for a key, and titleVelocity is the
     * selected piece's vertical speed.
     */
    private int titleProgress;
    private int titleVelocity;
    /**
     * Left at its default 0 by the menu constructor and set to -1 by the game constructor; every
     * hook tests it against -1 to pick a branch.
     */
    private int variant;
    // game status
    private static byte phase;
    /**
     * MODE_NORMAL plays the stages with a clock, a score and boss dialogs. MODE_HISTORY plays
     * single outlines chosen in phase 8, with no clock or score.
     */
    private static byte MODE_NORMAL = 0;
    private static byte MODE_HISTORY = 1;
    private static byte gameMode;
    /**
     * drawY is the vertical offset of the play area inside the screen; outline y values include
     * it, and bgImage is drawn at it. levelWidth and levelHeight give the size of bgImage and
     * bound the tutorial box.
     */
    public static int drawX;
    public static int drawY;
    public static int levelWidth;
    public static int levelHeight;
    /**
     * Set by processKeys in phase 6. While it is set the clock stops and the selected piece does
     * not move.
     */
    private boolean pause;
    /**
     * One vertex table per shape; playInit chooses the table used for each of the seven pieces.
     */
    private static int[][] pieceShapes;
    /**
     * One row per piece: element 3 fills a resting piece, element 5 fills the lifted piece, and
     * the whole row is passed to drawPolyline.
     */
    private static int[][] colorData;
    private static int[] playInit;
    /**
     * Static, so the game constructor replaces the array, and deactivate empties its slots.
     */
    private static SpriteSheet[] pieces;
    private boolean rotating;                  // true - selected piece is being moved/rotated
    // history level index table
    private short[] levelIndex;
    /**
     * Up to 32 vertices stored as x,y pairs in fixed point; y values already include drawY.
     * loadLevel fills it and levelPoints says how many vertices are valid.
     */
    private static int[] outline;
    /**
     * hudSprites holds the HUD sprites read from /game.a; hudSlots has five slots, and the code
     * here spawns into slots 0 and 1.
     */
    private SpriteSheet hudSprites;
    private SpriteSheet hudSlots;
    // level clock
    private long timer;
    // global static level id passed to game
    private static short level;
    /**
     * Raised by 1000 for each solved level and by 5 per 16 clock ticks left over; saved as
     * App.savedScore at the start of each level.
     */
    private static int gameScore;
    /**
     * Fixed-point y of the boss dialog text; advanceText starts it at 16384, which is 64 pixels,
     * the scroller height it sets.
     */
    private int dialogY;
    private SpriteSheet bossSprite;
    private SpriteSheet bossSprites;
    // tutorial
    private static boolean tutorialShown = false;
    /**
     * One bit per tutorial page already shown; phase 5 sets it to -1 when no tutorial is wanted,
     * so every bit is set and showTutorial refuses every page.
     */
    private static int tutBits = 0;
    private static String[] tut = null;

    // menu constructor
    public GameScreen()
    {
        selected = 0;
        savedMusic = null;
        // state 1 makes the first menu update load the title graphics and start the bounce.
        state = 1;
        // Integer.MAX_VALUE makes render place the focus lines directly on the first frame instead
        // of sliding them in.
        slideX = Integer.MAX_VALUE;
        subtitle = null;
        title = null;
    }

    /**
     * Always returns true after resetting the menu to the main range. When state is 8, which the
     * game sets after the last stage, it clears App.frameCount's role in the ending by preparing
     * introImage and a scroller from /end.txt whose height leaves room for introImage and the
     * label bar; panY starts just under introImage so update case 8 scrolls the text upward. Title
     * music is restarted unless state is 1.
     */
    private boolean showEnding()
    {
        // Main range: logical 0 to 8 gives itemCount = menuIds[8] - menuIds[0] + 1 = 7 - 0 + 1 = 8
        // rows, with the hidden row 7 left out.
        setMenuRange(0, 8, 0);
        App.frameCount = 0;
        if (state == 8) {
            try {
                System.gc();
                introImage = f.a("/end.png");
                App.setScroller(App.menuFont,
                                App.loadText("/end.txt", App.menuFont, App.screenWidth - 5),
                                App.screenWidth,
                                App.screenHeight - introImage.b() - 5 - (App.smallFont.offsetX + 3));
                Launcher.host.keys = 0;
                panY = App.screenHeight - introImage.b() - 5;
            }
            catch (IOException ex) { }
        }
        if (state != 1) App.playMusic("/title.mid", -1);
        App.backgroundDrawn = false;
        return true;
    }

    // slide menu router
    private void setMenuRange(int first, int last, int focus)
    {
        // Arguments are logical indices translated through menuIds. For example, (10, 12, 10)
        // gives firstItem 9 and itemCount 11 - 9 + 1 = 3, with the first row focused.
        firstItem = menuIds[first];
        itemCount = (byte) (menuIds[last] - menuIds[first] + 1);
        selected = (byte) (menuIds[focus] - firstItem);
        // Integer.MAX_VALUE makes render recompute menuMin and menuMax for the new row count.
        // scrollY is set equal to scrollTarget so the new menu appears without a scroll animation.
        menuScroll = Integer.MAX_VALUE;
        scrollTarget = selected * 40;
        scrollY = scrollTarget;
    }

    // game constructor
    public GameScreen(byte marker)
    {
        // variant -1 marks this instance as the game side for every hook. pieces and outline are
        // static, so building a game instance replaces them.
        variant = -1;
        savedMusic = null;
        pieces = new SpriteSheet[7];
        outline = new int[64];
        level = 257;
        gameScore = 0;
    }

    public final void onFocusChanged(boolean visible)
    {
        // Both branches remember the playing music on hide and restart it on show, and both force
        // a background redraw. On the game side the music is only restarted when App.musicOn is
        // set.
        if (variant != -1) {
            if (visible) {
                if (savedMusic != null) {
                    if (App.musicOn) App.playMusic(savedMusic, -1);
                    savedMusic = null;
                }
                App.backgroundDrawn = false;
            }
            else {
                savedMusic = App.currentMusic;
                App.stopMusic();
            }
            // Tells the host whether the screen is visible.
            Launcher.host.hidden = !visible;
            return;
        }
        if (visible) {
            if (savedMusic != null) {
                App.playMusic(savedMusic, -1);
                savedMusic = null;
            }
            App.backgroundDrawn = false;
        }
        else {
            savedMusic = App.currentMusic;
            App.stopMusic();
        }
        Launcher.host.hidden = !visible;
    }

    /**
     * The menu side defers to showEnding. The game side clears the pause, stops the music and
     * rewinds phase to 0, so the next game update starts over from loading.
     */
    public final boolean isDone()
    {
        if (variant != -1) return showEnding();
        pause = false;
        App.stopMusic();
        phase = 0;
        App.backgroundDrawn = false;
        return true;
    }

    public final void onStart()
    {
        App.stopMusic();
    }

    public final void activate()
    {
        // Menu side: loads the menu sprites and texts and builds menuIds. Game side: loads the
        // piece tables and HUD sprites, then builds one SpriteSheet per piece from its shape. The
        // game branch runs after its try block, so a failed load leaves null tables for the loop.
        if (variant != -1) {
            System.gc();
            try {
                menuSprite = new SpriteSheet('\0').loadSequence("/menu.s");
                menuText = App.loadText("/menu.txt", null, 0);
                menuIds = new byte[menuText.length];
                // menuSeek is the next free row; it is not advanced for row 7, so every later
                // logical index maps to one row lower.
                byte menuSeek = 0;
                for (int i = 0; i < menuIds.length; i++) {
                    // item 7 is hidden: its text is removed and it gets no id
                    if (i == 7) {
                        menuIds[i] = -1;
                        // Shifts every row after the hidden one up by one, dropping row 7 of the
                        // text; the final slot keeps a copy of its old value.
                        System.arraycopy(menuText, menuSeek + 1, menuText, menuSeek, menuText.length - menuSeek - 1);
                    }
                    else menuIds[i] = menuSeek++;
                }
            }
            catch (IOException ex) { }
            super.activate();
            return;
        }
        System.gc();
        try {
            playInit = App.loadInts("/PLAY_INIT.bin");
            pieceShapes = App.loadIntTable("/PIECES.bin");
            colorData = App.loadIntTable("/GR.bin");
            menuSprite = new SpriteSheet('\0').loadSequence("/game.s");
            hudSprites = new SpriteSheet().load("/game.a", menuSprite);
            // The piece loop after this block reads pieceShapes and playInit, so it depends on
            // both loads having succeeded.
            hudSlots = new SpriteSheet(5);
        }
        catch (Exception ex) { }
        // playInit holds four ints per piece: shape index into pieceShapes, start x, start y and
        // start angle.
        for (int i = 0; i < 7; i++) pieces[i] = new SpriteSheet(pieceShapes[playInit[i << 2]]);
        super.activate();
    }

    public final void deactivate()
    {
        if (variant != -1) {
            // Clearing each row and each table before dropping the array lets the System.gc() call
            // below reclaim them.
            for (int i = menuText.length - 1; i >= 0; i--) menuText[i] = null;
            menuText = null;
            menuSprite.unloadFrames();
            menuSprite = null;
            System.gc();
            super.deactivate();
            return;
        }

        playInit = null;
        for (int i = 0; i < pieceShapes.length; i++) pieceShapes[i] = null;
        pieceShapes = null;
        for (int i = 0; i < colorData.length; i++) colorData[i] = null;
        colorData = null;

        menuSprite.unloadFrames();
        menuSprite = null;
        // HUD children are unlinked one by one before the parent link is cut.
        if (hudSprites.children != null) {
            for (int i = hudSprites.children.length - 1; i >= 0; i--) {
                hudSprites.children[i].data = null;
                hudSprites.children[i] = null;
            }
            hudSprites.children = null;
        }
        hudSprites.parent = null;
        hudSprites = null;

        if (hudSlots.children != null) {
            for (int i = 0; i < hudSlots.count; i++) hudSlots.children[i] = null;
            hudSlots.children = null;
        }
        hudSlots = null;
        levelIndex = null;
        bgImage = null;
        // Only the slots are cleared; the static pieces array is kept, and the game constructor
        // replaces it.
        for (int i = 0; i < 7; i++) pieces[i] = null;
        System.gc();
        super.deactivate();
    }

    // pause and tutorial key handling
    public final void processKeys()
    {
        // Only the game reads keys here. The 0x1010 keys dismiss a tutorial page. While paused,
        // 0x4000 resumes, and 0x2000 leaves to the menu in normal mode or returns to history
        // selection (phase 8); either way, every key bit is then cleared. In play (phase 6),
        // 0x4000 pauses.
        if (variant != -1) return;
        short keys = Launcher.host.keys;
        if (tutorialShown && (keys & 0x1010) != 0) {
            tutorialShown = false;
            Launcher.host.keys = 0;
            return;
        }
        if (pause) {
            if ((keys & 0x4000) == 0) {
                if ((keys & 0x2000) != 0) {
                    if (gameMode == MODE_NORMAL) Launcher.host.nextScreen = App.menuScreenId;
                    else phase = 8;
                    pause = false;
                }
            }
            else pause = false;
            Launcher.host.keys = 0;
            return;
        }
        if (phase == 6 && (keys & 0x4000) != 0) {
            pause = true;
            Launcher.host.keys = 0;
        }
    }

    // load level outline depending on current level id
    private void loadLevel(boolean set)
    {
        // Resets the selected piece's velocities, the lift flag and the selection to piece 0
        // before each level is read.
        titleVelocity = 0;
        panY = 0;
        rotating = false;
        menuScroll = 0;
        // Fixed-point centre of the play area, to which each outline vertex offset is added.
        int wcx = (levelWidth >> 1) << 8;
        int wcy = (drawY + (levelHeight >> 1)) << 8;
        int wl = Integer.MAX_VALUE;
        int wt = Integer.MAX_VALUE;
        int wr = Integer.MIN_VALUE;
        int wb = Integer.MIN_VALUE;

        try {
            // Each index file starts with a short that is skipped here, followed by one 2-byte
            // offset per level.
            DataInputStream indexStream = new DataInputStream(getClass().getResourceAsStream(gameMode == MODE_HISTORY ? "/fig.ndx" : "/hist.ndx"));
            indexStream.readShort();
            int index;
            // Normal mode computes the index from the level. Example: level 0x0203 gives (2 - 1) *
            // 5 + (3 - 1) = 7, so 14 bytes are skipped.
            if (gameMode == MODE_NORMAL) index = ((level >> 8 & 0xFF) - 1) * 5 + ((level & 0xFF) - 1);
            else index = App.historyLevel;
            indexStream.skipBytes(index << 1);
            // Masking with 0xFFFF reads the offset as unsigned, so offsets up to 65535 work.
            int offs = indexStream.readShort() & 0xFFFF;
            indexStream.close();

            DataInputStream defsStream = new DataInputStream(getClass().getResourceAsStream(gameMode == MODE_HISTORY ? "/fig.fig" : "/hist.fig"));
            defsStream.skipBytes(offs);

            levelPoints = defsStream.readShort();
            for (int i = 0; i < levelPoints; i += 2) {
                // Multiplying by 5888 and shifting right by 8 scales each stored value by 23,
                // since 5888 = 23 × 256; the result is in the same fixed-point units as wcx and
                // wcy.
                int px = defsStream.readInt() * 5888 >> 8;
                int py = defsStream.readInt() * 5888 >> 8;
                outline[i] = wcx + px;
                outline[i + 1] = wcy + py;
                if (px < wl) wl = px;
                if (px > wr) wr = px;
                if (py < wt) wt = py;
                if (py > wb) wb = py;
            }
            levelPoints >>= 1;
            defsStream.close();
        }
        catch (IOException ex) { }
        // Width and height of the outline's bounding box in fixed-point units; drawShadow sizes
        // the shadow from them.
        int width = wr - wl + 1;
        int height = wb - wt + 1;

        // draw level elements
        if (set) {
            // drawShadow runs first because it may call pieces[i].setup to draw the solution, and
            // the loop below then puts every piece back at its start position.
            drawShadow(width, height);
            // The start row is 33 pixels above the screen bottom, moved up by a further 5888 (23
            // pixels); each piece is offset from there and from x = 512 (2 pixels) by its playInit
            // values, scaled as above.
            int wy = (App.screenHeight - 33 << 8) - 5888;
            for (int i = 0; i < 7; i++) {
                int base = i << 2;
                pieces[i].setup(512 + (playInit[base + 1] * 5888 >> 8),
                                wy + (playInit[base + 2] * 5888 >> 8),
                                playInit[base + 3], false);
            }
            drawPieces();
        }
    }

    // draw polygon from vector-represented figure
    private static void drawPolygon(e g, int[] poly, int points)
    {
        // Index of the last vertex's x. For 4 points, last is 6: edges 0-1, 1-2 and 2-3 come from
        // the loop, and the call after it closes the shape from vertex 3 back to vertex 0, with
        // the 8 fraction bits dropped.
        int last = points - 1 << 1;
        for (int i = 0; i < last; i += 2) g.b(
                                            poly[i] >> 8,
                                            poly[i + 1] >> 8,
                                            poly[i + 2] >> 8,
                                            poly[i + 3] >> 8);
        g.b(poly[last] >> 8,
                poly[last + 1] >> 8,
                poly[0] >> 8,
                poly[1] >> 8);
    }

    // point in polygon test (crossing number); with border set, points on the edge count as inside
    private static boolean insidePolygon(int cx, int cy, int[] test, int points, int tx, int ty, boolean border)
    {
        // cx, cy is the point in fixed point. test holds vertices relative to tx, ty, and points
        // is the vertex count. Everything is compared in whole pixels.
        int px = cx >> 8;
        int py = cy >> 8;
        boolean inside = false;
        int tpx = tx + test[0] >> 8;
        int tpy = ty + test[1] >> 8;
        // Walks every edge once; on the last pass pnt is 1 and the edge wraps back to vertex 0.
        int pnt = points;
        int point = 2;
        while (pnt != 0) {
            int tpx2, tpy2;
            if (pnt != 1) {
                tpx2 = tx + test[point] >> 8;
                tpy2 = ty + test[point + 1] >> 8;
            }
            else {
                tpx2 = tx + test[0] >> 8;
                tpy2 = ty + test[1] >> 8;
            }
            if (border) {
                if (tpy != tpy2) {
                    // Half-open test: an edge counts only if it spans py with one end at or below
                    // it and the other above it, so a vertex lying exactly on row py is not
                    // counted twice.
                    if ((tpy <= py && tpy2 > py) ||
                            (tpy2 <= py && tpy > py)) {
                        // x where the edge crosses row py. Square (0,0),(10,0),(10,10),(0,10) with
                        // point (5,5): the edge at x = 10 gives rx = 10 > 5 and toggles inside,
                        // while the edge at x = 0 gives rx = 0 and does not, so the point is
                        // inside. Point (10,5) gives rx == px: true with border set, false
                        // without.
                        int rx = tpx + (tpx2 - tpx) * (py - tpy) / (tpy2 - tpy);
                        if (rx > px) inside = !inside;
                        else if (rx == px) return true;
                    }
                }
                else if (py == tpy) {
                    // A horizontal edge on the point's row counts as border when px lies between
                    // its ends, in either order.
                    if ((px >= tpx && px <= tpx2) ||
                            (px >= tpx2 && px <= tpx)) return true;
                }
            }
            else if (tpy != tpy2) {
                if ((tpy <= py && tpy2 > py) ||
                        (tpy2 <= py && tpy > py)) {
                    int rx = tpx + (tpx2 - tpx) * (py - tpy) / (tpy2 - tpy);
                    if (rx > px) inside = !inside;
                    else if (rx == px) return false;
                }
            }
            tpx = tpx2;
            tpy = tpy2;
            pnt--;
            point += 2;
        }
        return inside;
    }

    // snap piece vertices to close vertices of other pieces or the level border
    private void snapPiece(int id)
    {
        // tp holds the piece's vertex offsets from offsetX, offsetY. Only one shift is applied,
        // the one towards the single nearest target.
        int best = Integer.MAX_VALUE;
        int wminx = 0, wminy = 0;
        int[] tp = pieces[id].transformed;
        int px = pieces[id].offsetX;
        int py = pieces[id].offsetY;
        // check for other pieces
        for (int j = pieces.length - 1; j >= 0; j--) {
            if (j == id) continue;
            int[] op = pieces[j].transformed;
            int opx = pieces[j].offsetX;
            int opy = pieces[j].offsetY;
            for (int i = tp.length - 2; i >= 0; i -= 2) {
                int wx = px + tp[i];
                int wy = py + tp[i + 1];
                for (int k = op.length - 2; k >= 0; k -= 2) {
                    // dx and dy point from the moving vertex to the other piece's vertex, so
                    // adding them to the offset puts the two vertices on top of each other.
                    int dx = opx + op[k] - wx;
                    int dy = opy + op[k + 1] - wy;
                    int dist = (int) ((long) dx * dx + (long) dy * dy >> 8);
                    // dist is the squared distance in pixels times 256. Eight pixels is 2048 per
                    // axis, and 2048 * 2048 >> 8 = 16384, so vertices within 8 pixels snap. The
                    // closest pair in range, of pieces or border, is the one used.
                    if (dist <= 16384 && dist < best) {
                        wminx = dx;
                        wminy = dy;
                        best = dist;
                    }
                }
            }
        }
        // check for borders
        for (int i = tp.length - 2; i >= 0; i -= 2) {
            int wx = px + tp[i];
            int wy = py + tp[i + 1];
            for (int l = (levelPoints << 1) - 2; l >= 0; l -= 2) {
                int dx = outline[l] - wx;
                int dy = outline[l + 1] - wy;
                int dist = (int) ((long) dx * dx + (long) dy * dy >> 8);
                if (dist <= 16384 && dist < best) {
                    wminx = dx;
                    wminy = dy;
                    best = dist;
                }
            }
        }
        // best stays Integer.MAX_VALUE when nothing is within range, and then the piece is not
        // moved.
        if (best <= 16384) {
            pieces[id].offsetX += wminx;
            pieces[id].offsetY += wminy;
        }
    }

    // check if all pieces are placed correctly
    private boolean checkPlacement()
    {
        // Fails as soon as any vertex of any piece is outside the outline or inside another piece;
        // an empty pieces array returns true.
        for (int i = 0; i < pieces.length; i++) {
            SpriteSheet piece = pieces[i];
            int[] tp = piece.transformed;
            boolean fit = true;
            for (int k = tp.length - 2; k >= 0; k -= 2) {
                // vertices are pulled towards the piece center (204/256) before testing
                int x = piece.offsetX + (tp[k] * 204 >> 8);
                int y = piece.offsetY + (tp[k + 1] * 204 >> 8);

                // check match with level border
                if (!insidePolygon(x, y, outline, levelPoints, 0, 0, true)) {
                    // border is true in the call above, so a shrunk vertex that lies on the
                    // outline still counts as inside.
                    fit = false;
                    break;
                }
                // check overlap with other pieces
                for (int l = pieces.length - 1; l >= 0; l--) {
                    if (l == i) continue;
                    // border is false here, so a vertex found exactly on another piece's edge
                    // counts as outside that piece, and pieces that touch are not treated as
                    // overlapping.
                    if (insidePolygon(x, y,
                                    pieces[l].transformed,
                                    pieces[l].transformed.length >> 1,
                                    pieces[l].offsetX,
                                    pieces[l].offsetY, false)) {
                        fit = false;
                        break;
                    }
                }
                if (!fit) break;
            }
            if (!fit) return false;
        }
        return true;
    }

    /**
     * The caption starts with its right edge at x = 0 (slideX = -widest width), and menuMin is
     * stored as the exit x, screenWidth plus that width. titleProgress 0 means step 2 waits for a
     * key. firstItem 1 starts the slide-in.
     */
    private void setCaption(String title1, String title2, int transitions)
    {
        title = title1;
        int width1 = App.menuFont.stringWidth(title1);
        int width2;
        if (title2 != null) {
            subtitle = title2;
            width2 = App.menuFont.stringWidth(title2);
        }
        else width2 = 0;
        slideX = -Math.max(width1, width2);
        menuMin = App.screenWidth - slideX;
        titleProgress = 0;
        firstItem = 1;
    }

    // caption slide in, wait, slide out; false when finished
    private boolean updateTransition()
    {
        // firstItem is the caption step set by setCaption; any other value leaves the transition
        // running without change.
        switch (firstItem) {
            case 1:
                slideX = App.approach(slideX, App.centerX, 20);
                if (slideX == App.centerX) {
                    // Clearing the keys on arrival means only a press made after the caption
                    // settles ends the wait in step 2.
                    if (titleProgress == 0) {
                        Launcher.host.keys = 0;
                    }
                    firstItem = 2;
                }
                break;

            case 2:
                if (titleProgress == 0) {
                    if (Launcher.host.keys != 0) {
                        firstItem = 3;
                    }
                    break;
                }
                // Only reached with a nonzero titleProgress; it counts frames down to the
                // slide-out.
                if (--titleProgress == 0) firstItem = 3;
                break;

            case 3:
                slideX = App.approach(slideX, menuMin, 20);
                if (slideX == menuMin) {
                    // Clearing title stops drawTitle from drawing, and the false return tells the
                    // calling phase to move on.
                    subtitle = null;
                    title = null;
                    return false;
                }
                break;

            default:
                break;
        }
        return true;
    }

    private void drawTitle(e g)
    {
        if (title == null) return;
        // The subtitle is drawn at screenWidth - slideX, so it moves in from the right while the
        // title comes from the left, and the two meet when slideX reaches centerX.
        App.menuFont.drawString(g, title, slideX, App.centerY, 1 | (subtitle != null ? 32 : 16));
        if (subtitle != null) App.menuFont.drawString(g, subtitle, App.screenWidth - slideX, App.centerY, 1);
    }

    // manage slots caption display
    private void startAnimation(int resultCaption, int transitions)
    {
        // The value passed as resultCaption goes to slot 0: 100 at level start, 101 when solved,
        // 102 when time runs out. scrollTarget 0 keeps phase 6's countdown from stopping the slot.
        hudSlots.spawn(hudSprites, 0, resultCaption, 28, 65, 0, 0, 1);
        scrollTarget = 0;
    }

    private void stopAnimation()
    {
        scrollTarget = 0;
        hudSlots.stopSlot(0);
    }

    private void loadBoss()
    {
        try {
            // The file name comes from the stage number, so level 0x0203 reads /boss2.s and
            // /boss2.txt. Row 0 of the text is the heading drawn in phase 2.
            String bossDir = "/boss" + (level >> 8 & 0xFF);
            bossSprite = new SpriteSheet('\0').loadSequence(bossDir + ".s");
            bossSprites = new SpriteSheet().load("/boss.a", bossSprite);
            menuText = App.loadText(bossDir + ".txt", null, 0);
            iPanY = 1;
            // skip the dialogs of the previous levels (separated by short lines)
            int count = level & 0xFF;
            // For level count n, n - 1 short lines are passed, so iPanY ends on the short line
            // that opens this level's dialog; phase 2 parses that line as a byte into itemCount.
            // For level 1 the loop body never runs and iPanY stays 1.
            while (--count != 0) {
                while (menuText[++iPanY].length() > 1) { }
            }
        }
        catch (IOException ex) {
        }
    }

    private boolean advanceText()
    {
        // A line of one character or less marks the end of the dialog and returns false; a longer
        // line is wrapped into a scroller 64 pixels high that starts at its bottom.
        if (menuText[iPanY].length() > 1) {
            String[] lines = App.wrapText(menuText[iPanY].getBytes(),
                              App.smallFont,
                              App.screenWidth);
            App.setScroller(App.smallFont,
                           lines,
                           App.screenWidth,
                           64);
            dialogY = 16384;
            Launcher.host.keys = 0;
            return true;
        }
        return false;
    }

    private int findNeighbour(int dir)
    {
        // Searches for the nearest piece whose offset lies more ahead than sideways in the given
        // direction, within 45 degrees of it. Example, up: selected at (100,100) and candidate at
        // (90,60) gives ahead 40 and side 10, so it qualifies; a candidate at (40,80) gives ahead
        // 20 and side 60, so it is rejected. Returns -1 if nothing qualifies.
        SpriteSheet m = pieces[menuScroll];
        int found = -1;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < 7; i++) {
            if (i == menuScroll) continue;
            SpriteSheet n = pieces[i];
            int ahead = Integer.MAX_VALUE;
            int side = 0;
            switch (dir) {
                case 1:  // up
                    ahead = m.offsetY - n.offsetY;
                    side = m.offsetX - n.offsetX;
                    break;
                case 2: // down
                    ahead = n.offsetY - m.offsetY;
                    side = m.offsetX - n.offsetX;
                    break;
                case 3: // left
                    ahead = m.offsetX - n.offsetX;
                    side = m.offsetY - n.offsetY;
                    break;
                case 4:  // right
                    ahead = n.offsetX - m.offsetX;
                    side = m.offsetY - n.offsetY;
                    break;
                default:
                    break;
            }
            if (ahead > 0 && Math.abs(side) < ahead && ahead < best) {
                found = i;
                best = ahead;
            }
        }
        return found;
    }

    /**
     * Advances one frame. The menu branch steps state, 1 to 9. The game branch steps phase: 0
     * start, 1 background and boss, 2 save and dialog setup, 3 dialog, 4 level load, 5 opening
     * caption, 6 play, 7 solved, 8 history selection, 100 time over.
     */
    public final void update()
    {
        if (variant != -1) {
            short keys = Launcher.host.keys;
            switch (state) {
                case 1:
                    // Loads the bounce graphics. The two copies start at -100 and -150 so they
                    // land at different times. fadeTimer covers two seconds of frames: with
                    // frameMillis 50 it is 2 * 20 = 40.
                    introImage = null;
                    try {
                        backImage = f.a("/m.png");
                        bgImage = f.a("/p.png");
                    }
                    catch (Exception ex) { }
                    levelPoints = -100;
                    logoVelocity = 0;
                    titleProgress = -150;
                    titleVelocity = 0;
                    fadeTimer = (int) (2L * (1000L / Launcher.host.frameMillis));
                    // With music enabled, state 2 first asks whether to keep it.
                    state = App.musicOn ? (byte) 2 : (byte) 3;
                    break;

                case 2:
                    // 0x2000 keeps the music; 0x4000 turns it off and saves that setting.
                    if ((keys & 0x2000) != 0) {
                        state = 3;
                        Launcher.host.keys = 0;
                        break;
                    }
                    if ((keys & 0x4000) != 0) {
                        App.musicOn = false;
                        App.saveSettings();
                        state = 3;
                        Launcher.host.keys = 0;
                    }
                    break;

                case 3:
                    App.playMusic("/title.mid", -1);

                    // logo
                    if (++logoVelocity > 9) logoVelocity = 9;
                    // Each copy speeds up by 1 per frame up to 9. Passing 13 clamps it there and
                    // reverses the speed at three quarters: 9 becomes -27 / 4 = -6 under Java's
                    // truncation.
                    if ((levelPoints += logoVelocity) > 13) {
                        levelPoints = 13;
                        logoVelocity = -logoVelocity * 3 / 4;
                    }

                    // title
                    if (++titleVelocity > 9) titleVelocity = 9;
                    if ((titleProgress += titleVelocity) > 13) {
                        titleProgress = 13;
                        titleVelocity = -titleVelocity * 3 / 4;
                    }

                    // The countdown runs only once both copies rest exactly at 13 with speed 0.
                    if (levelPoints == 13 && logoVelocity == 0 && titleProgress == 13 && titleVelocity == 0)
                        fadeTimer--;

                    // Stays in the bounce until the countdown ends or any key is held.
                    if (fadeTimer != 0 && Launcher.host.keys == 0) break;

                    bgImage = null;
                    backImage = null;
                    Launcher.host.keys = 0;
                    // bannerY starts at screenHeight, less a value from frame 0's image and less
                    // 2; state 5 steps it down to 0.
                    bannerY = App.screenHeight - menuSprite.frames[0].image.b() - 2;
                    try {
                        introImage = f.a("/intro.png");
                    }
                    catch (IOException ex) { }
                    state = 4;
                    break;

                case 4:
                    // Waits on the press-key screen until one of the 0x3010 keys is held.
                    if ((keys & 0x3010) != 0) state = 5;
                    break;

                case 5:
                    // The menu takes no input until the banner has finished moving; introImage is
                    // then released.
                    if (bannerY != 0) {
                        bannerY = App.approach(bannerY, 0, 10);
                        if (bannerY != 0) break;
                        introImage = null;
                    }
                    scrollY = App.approach(scrollY, scrollTarget, 8);
                    // Keys are read only once the scroll has settled, so each press moves one
                    // 40-pixel row.
                    if (scrollTarget == scrollY) {
                        if ((keys & 0x101) != 0) {
                            if (selected > 0) {
                                selected--;
                                scrollTarget -= 40;
                            }
                        }
                        else if ((keys & 0x202) != 0 && selected < itemCount - 1) {
                            selected++;
                            scrollTarget += 40;
                        }
                        if ((keys & 0x3010) != 0) {
                            // item is a menuText row and is compared with menuIds of each logical
                            // option; the first match wins and decides the action.
                            int item = firstItem + selected;
                            if (item == menuIds[0]) {
                                setMenuRange(10, 12, 10);
                            }
                            else if (item == menuIds[1]) {
                                // Assigns and tests the toggled flag in one step, so music starts
                                // when the flag becomes true.
                                if (App.musicOn = !App.musicOn)
                                    App.playMusic("/title.mid", -1);
                                else App.stopMusic();
                                App.saveSettings();
                            }
                            else if (item == menuIds[2]) {
                                // Cycles 10, 50, 100, then back to 10; any other value is left as
                                // it is.
                                switch (App.volume) {
                                    case 10: App.volume = 50; break;
                                    case 50: App.volume = 100; break;
                                    case 100: App.volume = 10; break;
                                    default: break;
                                }
                                if (App.player != null) Launcher.setSoundLevel(App.player, App.volume);
                                App.saveSettings();
                            }
                            else if (item == menuIds[3]) {
                                App.vibrationOn = !App.vibrationOn;
                                App.saveSettings();
                            }
                            else if (item == menuIds[8]) {
                                App.stopMusic();
                                Launcher.host.quit(true);
                            }
                            else if (item == menuIds[10]) {
                                setMenuRange(14, 16, 14);
                            }
                            else if (item == menuIds[15]) {
                                // New game: stage 1 level 1 with zero score.
                                level = 257;
                                gameScore = 0;
                                gameMode = MODE_NORMAL;
                                Launcher.host.nextScreen = App.gameScreenId;
                            }
                            else if (item == menuIds[14]) {
                                // Continue: resumes from the level and score saved at the last
                                // level start.
                                level = (short) App.savedLevel;
                                gameScore = App.savedScore;
                                gameMode = MODE_NORMAL;
                                Launcher.host.nextScreen = App.gameScreenId;
                            }
                            else if (item == menuIds[16]) {
                                setMenuRange(10, 12, 10);
                            }
                            else if (item == menuIds[11]) {
                                // History mode ignores level; phase 0 branches on gameMode and
                                // reads App.historyLevel.
                                level = 1;
                                gameMode = MODE_HISTORY;
                                Launcher.host.nextScreen = App.gameScreenId;
                            }
                            else if (item == menuIds[12]) {
                                setMenuRange(0, 8, 0);
                            }
                            else if (item == menuIds[5]) {
                                System.gc();
                                App.setScroller(App.menuFont,
                                                App.loadText("/help.txt", App.menuFont, App.screenWidth - 5),
                                                App.screenWidth,
                                                App.screenHeight - (App.smallFont.offsetX + 3));
                                Launcher.host.keys = 0;
                                // Help scrolls by hand: panY starts at the top and iPanY is the
                                // scroll speed.
                                iPanY = 0;
                                panY = 0;
                                state = 7;
                            }
                            else if (item == menuIds[6]) {
                                System.gc();
                                App.setScroller(App.menuFont,
                                                App.loadText("/about.txt", App.menuFont, App.screenWidth - 5),
                                                App.screenWidth,
                                                App.screenHeight - (App.smallFont.offsetX + 3));
                                Launcher.host.keys = 0;
                                // About starts below the screen and scrolls up by itself in state
                                // 6.
                                panY = App.screenHeight;
                                state = 6;
                            }
                            else if (item == menuIds[4]) {
                                state = 9;
                            }
                            // Clears only the select bits, so other held keys survive into later
                            // frames.
                            Launcher.host.keys &= ~0x3010;
                            break;
                        }
                        // render sets subtitle only in sub-menus, so Back (0x4000) is ignored in
                        // the main menu and returns one level up elsewhere.
                        if (subtitle != null && (keys & 0x4000) != 0) {
                            if (firstItem == menuIds[10]) {
                                setMenuRange(0, 8, 0);
                            }
                            else if (firstItem == menuIds[14]) {
                                setMenuRange(10, 12, 10);
                            }
                            Launcher.host.keys &= ~0x4000;
                        }
                    }
                    break;

                case 6:
                case 7:
                    // Any of the 0x7010 keys leaves both text screens; the code below still runs
                    // for this frame with the new state.
                    if ((keys & 0x7010) != 0) {
                        Launcher.host.keys = 0;
                        App.clearScroller();
                        state = 5;
                    }
                    if (state == 7) {
                        // The speed stays between -5 and 5 and decays by one step towards 0 when
                        // no key is held. panY is kept between -(textHeight - scrollerHeight) and
                        // 0; for 30 lines at 16 pixels with a 200-pixel scroller, that is -280 to
                        // 0.
                        if ((keys & 0x202) != 0 && iPanY > -5) iPanY--;
                        else if ((keys & 0x101) != 0 && iPanY < 5) iPanY++;
                        else iPanY -= App.sign(iPanY);
                        panY += iPanY;
                        int textHeight = App.textLineCount * App.menuFont.offsetX;
                        panY = App.clamp(panY, textHeight <= App.scrollerHeight ? 0 : -(textHeight - App.scrollerHeight), 0);
                        break;
                    }
                    if (state == 6) {
                        // Scrolls one pixel per frame until the whole text has passed, then
                        // returns to the menu.
                        if (panY > -App.textLineCount * App.menuFont.offsetX) {
                            panY--;
                            break;
                        }
                        state = 5;
                    }
                    break;

                case 8:
                    // Back leaves the ending. Scrolling stops when four lines are still below the
                    // top.
                    if ((keys & 0x4000) != 0) {
                        introImage = null;
                        state = 5;
                        break;
                    }
                    if (panY > -(App.textLineCount - 4) * App.menuFont.offsetX) panY--;
                    break;

                case 9:
                    if ((keys & 0x7010) != 0) {
                        Launcher.host.keys = 0;
                        state = 5;
                    }
                    break;

                default:
                    break;
            }
            App.frameCount++;
            return;
        }

        // The clock and play are frozen while a tutorial page is up.
        if (tutorialShown) return;

        short keys = Launcher.host.keys;
        switch (phase) {
            case 0:
                App.frameCount = 0;
                stopAnimation();
                // History mode first reads the whole index so phase 8 can wrap App.historyLevel;
                // levelIndex is read only for its length in this class.
                if (gameMode == MODE_NORMAL) {
                    phase = 1;
                    break;
                }
                try {
                    DataInputStream indexStream =
                        new DataInputStream(getClass().getResourceAsStream("/fig.ndx"));
                    short count = indexStream.readShort();
                    levelIndex = new short[count];
                    for (int i = 0; i < count; i++) levelIndex[i] = indexStream.readShort();
                    indexStream.close();
                }
                catch (IOException ex) { }
                // Only the outline is loaded, with set false, as the preview for history
                // selection.
                loadLevel(false);
                App.playMusic("/play.mid", -1);
                phase = 8;
                break;

            case 1:
                drawBackground();
                // History mode has no boss dialog.
                if (gameMode == MODE_NORMAL) loadBoss();
                phase = 2;
                break;

            case 2:
                if (gameMode == MODE_NORMAL) {
                    // Progress is saved at every level start in normal mode, so Continue resumes
                    // from here.
                    App.savedLevel = level;
                    App.savedScore = gameScore;
                    if (gameScore > App.hiScore) App.hiScore = gameScore;
                }
                App.saveSettings();
                if (gameMode == MODE_NORMAL) {
                    // The short line found by loadBoss gives the starting speaker parity, and
                    // iPanY moves on to the first dialog line.
                    itemCount = Byte.parseByte(menuText[iPanY++]);
                    advanceText();
                    drawBackground();
                    // compose the boss talk screen into the back buffer
                    e g = backImage.a();
                    g.a(bgImage, 0, drawY, 0);

                    // Frames the dialog screen with a band 32 pixels high at the top and 67 pixels
                    // at the bottom, each with a 3-pixel edge.
                    g.a(0);
                    g.d(0, 0, App.screenWidth, 32);
                    g.d(0, App.screenHeight - 67, App.screenWidth, 67);
                    g.a(0xffffff);
                    g.d(0, 29, App.screenWidth, 3);
                    g.d(0, App.screenHeight - 67, App.screenWidth, 3);

                    App.menuFont.drawString(g, menuText[0], 5, 16, 16);
                    // Stage and level are shown as "stage-level", for example "2-3".
                    App.menuFont.drawString(g,
                                       Integer.toString(level >> 8 & 0xFF) + "-" + Integer.toString(level & 0xFF),
                                       App.screenWidth - 5,
                                       16, 18);

                    // Slot 0 holds the player's speaker and slot 1 the boss, both placed 20 pixels
                    // above the bottom band.
                    hudSlots.spawn(hudSprites, 0, 100, 45, App.screenHeight - 67 - 20, 0, 0, 1);
                    hudSlots.spawn(bossSprites, 1, 100, App.screenWidth - 45, App.screenHeight - 67 - 20, 0, 0, 1);
                    App.playMusic("/intro.mid", -1);
                    phase = 3;
                    break;
                }
                phase = 4;
                break;

            case 3:
            {
                boolean scrolling;
                if (App.scrollerLines != null) {
                    // Scrolls one pixel per frame, or ten while a 0x3010 key is held. A line ends
                    // once its text has moved wholly above the top: 4 lines at 12 pixels end when
                    // dialogY >> 8 < -48, 113 frames from the 64-pixel start at normal speed.
                    if ((Launcher.host.keys & 0x3010) == 0) dialogY -= 256;
                    else dialogY -= 2560;
                    if (dialogY >> 8 >= -(App.scrollerLines.length * App.smallFont.offsetX)) {
                        scrolling = true;
                    }
                    else {
                        App.clearScroller();
                        // The next line is the other speaker's, so the parity of itemCount flips.
                        itemCount++;
                        iPanY++;
                        scrolling = false;
                    }
                }
                else scrolling = false;
                if (!scrolling && !advanceText()) {
                    hudSlots.stopSlot(0);
                    hudSlots.stopSlot(1);
                    phase = 4;
                }
                break;
            }

            case 4:
                // 1920 ticks at 16 per displayed second gives 2:00 on the clock. History mode has
                // no clock, so 0 is never counted down.
                timer = gameMode == MODE_NORMAL ? 1920L : 0L;
                loadLevel(true);
                // display level and animate slots
                if (gameMode == MODE_NORMAL) {
                    setCaption(App.strings[0],
                               Integer.toString(level >> 8 & 0xFF) + "-" + Integer.toString(level & 0xFF),
                               0);
                }
                else {
                    // Shown 1-based, so App.historyLevel 0 reads as 1.
                    setCaption(App.strings[9], Integer.toString(App.historyLevel + 1), 0);
                }
                startAnimation(100, 0);
                App.playMusic("/play.mid", -1);
                phase = 5;
                // Returns before the shared slot update and frame counter at the end of update.
                return;

            case 5:
                if (!updateTransition()) {
                    stopAnimation();
                    // The tutorial opens only on the first level of each mode; elsewhere tutBits
                    // -1 blocks every page.
                    if (gameMode == MODE_NORMAL && level == 257 ||
                        gameMode == MODE_HISTORY && App.historyLevel == 0) {
                        tutBits = 0;
                        showTutorial(0); // just for first start
                    }
                    else tutBits = -1;
                    phase = 6;
                }
                break;

            case 6:
            {
                if (gameMode == MODE_NORMAL) {
                    // The clock ticks once per frame while not paused; update returns early while
                    // a tutorial page is up, so the clock also stops then.
                    if (timer > 0L && !pause) timer -= 1L;
                    // Time over: the level is saved, the saved score is reset to 0 and the
                    // time-over caption runs in phase 100.
                    if (timer == 0L) {
                        setCaption(App.strings[7], App.strings[8], 0);
                        startAnimation(102, 0);
                        App.savedLevel = level;
                        if (gameScore > App.hiScore) App.hiScore = gameScore;
                        App.savedScore = 0;
                        App.saveSettings();
                        phase = 100;
                    }
                }
                if (!pause) {
                    if ((keys & 0x1010) != 0) {
                        // Dropping a lifted piece stops its motion, snaps it, then checks the
                        // whole board; snapping first lets a drop within 8 pixels of its place
                        // complete the puzzle.
                        if (rotating) {
                            showTutorial(4);
                            titleVelocity = 0;
                            panY = 0;
                            if (App.vibrationOn) {
                                Launcher.host.startVibration(100);
                            }
                            snapPiece(menuScroll);
                            if (checkPlacement()) {
                                startAnimation(101, 0);
                                setCaption(App.strings[1], App.strings[2], 0);
                                if (gameMode == MODE_NORMAL) {
                                    gameScore += 1000;
                                }
                                showTutorial(5);
                                phase = 7;
                            }
                        }
                        else {
                            showTutorial(1);
                        }
                        // Toggled after the checks, so a drop ends with rotating false.
                        rotating = !rotating;
                        Launcher.host.keys &= ~0x1010;
                    }
                    else if ((keys & 0x2020) != 0) {
                        if (rotating) {
                            SpriteSheet piece = pieces[menuScroll];
                            // speed is the piece's target angle; each press adds 45 degrees,
                            // wrapping at 360, and the loop below turns the shown angle towards
                            // it.
                            piece.speed += 45;
                            piece.speed %= 360;
                        }
                        Launcher.host.keys &= ~0x2020;
                    }
                    else if ((keys & 0x40) != 0) {
                        if (rotating) {
                            SpriteSheet piece = pieces[menuScroll];
                            piece.mirrored = !piece.mirrored;
                            // Mirroring negates the angle modulo 360 (90 becomes 270) and applies
                            // it at once with no turning animation.
                            if (piece.speed != 0) piece.speed = 360 - piece.speed;
                            piece.count = piece.speed;
                            piece.applyTransform(piece.count);
                        }
                        Launcher.host.keys &= ~0x40;
                    }
                    if (rotating) {
                        // Page 2 is shown the first time a piece is lifted, and page 3 on a later
                        // frame.
                        if (!showTutorial(2)) showTutorial(3);
                        // While lifted, right (0x808) and left (0x404) ease the horizontal speed
                        // towards ±6 by 1 per frame, and release eases it back by 2; up (0x101)
                        // and down (0x202) do the same for the vertical speed.
                        if ((keys & 0x808) != 0) panY = App.approach(panY, 6, 1);
                        else if ((keys & 0x404) != 0) panY = App.approach(panY, -6, 1);
                        else panY = App.approach(panY, 0, 2);
                        if ((keys & 0x101) != 0) titleVelocity = App.approach(titleVelocity, -6, 1);
                        else if ((keys & 0x202) != 0) titleVelocity = App.approach(titleVelocity, 6, 1);
                        else titleVelocity = App.approach(titleVelocity, 0, 2);
                    }
                    else {
                        int dir = 0;
                        // While nothing is lifted, a direction selects the nearest piece that way
                        // and redraws the back buffer so the old selection is drawn into it.
                        if ((keys & 0x101) != 0) dir = 1;
                        else if ((keys & 0x202) != 0) dir = 2;
                        else if ((keys & 0x404) != 0) dir = 3;
                        else if ((keys & 0x808) != 0) dir = 4;
                        if (dir != 0) {
                            int next = findNeighbour(dir);
                            if (next != -1) {
                                menuScroll = next;
                                drawPieces();
                            }
                            // All four direction bits are cleared even when no neighbour is found,
                            // so one press moves the selection at most once.
                            Launcher.host.keys &= ~0xf0f;
                        }
                    }
                }
                else {
                    titleVelocity = 0;
                    panY = 0;
                }

                // Speeds are whole pixels, shifted into fixed point. The piece offset is kept
                // within the level width and between drawY and the screen bottom.
                pieces[menuScroll].offsetX += panY << 8;
                pieces[menuScroll].offsetY += titleVelocity << 8;
                pieces[menuScroll].offsetX = App.clamp(pieces[menuScroll].offsetX, 0, levelWidth - 1 << 8);
                pieces[menuScroll].offsetY = App.clamp(pieces[menuScroll].offsetY, drawY << 8, App.screenHeight - 1 << 8);

                // turn pieces towards their target angle
                for (int i = pieces.length - 1; i >= 0; i--) {
                    SpriteSheet piece = pieces[i];
                    if (piece.count != piece.speed) {
                        // Steps the shown angle 15 degrees per frame and wraps to 0 at 360; a
                        // target that is a multiple of 15 is reached exactly.
                        if ((piece.count += 15) >= 360) piece.count = 0;
                        piece.applyTransform(piece.count);
                    }
                }
                // animate caption
                if (scrollTarget != 0 && --scrollTarget == 0) hudSlots.stopSlot(0);
                break;
            }

            case 7:
                if (!updateTransition()) {
                    stopAnimation();
                    // Moves to the next level. After level 5 of a stage, level = (level & 0xFF00)
                    // + 257 gives level 1 of the next stage: 0x0106 becomes 0x0201.
                    if (gameMode == MODE_NORMAL && (++level & 0xFF) > 5) {
                        level = (short) ((level & 0xFF00) + 257);
                        phase = 1;
                        // After stage 5, the save is reset to stage 1, state 8 makes the menu show
                        // the ending, and the game leaves.
                        if ((level >> 8 & 0xFF) > 5) {
                            App.savedLevel = 257;
                            App.savedScore = 0;
                            App.saveSettings();
                            state = 8;
                            Launcher.host.nextScreen = App.menuScreenId;
                            return;
                        }
                        break;
                    }
                    // A normal game goes through phase 2 to save progress and play the next
                    // dialog; history mode returns to selection.
                    phase = gameMode == MODE_NORMAL ? (byte) 2 : (byte) 8;
                    break;
                }
                // count remaining time into the score
                if (gameMode == MODE_NORMAL && timer > 16L) {
                    // Once the caption starts leaving, the remaining time is added at once: a
                    // timer of 800 adds 5 * 50 = 250 points.
                    if (firstItem == 3) {
                        gameScore = (int) (gameScore + 5L * (timer / 16L));
                        timer = 0L;
                        break;
                    }
                    gameScore += 5;
                    timer -= 16L;
                }
                break;

            case 8:
                if ((keys & 0x404) != 0) {
                    // Left and right wrap around the history list, and the outline preview is
                    // reloaded each time.
                    if (--App.historyLevel < 0) App.historyLevel = levelIndex.length - 1;
                    loadLevel(false);
                    App.saveSettings();
                    Launcher.host.keys &= ~0x404;
                    break;
                }
                if ((keys & 0x808) != 0) {
                    if (++App.historyLevel >= levelIndex.length) App.historyLevel = 0;
                    App.saveSettings();
                    loadLevel(false);
                    Launcher.host.keys &= ~0x808;
                    break;
                }
                if ((keys & 0x3010) != 0) {
                    // Starts the chosen history level through phase 1, which skips the boss in
                    // this mode.
                    phase = 1;
                    break;
                }
                if ((keys & 0x4000) != 0) {
                    Launcher.host.nextScreen = App.menuScreenId;
                    return;
                }
                break;

            case 100:
                if (!updateTransition()) {
                    Launcher.host.nextScreen = App.menuScreenId;
                    return;
                }
                break;

            default:
                break;
        }
        // Runs every frame except in phase 4 and when leaving to the menu.
        hudSlots.updateSlots();
        App.frameCount++;
    }

    // draw in-game background image to bgImage
    private void drawBackground()
    {
        try {
            System.gc();
            f image;
            // The stage number picks the file, for example /bg2.png for level 0x0203; history mode
            // always uses /bg1.png.
            if (gameMode == MODE_NORMAL) image = f.a("/bg" + (level >> 8 & 0xFF) + ".png");
            else image = f.a("/bg1.png");
            bgImage.a().a(image, 0, 0, 0);
        }
        catch (IOException ex) { }
    }

    // draw the level shadow, the hint solution for first levels and the level border into bgImage
    private void drawShadow(int gameWidth, int gameHeight)
    {
        e g = bgImage.a();
        try {
            // prepare shadow tiled bg
            f tileImage = f.a("/shadow.png");
            // Adds 2560 (10 pixels) to each dimension of the shadow area.
            gameWidth += 2560;
            gameHeight += 2560;
            // Centres the shadow in the level area. Example: level width 176 and figure width 100
            // gives left = (45056 - 28160) >> 1 = 8448, which is 33 pixels.
            int left = (levelWidth << 8) - gameWidth >> 1;
            int top = (levelHeight << 8) - gameHeight >> 1;
            int rows = gameHeight >> 8;
            int cols = gameWidth >> 8;
            int wy = top >> 8;
            int wx = left >> 8;
            for (int row = 0; row < rows; row++) {
                g.e(wx, wy + row, cols, 1);
                // Odd rows pass an x one pixel greater, and col advances by tileImage.c() each
                // step.
                for (int col = 0; col < cols; col += tileImage.c()) g.a(tileImage, wx + col + (row & 1), wy + row, 0);
            }
            g.e(0, 0, App.displayWidth, App.displayHeight);
            g.a(0);
            g.c(wx, wy, cols, rows);
            g.c(wx + 1, wy + 1, cols - 2, rows - 2);
            // first level of each mode shows the solution
            if (gameMode == MODE_NORMAL && level == 257 ||
                gameMode == MODE_HISTORY && App.historyLevel == 0) {
                g.a(0xCABD8A);
                // The solution file starts with a short that is skipped, then holds seven records:
                // x and y as ints, scaled as in loadLevel, an angle as a short and a mirror flag
                // as a byte.
                DataInputStream defsStream = new DataInputStream(getClass().getResourceAsStream(gameMode == MODE_HISTORY ? "/fig.sol" : "/hist.sol"));
                defsStream.readShort();
                int cx = levelWidth >> 1 << 8;
                int cy = levelHeight >> 1 << 8;
                for (int i = 0; i < 7; i++) {
                    int px = defsStream.readInt() * 5888 >> 8;
                    int py = defsStream.readInt() * 5888 >> 8;
                    short angle = defsStream.readShort();
                    boolean mirrored = defsStream.readByte() != 0;
                    // setup is used here only to draw the hint; loadLevel moves every piece back
                    // to its start afterwards.
                    pieces[i].setup(cx + px, cy + py, angle, mirrored);
                    pieces[i].drawPolyline(g, null);
                }
                defsStream.close();
            }
        }
        catch (IOException ex) { }
        g.a(0xffffff);
        // outline y values include drawY while bgImage does not, so -drawY is passed first. The
        // four passes then use offsets 0, +1, +1 and 0 (in x, y) apart from drawY, and the last
        // two calls bring the total back to zero.
        g.a(0, -drawY);
        drawPolygon(g, outline, levelPoints);
        g.a(1, 0);
        drawPolygon(g, outline, levelPoints);
        g.a(0, 1);
        drawPolygon(g, outline, levelPoints);
        g.a(-1, 0);
        drawPolygon(g, outline, levelPoints);
        g.a(0, -1);
        g.a(0, drawY);
    }

    // redraw the back buffer with all pieces but the selected one
    private void drawPieces()
    {
        e g = backImage.a();
        g.a(bgImage, 0, drawY, 0);
        menuSprite.drawFrame(g, 1, App.screenWidth, 0, 0);
        if (gameMode == MODE_NORMAL) {
            menuSprite.drawFrame(g, 2, App.screenWidth, 0, 0);
        }
        menuSprite.drawFrame(g, 3, App.screenWidth >> 1, App.screenHeight, 0);
        // The selected piece is skipped because paintScreen draws it over the buffer every frame.
        for (int i = 0; i < 7; i++) {
            if (i != menuScroll) {
                g.a(colorData[i][3]);
                pieces[i].fillPolygon(g);
                pieces[i].drawPolyline(g, colorData[i]);
            }
        }
    }

    private void paintScreen(e g)
    {
        // The whole display is only cleared when App.backgroundDrawn is false, for example after
        // focus changes.
        if (!App.backgroundDrawn) {
            App.prepareScreen();
            g.a(-g.e(), -g.f());
            g.e(0, 0, App.displayWidth, App.displayHeight);
            g.a(0);
            g.d(0, 0, App.displayWidth, App.displayHeight);
        }

        // The level-sized and screen-sized buffers are made the first time this runs.
        if (bgImage == null) {
            bgImage = f.a(levelWidth, levelHeight);
            backImage = f.a(App.screenWidth, App.screenHeight);
        }
        g.a(-g.e(), -g.f());
        g.a(App.screenX, App.screenY);
        g.e(0, 0, App.screenWidth, App.screenHeight);

        // Phases 0 and 4 only load data and draw nothing.
        switch (phase) {
            case 0:
            case 4:
                return;
            case 3:
            {
                g.a(backImage, 0, 0, 0);
                hudSlots.renderSlots(g);
                App.scrollerFont = App.smallFont;
                App.drawScroller(g, 0, App.screenHeight - 67 + 3, dialogY >> 8, 0);
                // speakers alternate sides
                int bossX = 45;
                int flip = 0;
                // An odd itemCount puts the speaker marker on the right side, with flip 1.
                if ((itemCount & 1) != 0) {
                    bossX = App.screenWidth - 45;
                    flip = 1;
                }
                menuSprite.drawFrame(g, 4, bossX, App.screenHeight - 67, flip);
                break;
            }
            case 5:
            case 6:
            case 7:
            case 100:
                g.a(backImage, 0, 0, 0);
                if (gameMode == MODE_NORMAL) {
                    // Six-digit score, then stage and level, then minutes and seconds taken from
                    // timer / 16: a timer of 1500 gives 93 seconds, shown as 01:33.
                    App.drawNumber(g, gameScore, 6, App.screenWidth - 147, 6, menuSprite.frames[5].image);
                    f digits = menuSprite.frames[6].image;
                    App.drawNumber(g, level >> 8 & 0xFF, 1, App.screenWidth - 188, 9, digits);
                    App.drawNumber(g, level & 0xFF, 1, App.screenWidth - 171, 9, digits);
                    int seconds = (int) (timer / 16L);
                    App.drawNumber(g, seconds / 60, 2, App.screenWidth - 55, 9, digits);
                    App.drawNumber(g, seconds % 60, 2, App.screenWidth - 30, 9, digits);
                }
                if (rotating) {
                    // shadow below the lifted piece
                    g.a(0);
                    // The -2, -3 passed after this fill is undone by the 2, 3 passed after the
                    // piece, so the HUD drawn later keeps its own position.
                    pieces[menuScroll].fillPolygon(g);
                    g.a(-2, -3);
                    g.a(colorData[menuScroll][5]);
                }
                else {
                    g.a(colorData[menuScroll][3]);
                }
                pieces[menuScroll].fillPolygon(g);
                pieces[menuScroll].drawPolyline(g, colorData[menuScroll]);
                // The marker frame sits on the selected piece's offset only during play.
                if (phase == 6)
                    menuSprite.drawFrame(g,
                        0,
                        pieces[menuScroll].offsetX >> 8,
                        pieces[menuScroll].offsetY >> 8,
                        0);
                if (rotating) g.a(2, 3);
                hudSlots.renderSlots(g);
                drawTitle(g);
                drawTutorial(g);
                break;
            case 8:
                g.a(0x062800);
                g.d(0, 0, App.screenWidth, App.screenHeight);
                g.a(0xFFFFFF);
                drawPolygon(g, outline, levelPoints);
                // Blinks: on for 8 frames of every 16, and only on the first history level.
                if (App.historyLevel == 0 && (App.frameCount & 0xF) > 7) {
                    App.menuFont.drawString(g, App.strings[14], App.centerX, App.centerY, 17);
                }
                App.menuFont.drawString(g, App.strings[10], App.centerX, 2, 1);
                // Shows the 1-based level number out of the total count.
                App.menuFont.drawString(g, Integer.toString(App.historyLevel + 1) + "/" + levelIndex.length, App.centerX, App.screenHeight - 2, 33);
                break;
            default:
                break;
        }
        // A bottom bar shows three pause labels, or one label while a tutorial page is up.
        if (pause || tutorialShown) {
            g.a(0);
            g.d(0, App.screenHeight - App.smallFont.offsetX - 2,
                            App.screenWidth,
                            App.smallFont.offsetX + 2);

            if (pause) {
                App.smallFont.drawString(g, App.strings[4], 1, App.screenHeight - 1, 32);
                App.smallFont.drawString(g, App.strings[6], App.centerX, App.screenHeight - 1, 33);
                App.smallFont.drawString(g, App.strings[5], App.screenWidth - 1, App.screenHeight - 1, 34);
                return;
            }
            App.smallFont.drawString(g, App.strings[3], App.centerX, App.screenHeight - 1, 33);
        }
    }

    public final void render(e g)
    {
        // Menu side: clears the display when needed, draws the current state, then draws the
        // soft-key bar.
        if (variant != -1) {
            if (!App.backgroundDrawn) {
                App.prepareScreen();
                g.a(-g.e(), -g.f());
                g.e(0, 0, App.displayWidth, App.displayHeight);
                g.a(0);
                g.d(0, 0, App.displayWidth, App.displayHeight);
            }
            g.a(-g.e(), -g.f());
            g.e(App.screenX, App.screenY, App.screenWidth, App.screenHeight);
            g.a(App.screenX, App.screenY);
            g.a(0, bannerY);
            switch (state) {
                case 2:
                    g.a(0x062800);
                    g.d(0, 0, App.screenWidth, App.screenHeight);
                    App.smallFont.drawString(g, App.strings[15], App.centerX, App.centerY, 17);
                    break;

                case 3:
                {
                    // loading animation
                    int x = App.screenWidth - backImage.c() >> 1;
                    // The two copies of bgImage are drawn 103 and 137 pixels right of the
                    // graphic's left edge, at the bounce offsets levelPoints and titleProgress.
                    int y = App.screenHeight - backImage.b() >> 1;
                    g.a(0xFF6900);
                    g.d(0, 0, App.screenWidth, App.screenHeight);
                    g.a(backImage, x, y, 0);
                    g.a(bgImage, x + 103, y + levelPoints, 0);
                    g.a(bgImage, x + 137, y + titleProgress, 0);
                    break;
                }

                case 4:
                case 5:
                case 9:
                {
                    g.a(0x062800);
                    g.d(0, -bannerY, App.screenWidth, App.screenHeight);

                    // banner & logos
                    if (introImage != null)
                        g.a(introImage, App.centerX - 109, -184, 0);

                    menuSprite.drawFrame(g, 0, App.centerX, 0, 0);

                    if (state == 4 && (App.frameCount & 0xF) > 7)
                        App.menuFont.drawString(g, App.strings[3], App.centerX, App.centerY - bannerY, 17);

                    int menuOffset = menuSprite.frames[0].image.b() + 10;

                    // The high-score screen clears the whole area and puts the label above the
                    // score, both at the same y with different anchors.
                    if (state == 9) {
                        int y = menuOffset + (App.screenHeight - menuOffset >> 1);
                        g.a(0x062800);
                        g.d(0, 0, App.screenWidth, App.screenHeight);
                        menuSprite.drawFrame(g, 0, App.centerX, 0, 0);
                        App.menuFont.drawString(g, App.strings[11], App.centerX, y, 33);
                        App.menuFont.drawString(g, Integer.toString(App.hiScore), App.centerX, y, 1);
                        break;
                    }

                    int menuHeight = App.screenHeight - menuOffset - (App.smallFont.offsetX + 5);

                    // When all rows fit, the list is centred: menuHeight 200 with 3 rows gives
                    // (200 - 120 >> 1) + 20 = 60. Otherwise 8 rows give menuMin = 200 - 320 + 20 =
                    // -100 and menuMax 20.
                    if (menuScroll == Integer.MAX_VALUE) {
                        int scrollerHeight = itemCount * 40;
                        if (scrollerHeight < menuHeight)
                            menuMax = menuMin = (menuHeight - scrollerHeight >> 1) + 20;
                        else {
                            menuMin = menuHeight - scrollerHeight + 20;
                            menuMax = 20;
                        }
                    }

                    // Tries to keep the focused row at the middle of the window, within the clamp
                    // bounds.
                    menuScroll = (menuHeight >> 1) - scrollY;
                    menuScroll = App.clamp(menuScroll, menuMin, menuMax);
                    // draw menu
                    g.a(0, menuOffset);
                    g.a(0, 0, App.screenWidth, menuHeight);
                    int sy = menuScroll;
                    int focusedItemWidth = 0;
                    for (int item = 0; item < itemCount; item++) {
                        int id = firstItem + item;
                        String itemText = menuText[id];
                        // Toggle rows get a suffix: row menuIds[18] when the option is on and
                        // menuIds[19] when it is off. Volume uses rows 20 to 22 for 10, 50 and
                        // 100.
                        if (id == menuIds[1]) {
                            itemText = itemText + (App.musicOn ? menuText[menuIds[18]] : menuText[menuIds[19]]);
                        }
                        else if (id == menuIds[2]) {
                            switch (App.volume) {
                                case 10:
                                    itemText = itemText + menuText[menuIds[20]];
                                    break;
                                case 50:
                                    itemText = itemText + menuText[menuIds[21]];
                                    break;
                                case 100:
                                    itemText = itemText + menuText[menuIds[22]];
                                    break;
                                default:
                                    break;
                            }
                        }
                        else if (id == menuIds[3]) {
                            itemText = itemText + (App.vibrationOn ? menuText[menuIds[18]] : menuText[menuIds[19]]);
                        }
                        if (item == selected) focusedItemWidth = App.menuFont.stringWidth(itemText);
                        // The focused row gets frame 2 only after the scroll has settled.
                        menuSprite.drawFrame(g, item == selected && scrollTarget == scrollY ? 2 : 1, App.centerX, sy, 0);
                        App.menuFont.drawString(g, itemText, App.centerX, sy, 65);
                        sy += 40;
                    }
                    // slide focus lines
                    int lineX = App.screenWidth - focusedItemWidth >> 1;
                    // The focus lines sit 5 pixels outside the focused text.
                    textLeft = lineX - 5;
                    textEnd = lineX + focusedItemWidth + 5;
                    if (slideX == Integer.MAX_VALUE) {
                        slideX = textLeft;
                        slideEnd = textEnd;
                    }
                    slideX = App.approach(slideX, textLeft, 5);
                    slideEnd = App.approach(slideEnd, textEnd, 5);
                    int left = slideX;
                    int right = slideEnd;
                    // lines blink when settled
                    if (slideX == textLeft) {
                        // When settled, the lines move outwards by frameCount & 3, from 0 to 3
                        // pixels.
                        left -= App.frameCount & 3;
                        right += App.frameCount & 3;
                    }
                    menuSprite.drawFrame(g, 3, left, menuScroll + scrollY, 0);
                    menuSprite.drawFrame(g, 4, right, menuScroll + scrollY, 0);
                    g.a(0, -menuOffset);
                    break;
                }

                case 6:
                case 7:
                    App.drawScroller(g, 0, 0, panY, 0x062800);
                    break;

                case 8:
                    if (introImage != null) {
                        g.a(0x002B6D);
                        g.d(0, 0, App.screenWidth, App.screenHeight);
                        g.a(introImage, App.centerX, 5, 17);
                        App.drawScroller(g, 0, introImage.b() + 5, panY, 0x002B6D);
                    }
                    break;

                default:
                    break;
            }
            // Chooses labels from App.strings for the bottom bar; the main menu has no right-hand
            // label, which update case 5 relies on to ignore Back.
            int label1 = -1, label2 = -1;
            switch (state) {
                case 2:
                    label1 = 4;
                    label2 = 5;
                    break;
                case 5:
                    label1 = 12;
                    if (firstItem != menuIds[0]) label2 = 13;
                    break;
                case 6:
                case 7:
                case 9:
                    label1 = 12;
                    label2 = 13;
                    break;
                case 8:
                    label2 = 13;
                    break;
                default:
                    break;
            }
            title = label1 != -1 ? App.strings[label1] : null;
            subtitle = label2 != -1 ? App.strings[label2] : null;
            if (title != null || subtitle != null) {
                // The bar ignores the banner offset because -bannerY is passed here.
                g.e(0, -bannerY, App.screenWidth, App.screenHeight);
                g.a(0xF1D801);
                g.d(0, App.screenHeight - App.smallFont.offsetX - 3, App.screenWidth, 1);
                g.a(0x6B2600);
                g.d(0, App.screenHeight - App.smallFont.offsetX - 2, App.screenWidth, 1);

                if (title != null) App.smallFont.drawString(g, title, 0, App.screenHeight - 1, 32);
                if (subtitle != null) App.smallFont.drawString(g, subtitle, App.screenWidth, App.screenHeight - 1, 34);
            }
            return;
        }
        paintScreen(g);
    }

    // show each tutorial page once
    static private boolean showTutorial(int id)
    {
        // Returns false if a page is already up or this page was shown before. Otherwise it loads
        // /tutN wrapped to levelWidth - 25, marks its bit and returns true; callers use ids 0 to
        // 5.
        if (tutorialShown || (tutBits & (1 << id)) != 0)
            return false;
        System.gc();
        tut = App.loadText("/tut" + id, App.smallFont, levelWidth - 25);
        tutBits |= (1 << id);
        tutorialShown = true;
        return true;
    }

    static private void drawTutorial(e g)
    {
        if (tutorialShown) {
            int boxHeight = tut.length * App.smallFont.offsetX + 10;
            // The box is centred in the play area and is 10 pixels taller than its lines; the text
            // starts 5 pixels inside it.
            int y = drawY + (levelHeight - boxHeight >> 1);
            g.a(0);
            g.d(10, y, levelWidth - 20, boxHeight);
            g.a(0xffffff);
            g.c(10, y, levelWidth - 20, boxHeight);
            y += 5;
            for (int i = 0; i < tut.length; i++) {
                App.smallFont.drawString(g, tut[i], levelWidth >> 1, y, 1);
                y += App.smallFont.offsetX;
            }
            return;
        }
        // After the page is dismissed, its lines are released on the next frame that draws.
        if (tut != null) {
            for (int i = 0; i < tut.length; i++) tut[i] = null;
            tut = null;
        }
    }
}
