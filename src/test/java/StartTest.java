import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsOnTheTitleScreen() throws Exception {
        Host.start();
        assertEquals(GameState.TITLE, GameState.state);
        assertTrue(GameState.getString(GameState.S_TITLE).length() > 0);
        Host.paint();
    }
}
