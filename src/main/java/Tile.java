/**
 * A tile built from a short record: type in slot 1, position in slots 2 and 3, sprite index in 5,
 * tile cell in 7 and 8, and speed in 9. Its model is created at that position from the indexed
 * sprite.
 */
public final class Tile {
   public int typeId;
   private int imageIndex;
   public int extra;
   public int tileX;
   public int tileY;
   public int x;
   public int y;
   public int speed;
   public Tile next;
   public Model model;

   public Tile(short[] values) {
      this.typeId = values[1];
      this.x = values[2];
      this.y = values[3];
      this.imageIndex = values[5];
      this.tileX = values[7];
      this.tileY = values[8];
      this.speed = values[9];
      this.model = new Model(GameState.sprites[this.imageIndex], this.x, this.y);
   }
}
