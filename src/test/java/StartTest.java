/*
 * Boots the game and checks it reaches the title with a non-empty title text.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsOnTheTitleScreen() throws Exception {
        Host.start();
        assertTrue(Host.titleReached);
        assertTrue(GameState.getString(GameState.S_TITLE).length() > 0);
    }
}
