/*
 * Covers the canvas with a Form while the intro plays. The host must become hidden, music must
 * stop and App.frameCount must stay fixed for half a second. Showing the canvas again must restart
 * the same tune and let frames advance.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import app.App;

public class HideShowTest
{
    @Test
    public void hiddenFreezesAndStopsMusicShownResumes() throws Exception
    {
        play(15);
        await(() -> "/intro.mid".equals(App.currentMusic));
        Display.getDisplay(Launcher.host).setCurrent(new Form("call"));
        await(() -> Launcher.host.hidden);
        assertNull(App.currentMusic);
        int frame = App.frameCount;
        Thread.sleep(500);
        assertEquals(frame, App.frameCount);
        Display.getDisplay(Launcher.host).setCurrent(Launcher.host.canvas);
        await(() -> !Launcher.host.hidden && "/intro.mid".equals(App.currentMusic));
        await(() -> App.frameCount != frame);
    }
}
