/**
 * Holds positions set back from the point (320, 240) by multiples of metric 21 of font 2 plus
 * fixed margins. Initializing ready makes init run when the interface initializes.
 */
interface LayoutConstants {
   static boolean init() {
      int[][] table = new int[][]{{}, {0}, {}, {}, {}, {}, {}};
      return true;
   }

   int xLeft = 320 - 3 * GameState.fonts[2].getMetric(21) / 2 - 5;
   int yTop = 240 - GameState.fonts[2].getMetric(21) / 2 - 5;
   int xMid = 320 - 20 - GameState.fonts[2].getMetric(21) / 2;
   int yMid = 240 - 20 - GameState.fonts[2].getMetric(21) / 2;
   int xRight = 320 - GameState.fonts[2].getMetric(21) / 2 - 5;
   int yBottom = 240 - 3 * GameState.fonts[2].getMetric(21) / 2 - 5;
   boolean ready = init();
}
