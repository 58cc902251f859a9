/*
 * Lets the clock run out during play and checks the caption and the saved values. It then follows
 * menu items 0, 10 and 14 back into play and checks that the same level resumes with a score of
 * zero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import org.junit.Test;

import app.App;

public class TimeoutTest
{
    @Test
    public void atZeroTheCaptionThenTheMenuAndContinueKeepsTheLevelWithScoreZero()
    {
        newGame();
        GameScreen game = screen(App.gameScreenId);
        set(GameScreen.class, "gameScore", 500);
        set(game, "timer", 3L);
        await(() -> phase() == 100);
        assertEquals(App.strings[7], get(game, "title"));
        assertEquals(0, App.savedScore);
        // 257 is 0x0101, level 1-1. The 500 points go to hiScore, while the saved score is 0.
        assertEquals(257, App.savedLevel);
        assertEquals(500, App.hiScore);
        caption(() -> Launcher.host.nextScreen == App.menuScreenId);
        backToMenu();
        open(0, () -> (Byte) get(screen(App.menuScreenId), "firstItem") == id(10));
        open(10, () -> (Byte) get(screen(App.menuScreenId), "firstItem") == id(14));
        open(14, () -> phase() == 3);
        // Resuming restores the saved level 257 and the saved score of zero.
        assertEquals(257, (short) (Short) get(GameScreen.class, "level"));
        assertEquals(0, get(GameScreen.class, "gameScore"));
    }
}
