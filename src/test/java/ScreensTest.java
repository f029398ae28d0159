/*
 * Drives the game's screens the way a player would, by key presses, taps, held keys and finger
 * drags through Host, then checks GameState.state and the flags each screen sets. show puts a
 * chosen screen up from a known start by clearing any open question, any cinematic and the sound
 * flag. tapMenuRow and BACK_X/BACK_Y hold the touch coordinates of the main menu rows and the back
 * button. Tests share GameState's static fields, so each one begins through show, Host.start or
 * Host.play. The full-screen button checked for the dead hero spans 320 by 240, and all the tap
 * coordinates here fall within that size.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The screens, their keys and their touch layout, stepped frame by frame. */
public class ScreensTest {
    /**
     * The point 30,210 is the centre of that 60 by 60 button.
     */
    private static final int BACK_X = 30, BACK_Y = 210; // the -7 button at 0,180,60,60

    // A screen shown afresh, with no question up and no cinematic left from another game.
    private static void show(int state) throws Exception {
        Host.start();
        GameState.setState(0); // no screen: a frame drops the keys other tests left pending
        Host.frames(1);
        // These are cleared after the blank frame so nothing left by the previous test reaches the
        // new screen, and sound starts off so tests can check it being switched on.
        GameState.dialogActive = false;
        GameState.cinematic = null;
        GameState.soundOn = false;
        GameState.setState(state);
        // Two frames let the new screen set itself up before the test sends input.
        Host.frames(2);
    }

    // The middle of main menu row n: rows start at y 76 every 28 pixels and overlap by 9.
    private static void tapMenuRow(int row) {
        // For row 2 this taps y 152, and for row 4 y 208.
        Host.tap(160, 96 + 28 * row);
    }

    private static void dieAndWait(Player hero) {
        hero.cooldown = 10;
        // The damage is large enough to kill the hero with full health, which stays under 1000.
        hero.tryDamage(500, null);
        // Capped at 300 frames so a game that never reaches game over fails the caller's assertion
        // instead of hanging.
        for (int i = 0; i < 300 && GameState.state != GameState.GAME_OVER; i++) {
            Host.frames(1);
        }
    }

    @Test
    public void anyKeyOnTheTitleAsksForSoundAndTheAnswerOpensTheMenu() throws Exception {
        show(GameState.TITLE);
        // Any key, not only '5', opens the sound question.
        Host.press('3');
        assertTrue(GameState.dialogActive);
        Host.tap(160, 140); // row 0: yes
        assertTrue(GameState.soundOn);
        assertEquals(GameState.MENU, GameState.state);

        show(GameState.TITLE);
        Host.tap(160, 120); // the whole title is one '5' button
        assertTrue(GameState.dialogActive);
        Host.tap(160, 190); // row 1: no
        assertFalse(GameState.soundOn);
        assertEquals(GameState.MENU, GameState.state);

        show(GameState.TITLE);
        // Sound starts on here so that choosing no is seen to switch it off.
        GameState.soundOn = true;
        // '5' opens the question with yes chosen, '8' moves the choice down to no, and '5'
        // confirms it.
        Host.press('5');
        Host.press('8'); // moves from yes to no
        Host.press('5');
        assertFalse(GameState.soundOn);
        assertEquals(GameState.MENU, GameState.state);
    }

    @Test
    public void aTapOnAMenuRowOpensItAndTheBackButtonReturns() throws Exception {
        show(GameState.MENU);
        tapMenuRow(1);
        assertEquals(GameState.OPTIONS, GameState.state);
        // Each tap on the sound row toggles it.
        Host.tap(160, 112); // the sound row
        assertTrue(GameState.soundOn);
        Host.tap(160, 112);
        assertFalse(GameState.soundOn);
        Host.tap(BACK_X, BACK_Y);
        assertEquals(GameState.MENU, GameState.state);
    }

    @Test
    public void aNewGamePassesDifficultyIntroAndOverviewIntoPlay() throws Exception {
        show(GameState.MENU);
        // These two flags make the intro text follow the difficulty choice.
        GameState.firstRun = true;
        GameState.introShown = false;
        tapMenuRow(0);
        assertEquals(GameState.DIFFICULTY, GameState.state);
        Host.tap(160, 174); // third row: hard
        // displayScale holds the chosen row: hard is 2 and easy 0.
        assertEquals(2, GameState.displayScale);
        assertEquals(GameState.TEXT, GameState.state);
        // The -7 key leaves the intro text for the overview.
        Host.press(-7);
        assertEquals(GameState.OVERVIEW, GameState.state);
        Host.press('5');
        assertEquals(GameState.PLAY, GameState.state);

        show(GameState.MENU); // the intro is shown once
        tapMenuRow(0);
        Host.tap(160, 92); // first row: easy
        // With the intro already shown, choosing a difficulty goes straight to the overview.
        assertEquals(0, GameState.displayScale);
        assertEquals(GameState.OVERVIEW, GameState.state);
    }

