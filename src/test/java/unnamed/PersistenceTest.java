/*
 * Changes each saved setting, some through the menus and the rest directly, and saves them. It
 * then ends the MIDlet, resets the statics to their defaults and restarts in the same emulator.
 * Every value must come back from the record store, not from leftover statics.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import app.App;

public class PersistenceTest
{
    @Test
    public void settingsLevelScoreAndFigureSurviveARestart()
    {
        start();
        // right soft: music off, saved
        press(SOFT2, () -> menuState() == 3);
        assertFalse(App.musicOn);
        press(FIRE, () -> menuState() == 4);
        press(FIRE, () -> menuState() == 5);
        open(2, () -> App.volume == 10);
        open(3, () -> !App.vibrationOn);
        open(0, () -> (Byte) get(screen(App.menuScreenId), "firstItem") == id(10));
        open(11, () -> phase() == 8);
        press(RIGHT, () -> App.historyLevel == 1);
        press(SOFT2, () -> Launcher.host.nextScreen == App.menuScreenId);
        // These are set directly and written by saveSettings together with the values the menus
        // changed.
        App.hiScore = 777;
        App.savedLevel = 0x0203;
        App.savedScore = 5000;
        App.saveSettings();

        Launcher first = Launcher.host;
        open(8, () -> MIDletBridge.getCurrentMIDlet() != first);
        // Defaults are restored so the checks below pass only if App.init reads the record.
        App.musicOn = App.vibrationOn = true;
        App.volume = 100;
        App.savedLevel = 257;
        App.savedScore = App.hiScore = App.historyLevel = 0;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        await(() -> Launcher.host != first && menuState() == 3);
        assertFalse(App.musicOn);
        assertEquals(10, App.volume);
        assertFalse(App.vibrationOn);
        assertEquals(1, App.historyLevel);
        assertEquals(777, App.hiScore);
        assertEquals(0x0203, App.savedLevel);
        assertEquals(5000, App.savedScore);
    }
}
