/*
 * Follows a new game from the stage dialog to play. The dialog shows /boss1.txt and rises 256
 * units a frame, ten times that with fire held, or stops at 16384. The caption then shows
 * strings[0], subtitle "1-1" and a timer that divides by 16 to 120. Play must start with the /tut0
 * tutorial page wrapped at levelWidth - 25 and a hint colour somewhere in the play area.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.App;

public class NewGameTest
{
    private GameScreen game;

    /**
     * Waits one frame first, so the drop is measured over one whole frame.
     */
    private int rise()
    {
        frames(1);
        int before = (Integer) get(game, "dialogY");
        frames(1);
        return before - (Integer) get(game, "dialogY");
    }

    @Test
    public void stageDialogCaptionClockTutorialAndHint()
    {
        play(15);
        game = screen(App.gameScreenId);
        await(() -> phase() == 3);
        String[] text = App.loadText("/boss1.txt", null, 0);
        assertEquals(text[0], ((String[]) get(game, "menuText"))[0]);
        assertTrue(text[2].startsWith(App.scrollerLines[0]));
        // the lines rise a pixel a frame, ten with fire held
        assertEquals(256, rise());
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
        int rise = rise();
        assertTrue(rise == 2560 || (Integer) get(game, "dialogY") == 16384);
        await(() -> phase() == 5);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(FIRE);
        assertEquals(App.strings[0], get(game, "title"));
        assertEquals("1-1", get(game, "subtitle"));
        assertEquals(120, (Long) get(game, "timer") / 16);
        await(() -> pixel(App.screenWidth - 54, 10) == 0xFFE060);
        caption(() -> phase() == 6);
        assertTrue(tutorial());
        assertArrayEquals(App.loadText("/tut0", App.smallFont, GameScreen.levelWidth - 25), (String[]) get(GameScreen.class, "tut"));
        boolean hint = false;
        // Rows from drawY to 253 (32 + 221) cover the play area.
        for (int y = GameScreen.drawY; y < 253; y++)
            for (int x = 0; x < 240; x++) hint |= pixel(x, y) == 0xCABD8A;
        assertTrue(hint);
    }
}
