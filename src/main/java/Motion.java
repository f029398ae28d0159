/**
 * Movement speed used while the world is frozen, in 8.8 fixed point per frame.
 */
final class Motion {
    /**
     * 1024 / 256 is 4 pixels a frame.
     */
    static int speed = 1024;
}
