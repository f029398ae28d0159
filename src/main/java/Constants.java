/**
 * Shared tuning values, in 8.8 fixed point per frame.
 */
final class Constants {
    // Speed of a kind-32 enemy moving to its spot around the player.
    static int moveSpeed = 1536;
}
