/**
 * Fixed base sizes: width and height are 5120 each, and the half size is 2560.
 */
interface ScreenConstants {
   static int initBaseWidth() {
      return 5120;
   }

   static int initBaseHeight() {
      return 5120;
   }

   static int initHalfSize() {
      return 2560;
   }

   int baseWidth = initBaseWidth();
   int baseHeight = initBaseHeight();
   int halfSize = initHalfSize();
}
