/*
 * Drives the game through Host's stepped frames and key presses to check fights and what follows
 * them: shot damage and blocking, charged shots, the hero's hurt and immune time, beast waves, the
 * ally's fire, death and the retry, and the exits, warp pad, door and healing chest. Each test
 * starts a new game with Host.play. Most then clear away the actors that would interfere with
 * remove, which also steps a frame. The hero is placed by setPosition in pixels shifted left by 8,
 * and the checks read actors and GameState back. All of this state is static and shared by every
 * test of the run, so the After method resets the switches a test may leave set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Fights, death and moving on, in area 0 (and area 1 for the level end). */
public class FightTest {

    /**
     * Runs after every test, pass or fail: invincible and heldKeys are static, so without this
     * reset a test that set them would carry them into the next one.
     */
    @After
    public void releaseKeysAndCheats() {
        GameState.invincible = false;
        GameState.heldKeys = 0;
    }

    @Test
    public void plainShotsBeatTheChargerWhoseChestThrowsOutTheCrystal() throws Exception {
        Player hero = Host.play();
        GameState.invincible = true; // the charger's charges must not end the fight first
        // Only the charger (50) is left of the actors that could take part; remove steps a frame
        // so the removals are swept first.
        remove(53, 95);
        Actor charger = GameState.findActor(50);
        // The charger's cooldown is read as its health, so each shot's damage is the drop in it
        // from one shot to the next.
        int health = charger.cooldown;
        int hits = 0;
        // At most 40 shots; the loop ends early once findActor(50) returns null, which it does as
        // soon as the charger is removed.
        for (int shot = 0; shot < 40 && GameState.findActor(50) != null; shot++) {
            // The hero is put back at the same spot before every shot, and two frames give
            // targeting time to settle on the charger, which assertSame checks.
            hero.setPosition(330 << 8, 100 << 8);
            Host.frames(2);
            assertSame(charger, hero.target);
            Host.press('5');
            boolean blocked = false;
            // Steps at least 12 frames, then as long as a hero shot is live, up to 40 in all;
            // blocked records whether the charger's animation id lay in 73..80 on any of those
            // frames.
            for (int f = 0; f < 40 && (f < 12 || shot(1) != null); f++) { // till the shot is over
                Host.frames(1);
                blocked |= charger.getAnimId() >= 73 && charger.getAnimId() < 81;
            }
            // Worked bounds: 50 less 10% is 45; 55 times 1.5 is 82.5, so 82 at most; a blocked
            // shot with two criticals reaches 55 x 1.5 x 1.5 = 123.75, so 123.
            int lost = health - charger.cooldown;
            // a shot takes 50 +-10%, x1.5 on a critical; a blocked one (0) turns back with its
            // damage as scaled and may meet the charger once more, with a second critical
            assertTrue("lost " + lost, lost == 0 || lost >= 45 && lost <= (blocked ? 123 : 82));
            // Only shots that took health count as hits.
            hits += lost > 0 ? 1 : 0;
            health = charger.cooldown;
        }
        assertTrue(health <= 0 && hits >= 3);
        assertTrue(Actor.isRemoved(charger));
        // Chest 51 appears exactly where the charger stood, already without flag 32, the flag the
        // spawner carries while frozen, and on screen, so it is the hero's next target.
        Actor chest = GameState.findActor(51);
        assertEquals(charger.posX, chest.posX);
        assertEquals(charger.posY, chest.posY);
        assertFalse(chest.hasFlag(32));
        assertTrue(chest.isOnScreen(0, 0));

        assertSame(chest, hero.target);
        // Opening the chest throws out crystal 52; it is either still lying there or already taken
        // by touch.
        Host.press('5');
        Host.frames(12);
        Actor crystal = GameState.findActor(52);
        if (crystal != null) { // else it landed on the hero, who took it on touch
            // The mask 16 | 32 fails the assertion if either flag is set on the crystal.
            assertFalse(crystal.hasFlag(16 | 32));
            assertSame(crystal, hero.target);
            Host.press('5');
            Host.frames(12);
        }
        // statusBytes[5] goes from 0 to 1 whichever way the crystal was taken.
        assertEquals(1, Player.statusBytes[5]);
    }