    @Test
    public void helpAndAboutReturnToTheMenuWithBack() throws Exception {
        show(GameState.MENU);
        tapMenuRow(2);
        assertEquals(GameState.HELP, GameState.state);
        Host.tap(BACK_X, BACK_Y);
        assertEquals(GameState.MENU, GameState.state);
        tapMenuRow(3);
        assertEquals(GameState.ABOUT, GameState.state);
        Host.tap(BACK_X, BACK_Y);
        assertEquals(GameState.MENU, GameState.state);
    }

    @Test
    public void pauseResumesOrQuitsThroughTheQuestion() throws Exception {
        Host.play();
        Host.tap(290, 30); // the -6 button
        assertEquals(GameState.PAUSE, GameState.state);
        Host.tap(160, 39); // Resume
        assertEquals(GameState.PLAY, GameState.state);
        // The -6 key opens the same pause menu as its on-screen button.
        Host.press(-6);
        Host.tap(160, 203); // Quit
        assertEquals(GameState.CONFIRM, GameState.state);
        Host.tap(160, 125); // Yes
        assertEquals(GameState.MENU, GameState.state);
    }

    @Test
    public void theHostPausingPlayShowsThePauseMenuAndStartingRunsTheLoopAgain() throws Exception {
        Host.play();
        // The host pausing during play switches to the pause screen.
        Launcher.midlet.pauseApp();
        assertEquals(GameState.PAUSE, GameState.state);
        int before = GameState.frameCount;
        Launcher.midlet.startApp();
        // The sleeps give the loop started by startApp real time to run frames; destroy is called
        // before the frame counter is read.
        Thread.sleep(300);
        GameState.destroy();
        Thread.sleep(200);
        assertTrue(GameState.frameCount > before);
        // Starting again runs frames but leaves the pause screen up until the player resumes.
        assertEquals(GameState.PAUSE, GameState.state);
        Host.press('5'); // Resume
        assertEquals(GameState.PLAY, GameState.state);
    }

    @Test
    public void sixOnGameOverGoesToTheMenu() throws Exception {
        dieAndWait(Host.play());
        assertEquals(GameState.GAME_OVER, GameState.state);
        Host.tap(160, 170); // the "Main menu (6)" row sends '6' after its delay
        // The row sends its key only after a delay, so five frames pass before the state is
        // checked.
        Host.frames(5);
        assertEquals(GameState.MENU, GameState.state);
    }

    @Test
    public void theItemListTakesAHeldItemInHand() throws Exception {
        Host.play();
        // Items 2 and 5 become held; the list opens on item 2, and '8' and '2' jump between held
        // items, skipping the empty ones between them.
        Player.statusBytes[2] = 2;
        Player.statusBytes[5] = 1;
        Host.press('*');
        assertEquals(GameState.ITEMS, GameState.state);
        assertEquals(2, GameState.selectedIndex);
        Host.press('8');
        assertEquals(5, GameState.selectedIndex);
        Host.press('2');
        assertEquals(2, GameState.selectedIndex);
        Host.press('8');
        // Holding '5' for ten frames takes the selected item in hand and returns to play.
        Host.hold('5', 10);
        assertEquals(5, GameState.selectedId);
        assertEquals(GameState.PLAY, GameState.state);

        Host.press('*'); // a tap on a row sends its key after the hold delay
        // Press and release happen in separate frames, as a real tap does.
        GameState.gameplay.pointerPressed(160, 120);
        Host.frames(1);
        GameState.gameplay.pointerReleased(160, 120);
        Host.frames(1);
        assertTrue(GameState.screen.isHoldActive());
        // Six frames later the list is still open: the tap's delayed key does not take an item.
        Host.frames(6);
        assertEquals(GameState.ITEMS, GameState.state);
        GameState.gameplay.pointerPressed(160, 120); // or the finger held on a row
        // Keeping the finger down for ten frames on the row at y 120 takes item 2 in hand.
        Host.frames(10);
        GameState.gameplay.pointerReleased(160, 120);
        Host.frames(1);
        assertEquals(2, GameState.selectedId);
        assertEquals(GameState.PLAY, GameState.state);
    }

    @Test
    public void theItemListWithNothingHeldShowsNoneAndBackLeaves() throws Exception {
        Host.play();
        Host.press('*');
        assertEquals(GameState.ITEMS, GameState.state);
        // With nothing held no row is selected, and holding '5' takes nothing.
        assertEquals(-1, GameState.selectedIndex);
        Host.hold('5', 10);
        assertEquals(-1, GameState.selectedId);
        Host.tap(BACK_X, BACK_Y);
        assertEquals(GameState.PLAY, GameState.state);
    }

