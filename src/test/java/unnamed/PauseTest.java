/*
 * The right soft key must toggle pause on, off and on again. While paused, strings[6] must show in
 * the footer and the timer must stay fixed for 40 frames. The left soft key must then leave to the
 * menu with phase 6 kept.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import org.junit.Test;

import app.App;

public class PauseTest
{
    @Test
    public void rightSoftPausesAndResumesLeftSoftLeaves()
    {
        newGame();
        GameScreen game = screen(App.gameScreenId);
        press(SOFT2, () -> (Boolean) get(game, "pause"));
        press(SOFT2, () -> !(Boolean) get(game, "pause"));
        press(SOFT2, () -> (Boolean) get(game, "pause"));
        // the pause question stands in the footer
        int x = App.centerX - (App.smallFont.stringWidth(App.strings[6]) >> 1) + 1;
        await(() -> pixel(x, 315) == 0xFFFFFF);
        // the clock stands while paused
        long timer = (Long) get(game, "timer");
        frames(40);
        assertEquals(timer, (long) (Long) get(game, "timer"));
        press(SOFT1, () -> Launcher.host.nextScreen == App.menuScreenId);
        backToMenu();
        assertEquals(6, phase());
    }
}
