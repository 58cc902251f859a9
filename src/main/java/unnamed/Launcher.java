/*
 * Starts the game, holds a fixed pair of screens and drives them from one background thread at up
 * to 20 frames a second. The first startApp publishes the Launcher as host, shows a full-screen
 * canvas, calls App.init and builds the two screens. Later calls only restore focus. Each frame
 * the loop switches to nextScreen if it has changed, runs processKeys and update on the current
 * screen, then repaints and waits for the paint. The canvas turns key events into bits of keys and
 * passes show and hide to the current screen. Clearing loop ends the thread.
 */
package unnamed;

import app.App;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.a.e;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the device starts, and the host the screens call: it owns the full-screen canvas,
 * the bit set of held keys and the frame loop that switches, updates and paints the screens.
 */
public final class Launcher extends MIDlet implements Runnable
{
    public static Launcher host;
    // held keys: a press sets its bit, a release clears it; the screens clear bits they have used
    public short keys;
    // no update runs while the canvas is hidden
    public boolean hidden;
    // the screen id the loop switches to
    public int nextScreen;
    // one frame's length in ms
    public final long frameMillis = 50;
    public Canvas canvas;
    /**
     * Indexed by App.menuScreenId and App.gameScreenId.
     */
    private Scene[] screens;
    /**
     * Stays -1 until the first switch, so paint and focus callbacks do nothing before then.
     */
    private int current = -1;
    /**
     * run continues only while this field refers to its own thread.
     */
    private Thread loop;

    protected void startApp()
    {
        // screens is set only on the first start, so a later startApp only gives focus back to the
        // current scene.
        if (screens != null) {
            // resumed after pauseApp
            if (current != -1) screens[current].onFocusChanged(true);
            return;
        }
        host = this;
        canvas = new Screen();
        Display.getDisplay(this).setCurrent(canvas);
        // Runs after host and canvas are set, because App.prepareScreen reads them.
        App.init();
        screens = new Scene[2];
        // Both ids hold GameScreen instances, built by different constructors.
        screens[App.menuScreenId] = new GameScreen();
        screens[App.gameScreenId] = new GameScreen((byte) 0);
        // Differs from current's -1, so the first unhidden frame activates the menu.
        nextScreen = App.menuScreenId;
        loop = new Thread(this);
        loop.start();
    }

    protected void pauseApp()
    {
        if (current != -1) screens[current].onFocusChanged(false);
    }

    protected void destroyApp(boolean unconditional)
    {
        App.stopMusic();
        // run stops after finishing its current frame.
        loop = null;
    }

    public void quit(boolean unconditional)
    {
        // notifyDestroyed does not call destroyApp, so quit calls it first to stop music and the
        // loop.
        destroyApp(unconditional);
        notifyDestroyed();
    }

    public void startVibration(int ms)
    {
        Display.getDisplay(this).vibrate(ms);
    }

    public void run()
    {
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            // While hidden the loop only sleeps: no switch, update or paint.
            if (!hidden) {
                if (nextScreen != current) {
                    // On a switch the old screen deactivates before the new one runs activate,
                    // onStart and isDone. The result of isDone is discarded.
                    if (current != -1) screens[current].deactivate();
                    Scene scene = screens[current = nextScreen];
                    scene.activate();
                    scene.onStart();
                    scene.isDone();
                }
                screens[current].processKeys();
                screens[current].update();
                // the game's first paint creates the images that its next update draws into
                canvas.repaint();
                // Blocks until paint has run, so painting never overlaps the next update.
                canvas.serviceRepaints();
            }
            // A frame that took 30 ms sleeps 20 ms. An overrun still sleeps 1 ms so other threads
            // get time.
            long wait = frameMillis - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            }
            catch (InterruptedException ex) { }
        }
    }

    // reads exactly len bytes
    public static void readFully(InputStream is, byte[] b, int off, int len) throws IOException
    {
        // read may return fewer bytes than asked, so this loops until len reaches zero. End of
        // stream comes first as an EOFException.
        while (len > 0) {
            int n = is.read(b, off, len);
            if (n < 0) throw new EOFException();
            off += n;
            len -= n;
        }
    }

    public static void setSoundLevel(Player player, int level)
    {
        VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
        // Without a volume control the player keeps its own level.
        if (volume != null) volume.setLevel(level);
    }

    private final class Screen extends Canvas
    {
        Screen()
        {
            // Full screen makes getWidth and getHeight cover the whole display, and prepareScreen
            // centres from those.
            setFullScreenMode(true);
        }

        protected void paint(Graphics g)
        {
            if (current != -1) screens[current].render(new e(g));
        }

        protected void keyPressed(int code)
        {
            // Releasing one key clears only its own bit, so other held keys stay set.
            keys |= keyBit(code);
        }

        protected void keyReleased(int code)
        {
            keys &= ~keyBit(code);
        }

        protected void showNotify()
        {
            if (current != -1) screens[current].onFocusChanged(true);
        }

        protected void hideNotify()
        {
            if (current != -1) screens[current].onFocusChanged(false);
        }

        protected void sizeChanged(int w, int h)
        {
            // Only clears App.backgroundDrawn; prepareScreen sets it true again along with new
            // offsets.
            App.backgroundDrawn = false;
        }

        private int keyBit(int code)
        {
            switch (code) {
                // Codes -6 and -7, which the tests press as SOFT1 and SOFT2, are checked before
                // game actions. Number keys 2, 8, 4, 6 and 5 also get their own bits here, never
                // the UP, DOWN, LEFT, RIGHT or FIRE bits.
                case -6: return 0x2000;
                case -7: return 0x4000;
                case KEY_STAR: return 0x20;
                case KEY_POUND: return 0x40;
                case KEY_NUM2: return 0x100;
                case KEY_NUM8: return 0x200;
                case KEY_NUM4: return 0x400;
                case KEY_NUM6: return 0x800;
                case KEY_NUM5: return 0x1000;
                default: break;
            }
            switch (getGameAction(code)) {
                case UP: return 0x1;
                case DOWN: return 0x2;
                case LEFT: return 0x4;
                case RIGHT: return 0x8;
                case FIRE: return 0x10;
                // Unmapped keys give 0 and change no bit.
                default: return 0;
            }
        }
    }
}
