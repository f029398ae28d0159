/*
 * Drives the story system through Host and checks what it leaves behind: scripted zones and
 * triggers, the crystal quest, dialog paging, cinematics and the encoded story blocks. Results are
 * read from GameState's story, line and state fields, from Player.statusBytes and from actor
 * params and flags. field reads DialogBox's private fields by reflection so the dialog's paging
 * can be followed step by step. questDone sets up the elder's quest already fulfilled, and several
 * tests start from it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class StoryTest {
    private static Object field(Object box, String name) throws Exception {
        Field f = DialogBox.class.getDeclaredField(name);
        // Private fields become readable, and primitives come back boxed, hence the Integer and
        // Boolean checks below.
        f.setAccessible(true);
        return f.get(box);
    }

    // The elder's quest: talked to, then the three crystals come back.
    private static Player questDone() throws Exception {
        Player hero = Host.play();
        // Position is 8.8 fixed point, beside the elder; two frames settle the hero before '5'
        // talks to him.
        hero.setPosition(130 << 8, 150 << 8);
        Host.frames(2);
        Host.press('5');
        Player.statusBytes[5] = 3;
        // Three frames let the completed quest's consequences start, including its cinematic.
        Host.frames(3);
        return hero;
    }

    @Test
    public void walkingIntoTheScriptZoneStartsTheGuardsStory() throws Exception {
        Player hero = Host.play();
        hero.setPosition(380 << 8, 170 << 8);
        Host.frames(2);
        Host.hold('6', 5);
        assertEquals(1, GameState.stories.size());
        assertNull(GameState.findActor(120));
        assertEquals(2, GameState.findActor(31).params[1]);
        assertEquals(GameState.getString(550), GameState.lines[4]);

        // Item 2 held and in hand: the story takes it, ends, moves actor 31's param to 3 and opens
        // a scene.
        Player.statusBytes[2] = 1;
        GameState.selectedId = 2;
        Host.frames(3);
        assertEquals(0, GameState.stories.size());
        assertEquals(3, GameState.findActor(31).params[1]);
        assertEquals(0, Player.statusBytes[2]);
        assertEquals(GameState.SCENE, GameState.state);
    }

    // The guard's greeting, woken in the wall's gap, waits until a running script has ended.
    @Test
    public void theGapsTriggerWaitsForTheScriptThatRuns() throws Exception {
        Player hero = Host.play();
        GameState.pendingScript = 3; // the shrine door's script, as a script zone starts it
        Host.frames(1);
        hero.setPosition(490 << 8, 130 << 8); // zone 98 wakes trigger 99
        Host.frames(12);
        Actor trigger = GameState.findActor(99);
        // The trigger stays at state 0 while the door's text is open, then moves on once it
        // closes.
        assertEquals(0, trigger.state);
        Host.press('5'); // closes the door's text
        Host.frames(6);
        assertEquals(1, trigger.state);
    }

    @Test
    public void theObjectiveLineCountsTheCrystalsAsTheyArePickedUp() throws Exception {
        Player hero = Host.play();
        hero.setPosition(130 << 8, 150 << 8);
        Host.frames(2);
        Host.press('5');
        Host.frames(1);
        // Talking to the elder sets param 1 of actor 30 to 2 and the objective line to the crystal
        // count.
        assertEquals(2, GameState.findActor(30).params[1]);
        assertEquals("Crystals 0/3", GameState.lines[0]);
        GameState.pickUpItem(5);
        // The line updates on the next frame after each pickup.
        Host.frames(1);
        assertEquals("Crystals 1/3", GameState.lines[0]);
        assertEquals(0, Player.statusBytes[6]);
        GameState.pickUpItem(5);
        GameState.pickUpItem(5);
        Host.frames(2);
        // Only the third crystal sets status byte 6 and moves the elder's param to 3.
        assertEquals(1, Player.statusBytes[6]);
        assertEquals(3, GameState.findActor(30).params[1]);
    }

    @Test
    public void theDialogPagesWithSpeakersChildBoxesAndGroupChanges() throws Exception {
        questDone();
        // Waits up to 30 frames for the quest's dialog to open.
        for (int i = 0; i < 30 && GameState.dialog == null; i++) {
            Host.frames(1);
        }
        DialogBox box = GameState.dialog;
        // Eight frames after each press let the box finish its page change before fields are read.
        Host.frames(8);
        assertEquals("Elder", field(box, "speaker"));
        Host.press('5');
        Host.frames(8);
        // Each '5' moves the cursor on: 511, then a child box for the guard opens and hides this
        // one.
        assertEquals(new Integer(511), field(box, "cursor"));
        Host.press('5');
        Host.frames(8);
        DialogBox child = (DialogBox) field(box, "child");
        assertNotNull(child);
        assertEquals("Guard", field(child, "speaker"));
        assertFalse(((Boolean) field(box, "visible")).booleanValue());
        Host.press('5');
        Host.frames(1);
        // Closing the child is not instant: one frame after '5' it is closing, and eight later the
        // parent is visible again at cursor 513.
        assertTrue(((Boolean) field(box, "closing")).booleanValue());
        Host.frames(8);
        assertEquals(new Integer(513), field(box, "cursor"));
        assertTrue(((Boolean) field(box, "visible")).booleanValue());
        Host.press('5');
        Host.frames(10);
        // The last page closes the dialog and ends the cinematic with it.
        assertNull(GameState.dialog);
        assertNull(GameState.cinematic);
    }

    @Test
    public void aCinematicPlaysAndMinusSevenSkipsIt() throws Exception {
        questDone();
        assertNotNull(GameState.cinematic);
        assertTrue(GameState.cinematic.canSkip);
        Actor guard = GameState.findActor(40);
        // -7 skips the whole cinematic, leaving the guard at the scene's final spot, pixel
        // 620,100.
        Host.press(-7);
        assertNull(GameState.cinematic);
        assertNull(GameState.dialog);
        assertEquals(620, guard.posX >> 8);
        assertEquals(100, guard.posY >> 8);
    }

    @Test
    public void theKeyInHandAtTheGateOpensItAndTheStoryCompletes() throws Exception {
        questDone();
        Host.press(-7);
        Actor gate = GameState.findActor(41);
        // Finishing the quest took the three crystals.
        assertEquals(0, Player.statusBytes[5]);
        Host.frames(3);
        // The closed gate has both bits 16 and 32 set; with item 6 in hand they clear and a scene
        // starts.
        assertEquals(48, gate.flags & 48);
        GameState.selectedId = 6;
        Host.frames(3);
        assertEquals(0, gate.flags & 48);
        assertEquals(GameState.SCENE, GameState.state);
        assertEquals(1, GameState.storyStoneCount);
        Host.frames(8);
        Host.press('5');
        // After the last text closes, play resumes with no story left and the objective line
        // cleared.
        Host.frames(10);
        assertEquals(GameState.PLAY, GameState.state);
        assertEquals(0, GameState.stories.size());
        assertNull(GameState.lines[0]);
    }

    // Every block of story.bin ends exactly on its 2-byte trailer when walked by operandLength.
    @Test
    public void theCommandLengthsMatchTheStoryData() throws Exception {
        Host.start();
        for (int s = 0; s < GameState.storyBlocks.length; s++) {
            for (int b = 0; b < GameState.storyBlocks[s].length; b++) {
                byte[] block = GameState.storyBlocks[s][b];
                int pos = 0;
                // Each command is one code byte plus operandLength bytes; a wrong length ends the
                // walk short of or past the trailer. For example, a code with two operand bytes
                // advances pos by 3.
                while (pos < block.length - 2) {
                    pos += 1 + GameState.operandLength(block[pos] & 0xFF);
                }
                assertEquals("story " + s + " block " + b, block.length - 2, pos);
            }
        }
    }

    @Test
    public void anUnknownStoryCodeStartsNothing() throws Exception {
        Host.play();
        // An unknown code still returns a Story, with no script in it and no objective line on
        // later frames.
        Story story = GameState.triggerStory(99, 0);
        assertNull(story.story);
        Host.frames(2);
        assertNull(GameState.lines[0]);
    }

    @Test
    public void aStoryCinematicDoesNotRestartWhileItRuns() throws Exception {
        Host.play();
        Message message = new Message();
        byte[] start = {2, 0};
        // Command 109 with these bytes starts an indicator running; a second 109 while it runs
        // leaves the same one in place, and the next frame makes it the cinematic.
        message.execute(109, start, 0, 0, 0);
        Indicator running = GameState.indicator;
        assertTrue(running.isRunning());
        message.execute(109, new byte[] {5, 0}, 0, 0, 0);
        assertTrue(GameState.indicator == running);
        Host.frames(1);
        assertEquals(running, GameState.cinematic);
    }
}
