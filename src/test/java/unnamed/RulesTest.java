/*
 * Checks the game rules on level 1-1 by calling GameScreen's methods through Phone's helpers. It
 * covers the placement check, snapping to vertices, picking a neighbour by direction, text
 * wrapping and what the resource readers draw. The game is started once for the class, so the
 * tests share the piece positions. The fit and snap tests lay out the solution again before each
 * check.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

import app.App;

/** The rules the jobs rest on, on level 1-1 in play. */
public class RulesTest
{
    @BeforeClass
    public static void inPlay()
    {
        newGame();
    }

    /**
     * Returns the game's own checkPlacement verdict for the pieces as they now lie.
     */
    private static boolean fits()
    {
        return (Boolean) call("checkPlacement");
    }

    @Test
    public void fitCheck() throws Exception
    {
        placeSolution("/hist.sol");
        assertTrue(fits());
        // a piece out of the outline
        pieces()[0].offsetX -= 30 << 8;
        assertFalse(fits());
        // two pieces overlapping
        placeSolution("/hist.sol");
        pieces()[5].offsetX = pieces()[6].offsetX;
        pieces()[5].offsetY = pieces()[6].offsetY;
        assertFalse(fits());
    }

    @Test
    public void snapToANearVertexNotToAFarOne() throws Exception
    {
        placeSolution("/hist.sol");
        SpriteSheet square = pieces()[3];
        int x = square.offsetX, y = square.offsetY;
        // A shift of 5 and 3 pixels is near enough to snap back. The check allows less than 256,
        // which is one pixel.
        square.offsetX += 5 << 8;
        square.offsetY -= 3 << 8;
        call("snapPiece", 3);
        assertTrue(Math.abs(square.offsetX - x) < 256 && Math.abs(square.offsetY - y) < 256);
        // Sixty pixels is too far to snap, so the piece stays exactly where it was put.
        square.offsetY -= 60 << 8;
        call("snapPiece", 3);
        assertEquals(y - (60 << 8), square.offsetY);
    }

    @Test
    public void neighbourByDirection()
    {
        // Pieces 3 to 6 share one point at y 300, below the first three, at angle 0 and not
        // mirrored.
        int[][] at = {{100, 150}, {140, 160}, {120, 100}, {100, 300}, {100, 300}, {100, 300}, {100, 300}};
        for (int i = 0; i < 7; i++) pieces()[i].setup(at[i][0] << 8, at[i][1] << 8, 0, false);
        set(screen(App.gameScreenId), "menuScroll", 0);
        // right: piece 2 is nearer ahead but outside the cone
        assertEquals(1, call("findNeighbour", 4));
        // With menuScroll still 0, each direction code gives a different piece index, and code 3
        // gives -1.
        assertEquals(2, call("findNeighbour", 1));
        assertEquals(3, call("findNeighbour", 2));
        assertEquals(-1, call("findNeighbour", 3));
    }

    @Test
    public void textWrapsAtTheBoxWidth()
    {
        String[] raw = App.loadText("/help.txt", null, 0);
        // With no font and width 0 the text comes back as raw lines. With menuFont and 235 it is
        // broken into lines no wider than 235 pixels.
        String[] lines = App.loadText("/help.txt", App.menuFont, 235);
        assertTrue(lines.length > raw.length);
        StringBuilder words = new StringBuilder();
        for (String line : lines) {
            assertTrue(App.menuFont.stringWidth(line) <= 235);
            words.append(line.replace(" ", ""));
        }
        // With spaces removed the texts match, so wrapping only splits lines and loses no
        // characters.
        assertEquals(String.join("", raw).replace(" ", ""), words.toString());
    }

    @Test
    public void resourceReaders()
    {
        // frames stand at their anchors: bottom panel bottom centre, HUD and score panels top right
        await(() -> pixel(120, 319) == 0x2A2A40);
        // The bottom panel reaches row 319 but not row 252.
        assertNotEquals(0x2A2A40, pixel(120, 252));
        assertEquals(0x1A2A5A, pixel(60, 2));
        assertEquals(0x0C1430, pixel(145, 20));
        // digit strips: the score and the clock
        assertEquals(0xFFFFFF, pixel(94, 7));
        assertEquals(0xFFE060, pixel(186, 10));
        // sequences and fonts
        assertEquals(3, ((SpriteSheet) get(screen(App.gameScreenId), "hudSprites")).children.length);
        assertEquals(28, App.menuFont.stringWidth("Play"));
        assertEquals(10, App.smallFont.offsetX);
    }
}