    @Test
    public void aShotMeetsABeastInTheFrameTheBeastIsMadeIn() throws Exception {
        Player hero = Host.play();
        // The charger, the spider and 95 are removed, so the shot has nothing to target and flies
        // ahead.
        remove(50, 53, 95);
        hero.setPosition(330 << 8, 100 << 8); // nothing to target: 5 shoots ahead
        Host.frames(2);
        Host.press('5');
        // Waits up to 20 frames until the hero is back in state 1 with his first shot still live,
        // so the next press starts a new action.
        for (int f = 0; f < 20 && (hero.state != 1 || shot(1) == null); f++) {
            Host.frames(1);
        }
        GameState.gameplay.keyPressed('5'); // a charge: the hero looks for no target meanwhile
        // State 26 is the one damageToTheSpider also asserts while 5 is held.
        for (int f = 0; f < 10 && hero.state != 26; f++) {
            Host.frames(1);
        }
        // The first live hero shot in list order is the one the beast is made on.
        Actor shot = shot(1);
        // a wave beast as the spawner makes it mid-frame, on the shot's way
        Actor beast = Actor.create(4, new short[] {4, 5002, (short) (shot.posX >> 8), (short) (shot.posY >> 8),
            0, -1, 0, 68, 20, -1, -1, 250, 17, -1, -1, 326});
        // A single frame is stepped before the release, so the drop in cooldown asserted below can
        // come only from the shot already in flight meeting the beast in the frame it was created.
        Host.frames(1);
        GameState.gameplay.keyReleased('5');
        assertTrue(beast.cooldown < 250);
    }

    @Test
    public void aChargedShotTakesMoreThanAnyPlainShot() throws Exception {
        // A plain shot must fall in 45..82 as against the charger; 25 frames of charge must give
        // at least 90, above the plain maximum of 82.
        int plain = damageToTheSpider(0);
        assertTrue("plain " + plain, plain >= 45 && plain <= 82);
        int charged = damageToTheSpider(25);
        assertTrue("charged " + charged, charged >= 90);
    }

    // The spider (50 health) never blocks, so 50 - its health is the whole damage of one shot.
    private static int damageToTheSpider(int chargeFrames) throws Exception {
        Player hero = Host.play();
        GameState.invincible = true; // a bite would break the charge
        remove(50, 95);
        Actor spider = GameState.findActor(53);
        // Two frames at this spot make the spider the target, as the next assertion checks.
        hero.setPosition(300 << 8, 270 << 8);
        Host.frames(2);
        assertSame(spider, hero.target);
        GameState.gameplay.keyPressed('5');
        // One frame for the press to register plus the charge frames; with 0 the key is released
        // after a single frame, which gives a plain shot.
        Host.frames(1 + chargeFrames);
        if (chargeFrames > 0) {
            assertEquals(26, hero.state); // still charging
        }
        GameState.gameplay.keyReleased('5');
        // Gathers every distinct hero shot seen over 20 frames, since a shot may be removed before
        // the end; the set counts each once.
        java.util.Set<Actor> shots = new java.util.HashSet<Actor>();
        for (int f = 0; f < 20; f++) {
            Host.frames(1);
            for (int i = 0; i < GameState.actorCount; i++) {
                if (GameState.actors[i].kind == 11 && GameState.actors[i].params[5] == 1) {
                    shots.add(GameState.actors[i]);
                }
            }
        }
        assertEquals(1, shots.size()); // a charged shot, too, is one shot
        // The spider's health may go below zero: a charged shot of 90 leaves it at -40, and 50 -
        // (-40) still gives the whole 90.
        return 50 - spider.cooldown;
    }

    @Test
    public void theWalkerTheTrapAndTheSpiderHurtTheHeroWhoIsThenImmuneForAWhile() throws Exception {
        // The hero starts at 1000, so these are the first hits of the walker (60), the trap (70)
        // and the spider (53), in the order the name gives.
        assertEquals(100, healthLostNextTo(60, 200, 210));
        assertEquals(150, healthLostNextTo(70, 240, 150));
        assertEquals(50, healthLostNextTo(53, 310, 250));
    }

