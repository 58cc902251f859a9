package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

import app.App;

public class StartTest
{
    @Test
    public void soundQuestionLogosTitleAndMenu()
    {
        start();
        await(() -> pixel(5, 5) == 0x062800);
        // the answer, held a few frames, does not skip the logos
        hold(SOFT1, 3);
        assertEquals(3, menuState());
        assertTrue(App.musicOn);
        await(() -> "/title.mid".equals(App.currentMusic));
        GameScreen menu = screen(App.menuScreenId);
        // the logos fall onto the plate and bounce
        await(() -> (Integer) get(menu, "levelPoints") == 13);
        press(UP, () -> menuState() == 4);
        // the prompt blinks over the title picture
        int x = App.centerX - (App.menuFont.stringWidth(App.strings[3]) >> 1) + 1;
        await(() -> pixel(x, 160) == 0xF1E8A0);
        await(() -> pixel(x, 160) == 0x2E6E3E);
        press(FIRE, () -> menuState() == 5);
        await(() -> (Integer) get(menu, "bannerY") == 0);
        assertEquals(0x2E5A88, pixel(5, 5));
    }
}
