/*
 * Sets the level to 0x0105, the fifth of stage 1, and solves it. It checks that play moves on to
 * 0x0201, that menuText holds the first line of the second stage's dialog and that its picture is
 * drawn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import org.junit.Test;

import app.App;

public class StageTest
{
    @Test
    public void afterLevelFiveTheNextStageWithItsDialog() throws Exception
    {
        newGame();
        set(GameScreen.class, "level", (short) 0x0105);
        solve("/hist.sol");
        caption(() -> phase() == 3);
        assertEquals(0x0201, (short) (Short) get(GameScreen.class, "level"));
        String[] menuText = (String[]) get(screen(App.gameScreenId), "menuText");
        assertEquals(App.loadText("/boss2.txt", null, 0)[0], menuText[0]);
        await(() -> pixel(120, 100) == 0x5A4E44);
    }
}
