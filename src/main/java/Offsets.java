/**
 * Label motion in 8.8 fixed point: rise 2 pixels per step.
 */
interface Offsets {
   static int initLabelRise() {
      return -512;
   }

   int labelRise = initLabelRise();
   int labelStartY = -ScreenConstants.baseHeight << 2;
}
