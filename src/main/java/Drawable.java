/**
 * Marks what the game draws in the world. No caller reaches an Actor through it.
 */
interface Drawable {
}