    // In the headless host notifyDestroyed drops the MIDlet's context (Display.getDisplay(midlet)
    // fails after it) and leaves the JVM running; the game keeps the Display it got at start, so
    // the tests after this one still run.
    @Test
    public void exitAsksFirstNoKeepsTheMenuAndYesEndsTheMidlet() throws Exception {
        show(GameState.MENU);
        tapMenuRow(4);
        assertTrue(GameState.dialogActive);
        Host.tap(160, 167); // row 1 (y 151 to 183): no
        assertFalse(GameState.dialogActive);
        assertEquals(GameState.MENU, GameState.state);
        // The MIDlet's context exists after no and is gone after yes.
        assertNotNull(MIDletBridge.getMIDletContext(Launcher.midlet));
        tapMenuRow(4);
        Host.tap(160, 116); // row 0: yes
        assertNull(MIDletBridge.getMIDletContext(Launcher.midlet));
    }

    @Test
    public void keyCodesBecomeBitMasksAndClearKeyConsumesThem() throws Exception {
        show(GameState.HELP); // reacts to -7 alone
        GameState.gameplay.keyPressed('5');
        // 16416 is 16384 + 32; the FIRE check below reads bit 32 alone.
        assertTrue(GameState.isKeyDown(16416));
        GameState.gameplay.keyReleased('5');
        assertFalse(GameState.isKeyDown(16416));
        int fire = GameState.gameplay.getKeyCode(Canvas.FIRE);
        GameState.gameplay.keyPressed(fire);
        Host.frames(1);
        assertTrue(GameState.isKeyPressed(32)); // '5' went up before the frame, yet counts
        assertTrue(GameState.isKeyDown(GameState.KEY_FIRE));
        // clearKey drops both the pressed and the down state for the mask.
        GameState.clearKey(16416);
        assertFalse(GameState.isKeyPressed(16416));
        assertFalse(GameState.isKeyDown(16416));
        // FIRE is released so no later test starts with it down.
        GameState.gameplay.keyReleased(fire);
    }

    @Test
    public void aRowOnlyOpensWhenTheFingerLiftsOnIt() throws Exception {
        show(GameState.MENU);
        // Pressed on Options but lifted on About, so neither row opens.
        GameState.gameplay.pointerPressed(160, 124); // Options
        Host.frames(1);
        GameState.gameplay.pointerReleased(160, 180); // About
        Host.frames(6);
        assertEquals(GameState.MENU, GameState.state);
    }

    @Test
    public void theDeadHeroGetsAFullScreenConfirmButton() throws Exception {
        Player hero = Host.play();
        hero.cooldown = 10;
        hero.tryDamage(500, null);
        Host.frames(1);
        // One frame after a fatal hit the state is still PLAY while the death plays out.
        assertEquals(GameState.PLAY, GameState.state);
        int[] b = GameState.screen.buttons[5];
        // Button 5 covers the whole 320 by 240 screen and sends '5'; its sixth field is positive
        // as well.
        assertArrayEquals(new int[] {0, 0, 320, 240, '5'}, new int[] {b[0], b[1], b[2], b[3], b[4]});
        assertTrue(b[5] > 0);
    }

    @Test
    public void theStatusAndObjectivesPagesShowTheHeroAndTheStory() throws Exception {
        Player hero = Host.play();
        // A 20 point hit gives health 980 and damage taken 20 on the status page.
        hero.tryDamage(20, null);
        hero.stamina = 500;
        GameState.defeatedCount = 2;
        Host.press(-6);
        // Pause menu, then its Status row, then the status page in the page list.
        Host.tap(160, 121); // Status
        Host.tap(160, 78); // the status page
        assertEquals(GameState.PAGES, GameState.state);
        assertEquals(1, GameState.page);
        String[] rows = GameState.pageLines();
        assertEquals("Health 980/1000", rows[0]);
        assertEquals("Stamina 500/2000", rows[1]);
        assertEquals("Defeated 2", rows[2]);
        assertEquals("Damage taken 20", rows[3]);
        Host.tap(160, 228); // the bottom middle button, '4': the page list
        Host.tap(160, 112); // the objectives page
        // With no quest taken the objectives page shows a single None row.
        assertArrayEquals(new String[] {"None"}, GameState.pageLines());

        hero = Host.play();
        hero.setPosition(130 << 8, 150 << 8); // the elder gives the crystal quest
        Host.frames(2);
        // '5' beside the elder takes his quest, after which the objectives list the crystal count
        // and the quest line.
        Host.press('5');
        Host.frames(1);
        Host.press(-6);
        Host.tap(160, 121);
        Host.tap(160, 112);
        assertArrayEquals(new String[] {"Crystals 0/3", "Quest: bring 3 crystals"}, GameState.pageLines());
    }

