package unnamed;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import app.App;

/** Test helper: runs the MIDlet in MicroEmulator's headless device and plays it with keys. */
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    static void start()
    {
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
                                    "--appclassloader", "system", "unnamed.Launcher"});
        await(() -> Launcher.host != null && menuState() == 2);
    }

    /** Polls until the condition holds; the bound is generous and no speed is assumed. */
    static void await(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.yield();
            try { Thread.sleep(5); } catch (InterruptedException ex) { }
        }
    }

    /** Holds the key until the condition holds, then releases it. */
    static void press(int code, BooleanSupplier until)
    {
        org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        try {
            await(until);
        }
        finally {
            display.keyReleased(code);
        }
    }

    /** Holds the key for the given number of frames. */
    static void hold(int code, int n)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        frames(n);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** Waits the given number of frames of the loop. */
    static void frames(int n)
    {
        int[] count = {0};
        int[] last = {App.frameCount};
        await(() -> {
            if (App.frameCount != last[0]) { last[0] = App.frameCount; count[0]++; }
            return count[0] >= n;
        });
    }

    /** From the start to the settled main menu, music kept on. */
    static void toMenu()
    {
        start();
        press(SOFT1, () -> menuState() == 3);
        press(FIRE, () -> menuState() == 4);
        press(FIRE, () -> menuState() == 5);
        GameScreen menu = screen(App.menuScreenId);
        await(() -> (Integer) get(menu, "bannerY") == 0);
    }

    /** The assigned menu id of a logical item. */
    static int id(int logical)
    {
        return ((byte[]) get(screen(App.menuScreenId), "menuIds"))[logical];
    }

    /** The assigned id of the focused menu item. */
    static int focused()
    {
        GameScreen menu = screen(App.menuScreenId);
        return (Byte) get(menu, "firstItem") + (Byte) get(menu, "selected");
    }

    /** Moves the menu focus to a logical item and opens it. */
    static void open(int logical, BooleanSupplier until)
    {
        while (focused() != id(logical)) {
            int was = focused();
            press(focused() < id(logical) ? DOWN : UP, () -> focused() != was);
        }
        GameScreen menu = screen(App.menuScreenId);
        await(() -> get(menu, "scrollY").equals(get(menu, "scrollTarget")));
        press(FIRE, until);
    }

    /** Menu: Play, Normal, then the given item of the normal submenu; waits for the game. */
    static void play(int logical)
    {
        toMenu();
        open(0, () -> (Byte) get(screen(App.menuScreenId), "firstItem") == id(10));
        open(10, () -> (Byte) get(screen(App.menuScreenId), "firstItem") == id(14));
        open(logical, () -> Launcher.host.nextScreen == App.gameScreenId);
    }

    /** Dialog and caption of a normal level through to play. */
    static void toPlay()
    {
        press(FIRE, () -> phase() == 5);
        caption(() -> phase() == 6);
    }

    /** Once the caption has stopped, a key sends it on. */
    static void caption(BooleanSupplier until)
    {
        await(() -> (Byte) get(screen(App.gameScreenId), "firstItem") == 2);
        press(FIRE, until);
    }

    static boolean tutorial()
    {
        return (Boolean) get(GameScreen.class, "tutorialShown");
    }

    static SpriteSheet[] pieces()
    {
        return (SpriteSheet[]) get(GameScreen.class, "pieces");
    }

    /** Puts the pieces where a solution file says, about the figure's centre. */
    static void placeSolution(String name) throws java.io.IOException
    {
        java.io.DataInputStream in = new java.io.DataInputStream(Phone.class.getResourceAsStream(name));
        in.readShort();
        int cx = (GameScreen.levelWidth >> 1) << 8;
        int cy = (GameScreen.drawY + (GameScreen.levelHeight >> 1)) << 8;
        for (SpriteSheet p : pieces())
            p.setup(cx + (in.readInt() * 5888 >> 8), cy + (in.readInt() * 5888 >> 8), in.readShort(), in.readByte() != 0);
    }

    /** Puts the pieces as a solution says, then lifts and drops one: the level is solved. */
    static void solve(String name) throws java.io.IOException
    {
        placeSolution(name);
        liftAndDrop();
        await(() -> phase() == 7);
    }

    /** Lifts and drops the selected piece, with no tutorial page in the way. */
    static void liftAndDrop()
    {
        set(GameScreen.class, "tutBits", -1);
        GameScreen game = screen(App.gameScreenId);
        press(FIRE, () -> (Boolean) get(game, "rotating"));
        press(FIRE, () -> !(Boolean) get(game, "rotating"));
    }

    /** The settings record as the program saved it: music, volume, vibration, level, score, hi-score, figure. */
    static java.io.DataInputStream saved() throws Exception
    {
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("settings", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        return new java.io.DataInputStream(new java.io.ByteArrayInputStream(record));
    }

    /** Width of the focused menu item's text, as its focus lines frame it. */
    static int focusedWidth()
    {
        GameScreen menu = screen(App.menuScreenId);
        frames(2);
        return (Integer) get(menu, "textEnd") - (Integer) get(menu, "textLeft") - 10;
    }

    /** Calls a private method of the game screen. */
    static Object call(String name, Object... args)
    {
        try {
            for (java.lang.reflect.Method m : GameScreen.class.getDeclaredMethods())
                if (m.getName().equals(name)) {
                    m.setAccessible(true);
                    return m.invoke(screen(App.gameScreenId), args);
                }
        }
        catch (ReflectiveOperationException ex) { throw new AssertionError(ex); }
        throw new AssertionError(name);
    }

    /** A new game through the dialog and the caption to play, the first tutorial page dismissed. */
    static void newGame()
    {
        play(15);
        toPlay();
        press(FIRE, () -> !tutorial());
    }

    /** Waits until the loop has switched back to the menu screen. */
    static void backToMenu()
    {
        await(() -> screen(App.menuScreenId).active);
    }

    static Object get(Object target, String name)
    {
        try {
            Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target instanceof Class ? null : target);
        }
        catch (ReflectiveOperationException ex) { throw new AssertionError(ex); }
    }

    static void set(Object target, String name, Object value)
    {
        try {
            Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            f.set(target instanceof Class ? null : target, value);
        }
        catch (ReflectiveOperationException ex) { throw new AssertionError(ex); }
    }

    static int menuState()
    {
        return ((Number) get(GameScreen.class, "state")).intValue();
    }

    static int phase()
    {
        return ((Number) get(GameScreen.class, "phase")).intValue();
    }

    static GameScreen screen(int id)
    {
        return (GameScreen) ((Scene[]) get(Launcher.host, "screens"))[id];
    }

    /** A pixel of the device's display, 0xRRGGBB. */
    static int pixel(int x, int y)
    {
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return ((BufferedImage) image.getImage()).getRGB(x, y) & 0xFFFFFF;
    }
}