    private static int healthLostNextTo(int enemy, int x, int y) throws Exception {
        Player hero = Host.play();
        remove(95);
        // Every other actor of the five listed is removed, so the first drop in health comes from
        // the one asked for.
        for (int other : new int[] {50, 53, 60, 70, 90}) {
            if (other != enemy) {
                remove(other); // nothing else may hurt him
            }
        }
        hero.setPosition(x << 8, y << 8);
        // Waits up to 40 frames for the first hit, seen as cooldown leaving 1000.
        for (int f = 0; f < 40 && hero.cooldown == 1000; f++) {
            Host.frames(1);
        }
        int health = hero.cooldown;
        // Twelve more frames beside the enemy must bring no further loss; that unchanged health is
        // the immune time.
        Host.frames(12);
        assertEquals("immune after the hit of " + enemy, health, hero.cooldown);
        return 1000 - health;
    }

    @Test
    public void theBridgeZoneReleasesAWaveOfBeastsAndAnotherFollowsItsDefeat() throws Exception {
        Player hero = Host.play();
        GameState.invincible = true; // the wait for the next wave is long
        Actor spawner = GameState.findActor(80);
        // The spawner starts frozen and wakes once the hero walks east from this spot into the
        // zone.
        assertTrue(spawner.hasFlag(32));
        hero.setPosition(455 << 8, 130 << 8);
        Host.hold('6', 4);
        assertFalse(spawner.hasFlag(32));
        assertNotNull(GameState.cinematic);
        // Up to 200 steps through the cinematic: each open dialog is answered with 5, otherwise
        // one frame is stepped.
        for (int i = 0; i < 200 && (GameState.cinematic != null || GameState.dialog != null); i++) {
            if (GameState.dialog != null) {
                Host.press('5');
            } else {
                Host.frames(1);
            }
        }
        assertNull(GameState.cinematic);
        assertTrue(beasts() > 0);
        // Removing every actor with sprite 5002 defeats the wave; one frame later none is counted.
        for (int i = 0; i < GameState.actorCount; i++) {
            if (GameState.actors[i].spriteId == 5002) {
                GameState.actors[i].remove();
            }
        }
        Host.frames(1);
        assertEquals(0, beasts());
        // The next wave must appear within 320 frames of the defeat.
        for (int f = 0; f < 320 && beasts() == 0; f++) {
            Host.frames(1);
        }
        assertTrue(beasts() > 0);
    }

    @Test
    public void theAllyShootsOnlyAtABeastTheHeroTargets() throws Exception {
        Player hero = Host.play();
        remove(53);
        // After 40 frames the target is a villager (kind 1) and the ally has not fired.
        Host.frames(40);
        assertEquals(1, hero.target.kind); // a villager: the ally holds fire
        assertNull(shot(2));
        hero.setPosition(330 << 8, 100 << 8);
        Actor charger = GameState.findActor(50);
        // Up to 80 frames for the charger to become the target and the ally to fire.
        for (int f = 0; f < 80 && shot(2) == null; f++) {
            Host.frames(1);
        }
        assertSame(charger, hero.target);
        Actor shot = shot(2);
        // Three frames later the ally's shot must be nearer the charger, so it flies at the hero's
        // target.
        int distance = GameState.distanceBetween(shot, charger);
        Host.frames(3);
        assertTrue(GameState.distanceBetween(shot, charger) < distance);
    }

    // A live shot of the hero (from 1) or of the ally (from 2).
    private static Actor shot(int from) {
        // Returns the first match in list order; actors removed but not yet swept from the list
        // are skipped.
        for (int i = 0; i < GameState.actorCount; i++) {
            Actor actor = GameState.actors[i];
            if (actor.kind == 11 && actor.params[5] == from && !Actor.isRemoved(actor)) {
                return actor;
            }
        }
        return null;
    }

