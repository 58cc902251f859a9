/*
 * Tests continuing a saved game. Solving a level must save level 0x0102 with the current score.
 * The live score is then raised by 70 before leaving through the pause menu. Continuing from the
 * menu must resume on level 0x0102 with the saved score, not the raised one, and show that level's
 * dialog text from /boss1.txt.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

import app.App;

public class ContinueTest
{
    @Test
    public void theSavedLevelWithTheScoreItHadWhenItBegan() throws Exception
    {
        newGame();
        solve("/hist.sol");
        caption(() -> phase() == 3);
        int score = (Integer) get(GameScreen.class, "gameScore");
        assertEquals(0x0102, App.savedLevel);
        assertEquals(score, App.savedScore);
        toPlay();
        set(GameScreen.class, "gameScore", score + 70);
        press(SOFT2, () -> (Boolean) get(screen(App.gameScreenId), "pause"));
        press(SOFT1, () -> Launcher.host.nextScreen == App.menuScreenId);
        backToMenu();
        open(0, () -> (Byte) get(screen(App.menuScreenId), "firstItem") == id(10));
        open(10, () -> (Byte) get(screen(App.menuScreenId), "firstItem") == id(14));
        open(14, () -> phase() == 3);
        assertEquals(0x0102, (short) (Short) get(GameScreen.class, "level"));
        assertEquals(score, get(GameScreen.class, "gameScore"));
        // the dialog of level 2: its digit line is line 4 of the stage text
        assertTrue(App.loadText("/boss1.txt", null, 0)[5].startsWith(App.scrollerLines[0]));
    }
}
