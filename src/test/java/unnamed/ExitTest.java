/*
 * Opening menu item 8 must make the emulator leave this MIDlet with its loop field null, so the
 * frame thread stops, and no tune recorded.
 */
package unnamed;

import static org.junit.Assert.assertNull;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitEndsTheMidlet()
    {
        toMenu();
        Launcher midlet = Launcher.host;
        open(8, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNull(get(midlet, "loop"));
        assertNull(app.App.currentMusic);
    }
}
