import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The screens, their keys and their touch layout, stepped frame by frame. */
public class ScreensTest {
    private static final int BACK_X = 30, BACK_Y = 210; // the -7 button at 0,180,60,60

    // A screen shown afresh, with no question up and no cinematic left from another game.
    private static void show(int state) throws Exception {
        Host.start();
        GameState.setState(0); // no screen: a frame drops the keys other tests left pending
        Host.frames(1);
        GameState.dialogActive = false;
        GameState.cinematic = null;
        GameState.soundOn = false;
        GameState.setState(state);
        Host.frames(2);
    }

    // The middle of main menu row n: rows start at y 76 every 28 pixels and overlap by 9.
    private static void tapMenuRow(int row) {
        Host.tap(160, 96 + 28 * row);
    }

    private static void dieAndWait(Player hero) {
        hero.cooldown = 10;
        hero.tryDamage(500, null);
        for (int i = 0; i < 300 && GameState.state != GameState.GAME_OVER; i++) {
            Host.frames(1);
        }
    }

    @Test
    public void anyKeyOnTheTitleAsksForSoundAndTheAnswerOpensTheMenu() throws Exception {
        show(GameState.TITLE);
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
        GameState.soundOn = true;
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
        GameState.firstRun = true;
        GameState.introShown = false;
        tapMenuRow(0);
        assertEquals(GameState.DIFFICULTY, GameState.state);
        Host.tap(160, 174); // third row: hard
        assertEquals(2, GameState.displayScale);
        assertEquals(GameState.TEXT, GameState.state);
        Host.press(-7);
        assertEquals(GameState.OVERVIEW, GameState.state);
        Host.press('5');
        assertEquals(GameState.PLAY, GameState.state);

        show(GameState.MENU); // the intro is shown once
        tapMenuRow(0);
        Host.tap(160, 92); // first row: easy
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
        Host.press(-6);
        Host.tap(160, 203); // Quit
        assertEquals(GameState.CONFIRM, GameState.state);
        Host.tap(160, 125); // Yes
        assertEquals(GameState.MENU, GameState.state);
    }

    @Test
    public void theHostPausingPlayShowsThePauseMenuAndStartingRunsTheLoopAgain() throws Exception {
        Host.play();
        Launcher.midlet.pauseApp();
        assertEquals(GameState.PAUSE, GameState.state);
        int before = GameState.frameCount;
        Launcher.midlet.startApp();
        Thread.sleep(300);
        GameState.destroy();
        Thread.sleep(200);
        assertTrue(GameState.frameCount > before);
        assertEquals(GameState.PAUSE, GameState.state);
        Host.press('5'); // Resume
        assertEquals(GameState.PLAY, GameState.state);
    }

    @Test
    public void gameOverRetriesTheAreaOrGoesToTheMenu() throws Exception {
        Player hero = Host.play();
        dieAndWait(hero);
        assertEquals(GameState.GAME_OVER, GameState.state);
        Host.press('5');
        assertEquals(GameState.PLAY, GameState.state);
        assertEquals(GameState.player.getMaxHealth(), GameState.player.cooldown);
        dieAndWait(GameState.player);
        Host.tap(160, 170); // the "Main menu (6)" row sends '6' after its delay
        Host.frames(5);
        assertEquals(GameState.MENU, GameState.state);
    }

    @Test
    public void theItemListTakesAHeldItemInHand() throws Exception {
        Host.play();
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
        Host.hold('5', 10);
        assertEquals(5, GameState.selectedId);
        assertEquals(GameState.PLAY, GameState.state);

        Host.press('*'); // or the finger held on a row
        GameState.gameplay.pointerPressed(160, 120);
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
        assertEquals(-1, GameState.selectedIndex);
        Host.hold('5', 10);
        assertEquals(-1, GameState.selectedId);
        Host.tap(BACK_X, BACK_Y);
        assertEquals(GameState.PLAY, GameState.state);
    }

    // Yes is left out: notifyDestroyed tears down the emulator's MIDlet context that all tests share.
    @Test
    public void exitAsksFirstAndNoKeepsTheMenu() throws Exception {
        show(GameState.MENU);
        tapMenuRow(4);
        assertTrue(GameState.dialogActive);
        Host.tap(160, 167); // row 1 (y 151 to 183): no
        assertFalse(GameState.dialogActive);
        assertEquals(GameState.MENU, GameState.state);
    }

    @Test
    public void keyCodesBecomeBitMasksAndClearKeyConsumesThem() throws Exception {
        show(GameState.HELP); // reacts to -7 alone
        GameState.gameplay.keyPressed('5');
        assertTrue(GameState.isKeyDown(16416));
        GameState.gameplay.keyReleased('5');
        assertFalse(GameState.isKeyDown(16416));
        int fire = GameState.gameplay.getKeyCode(Canvas.FIRE);
        GameState.gameplay.keyPressed(fire);
        Host.frames(1);
        assertTrue(GameState.isKeyPressed(32)); // '5' went up before the frame, yet counts
        assertTrue(GameState.isKeyDown(GameState.KEY_FIRE));
        GameState.clearKey(16416);
        assertFalse(GameState.isKeyPressed(16416));
        assertFalse(GameState.isKeyDown(16416));
        GameState.gameplay.keyReleased(fire);
    }

    @Test
    public void aRowOnlyOpensWhenTheFingerLiftsOnIt() throws Exception {
        show(GameState.MENU);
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
        assertEquals(GameState.PLAY, GameState.state);
        int[] b = GameState.screen.buttons[5];
        assertArrayEquals(new int[] {0, 0, 320, 240, '5'}, new int[] {b[0], b[1], b[2], b[3], b[4]});
        assertTrue(b[5] > 0);
    }
}
