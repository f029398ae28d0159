import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet: frames with sizes and offsets, animations made of frames, collision rectangles
 * per frame part and marker points. The art is missing, so a frame draws as a blank rectangle of
 * its size around its anchor.
 */
final class Sprite {
    // Marker points are items of type 5; their ids name them (0 is the muzzle or hold point).
    static final int MARKER = 5;

    Object image;                 // the sheet's picture; null, the art is missing
    int flags;
    int[] frameIndices;           // first frame of each animation
    private int[] animLength;     // frames of each animation
    private int duration;         // milliseconds per frame
    private int width;
    private int height;
    private int[][] parts;        // {x, y, w, h} relative to the anchor, shared by every frame
    private int[][] markers;      // {id, x, y} relative to the anchor, shared by every frame
    private int palette;
    /**
     * -1 means no frame is forced.
     */
    private int forcedFrame = -1;
    private int transform;

    /**
     * A sheet of animCount animations with framesPerAnim frames each, every frame width by height
     * with its anchor at the bottom centre.
     */
    Sprite(int width, int height, int animCount, int framesPerAnim, int duration, int[][] parts, int[][] markers) {
        this.width = width;
        this.height = height;
        this.duration = duration;
        this.parts = parts;
        this.markers = markers;
        frameIndices = new int[animCount];
        animLength = new int[animCount];
        for (int a = 0; a < animCount; a++) {
            // The animations' frames are laid out one after another: with 4 frames each, animation
            // 2 starts at frame 8.
            frameIndices[a] = a * framesPerAnim;
            animLength[a] = framesPerAnim;
        }
    }

    int getSlotCount() {
        return frameIndices.length;
    }

    int getFrameCount(int anim) {
        return anim >= 0 && anim < animLength.length ? animLength[anim] : 0;
    }

    int frames(int anim) {
        return getFrameCount(anim);
    }

    int frameCount() {
        // The last animation's first frame plus its length: 3 animations of 4 frames give 12.
        return frameIndices.length == 0 ? 0 : frameIndices[frameIndices.length - 1] + animLength[animLength.length - 1];
    }

    int getFrameDuration() {
        return duration;
    }

    int getFrameIndex(int anim, int frame) {
        // No range check; anim must be below getSlotCount.
        return frameIndices[anim] + frame;
    }

    int getFrameWidth(int frame) {
        return width;
    }

    int getFrameHeight(int frame) {
        return height;
    }

    // Per-frame displacement of the frame against the actor; the placeholder frames have none.
    int getOffsetX(int frame) {
        return 0;
    }

    int getOffsetY(int frame) {
        return 0;
    }

    int offsetX(int anim, int frame) {
        return getOffsetX(getFrameIndex(anim, frame));
    }

    int offsetY(int anim, int frame) {
        return getOffsetY(getFrameIndex(anim, frame));
    }

    int getFrameTransform(int anim, int frame) {
        return 0;
    }

    int flipOf(int anim, int frame, int flip) {
        // Combined by XOR. The placeholder frames have transform 0, so flip comes back unchanged.
        return flip ^ getFrameTransform(anim, frame);
    }

    int getPartCount(int frame) {
        return parts.length;
    }

    // Writes part as {x, y, w, h} relative to the anchor; flip bit 1 mirrors it horizontally.
    void computeRect(int anim, int frame, int part, int[] rect, int flip) {
        int[] p = parts[part];
        // Mirrored about the anchor: a part at x 2, width 5 goes to x -7. Flip value 2 mirrors
        // vertically in the same way.
        rect[0] = (flip & 1) != 0 ? -p[0] - p[2] : p[0];
        rect[1] = (flip & 2) != 0 ? -p[1] - p[3] : p[1];
        rect[2] = p[2];
        rect[3] = p[3];
    }

    // Writes the whole frame as {left, top, right, bottom} in pixels around (x, y).
    void fillBounds(int[] rect, int anim, int frame, int x, int y, int flip) {
        // The anchor is at the bottom centre: a 16 by 24 frame at (100, 50) gives {92, 26, 108,
        // 50}. anim, frame and flip are not used.
        rect[0] = x - width / 2;
        rect[1] = y - height;
        rect[2] = rect[0] + width;
        rect[3] = y;
    }

    int itemCount(int frame) {
        return markers.length;
    }

    int idOf(int frame, int item) {
        return markers[item][0];
    }

    // Every item of a placeholder frame is a marker point.
    int typeOf(int id) {
        return MARKER;
    }

    int xOf(int frame, int item) {
        return markers[item][1];
    }

    int yOf(int frame, int item) {
        return markers[item][2];
    }

    Object getSlot(int slot) {
        // Every slot gives the same picture.
        return image;
    }

    int getPalette() {
        return palette;
    }

    void setPalette(int palette) {
        this.palette = palette;
    }

    // Skins recolour the art; the placeholder has none to recolour.
    void setSkin(int skin) {
    }

    int getTransform() {
        return transform;
    }

    void setTransform(int transform) {
        this.transform = transform;
    }

    // A frame drawn in place of the animation's own until it is set back to -1.
    void setFrame(int frame) {
        forcedFrame = frame;
    }

    // Draws frame with its anchor at (x, y).
    void draw(Graphics g, int frame, int x, int y, int flags) {
        if (g == null) {
            // Nothing is drawn until a Graphics is available.
            return;
        }
        int f = forcedFrame >= 0 ? forcedFrame : frame;
        g.setColor(0xFFFFFF);
        // drawRect covers one pixel more than its width and height, so subtracting 1 gives an
        // outline exactly the frame's size.
        g.drawRect(x - getFrameWidth(f) / 2, y - getFrameHeight(f), getFrameWidth(f) - 1, getFrameHeight(f) - 1);
    }

    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags) {
        if (anim >= 0 && anim < frameIndices.length) {
            // frame wraps within the animation, and Math.max avoids a modulo by zero for an empty
            // one. An animation out of range draws nothing.
            draw(g, getFrameIndex(anim, frame % Math.max(1, animLength[anim])), x, y, flags);
        }
    }
}
