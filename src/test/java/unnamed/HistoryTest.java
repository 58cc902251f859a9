/*
 * Opens the figure chooser from the Play submenu. Left from index 0 must wrap to the last entry of
 * levelIndex, and right must wrap back to 0. Playing figure 1 must show subtitle "1" and a zero
 * timer. Pause and the left soft key must return to the chooser. Solving /fig.sol must leave
 * gameScore at 0 before the right soft key returns to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import org.junit.Test;

import app.App;

public class HistoryTest
{
    @Test
    public void chooserWrapsPlaysWithoutClockAndReturns() throws Exception
    {
        toMenu();
        open(0, () -> (Byte) get(screen(App.menuScreenId), "firstItem") == id(10));
        open(11, () -> phase() == 8);
        GameScreen game = screen(App.gameScreenId);
        int count = ((short[]) get(game, "levelIndex")).length;
        press(LEFT, () -> App.historyLevel == count - 1);
        press(RIGHT, () -> App.historyLevel == 0);
        press(FIRE, () -> phase() == 5);
        assertEquals("1", get(game, "subtitle"));
        caption(() -> phase() == 6);
        press(FIRE, () -> !tutorial());
        assertEquals(0L, get(game, "timer"));
        // pause, then left soft back to the chooser
        press(SOFT2, () -> (Boolean) get(game, "pause"));
        press(SOFT1, () -> phase() == 8);
        press(FIRE, () -> phase() == 5);
        caption(() -> phase() == 6);
        press(FIRE, () -> !tutorial());
        solve("/fig.sol");
        caption(() -> phase() == 8);
        assertEquals(0, get(GameScreen.class, "gameScore"));
        press(SOFT2, () -> Launcher.host.nextScreen == App.menuScreenId);
    }
}
