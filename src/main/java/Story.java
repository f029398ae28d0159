/**
 * Creates story entries from a type and an argument array and registers each one with GameState
 * before returning it. For type 0 it looks args[0] up in GameState.storyCodes and builds a Message
 * whose nextBlock table holds a 16-bit value read from the end of each block of the matching
 * storyBlocks row; type 1 with args[1] equal to 0 keeps the first five arguments. markDone flags
 * an entry and marks story state dirty, and release resets and drops the attached Message.
 */
final class Story {
  int type;
  int flags;
  int[] params;
  Message story;
  
  public static Story create(int type, int[] args) {
    int i = -1;
    Story created = new Story();
    created.type = type;
    switch (created.type) {
      case 0:
        created.params = new int[2];
        created.params[0] = args[0];
        created.params[1] = args[1];
        created.story = new Message();
        // Linear search; the first matching code wins and its position selects the storyBlocks
        // row.
        for (int j = 0; j < GameState.storyCodes.length; j++) {
          if (GameState.storyCodes[j] == created.params[0]) {
            i = j;
            created.story.group = created.params[0];
            break;
          }
        }
        // With no match, story is set to null, yet the entry is still registered below.
        if (i >= 0) {
          created.story.type = created.params[1];
          // State is -1 while the message is being filled and becomes 0 only after the next-block
          // table is built.
          created.story.state = -1;
          created.story.active = false;
          created.story.nextBlock = new int[GameState.storyBlocks[i].length];
          for (int j = 0; j < GameState.storyBlocks[i].length; j++) {
            // little-endian 16-bit value stored in the last two bytes of each block
            created.story.nextBlock[j] = ((GameState.storyBlocks[i][j][GameState.storyBlocks[i][j].length - 2] & 0xFF) + ((GameState.storyBlocks[i][j][GameState.storyBlocks[i][j].length - 1] & 0xFF) << 8));
          }
          created.story.target = i;
          created.story.state = 0;
          created.story.index = 0;
        } else {
          created.story = null;
          new StringBuffer().append("create Story: ").append(created.params[0]).append("  failed !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
        break;
      case 1:
        // Only args[1] == 0 fills params, and args then needs at least five elements; other values
        // leave params null.
        switch (args[1]) {
          case 0:
            created.params = new int[5];
            System.arraycopy(args, 0, created.params, 0, 5);
            break;
        }
        GameState.register(created);
        return created;
    }
    GameState.register(created);
    return created;
  }
  
  public final void markDone() {
    // Bit 15 marks the entry done and keeps the other flag bits.
    this.flags = this.flags | 0x8000;
    GameState.storyDirty = true;
  }
  
  public final void release() {
    if (this.story != null) {
      this.story.reset();
      this.story = null;
    }
  }
}
