/**
 * Slot type of ScreenController's widget table; no screen puts a widget in it.
 */
final class Widget {
}