    @Test
    public void atZeroHealthTheHeroDiesAndFiveRetriesTheAreaAsItWasEntered() throws Exception {
        Player hero = Host.play();
        remove(50); // the charger would come between
        Actor spider = GameState.findActor(53);
        // Killing the spider and taking the crystal change the area, so the retry can show both
        // undone.
        shootTheSpider(hero);
        Actor crystal = Host.openChest20(hero);
        hero.setPosition(crystal.posX, crystal.posY);
        Host.frames(1);
        assertEquals(1, Player.statusBytes[5]);
        // '*', '8', then 5 held for 10 frames put the crystal in hand, which selectedId 5
        // confirms.
        Host.press('*');
        Host.press('8');
        Host.hold('5', 10); // the crystal in hand
        assertEquals(5, GameState.selectedId);
        Actor.create(4, new short[] {4, 5002, 400, 100, 0, -1, 0, 68, 20, -1, -1, 250, 17, -1, -1, 326});
        Host.hold('4', 5);
        // With cooldown at 10 a hit of 500 leaves him below zero: a frame later he is in state 13,
        // and within 30 frames in state 14 with the game over.
        hero.cooldown = 10;
        hero.tryDamage(500, null);
        Host.frames(1);
        assertEquals(13, hero.state);
        for (int f = 0; f < 30 && GameState.state == GameState.PLAY; f++) {
            Host.frames(1);
        }
        assertEquals(14, hero.state);
        assertEquals(GameState.GAME_OVER, GameState.state);

        // 5 on the game-over screen retries: the area is rebuilt from its records, the 32 actors a
        // new game also has.
        Host.press('5');
        assertEquals(GameState.PLAY, GameState.state);
        assertEquals(32, GameState.actorCount); // the records alone: shots and beasts made since are gone
        // The same spider object is back, at its record's position and with health 50, not a new
        // actor.
        assertSame(spider, GameState.findActor(53));
        assertEquals(300 << 8, spider.posX);
        assertEquals(330 << 8, spider.posY);
        assertEquals(50, spider.cooldown);
        assertNotNull(spider.model);
        // The crystal taken after entry is not kept.
        assertEquals(0, Player.statusBytes[5]);
        assertEquals(-1, GameState.selectedId); // as he came in: nothing in hand
        assertEquals(60 << 8, GameState.player.posX);
        assertEquals(150 << 8, GameState.player.posY);
        assertEquals(1000, GameState.player.cooldown);
        // One frame remakes the elder's marker and puts it in the live list.
        Host.frames(1);
        Actor marker = GameState.findActor(10).marker; // the elder's marker shows again
        assertNotNull(marker);
        assertTrue(java.util.Arrays.asList(GameState.actors).subList(0, GameState.actorCount).contains(marker));
        // The retry brought the charger back, so it is removed again; the chest then throws out
        // the same crystal object as before.
        remove(50);
        shootTheSpider(GameState.player); // it fights again, and the chest opens again
        assertSame(crystal, Host.openChest20(GameState.player));
    }

    private static void shootTheSpider(Player hero) {
        Actor spider = GameState.findActor(53);
        hero.setPosition(300 << 8, 270 << 8);
        // Up to 10 shots, 15 frames apart, until the spider is removed.
        for (int shot = 0; shot < 10 && !Actor.isRemoved(spider); shot++) {
            Host.press('5');
            Host.frames(15);
        }
        assertTrue(Actor.isRemoved(spider));
    }

    @Test
    public void theOpenedExitLeadsThroughTheAreaScreenToWaypoint200OfArea1() throws Exception {
        Player hero = Host.play();
        Actor exit = GameState.findActor(41);
        // Walking east from here meets exit 41; while it is closed the state stays PLAY.
        hero.setPosition(585 << 8, 440 << 8);
        Host.hold('6', 4);
        assertEquals(GameState.PLAY, GameState.state); // closed: nothing happens
        // Unfreezing the exit and clearing its flag 16 opens it.
        exit.unfreeze();
        exit.removeFlags(16);
        // Health 700 is set to check that it carries into area 1.
        hero.cooldown = 700;
        hero.setPosition(585 << 8, 440 << 8);
        Host.hold('6', 2);
        assertEquals(GameState.AREA, GameState.state);
        // 25 frames cover the AREA screen before play resumes in area 1 at waypoint 200.
        Host.frames(25);
        assertEquals(GameState.PLAY, GameState.state);
        assertEquals(1, GameState.areaIndex);
        Position entry = GameState.findWaypoint(200);
        assertEquals(entry.posX, GameState.player.posX);
        assertEquals(entry.posY, GameState.player.posY);
        assertEquals(700, GameState.player.cooldown);
    }

    @Test
    public void theShrineZoneOfArea1EndsTheLevelAndBackGoesToTheMenu() throws Exception {
        Host.play();
        // Area 1 is loaded straight at waypoint 200 instead of walking there.
        GameState.loadArea(1, 200);
        Player hero = GameState.player;
        hero.setPosition(395 << 8, 80 << 8);
        Host.frames(1);
        assertEquals(GameState.PLAY, GameState.state);
        Host.hold('6', 4);
        // The shrine zone shows text with subState 1, and the key code -7 then leads to MENU.
        assertEquals(GameState.TEXT, GameState.state);
        assertEquals(1, GameState.subState);
        Host.press(-7);
        assertEquals(GameState.MENU, GameState.state);
    }

