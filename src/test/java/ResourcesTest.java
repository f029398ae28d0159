/*
 * Checks the game's loaded resources and its math helpers against known values. The covered parts
 * are the string table, text wrapping and drawing by Renderer, the sprite sheets and marker
 * tables, Model frame timing, when an Actor's animation counts as done, Unit records and a spawned
 * shot's motion, and the angle, distance, box, segment and sweep helpers on GameState. The last
 * test covers tile lookup outside the area grid. Each resource test first calls Host.start or
 * Host.play, which fill the static GameState tables the assertions read. The pure geometry tests
 * call GameState directly without booting anything.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class ResourcesTest {

    @Test
    public void theStringTableGivesTheTextsById() throws Exception {
        // Booting fills GameState's string table, fonts and sprite sheets, so it must come before
        // any lookup.
        Host.start();
        // Ids index the table directly; the three cases below show that a gap, an id past the end
        // and a negative id all give the empty string rather than null or an exception.
        assertEquals("Press 5", GameState.getString(38));
        assertEquals("Too tired!", GameState.getString(227));
        assertEquals("Crystal", GameState.getString(207));
        assertEquals("", GameState.getString(1000));   // a gap inside the table
        assertEquals("", GameState.getString(99999));  // past its end
        assertEquals("", GameState.getString(-1));
    }

    @Test
    public void textWrapsAtSpacesWithinTheWidth() throws Exception {
        Host.start();
        Renderer font = GameState.fonts[1];
        javax.microedition.lcdui.Font metrics = javax.microedition.lcdui.Font.getFont(
                javax.microedition.lcdui.Font.FACE_PROPORTIONAL, javax.microedition.lcdui.Font.STYLE_PLAIN,
                javax.microedition.lcdui.Font.SIZE_MEDIUM);
        String text = GameState.getString(72);
        // The result packs the wrapping: m[0] is the line count and m[1] to m[m[0]] are the end
        // offsets of each line in the text, as the loop below reads them.
        short[] m = font.measure(text, 120, 0);
        assertTrue(m[0] > 3);
        // The last line ends at the text's length, so every character falls in some line.
        assertEquals(text.length(), m[m[0]]);
        int start = 0;
        // For each line: it must fit 120 pixels in the platform's medium proportional font, and
        // every break but the last must sit on a space where adding the next word would overflow,
        // so lines are broken as late as possible.
        for (int line = 1; line <= m[0]; line++) {
            String s = text.substring(start, m[line]);
            assertTrue(s, metrics.stringWidth(s) <= 120);
            if (line < m[0]) {
                assertEquals(' ', text.charAt(m[line]));
                int nextWord = text.indexOf(' ', m[line] + 1);
                String longer = text.substring(start, nextWord < 0 ? text.length() : nextWord);
                assertTrue("wrapped too early: " + s, metrics.stringWidth(longer) > 120);
                // The next line starts one past the break, so the space at a break belongs to
                // neither line.
                start = m[line] + 1;
            }
        }
        // A newline forces a break even though 300 pixels would fit everything: two lines ending
        // at offsets 2 and 8, with the newline at offset 2 skipped like a space.
        assertArrayEquals(new short[] {2, 2, 8}, font.measure("ab\ncd ef", 300, 0));
    }

    @Test
    public void drawTextDrawsOnlyTheLinesAsked() throws Exception {
        Host.start();
        Renderer font = GameState.fonts[1];
        String text = "one two three four five six seven eight nine ten";
        short[] m = font.measure(text, 60, 0);
        // At 60 pixels the sentence needs at least four lines, so the second and third lines (m[1]
        // to m[3]) exist.
        assertTrue(m[0] >= 4);
        Image drawn = blank();
        // The expected image below shows what the arguments 1 and 2 select: the lines after the
        // first two breaks, drawn from the top of the image rather than at their place in the
        // paragraph.
        font.drawText(drawn.getGraphics(), text, m, 0, 0, 1, 2, Graphics.TOP | Graphics.LEFT);
        Image expected = blank();
        // Lines are stacked one line height plus the font's spacing apart, so the second drawn
        // line lands one pitch below the first.
        int pitch = font.getLineHeight() + font.getSpacing();
        Graphics g = expected.getGraphics();
        // A line after a break starts one past its break offset, skipping the space.
        font.drawString(g, text.substring(m[1] + 1, m[2]), 0, 0, Graphics.TOP | Graphics.LEFT);
        font.drawString(g, text.substring(m[2] + 1, m[3]), 0, pitch, Graphics.TOP | Graphics.LEFT);
        int[] a = pixels(drawn);
        assertArrayEquals(pixels(expected), a);
        // Guards against both images staying blank, which would make the equality above pass with
        // nothing drawn.
        assertFalse(java.util.Arrays.equals(pixels(blank()), a));
    }

    // Text is white: draw it on black.
    private static Image blank() {
        Image image = Image.createImage(200, 120);
        // A fresh MIDP Graphics draws in black, so this fills the whole image black.
        image.getGraphics().fillRect(0, 0, 200, 120);
        return image;
    }

    private static int[] pixels(Image image) {
        int[] out = new int[image.getWidth() * image.getHeight()];
        // Pixels come out as ARGB ints row by row, with the image width as scan length.
        image.getRGB(out, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return out;
    }

    @Test
    public void theSpriteSheetsAreLoadedWithSizesAnimationsAndMarkers() throws Exception {
        Host.start();
        // There are 46 sheet slots and slot 11 holds none.
        assertEquals(46, GameState.sprites.length);
        assertNull(GameState.sprites[11]);
        Sprite hero = GameState.sprites[1];
        assertEquals(20, hero.getFrameWidth(0));
        assertEquals(40, hero.getFrameHeight(0));
        assertEquals(110, hero.getSlotCount());
        assertEquals(2, hero.getFrameCount(109));
        assertEquals(150, hero.getFrameDuration());
        assertEquals(3, hero.getPartCount(0));
        int[] rect = new int[4];
        hero.computeRect(0, 0, 2, rect, 1);   // the attack box mirrored to the left
        // These four values are the result for part 2 of frame 0 of slot 0 with the mirror flag
        // set to 1.
        assertArrayEquals(new int[] {-30, -36, 28, 24}, rect);
        // The hero's table has 220 entries, and its first and last entries both start with the
        // same triple.
        int[][][] reach = Actor.getMarkerTable(1);
        assertEquals(220, reach.length);
        assertArrayEquals(new int[] {0, 12, -24}, reach[0][0]);
        assertArrayEquals(new int[] {0, 12, -24}, reach[219][0]);
        assertArrayEquals(new int[] {0, 0, -40}, Actor.getMarkerTable(3)[5][0]);
        assertArrayEquals(new int[] {5, 5, 5, 5, 5, 17}, GameState.spriteTableC);
        assertEquals(6, GameState.defaultSprite[11]);
    }

    @Test
    public void aModelStepsItsFramesByElapsedTime() throws Exception {
        Host.start();
        Model model = new Model(GameState.sprites[6], 0, 0);   // 2 frames of 60 ms per animation
        // With two frames per animation, animation 1 covers sheet frames 2 and 3: currentFrame
        // reports 2 while getAnimFrame counts 0 and 1 within the animation; -1 makes it loop.
        model.setAnim(1, -1);
        assertEquals(2, model.currentFrame());
        // 59 ms is short of the 60 ms frame duration, so no step happens yet.
        model.advance(59);
        assertEquals(0, model.getAnimFrame());
        // 59 + 31 = 90 ms passes one 60 ms step with 30 ms carried, giving sheet frame 3.
        model.advance(31);
        assertEquals(3, model.currentFrame());
        model.advance(30);   // the 30 ms left over count: back to the first frame
        assertEquals(0, model.getAnimFrame());
        assertFalse(model.isAnimFinished());
        // Played once, the animation lasts 2 × 60 = 120 ms: at 119 ms it is on its last frame but
        // unfinished, at 120 it finishes, and extra time leaves it on that last frame.
        model.setAnim(1, 1);
        model.advance(119);
        assertEquals(1, model.getAnimFrame());
        assertFalse(model.isAnimFinished());
        model.advance(1);
        assertTrue(model.isAnimFinished());
        model.advance(500);
        assertEquals(1, model.getAnimFrame());
    }

    @Test
    public void anActorIsDoneWhenItsAnimationEnds() throws Exception {
        Host.play();
        Actor villager = GameState.findActor(10);
        villager.setAnimation(3, 1);
        assertFalse(villager.isAnimDone());
        // For a one-shot animation, isAnimDone tracks the model's finished flag frame by frame
        // until it ends within twelve frames.
        for (int i = 0; i < 12; i++) {
            Host.frames(1);
            assertEquals(villager.model.isAnimFinished(), villager.isAnimDone());
        }
        assertTrue(villager.isAnimDone());
        villager.setAnimation(3, -1);   // looping: never finished, but a timed one runs out
        // A 200 ms limit is set on a looping animation; after four frames the actor reports done
        // while the model still loops.
        villager.model.setTime(200, -1);
        assertFalse(villager.isAnimDone());
        Host.frames(4);
        assertFalse(villager.model.isAnimFinished());
        assertTrue(villager.isAnimDone());
    }

    @Test
    public void unitsAreParsedAndAShotFliesAlongItsHeading() throws Exception {
        Host.play();
        // Units are looked up by id and a second key; an unknown id or second key gives null.
        Unit shot = Unit.find(201, 0);
        assertEquals(50, shot.getParam(0));
        assertEquals(100, shot.getStaminaCost());
        Unit talk = Unit.find(209, 0);
        assertNotNull(talk);
        // A unit without parameters throws on getParam instead of returning a default.
        try {
            talk.getParam(0);
            fail("talk has parameters");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        assertNull(Unit.find(999, 0));
        assertNull(Unit.find(201, 99));
        // Each row holds a heading and the expected per-frame movement in pixels: heading 0 moves
        // along +x, 64 along +y, 128 along -x and 192 along -y.
        int[][] headings = {{0, 8, 0}, {64, 0, 8}, {128, -8, 0}, {192, 0, -8}};
        for (int[] h : headings) {
            int count = GameState.actorCount;
            // Positions are 8.8 fixed point, so the shot spawns at pixel 260,60.
            shot.spawn(260 << 8, 60 << 8, h[0], 1, 0, 0);
            assertEquals(count + 1, GameState.actorCount);
            Actor a = GameState.actors[count];
            assertEquals(11, a.kind);
            // One frame passes before sampling, and the step over the frame after it is compared.
            Host.frames(1);
            int x = a.posX;
            int y = a.posY;
            Host.frames(1);
            assertEquals("heading " + h[0], h[1] << 8, a.posX - x);   // speed: param 2 + 5 pixels
            assertEquals("heading " + h[0], h[2] << 8, a.posY - y);
        }
    }

    @Test
    public void anglesDistancesBoxesAndSegmentsFollowTheirRules() throws Exception {
        // angles: 0 along +x, 64 along +y (downwards), and angleTo undoes cos/sin
        assertEquals(0, GameState.angleTo(10, 0));
        assertEquals(64, GameState.angleTo(0, 10));
        assertEquals(128, GameState.angleTo(-10, 0));
        assertEquals(192, GameState.angleTo(0, -10));
        // Up and left lies halfway between 128 and 192, giving 160.
        assertEquals(160, GameState.angleTo(-5, -5));
        // Round trip: angleTo of the unit vector for each of the 256 angles gives that angle back
        // within one step, with the difference taken mod 256 so 255 means one below.
        for (int a = 0; a < 256; a++) {
            int back = GameState.angleTo(GameState.cos(a), GameState.sin(a));
            int diff = (back - a) & 255;
            assertTrue("angle " + a + " -> " + back, diff <= 1 || diff == 255);
        }
        // distance between 8.8 points, in pixels
        assertEquals(5, GameState.distance(10 << 8, 20 << 8, 13 << 8, 24 << 8));
        // The result is a non-negative pixel distance: 100 pixels straight up gives 100.
        assertEquals(100, GameState.distance(0, 0, 0, -100 << 8));
        // boxes {l, t, r, b}: touching edges do not overlap
        int[] box = {0, 0, 10, 10};
        // Overlapping only in the single pixel from 9 to 10 still counts, while boxes that share
        // an edge do not, and a null box never intersects.
        assertTrue(GameState.intersects(box, new int[] {9, 9, 20, 20}));
        assertFalse(GameState.intersects(box, new int[] {10, 0, 20, 10}));
        assertFalse(GameState.intersects(box, new int[] {0, 10, 10, 20}));
        assertFalse(GameState.intersects(box, null));
        // a segment against the rectangle (x, y, w, h)
        int w = 20 << 8;
        // Results by case: a segment wholly inside gives 0, one crossing through gives 1, and one
        // starting inside and leaving gives 2 and records where it leaves in exitPoint[0].
        assertEquals(0, GameState.intersects(5 << 8, 5 << 8, 15 << 8, 15 << 8, 0, 0, w, w));
        assertEquals(1, GameState.intersects(-5 << 8, 5 << 8, 30 << 8, 5 << 8, 0, 0, w, w));
        assertEquals(2, GameState.intersects(10 << 8, 10 << 8, 50 << 8, 10 << 8, 0, 0, w, w));
        // The box spans 0 to 20 pixels, so leaving rightwards from x 10 ends at x 19 while y stays
        // at 10.
        assertEquals(19, GameState.exitPoint[0][0] >> 8);   // the last point inside
        assertEquals(10 << 8, GameState.exitPoint[0][1]);
    }

    @Test
    public void sweepHitGivesTheShareOfTheMoveBeforeContact() {
        int[] moving = {0, 0, 10, 10};
        int[] target = {20, 0, 30, 10};
        // The result is a 16.16 share of the move: the boxes are 10 pixels apart, so a 20 pixel
        // move touches at half way (32768) and a 10 pixel move at its end (65536).
        assertEquals(32768, GameState.sweepHit(target, moving, GameState.directionOf(20, 0)));
        assertEquals(65536, GameState.sweepHit(target, moving, GameState.directionOf(10, 0)));
        assertEquals(-1, GameState.sweepHit(target, moving, GameState.directionOf(5, 0)));   // too short
        assertEquals(-1, GameState.sweepHit(target, moving, GameState.directionOf(-20, 0))); // away
        assertEquals(-1, GameState.sweepHit(target, moving, 0));
        // A target beside the path, never crossed, gives -1.
        assertEquals(-1, GameState.sweepHit(new int[] {20, 20, 30, 30}, moving, GameState.directionOf(40, 0)));
        int[] above = {0, -20, 10, -10};   // up and left: both halves of the packed velocity negative
        // Moving up 20 pixels with a 10 pixel gap again touches at half way.
        assertEquals(32768, GameState.sweepHit(above, moving, GameState.directionOf(0, -20)));
        // Boxes that already overlap give 0, contact at the start of the move.
        assertEquals(0, GameState.sweepHit(new int[] {5, 5, 15, 15}, moving, GameState.directionOf(3, 3)));
    }

    @Test
    public void cellsOutsideTheGridBlock() throws Exception {
        Host.play();
        // After loading area 0, the cell at 1,1 is 0 and the corner cell 0,0 is 10.
        GameState.loadArea(0, -1);
        assertEquals(0, GameState.tileAt(1, 1));
        assertEquals(10, GameState.tileAt(0, 0));
        // One cell past each edge, which puts the grid at 32 by 24 cells.
        int[][] outside = {{-1, 5}, {5, -1}, {32, 5}, {5, 24}};
        for (int[] c : outside) {
            int id = GameState.tileAt(c[0], c[1]);
            // An outside cell must return an id other than 0, 1, 2, 3 and 68, the ids this test
            // treats as not blocking.
            assertFalse(c[0] + "," + c[1], id == 0 || id == 1 || id == 2 || id == 3 || id == 68);
        }
    }
}
