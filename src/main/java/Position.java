/**
 * Linked node for positions; posX and posY look like fixed point with 8 fractional bits, as
 * toString shifts them by 8.
 */
public final class Position {
    
    /**
     * -1 marks an unset position.
     */
    public int posX = -1;
    public int posY = -1;
    public int dirX;
    public int dirY;
    public int frame;
    public Position next = null;
    public int speed;
    // Waypoints are found by id and chained through nextId.
    public int id = -1;
    public int nextId = -1;
    
    public final String toString() {
        return "x:" + (posX >> 8) + " y:" + (posY >> 8);
    }
}
