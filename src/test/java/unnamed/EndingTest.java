/*
 * Jumps to level 0x0505 and solves it. The game must return to menu state 8 and reset savedLevel
 * to 257 and savedScore to 0. It must load /end.txt, wrapped at screenWidth - 5, into the scroller
 * and draw the ending picture. Then panY must fall, and the right soft key must lead back to the
 * main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import org.junit.Test;

import app.App;

public class EndingTest
{
    @Test
    public void afterStageFiveTheEndingAndTheSavedGameIsReset() throws Exception
    {
        newGame();
        set(GameScreen.class, "level", (short) 0x0505);
        solve("/hist.sol");
        caption(() -> Launcher.host.nextScreen == App.menuScreenId);
        GameScreen menu = screen(App.menuScreenId);
        await(() -> get(menu, "introImage") != null && App.textLineCount > 0);
        assertEquals(8, menuState());
        assertEquals(257, App.savedLevel);
        assertEquals(0, App.savedScore);
        assertEquals(App.loadText("/end.txt", App.menuFont, App.screenWidth - 5).length, App.textLineCount);
        await(() -> pixel(2, 2) == 0x002B6D && pixel(120, 50) == 0x6E4E2E);
        int panY = (Integer) get(menu, "panY");
        await(() -> (Integer) get(menu, "panY") < panY);
        press(SOFT2, () -> menuState() == 5);
    }
}