    @Test
    public void zeroShowsTheOverviewAndATapGoesOnPlaying() throws Exception {
        Player hero = Host.play();
        Host.press('0');
        assertEquals(GameState.OVERVIEW, GameState.state);
        int x = hero.posX;
        // While the overview is up, holding right does not move the hero; after the tap the same
        // hold does.
        Host.hold('6', 5);
        assertEquals(x, hero.posX);
        Host.tap(160, 120);
        assertEquals(GameState.PLAY, GameState.state);
        Host.hold('6', 5);
        assertTrue(hero.posX > x);
    }

    @Test
    public void optionsFromThePauseMenuGoBackToIt() throws Exception {
        Host.play();
        Host.press(-6);
        Host.tap(160, 162); // Options
        assertEquals(GameState.OPTIONS, GameState.state);
        Host.tap(BACK_X, BACK_Y);
        assertEquals(GameState.PAUSE, GameState.state);
    }

    @Test
    public void skipSceneInThePauseMenuEndsTheCinematicAndPlayGoesOn() throws Exception {
        Player hero = Host.play();
        hero.setPosition(130 << 8, 150 << 8); // the elder's quest, done: its cinematic starts
        Host.frames(2);
        Host.press('5');
        // Three of item 5, the crystals the quest asks for, complete it on the following frames.
        Player.statusBytes[5] = 3;
        Host.frames(3);
        assertNotNull(GameState.cinematic);
        Host.press(-6);
        Host.tap(160, 116); // Skip scene
        assertNull(GameState.cinematic);
        assertEquals(620, GameState.findActor(40).posX >> 8); // the guard where the scene leaves him
        assertEquals(GameState.PLAY, GameState.state);
        int x = hero.posX;
        Host.hold('6', 5);
        assertTrue(hero.posX > x);
    }

    @Test
    public void thePadWalksTheHeroWhereTheFingerIsAndStopsWhenItLifts() throws Exception {
        Player hero = Host.play();
        int x = hero.posX;
        int y = hero.posY;
        GameState.gameplay.pointerPressed(110, 177); // right of the pad's centre at 63,177
        Host.frames(5);
        // Dragging right of the pad walks right without vertical movement.
        assertTrue(hero.posX > x);
        assertEquals(y, hero.posY);
        GameState.gameplay.pointerDragged(63, 130); // above it
        Host.frames(5);
        assertTrue(hero.posY < y);
        GameState.gameplay.pointerDragged(63, 177); // the dead centre, then above it again
        Host.frames(3);
        // y is sampled again after the stop at the centre, so the later climb is measured from
        // there.
        y = hero.posY;
        GameState.gameplay.pointerDragged(63, 130);
        Host.frames(5);
        assertTrue(hero.posY < y);
        GameState.gameplay.pointerReleased(63, 130);
        // Three frames let the hero stop after the finger lifts; the next five must not move him.
        Host.frames(3);
        x = hero.posX;
        y = hero.posY;
        Host.frames(5);
        assertEquals(x, hero.posX);
        assertEquals(y, hero.posY);
        GameState.gameplay.pointerPressed(110, 177); // held while the pause menu opens
        Host.frames(3);
        Host.press(-6);
        GameState.gameplay.pointerReleased(110, 177);
        Host.tap(160, 39); // Resume
        x = hero.posX;
        Host.frames(5);
        // A finger released while the pause menu was open must not keep walking the hero once play
        // resumes.
        assertEquals(x, hero.posX);
    }

    @Test
    public void theIntroScrollsToItsEndAndGoesOnByItself() throws Exception {
        show(GameState.MENU);
        GameState.firstRun = true;
        GameState.introShown = false;
        tapMenuRow(0);
        Host.tap(160, 133); // second row: normal
        assertEquals(GameState.TEXT, GameState.state);
        // The text scrolls upward, so textScrollY falls every frame.
        int y = GameState.textScrollY;
        Host.frames(1);
        assertTrue(GameState.textScrollY < y);
        // Capped at 1000 frames so a scroll that never ends fails instead of hanging.
        for (int i = 0; i < 1000 && GameState.state == GameState.TEXT; i++) {
            Host.frames(1);
        }
        assertTrue(GameState.textScrollY + GameState.lineHeights[0] * GameState.lineCount < 0); // off the top
        assertEquals(GameState.OVERVIEW, GameState.state);
    }
}
