import javax.microedition.lcdui.Graphics;

/**
 * One animation playing on a Sprite at a screen position. The static camera offsets turn world
 * pixels into screen pixels for every model.
 */
final class Model {
    /**
     * One offset is shared by every layer; the layer argument is not used.
     */
    private static int cameraX;
    private static int cameraY;

    Sprite sprite;
    int flagBits;                 // bit 0 mirrors horizontally
    int[] frames = new int[2];    // {first frame of the animation, animation}
    private int action;
    private int anim = -1;
    private int loops = -1;       // -1 loops for ever, 1 plays once
    private int frame;
    private int elapsed;
    private int time = Integer.MAX_VALUE;
    private boolean finished;
    private int x;
    private int y;

    Model(Sprite sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    static void setCamera(int layer, int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    static int getOffsetX(int layer) {
        return cameraX;
    }

    static int getOffsetY(int layer) {
        return cameraY;
    }

    static void drawFrame(int layer, Sprite sprite, int frame, int x, int y, int transform) {
        sprite.draw(GameState.graphics, frame, x, y, transform);
    }

    // Starts anim from its first frame; the animation already playing only takes the new loop
    // count. -1 for anim stops the model.
    void setAnim(int anim, int loops) {
        // Restarting the playing animation keeps its frame. Switching it to loop for ever clears
        // finished, and other loop counts leave it as it was.
        if (anim == this.anim && anim >= 0) {
            this.loops = loops;
            finished &= loops != -1;
            return;
        }
        this.anim = anim;
        this.loops = loops;
        frame = 0;
        elapsed = 0;
        time = Integer.MAX_VALUE;
        finished = false;
        // An animation outside the sprite's range gets -1 as its first frame.
        frames[0] = anim >= 0 && anim < sprite.getSlotCount() ? sprite.frameIndices[anim] : -1;
        frames[1] = anim;
    }

    void play(int anim, int loops) {
        // Unlike setAnim, play also records the animation as the model's action.
        action = anim;
        setAnim(anim, loops);
    }

    void setAction(int action) {
        this.action = action;
    }

    int getAction() {
        return action;
    }

    int getAnimId() {
        return anim;
    }

    int getAnimationId() {
        return anim;
    }

    int getAnimFrame() {
        return frame;
    }

    int getFrame() {
        return frame;
    }

    int getFrameTotal() {
        return sprite.getFrameCount(anim);
    }

    int currentFrame() {
        return anim >= 0 && anim < sprite.getSlotCount() ? sprite.getFrameIndex(anim, frame) : -1;
    }

    boolean isAnimFinished() {
        return finished;
    }

    // Time left of a timed animation; untimed ones never run out.
    int getAnimTime() {
        return time;
    }

    int getTime() {
        return time;
    }

    void setTime(int time, int loops) {
        // The loop count is not used.
        this.time = time;
    }

    // Steps the animation by elapsed milliseconds.
    void advance(int elapsed) {
        int total = getFrameTotal();
        // A stopped, empty or finished animation neither advances nor uses up its time.
        if (anim < 0 || total == 0 || finished) {
            return;
        }
        // Integer.MAX_VALUE marks an untimed animation, which is never counted down.
        if (time != Integer.MAX_VALUE) {
            time -= elapsed;
        }
        this.elapsed += elapsed;
        // Several frames may pass in one call: at 100 ms a frame, 250 ms moves two frames and
        // carries 50. The frame duration must be positive, or a looping animation never leaves
        // this loop.
        while (this.elapsed >= sprite.getFrameDuration() && !finished) {
            this.elapsed -= sprite.getFrameDuration();
            if (frame + 1 < total) {
                frame++;
            } else if (loops == -1) {
                frame = 0;
            } else {
                // An animation that does not loop stays on its last frame.
                finished = true;
            }
        }
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // Scaling changes the art's size; the placeholder frames keep theirs.
    void scale(int percent) {
    }

    // Draws the current frame at the model's position.
    void draw() {
        int f = currentFrame();
        if (f >= 0) {
            // flagBits goes to the sprite as its transform.
            sprite.draw(GameState.graphics, f, x, y, flagBits);
        }
    }
}
