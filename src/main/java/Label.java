/**
 * Text that floats upward from an actor. create puts it above the actor, and each call to advance
 * raises it until limit steps have passed. After that, advance unlinks it from the actor, and from
 * then on draw renders nothing.
 */
final class Label {
   private int offset;
   private Actor owner = null;
   private String text;
   private int limit = 0;
   /**
    * Counts calls to advance. It is capped at limit, so a label can never move more than limit
    * steps.
    */
   private int shown = 0;
   private static int poolCount = 0;
   private static Label[] pool = new Label[20];

   static Label create(Actor actor, boolean flag, String text, int limit, int unused) {
      if (text == null) {
         return null;
      } else {
         Label label;
         (label = new Label()).owner = actor;
         label.limit = limit;
         label.text = text;
         // Offsets.labelStartY works out to (-5120) << 2 = -20480, which is 80 pixels up in 8.8
         // fixed point.
         label.offset = actor.posY + Offsets.labelStartY;
         return label;
      }
   }

   static Label createWith(Actor actor, Renderer renderer, boolean flag, String text, int unused) {
      return create(actor, true, text, 16, 0);
   }

   final void recycle() {
      // Holds at most 20 labels; a recycled label beyond that is dropped.
      if (poolCount < 20) {
         pool[poolCount++] = this;
      }
   }

   final void advance() {
      ++this.shown;
      // With createWith's limit of 16, calls 1 to 16 each raise the label by 512 (2 pixels), and
      // call 17 clears the owner's textLabel.
      if (this.shown > this.limit) {
         this.shown = this.limit;
         this.owner.textLabel = null;
         this.owner = null;
      } else {
         this.offset += Offsets.labelRise;
      }
   }

   // The text rises from above its owner; offset is a world y in 8.8 fixed point.
   final void draw() {
      if (this.owner != null) {
         GameState.drawText(GameState.font, this.text, 0, this.owner.screenX, (this.offset >> 8) - Model.getOffsetY(0), 33);
      }
   }
}
