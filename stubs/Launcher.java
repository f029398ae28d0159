/**
 * Stand-in for the launcher add-on service, which is outside code that can't be had. The MIDlet
 * hands it the MIDlet, the canvas and the screen size on every start, and ScreenController hands
 * it every touch after handling it. Offline there is no launcher screen and no extra main-menu
 * entry, so it keeps what it is handed and answers false.
 */
final class Launcher {
    static GloftHARR midlet;
    static GameState canvas;
    static int width;
    static int height;

    static void launch(GloftHARR m, GameState c, int w, int h) {
        midlet = m;
        canvas = c;
        width = w;
        height = h;
    }

    static void onPress(int x, int y) {
    }

    static void onDrag(int x, int y) {
    }

    static void onRelease(int x, int y) {
    }

    static boolean hasExtraMenuItem() {
        return false;
    }
}
