/*
 * Checks the level as loaded and run frame by frame: the actors built from area 0's records, the
 * tile map and bounds, the hero's walking and collisions, the camera, targeting, the actions on 5
 * and #, the sweep of removed actors, frozen and off-screen updates, and the HUD. Most tests start
 * from Host.play and step frames through Host, placing actors at pixel positions shifted left by
 * 8. The helpers x and y shift them back, walk asserts every frame that the tile under the hero is
 * 0, and pixel reads one screen pixel as RGB.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The level, the frame loop over its actors, the hero under the keys, the camera and the HUD. */
public class LevelTest {

    /**
     * Positions hold 8 fraction bits, so shifting right by 8 gives whole pixels: 330 << 8 comes
     * back as 330.
     */
    private static int x(Actor a) {
        return a.posX >> 8;
    }

    private static int y(Actor a) {
        return a.posY >> 8;
    }

    // Holds a key for n frames; the cell under the hero's feet must stay walkable every frame.
    private static void walk(Player hero, int key, int n) {
        GameState.gameplay.keyPressed(key);
        for (int i = 0; i < n; i++) {
            Host.frames(1);
            // Tiles are 20 pixels square, so the hero at (330, 200) stands on tile (16, 10); 0 is
            // the walkable value.
            assertEquals("cell under the hero", 0, GameState.tileAt(x(hero) / 20, y(hero) / 20));
        }
        GameState.gameplay.keyReleased(key);
        Host.frames(1);
    }

    /**
     * Two frames after the move let the camera and targeting follow the hero.
     */
    private static Player heroAt(int px, int py) throws Exception {
        Player hero = Host.play();
        hero.setPosition(px << 8, py << 8);
        Host.frames(2);
        return hero;
    }