    @Test
    public void theWarpPadFadesTheScreenAndPutsTheHeroAtItsMarker() throws Exception {
        Player hero = Host.play();
        hero.setPosition(530 << 8, 60 << 8);
        // Two frames onto the pad start a fade whose alpha then rises each frame.
        Host.hold('6', 2);
        int fade = GameState.fadeAlpha;
        assertTrue(fade > 0);
        Host.frames(1);
        assertTrue(GameState.fadeAlpha > fade);
        // Within ten more frames the hero stands on marker 43, the fade is back at 0 and he is in
        // state 1.
        Host.frames(10);
        Actor marker = GameState.findActor(43);
        assertEquals(marker.posX, hero.posX);
        assertEquals(marker.posY, hero.posY);
        assertEquals(0, GameState.fadeAlpha);
        assertEquals(1, hero.state);
    }

    // Beast 54 walks its waypoints while it cannot see the hero, and turns on him once it can.
    @Test
    public void theGuardBeastPatrolsUntilItSpotsTheHero() throws Exception {
        Player hero = Host.play();
        remove(50, 53);
        Actor beast = GameState.findActor(54);
        hero.setPosition(460 << 8, 250 << 8); // behind the wall, 100 from it
        Host.frames(20);
        // After 20 frames the beast is still in state 21 and has moved off (560, 250).
        assertEquals(21, beast.state);
        assertTrue(beast.posX != 560 << 8 || beast.posY != 250 << 8);
        hero.setPosition(beast.posX, beast.posY - (60 << 8)); // in its strip, in plain sight
        Host.frames(2);
        // Two frames in plain sight are enough to take it out of state 21.
        assertTrue(beast.state != 21);
    }

    @Test
    public void theDoorOpensForTheHeroInItsSensorAndPushesHimOutOfItsBody() throws Exception {
        Player hero = Host.play();
        Actor door = GameState.findActor(96);
        // The door's animation id is 0 at rest, 3 two frames after the hero enters its sensor, 2
        // five frames later, and 0 again five frames after he leaves.
        assertEquals(0, door.getAnimId());
        hero.setPosition(135 << 8, 230 << 8);
        Host.frames(2);
        assertEquals(3, door.getAnimId());
        // Placed at (135, 230), the hero has been pushed out of the door's hit box by then.
        assertFalse(GameState.rectsOverlap(hero.hitBox, door.hitBox));
        Host.frames(5);
        assertEquals(2, door.getAnimId());
        hero.setPosition(60 << 8, 150 << 8);
        Host.frames(5);
        assertEquals(0, door.getAnimId());
    }

    @Test
    public void theHealingChestGivesBackAFifthOfTheHealthUpToTheMaximum() throws Exception {
        // A fifth of the 1000 maximum is 200: 500 becomes 700, while 900 would become 1100 and is
        // capped at 1000.
        assertEquals(700, healthAfterTheHealingChest(500));
        assertEquals(1000, healthAfterTheHealingChest(900));
    }

    private static int healthAfterTheHealingChest(int health) throws Exception {
        Player hero = Host.play();
        remove(53, 95);
        hero.cooldown = health;
        // From here chest 25 is the target; 10 frames after 5 the health is read.
        hero.setPosition(380 << 8, 360 << 8);
        Host.frames(2);
        assertSame(GameState.findActor(25), hero.target);
        Host.press('5');
        Host.frames(10);
        return hero.cooldown;
    }

    /**
     * Each id must still be in the list: findActor returns null otherwise and the remove call
     * throws. The frame after sweeps the removed actors away.
     */
    private static void remove(int... ids) {
        for (int id : ids) {
            GameState.findActor(id).remove();
        }
        Host.frames(1);
    }

    /**
     * Counts live actors with sprite 5002, the sprite the created beasts use; removed ones still
     * awaiting the sweep are skipped.
     */
    private static int beasts() {
        int count = 0;
        for (int i = 0; i < GameState.actorCount; i++) {
            if (GameState.actors[i].spriteId == 5002 && !Actor.isRemoved(GameState.actors[i])) {
                count++;
            }
        }
        return count;
    }
}
