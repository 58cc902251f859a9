/*
 * Exercises the main menu after one shared start. mainMenu boots only when no host exists, then
 * waits until the menu is idle at its top, so each test begins there. Items are opened by logical
 * number through Phone.open, which maps them through menuIds to assigned ids. The tests then check
 * focus, submenus, the saved record, the scroll texts and the hi-score screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

import app.App;

public class MenuTest
{
    private GameScreen menu;

    @Before
    public void mainMenu()
    {
        // Launcher.host is static and outlives each test, so the emulator starts once per run.
        if (Launcher.host == null) toMenu();
        menu = screen(App.menuScreenId);
        await(() -> menuState() == 5 && (Byte) get(menu, "firstItem") == 0);
    }

    private int firstItem()
    {
        return (Byte) get(menu, "firstItem");
    }

    @Test
    public void focusSubmenusAndBack()
    {
        open(0, () -> firstItem() == id(10));
        press(SOFT2, () -> firstItem() == id(0));
        press(DOWN, () -> focused() == 1);
        press(UP, () -> focused() == 0);
        open(0, () -> firstItem() == id(10));
        // The Play submenu and its Normal submenu each hold three items.
        assertEquals(3, (byte) (Byte) get(menu, "itemCount"));
        open(10, () -> firstItem() == id(14));
        assertEquals(3, (byte) (Byte) get(menu, "itemCount"));
        press(SOFT2, () -> firstItem() == id(10));
        press(SOFT2, () -> firstItem() == id(0));
        // right soft does nothing in the main window
        hold(SOFT2, 3);
        assertEquals(0, firstItem());
        assertEquals(5, menuState());
    }

    @Test
    public void hiddenItemSevenIsLeftOut()
    {
        String[] lines = App.loadText("/menu.txt", null, 0);
        String[] shown = (String[]) get(menu, "menuText");
        // Logical item 7 has id -1 and gets no place, while later items still show their own lines
        // of /menu.txt at their assigned ids.
        assertEquals(-1, id(7));
        assertEquals(8, (byte) (Byte) get(menu, "itemCount"));
        assertEquals(lines[8], shown[id(8)]);
        assertEquals(lines[22], shown[id(22)]);
    }

    @Test
    public void musicShownAndSaved() throws Exception
    {
        open(1, () -> !App.musicOn);
        assertNull(App.currentMusic);
        // focusedWidth measures between the focus lines, so the label must be exactly "Music off".
        assertEquals(App.menuFont.stringWidth("Music off"), focusedWidth());
        // The record's first field changes right after the toggle, so toggling saves at once.
        // Opening again turns music back on for later tests.
        assertFalse(saved().readBoolean());
        open(1, () -> "/title.mid".equals(App.currentMusic));
        assertTrue(saved().readBoolean());
    }

    @Test
    public void volumeCyclesShownAndSaved() throws Exception
    {
        // Each open steps to the next value. Ending on 100 leaves the default for later tests.
        int[] cycle = {10, 50, 100};
        for (int i = 0; i < 3; i++) {
            int volume = cycle[i];
            open(2, () -> App.volume == volume);
            assertEquals(App.menuFont.stringWidth("Volume " + volume + "%"), focusedWidth());
            DataInputStream in = saved();
            // Skips the music byte to reach volume at its fixed place in the record.
            in.readBoolean();
            assertEquals(volume, in.readInt());
        }
    }

    @Test
    public void vibrationShownAndSaved() throws Exception
    {
        open(3, () -> !App.vibrationOn);
        assertEquals(App.menuFont.stringWidth("Vibration off"), focusedWidth());
        DataInputStream in = saved();
        in.readBoolean();
        in.readInt();
        assertFalse(in.readBoolean());
        // Switches vibration back on for later tests.
        open(3, () -> App.vibrationOn);
    }

    @Test
    public void hiScoreScreen()
    {
        App.hiScore = 4321;
        open(4, () -> menuState() == 9);
        press(SOFT2, () -> menuState() == 5);
    }

    @Test
    public void helpScrollsWithUpAndDown()
    {
        open(5, () -> menuState() == 7);
        // Help text is wrapped at 235 pixels, and the scroller must hold exactly those lines.
        assertEquals(App.loadText("/help.txt", App.menuFont, App.screenWidth - 5).length, App.textLineCount);
        press(DOWN, () -> (Integer) get(menu, "panY") < -40);
        press(UP, () -> (Integer) get(menu, "panY") == 0);
        press(SOFT2, () -> menuState() == 5);
        // Leaving help must clear the scroller.
        assertNull(App.scrollerLines);
    }

    @Test
    public void aboutScrollsByItself()
    {
        open(6, () -> menuState() == 6);
        int start = (Integer) get(menu, "panY");
        // About text starts at panY 320, below the box, and scrolls up with no key held.
        assertEquals(App.screenHeight, start);
        await(() -> (Integer) get(menu, "panY") < start - 10);
        press(FIRE, () -> menuState() == 5);
    }
}
