/*
 * Scrolls a tile image into a 240 by 320 off-screen buffer one 15-pixel column per call. The
 * constructor blacks out the buffer and loads the tiles. scroll then clears one strip and draws a
 * single source column into it. column cycles through the buffer strips, and phase counts source
 * columns, going up when moving forward and down when moving back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scroller {
   private int screenWidth = 240;
   int width;
   private int screenHeight;
   private int offset;
   private int anchor;
   private int centerY;
   final int columns;
   int scrollDir;
   int colIndex;
   int column;
   int phase;
   Image buffer;
   Graphics graphics;
   int sourceWidth;
   private Renderer renderer;
   private String imageName;
   private short[] tiles;
   boolean visible;

   public Scroller(String imageName, Renderer renderer) {
      this.width = this.screenWidth;
      this.screenHeight = 320;
      this.offset = 0;
      this.anchor = -1;
      this.centerY = 0;
      this.colIndex = 0;
      this.column = 0;
      this.phase = 0;
      this.buffer = null;
      this.graphics = null;
      this.sourceWidth = 0;
      this.visible = true;
      this.renderer = renderer;
      this.imageName = imageName;
      // 240 / 15 gives 16 strips.
      this.columns = this.width / 15;
      this.buffer = Image.createImage(this.width, this.screenHeight);
      this.graphics = this.buffer.getGraphics();
      this.graphics.setColor(0);
      // 240 - width is 0 here, so the whole buffer is filled black.
      this.graphics.fillRect(240 - this.width, 0, this.width, this.screenHeight);
      this.colIndex = 0;
      this.column = 0;
      this.phase = 0;
      // Tiles are loaded for a height 4 less than the buffer's (316), and their first entry is
      // read as the source width used for wrapping.
      this.tiles = this.renderer.loadTiles(this.imageName, this.screenHeight - 4, 0);
      this.sourceWidth = this.tiles[0];
   }

   void scroll(boolean forward) {
      this.anchor = 17;
      this.centerY = this.screenHeight >> 1;
      if (this.graphics != null && this.tiles != null && this.imageName != null) {
         // Forward moves column on first, wrapping from 16 back to 0. It then draws source column
         // phase and increments phase afterwards.
         if (forward && this.scrollDir > 0) {
            ++this.column;
            if (this.column >= this.columns) {
               this.column = 0;
            }

            this.graphics.setColor(0);
            this.graphics.fillRect(240 - this.column * 15 - 15, 0, 15, this.screenHeight);
            this.renderer.drawColumn(this.graphics, this.imageName, this.tiles, this.centerY, this.column * 15, this.phase, 1, this.anchor);
            ++this.phase;
            return;
         }

         // Backward decrements phase first, draws the source column that lies columns behind it,
         // then steps column back, wrapping from 0 to 15.
         if (this.scrollDir < 0) {
            --this.phase;
            int src;
            // Backward source wraps: with phase 3, columns 16 and sourceWidth 40, src is 3 - 16 +
            // 40 = 27.
            if ((src = this.phase - this.columns) < 0) {
               src += this.sourceWidth;
            }

            this.graphics.setColor(0);
            this.graphics.fillRect(240 - this.column * 15 - 15, 0, 15, this.screenHeight);
            this.renderer.drawColumn(this.graphics, this.imageName, this.tiles, this.centerY, this.column * 15, src, 1, this.anchor);
            --this.column;
            if (this.column < 0) {
               this.column = this.columns - 1;
            }
         }
      }
   }
}
