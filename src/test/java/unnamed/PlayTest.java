/*
 * Plays level 1-1 through on the emulated phone. It picks a piece from the scrolling menu, steps
 * through the tutorial pages, then moves, turns and mirrors the piece, and places the solution
 * with the clock nearly out. It then checks the badge, the score and the next level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

import app.App;

public class PlayTest
{
    @Test
    public void selectLiftMoveTurnMirrorDropSolveAndGoOn() throws Exception
    {
        newGame();
        GameScreen game = screen(App.gameScreenId);
        int first = (Integer) get(game, "menuScroll");
        // Holds RIGHT until menuScroll changes, so the piece selected next lies further right than
        // the first one.
        press(RIGHT, () -> (Integer) get(game, "menuScroll") != first);
        int selected = (Integer) get(game, "menuScroll");
        SpriteSheet piece = pieces()[selected];
        assertTrue(piece.offsetX > pieces()[first].offsetX);

        press(FIRE, () -> tutorial());
        assertTrue((Boolean) get(game, "rotating"));
        // each dismissed page brings the next: turn, then mirror
        press(FIRE, () -> (Integer) get(GameScreen.class, "tutBits") == 0x7);
        press(FIRE, () -> (Integer) get(GameScreen.class, "tutBits") == 0xF);
        press(FIRE, () -> !tutorial());
        int x = piece.offsetX;
        // Offsets are fixed point with 8 fraction bits, so 200 << 8 is pixel row 200.
        press(UP, () -> piece.offsetY < 200 << 8);
        press(RIGHT, () -> piece.offsetX > x + (10 << 8));
        int angle = piece.speed;
        // speed holds the target angle, and '*' adds 45 degrees modulo 360. count then turns
        // towards it, which is why the next line waits.
        press('*', () -> piece.speed == (angle + 45) % 360);
        await(() -> piece.count == piece.speed);
        boolean mirrored = piece.mirrored;
        press('#', () -> piece.mirrored != mirrored);

        // ten seconds left (timer counts sixteenths)
        set(game, "timer", 175L);
        solve("/hist.sol");
        // the solved badge of sequence 101 stands at 28, 65
        await(() -> pixel(40, 80) == 0x40B040);
        caption(() -> phase() == 3);
        assertEquals(1050, get(GameScreen.class, "gameScore"));
        // The stage is in the high byte and the level in the low byte: 0x0102 is 1-2.
        assertEquals(0x0102, (short) (Short) get(GameScreen.class, "level"));
    }
}
