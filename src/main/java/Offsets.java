interface Offsets {
   static int initBaseOffset() {
      return -512;
   }

   int baseOffset = initBaseOffset();
   /**
    * -5120 << 2 is -20480.
    */
   int offsetY = -ScreenConstants.baseHeight << 2;
}
