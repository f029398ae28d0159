/**
 * The menu text: row sizes of the menus come from its line height.
 */
final class TextRenderer {
    /**
     * Every menu row is sized from this line height, so changing the menu font moves every menu
     * row.
     */
    static int getLineHeight() {
        return GameState.fonts[GameState.MENU_FONT].getLineHeight();
    }
}