    private static int pixel(Image image, int px, int py) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, px, py, 1, 1);
        // getRGB yields ARGB; the mask drops the alpha byte so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void aNewGameLoadsAreaZeroWithEveryRecordAsAnActor() throws Exception {
        Host.start();
        // newGame alone stops in OVERVIEW, before the 5 that Host.play presses.
        GameState.newGame();
        assertEquals(GameState.OVERVIEW, GameState.state);
        assertEquals(0, GameState.areaIndex);
        Player hero = GameState.player;
        assertSame(hero, Actor.player);
        assertEquals(1, hero.spriteId);
        assertEquals(60, x(hero));
        assertEquals(150, y(hero));
        // id, kind: one record of each kind in area0.txt
        int[][] records = {{10, 1}, {102, 3}, {50, 4}, {70, 5}, {41, 6}, {95, 7}, {96, 13}, {20, 17},
            {80, 22}, {60, 23}, {71, 24}, {90, 32}, {43, 99}, {98, 100}, {99, 101}, {30, 102}, {100, 103}, {101, 104}};
        // Each record must become an actor of its kind, found by its id.
        for (int[] r : records) {
            Actor actor = GameState.findActor(r[0]);
            assertNotNull("actor " + r[0], actor);
            assertEquals("kind of " + r[0], r[1], actor.kind);
        }
        assertEquals(160 << 8, GameState.findActor(10).posX);
        // 32 actors in all, the count the retry in FightTest also expects.
        assertEquals(32, GameState.actorCount);
        // tileAt takes tile coordinates; column -1 lies outside the map and gives 99, the same as
        // column 32.
        assertEquals(0, GameState.tileAt(1, 1));
        assertEquals(10, GameState.tileAt(0, 0));
        assertEquals(70, GameState.tileAt(4, 16));
        assertEquals(99, GameState.tileAt(32, 0));
        assertEquals(99, GameState.tileAt(-1, 5));
        // Bounds are held in fixed point like positions.
        assertEquals(20 << 8, GameState.zoneBounds[0]);
        assertEquals(620 << 8, GameState.fieldBounds[2]);
        assertEquals(500 << 8, GameState.bounds[0]);
        // The first four extra actions, as kind and variant; the fifth slot is empty, and the
        // hero's current action is the first.
        int[][] shots = {{201, 0}, {201, 3}, {203, 0}, {204, 0}};
        for (int i = 0; i < shots.length; i++) {
            assertEquals(shots[i][0], GameState.extraActions[i].kind);
            assertEquals(shots[i][1], GameState.extraActions[i].variant);
        }
        assertNull(GameState.extraActions[4]);
        assertSame(GameState.extraActions[0], hero.currentAction);
    }

    @Test
    public void theDirectionKeysWalkTheHeroUntilAWallOrWaterStopsHim() throws Exception {
        Player hero = Host.play();
        // Each row is a key and the expected signs of the x and y change after 3 frames from (330,
        // 200): '2' lowers y, '8' raises it, and '3' moves right and up.
        int[][] moves = {{'6', 1, 0}, {'4', -1, 0}, {'2', 0, -1}, {'8', 0, 1}, {'3', 1, -1}};
        for (int[] m : moves) {
            hero.setPosition(330 << 8, 200 << 8);
            walk(hero, m[0], 3);
            String key = "key " + (char) m[0];
            assertEquals(key, m[1], Integer.signum(x(hero) - 330));
            assertEquals(key, m[2], Integer.signum(y(hero) - 200));
            assertEquals(key, 1, hero.state);
        }
        // up to the top wall (row 0) and to the wall on row 12: he ends on the row below
        GameState.findActor(53).remove();
        // From (60, 60) the top wall on row 0 stops him on row 1; from (240, 320) the wall on row
        // 12 stops him on row 13.
        int[][] walls = {{60, 60, 0}, {240, 320, 12}};
        for (int[] w : walls) {
            hero.setPosition(w[0] << 8, w[1] << 8);
            walk(hero, '2', 10);
            assertEquals(w[2] + 1, y(hero) / 20);
        }
        // the pond (id 70 from x 80): he stops on its left shore
        hero.setPosition(40 << 8, 360 << 8);
        // Walking east from x 40, the pond starting at x 80 stops him between 60 and 80.
        walk(hero, '6', 10);
        assertTrue(x(hero) > 60 && x(hero) < 80);
        // put into the pond, he goes back to where he last stood
        int shore = hero.posX;
        hero.setPosition(120 << 8, 360 << 8);
        Host.frames(1);
        assertEquals(shore, hero.posX);
    }

    @Test
    public void aSolidVillagerBlocksTheHeroUnlessHeLosesTheSolidFlag() throws Exception {
        Player hero = Host.play();
        Actor elder = GameState.findActor(10);
        // From x 60, 15 frames east bring him past 130 to the elder at x 160 and no further, 8
        // pixels short on each side.
        walk(hero, '6', 15);
        assertTrue(x(hero) > 130);
        assertTrue("hero stops at the elder", x(hero) + 8 <= x(elder) - 8);
        // Clearing bit 0x20000000 of the elder's flags lets the hero walk through him.
        elder.flags &= ~0x20000000;
        walk(hero, '6', 6);
        assertTrue("without the flag he walks through", x(hero) > x(elder));
    }

    @Test
    public void theCameraKeepsTheHeroCentredInsideTheMap() throws Exception {
        Player hero = heroAt(300, 200);
        // cameraX is the hero's x less half the 320 width: 300 - 160 = 140.
        assertEquals(140, GameState.cameraX);
        assertEquals(60, GameState.cameraY);
        walk(hero, '4', 4);
        assertEquals(x(hero) - 160, GameState.cameraX);
        // viewBounds are the camera rectangle in fixed point as left, top, right and bottom; the
        // addition binds before the shift, so the right edge is (cameraX + 320) << 8.
        assertEquals(GameState.cameraX << 8, GameState.viewBounds[0]);
        assertEquals(GameState.cameraY << 8, GameState.viewBounds[1]);
        assertEquals(GameState.cameraX + 320 << 8, GameState.viewBounds[2]);
        assertEquals(GameState.cameraY + 240 << 8, GameState.viewBounds[3]);
        // near the top-left corner and the bottom edge the map clamps the camera
        hero.setPosition(30 << 8, 30 << 8);
        Host.frames(1);
        assertEquals(0, GameState.cameraX);
        assertEquals(0, GameState.cameraY);
        hero.setPosition(460 << 8, 440 << 8);
        Host.frames(1);
        assertEquals(300, GameState.cameraX);
        assertEquals(240, GameState.cameraY);
    }

    @Test
    public void theHeroTargetsTheNearestActorAndEnemiesFirst() throws Exception {
        Player hero = Host.play();
        // At the start the elder, sprite 10, is the target.
        assertEquals(10, hero.target.spriteId);
        // nearer to villager 11 than to the elder
        GameState.findActor(53).remove();
        hero.setPosition(100 << 8, 240 << 8);
        Host.frames(2);
        assertEquals(11, hero.target.spriteId);
        // walking east on row 5: the elder stays nearer, but once the charger is in view he wins
        hero = heroAt(200, 100);
        assertEquals(10, hero.target.spriteId);
        walk(hero, '6', 6);
        // After six frames east the charger, sprite 50, is the target while the elder is still
        // nearer, which the last assertion checks.
        assertEquals(50, hero.target.spriteId);
        Actor elder = GameState.findActor(10);
        assertTrue(GameState.distanceBetween(hero, elder) < GameState.distanceBetween(hero, hero.target));
    }

    @Test
    public void fiveNextToTheElderOpensHisBubbleAndAcceptsHisQuest() throws Exception {
        Player hero = Host.play();
        Actor elder = GameState.findActor(10);
        assertSame(elder, hero.target);
        assertNull(elder.bubble);
        // Actor 30's params[1] goes from 1 to 2 when the talk starts, and three frames later lines
        // holds its first line.
        assertEquals(1, GameState.findActor(30).params[1]);
        Host.press('5');
        assertNotNull(elder.bubble);
        assertEquals(2, GameState.findActor(30).params[1]);
        Host.frames(3);
        assertNotNull(GameState.lines[0]);
    }

    @Test
    public void theHeroPicksUpAThrownCrystalAndTheVillagersGift() throws Exception {
        Player hero = Host.play();
        GameState.findActor(54).remove();
        Actor crystal = GameState.findActor(24);
        // From (530, 420) the target is sprite 23; 5 makes crystal 24 fly out, and up to 30 frames
        // wait for it to rest in state 5.
        hero.setPosition(530 << 8, 420 << 8);
        Host.frames(2);
        assertEquals(23, hero.target.spriteId);
        Host.press('5');
        for (int i = 0; i < 30 && crystal.state != 5; i++) {
            Host.frames(1);
        }
        assertEquals(5, crystal.state);
        assertEquals(0, Player.statusBytes[5]);
        hero.setPosition(crystal.posX, crystal.posY - (10 << 8)); // clear of the wall below it
        Host.frames(1);
        // Touch alone takes it: statusBytes[5] becomes 1 and the crystal leaves the list.
        assertEquals(1, Player.statusBytes[5]);
        assertNull(GameState.findActor(24));

        // A second new game for villager 11, whose first queued action has kind 211; taking the
        // gift sets statusBytes[2] to 1 and removes the villager.
        hero = Host.play();
        GameState.findActor(53).remove();
        hero.setPosition(100 << 8, 250 << 8);
        Host.frames(2);
        assertEquals(11, hero.target.spriteId);
        assertEquals(211, hero.actionQueue[0].kind);
        Host.press('5');
        Host.frames(8);
        assertEquals(1, Player.statusBytes[2]);
        assertNull(GameState.findActor(11));
        // the elder offers only a talk: # does not repeat the pick-up on him
        hero.setPosition(130 << 8, 150 << 8);
        Host.frames(2);
        assertEquals(10, hero.target.spriteId);
        Host.press('#');
        Host.frames(8);
        assertNotNull(GameState.findActor(10));
    }

    @Test
    public void hashPullsTheThrownCrystalToTheHeroAndFiveThenTakesIt() throws Exception {
        Player hero = Host.play();
        for (int beast : new int[] {50, 53, 54}) {
            GameState.findActor(beast).remove();
        }
        Actor crystal = Host.openChest20(hero);
        // 60 pixels above the crystal it is the target, with kind 212 second in the action queue,
        // the slot the # checks here look at.
        hero.setPosition(crystal.posX, crystal.posY - (60 << 8));
        Host.frames(2);
        assertSame(crystal, hero.target);
        assertEquals(212, hero.actionQueue[1].kind);
        // # puts the crystal in state 6 at once while the hero stays in state 1; within eight
        // frames it is in state 7 within 50 of him, still not taken until 5 is pressed.
        Host.press('#');
        assertEquals(6, crystal.state);
        assertEquals(1, hero.state);
        Host.frames(8);
        assertEquals(7, crystal.state);
        assertTrue(GameState.distanceBetween(hero, crystal) < 50);
        assertEquals(0, Player.statusBytes[5]);
        Host.press('5');
        Host.frames(4);
        assertEquals(1, Player.statusBytes[5]);
        assertNull(GameState.findActor(21));
    }

    @Test
    public void hashStrikesAtTheHealingChestAndTheHeroWalksOn() throws Exception {
        Player hero = Host.play();
        GameState.findActor(53).remove();
        hero.setPosition(380 << 8, 360 << 8);
        Host.frames(2);
        Actor chest = GameState.findActor(25);
        assertSame(chest, hero.target);
        // The chest's second queued action has kind 202; # takes the hero through state 6 to 7,
        // and one frame later he is back in state 1 and free to walk.
        assertEquals(202, hero.actionQueue[1].kind);
        Host.press('#');
        assertEquals(7, hero.state); // through 6
        Host.frames(1);
        assertEquals(1, hero.state);
        assertEquals(1, chest.state);
        walk(hero, '4', 3);
        assertTrue(x(hero) < 380);
    }

    @Test
    public void aRemovedActorIsSweptFromTheListAfterTheNextFrame() throws Exception {
        Host.play();
        Actor villager = GameState.findActor(40);
        // findActor misses a removed actor at once, but it stays in the array until the next frame
        // sweeps it; after that the list has no null entries.
        villager.remove();
        assertNull(GameState.findActor(40));
        Host.frames(1);
        for (int i = 0; i < GameState.actorCount; i++) {
            assertNotNull(GameState.actors[i]);
            assertTrue(GameState.actors[i] != villager);
        }
        assertNotNull(GameState.findActor(10));
    }

    @Test
    public void frozenActorsDoNotUpdateUntilUnfrozen() throws Exception {
        Host.play();
        Actor spawner = GameState.findActor(80);
        // The spawner carries flag 32 and stays in state 0 for 30 frames; a frame after unfreeze
        // its state changes.
        assertTrue(spawner.hasFlag(32));
        Host.frames(30);
        assertEquals(0, spawner.state);
        spawner.unfreeze();
        Host.frames(1);
        assertTrue(spawner.state != 0);
    }

    @Test
    public void offScreenActorsUpdateOnlyWithFlagFour() throws Exception {
        Host.play();
        Actor beast = GameState.findActor(53);
        // (300, 400) is off screen for the starting camera even with a 60 margin; without flag 4
        // the beast stays put for 10 frames, and with it the beast moves.
        beast.setPosition(300 << 8, 400 << 8);
        beast.removeFlags(4);
        Host.frames(10);
        assertFalse(beast.isOnScreen(60, 60));
        assertEquals(300, x(beast));
        assertEquals(400, y(beast));
        beast.addFlags(4);
        Host.frames(10);
        assertTrue(x(beast) != 300 || y(beast) != 400);
    }

    @Test
    public void theHudDrawsTheHeroBarsAndTheFightTargetsBar() throws Exception {
        Player hero = Host.play();
        assertNotNull(hero.target);
        Image screen = Host.paint();
        // The hero's bars show red at (5, 5) and blue at (5, 13).
        assertEquals(0xD04040, pixel(screen, 5, 5));
        assertEquals(0x40A0D0, pixel(screen, 5, 13));
        hero.target = GameState.findActor(20);
        // With fightActive and enemyHealth set, the target's bar is drawn, filled at x 112 and
        // dark at x 200 on row 25; the finally puts both statics back, since every later test
        // would see them.
        Player.fightActive = true;
        Player.enemyHealth = 500;
        try {
            screen = Host.paint();
        } finally {
            Player.fightActive = false;
            Player.enemyHealth = -1;
        }
        assertEquals(0xE0A020, pixel(screen, 112, 25));
        assertEquals(0x202020, pixel(screen, 200, 25));
    }
}
