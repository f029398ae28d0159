/*
 * MIDlet entry point: startApp creates and initializes one shared GameState on its first call,
 * resumes it on every call and hands it to Launcher at 320×240, while pause and destroy forward to
 * GameState's static methods.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftHARR extends MIDlet {
    /** The game instance. */
    public static GameState game;
    
    private static GloftHARR instance;
    
    public GloftHARR() {
        instance = this;
    }
    
    public final void startApp() {
        // game is static, so startApp after pauseApp reuses the same instance instead of
        // initializing it again.
        if(game == null) {
            game = new GameState(this, Display.getDisplay(this));
            
            game.init();
        }
        
        game.resume();
        
        Launcher.launch(instance, game, 320, 240);
    }
    
    public final void pauseApp() {
        GameState.pause();
    }
    
    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            GameState.destroy();
        }
    }
}
