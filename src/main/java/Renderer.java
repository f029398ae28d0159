import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawn with MIDP fonts. A renderer holds a set of font variants, picked by setFont, and
 * wraps text to a width: measure gives the line count in [0] and the end of each line after it.
 */
final class Renderer {
    // Variants: 0 small, 1 medium, 2 large bold, 3 small bold, 4 medium bold, 5 medium.
    private static final int[][] VARIANTS = {
        {Font.STYLE_PLAIN, Font.SIZE_SMALL}, {Font.STYLE_PLAIN, Font.SIZE_MEDIUM},
        {Font.STYLE_BOLD, Font.SIZE_LARGE}, {Font.STYLE_BOLD, Font.SIZE_SMALL},
        {Font.STYLE_BOLD, Font.SIZE_MEDIUM}, {Font.STYLE_PLAIN, Font.SIZE_MEDIUM}};

    /**
     * Index into VARIANTS, 0 to 5.
     */
    private int variant;
    private int color;
    private int alpha = 255;

    Renderer(int variant, int color) {
        this.variant = variant;
        this.color = color;
    }

    private Font font() {
        return Font.getFont(Font.FACE_PROPORTIONAL, VARIANTS[variant][0], VARIANTS[variant][1]);
    }

    void setFont(int variant) {
        this.variant = variant;
    }

    int getFont() {
        return variant;
    }

    // Text has no alpha on MIDP; a lower alpha darkens the colour towards black instead.
    void setAlpha(int variant, int alpha) {
        // The variant argument is not used.
        this.alpha = alpha;
    }

    int getLineHeight() {
        return font().getHeight();
    }

    int getSpacing() {
        // Added between lines by drawText.
        return 2;
    }

    int getMetric(int glyph) {
        return font().charWidth((char) glyph);
    }

    /**
     * Wraps text at spaces and line feeds so that no line is wider than width. The result holds
     * the line count, then the end index of each line.
     */
    short[] measure(String text, int width, int flags) {
        Font f = font();
        // Every line takes at least one character, so a text has at most length lines, plus one
        // slot for the count.
        short[] breaks = new short[text.length() + 2];
        int count = 0;
        int start = 0;
        int length = text.length();
        while (start < length) {
            int end = start;
            int lastSpace = -1;
            while (end < length && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                // end > start keeps at least one character on a line, even if that character alone
                // is wider than width.
                if (f.substringWidth(text, start, end - start + 1) > width && end > start) {
                    break;
                }
                end++;
            }
            // Falls back to the last space only when the line was cut for width, not at a line
            // feed or the end of the text, and never to an empty line.
            if (end < length && text.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace;
            }
            breaks[++count] = (short) end;
            start = end;
            // One break character is consumed and never drawn. For example, if "hello w" is too
            // wide, "hello world" measures as {2, 5, 11}. An empty text gives {0}.
            if (start < length && (text.charAt(start) == ' ' || text.charAt(start) == '\n')) {
                start++;
            }
        }
        breaks[0] = (short) count;
        short[] result = new short[count + 1];
        System.arraycopy(breaks, 0, result, 0, count + 1);
        return result;
    }

    /**
     * Draws lines first to first + maxLines - 1 of a measured text. The anchor places the block
     * as Graphics anchors place a string, and aligns each line horizontally.
     */
    void drawText(Graphics g, String text, short[] metrics, int x, int y, int first, int maxLines, int anchor) {
        // Line i runs from metrics[i] to metrics[i + 1]. Lines past the count are not drawn.
        int last = Math.min(metrics[0], first + maxLines);
        int pitch = getLineHeight() + getSpacing();
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            // With 3 lines and a pitch of 14, the block starts at y - 21.
            top = y - (last - first) * pitch / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y - (last - first) * pitch;
        }
        for (int line = first; line < last; line++) {
            // Skips the break character left at the start of a line, as measure did.
            int start = line == 0 ? 0 : metrics[line];
            if (start < text.length() && (text.charAt(start) == ' ' || text.charAt(start) == '\n')) {
                start++;
            }
            // Never lets end fall before start, so substring gets a valid range.
            int end = Math.max(start, (int) metrics[line + 1]);
            // The block's vertical anchor is already in top, so each line passes on only its
            // horizontal alignment.
            drawString(g, text.substring(start, end), x, top + (line - first) * pitch, anchor & ~(Graphics.VCENTER | Graphics.BOTTOM | Graphics.BASELINE) | Graphics.TOP);
        }
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
        Font f = font();
        int left = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            left = x - f.stringWidth(text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            left = x - f.stringWidth(text);
        }
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y - f.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y - f.getHeight();
        }
        // Each channel is scaled by alpha: 0xFF8000 at alpha 128 becomes 0x804000.
        int r = (color >> 16 & 0xFF) * alpha / 255;
        int gr = (color >> 8 & 0xFF) * alpha / 255;
        int b = (color & 0xFF) * alpha / 255;
        g.setFont(f);
        g.setColor(r << 16 | gr << 8 | b);
        // The anchor has been resolved by hand, so the string is drawn from its top left.
        g.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
    }

    // A text strip cut in 15-pixel columns: [0] is the number of columns.
    short[] loadTiles(String text, int height, int flags) {
        // Rounds up: a 31-pixel text needs 3 columns.
        return new short[] {(short) ((font().stringWidth(text) + 14) / 15)};
    }

    // Draws count columns of the strip, starting at column, with the strip's left edge at x.
    void drawColumn(Graphics g, String text, short[] tiles, int centerY, int x, int column, int count, int anchor) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // Intersects with the current clip. The clip is put back afterwards so later drawing is
        // not cut.
        g.clipRect(x, 0, count * 15, centerY * 2);
        // Shifting left by column * 15 brings that column to x: column 2 draws the text from x -
        // 30.
        drawString(g, text, x - column * 15, centerY, Graphics.LEFT | Graphics.VCENTER);
        g.setClip(cx, cy, cw, ch);
    }
}
