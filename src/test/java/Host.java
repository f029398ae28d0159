import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet once per test run the way the host does, through MicroEmulator's headless
 * launcher on the system class loader, then stops its frame loop so that tests step frames.
 */
final class Host {
    private static boolean started;
    static boolean titleReached;

    /**
     * This runs once per JVM: it waits up to 20 s for the title, notes whether it came, then
     * destroy() stops the frame loop, and the sleep gives the loop time to stop before tests drive
     * frames.
     */
    static synchronized void start() throws Exception {
        if (!started) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                "--resizableDevice", "320", "240", "GloftHARR"});
            long deadline = System.currentTimeMillis() + 20000;
            while (GameState.state != GameState.TITLE && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            titleReached = GameState.state == GameState.TITLE;
            GameState.destroy();
            Thread.sleep(200);
            started = true;
        }
    }

    private static Image screen;

    // A frame as the loop runs it: the logic, then the painting.
    static void frames(int count) {
        // One off-screen image is made on first use and painted in every frame.
        if (screen == null) {
            screen = Image.createImage(320, 240);
        }
        for (int i = 0; i < count; i++) {
            GameState.frame();
            GameState.gameplay.paint(screen.getGraphics());
        }
    }

    /**
     * Press and release each get their own frame, so both edges of the key are seen.
     */
    static void press(int key) {
        GameState.gameplay.keyPressed(key);
        frames(1);
        GameState.gameplay.keyReleased(key);
        frames(1);
    }

    static Image paint() {
        Image image = Image.createImage(320, 240);
        Graphics g = image.getGraphics();
        GameState.gameplay.paint(g);
        return image;
    }

    static void hold(int key, int count) {
        GameState.gameplay.keyPressed(key);
        frames(count);
        GameState.gameplay.keyReleased(key);
        frames(1);
    }

    // A tap on the landscape screen: the finger goes down, then up, then the frames a row's
    // deferred key needs.
    static void tap(int x, int y) {
        GameState.gameplay.pointerPressed(x, y);
        frames(1);
        GameState.gameplay.pointerReleased(x, y);
        frames(6);
    }

    // A new game in area 0 at normal difficulty, past its overview, with the sound off.
    static Player play() throws Exception {
        start();
        GameState.soundOn = false;
        GameState.displayScale = 1;
        GameState.newGame();
        // One frame shows the area overview, and 5 leaves it.
        frames(1);
        press('5');
        return GameState.player;
    }

    // Opens chest 20 next to the hero; returns the crystal it throws out, once it lies still.
    static Actor openChest20(Player hero) {
        hero.setPosition(420 << 8, 300 << 8);
        frames(2);
        org.junit.Assert.assertSame(GameState.findActor(20), hero.target);
        press('5');
        Actor crystal = GameState.findActor(21);
        // State 5 means the crystal lies still; it is awaited for at most 30 frames.
        for (int f = 0; f < 30 && crystal.state != 5; f++) {
            frames(1);
        }
        org.junit.Assert.assertEquals(5, crystal.state);
        return crystal;
    }
}
