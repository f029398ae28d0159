/**
 * A scripted command holder; execute runs only when pending is set or a equals b, and always
 * returns the operand length of the code.
 */
public final class Message {
    public int group;
    public int type;
    public int index;
    /**
     * Counts runs of codes 110 and 116. Each run writes to GameState.lines at this index, so the
     * count must start at 0 for the first line to land in slot 0.
     */
    public int count = 0;
    public short state;
    public boolean checked;
    public int[] nextBlock;
    public int target = -1;
    boolean active = false;
    /**
     * Starts at -1, so until it is set, execute runs a command only when a equals b.
     */
    private int pending = -1;

    public final void reset() {
        this.state = -2;
        this.nextBlock = null;
    }

    final int execute(int code, byte[] data, int pos, int a, int b) {
        // The length is found before the gate, so the caller can step over the operands even when
        // the command does not run.
        int cost = GameState.operandLength(code);
        if (this.pending >= 0 || a == b) {
            switch (code) {
                case 100: {
                    GameState.setObjectiveLine(data, pos, false);
                    break;
                }
                case 101: {
                    // Builds a five-int message: this type, 0, this group, then the next two
                    // operand bytes, each read unsigned (0 to 255).
                    int[] msg;
                    (msg = new int[5])[0] = this.type;
                    msg[1] = 0;
                    msg[2] = this.group;
                    msg[3] = data[pos] & 0xFF;
                    ++pos;
                    msg[4] = data[pos] & 0xFF;
                    GameState.dispatch(msg);
                    break;
                }
                case 102: {
                    // Code 102 reads a one-byte id and then a little-endian short. checked
                    // survives only if the id is the selected one, the actor exists with a model,
                    // and that model is not playing animation 3 or 6.
                    short id = (short) (data[pos] & 0xFF);
                    ++pos;
                    short value;
                    // Low byte first: the bytes 0x34, 0x12 give 0x1234, which is 4660.
                    value = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                    if (id == GameState.selectedId) {
                        Actor actor;
                        if ((actor = GameState.findActor(value)) != null && actor.model != null) {
                            // An actor playing animation 3 or 6 clears checked; other
                            // animations leave it unchanged.
                            if (actor.model.frames[1] == 3 || actor.model.frames[1] == 6) {
                                this.checked = false;
                            }
                        } else {
                            this.checked = false;
                        }
                    } else {
                        this.checked = false;
                    }
                    break;
                }
                case 104:
                    // Registers this message in the slot for its type, replacing whatever was
                    // stored there.
                    GameState.messages[this.type] = this;
                    break;
                case 109: {
                    short id = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                    // The indicator is created on first use, and setMode(1) runs first whenever a
                    // screen exists.
                    if (GameState.indicator == null) {
                        if (GameState.screen != null) {
                            GameState.setMode(1);
                        }

                        GameState.indicator = new Indicator();
                    }

                    int found;
                    // Starts only when nothing is running, the id is not negative, and lookup
                    // finds it. Otherwise the command has no effect.
                    if (!GameState.indicator.isRunning() && id >= 0 && (found = Indicator.lookup(id)) >= 0) {
                        GameState.indicator.start(found, null);
                        GameState.indicator.begin();
                    }
                    break;
                }
                case 110:
                case 116: {
                    // Operands are a 2-byte id, a 1-byte amount and a 2-byte text id. Code 116
                    // adds a 2-byte value at offset 5, while code 110 leaves extra at -1, so no
                    // dispatch happens for 110.
                    short id = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                    pos += 2;
                    short amount = (short) (data[pos] & 0xFF);
                    ++pos;
                    short textId = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                    pos += 2;
                    short extra = -1;
                    if (code == 116) {
                        extra = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                    }

                    // A status byte below amount clears checked. Otherwise, a non-negative extra
                    // that canUse accepts is dispatched with the selected id.
                    if (Player.statusBytes[id] < amount) {
                        this.checked = false;
                    } else if (extra >= 0 && GameState.canUse(GameState.selectedId, extra)) {
                        int[] msg;
                        (msg = new int[5])[0] = this.type;
                        msg[1] = 0;
                        msg[2] = this.group;
                        msg[3] = GameState.selectedId;
                        msg[4] = extra;
                        GameState.dispatch(msg);
                    }

                    // Type 1 may fill six lines and the other types three. count still rises past
                    // the limit, so any later runs write nothing.
                    int limit = 3;
                    if (this.type == 1) {
                        limit = 6;
                    }

                    if (GameState.lines != null && this.count < limit) {
                        try {
                            // The text reads "name current/amount"; for example, status 2 and
                            // amount 5 give "name 2/5". A met amount sets hintTimer to 20, and an
                            // unmet one sets it to -1.
                            GameState.lines[this.count] = (new StringBuffer()).append(GameState.getString(textId)).append(" ").append(Player.statusBytes[id]).append("/").append(amount).toString();
                            if (Player.statusBytes[id] >= amount) {
                                GameState.hintTimer = 20;
                            } else {
                                GameState.hintTimer = -1;
                            }
                        } catch (Exception e) {
                            (new StringBuffer()).append(" Get String failed !!!!!!!! in CCMD_S_CHECK_ITEM_NUM").append(e.toString());
                        }
                    }

                    ++this.count;
                    break;
                }
                case 112: {
                    short id = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                    pos += 2;
                    short value;
                    if ((value = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8))) > 0) {
                        GameState.getString(value);
                    }

                    if (id >= 0) {
                        GameState.getString(GameState.S_ITEM_NAMES + id);
                    }
                    break;
                }
                case 113: {
                    // Code 113 skips its first two operand bytes, takes the id from offset 2 and
                    // the level from offset 4.
                    pos += 2;
                    short id = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                    pos += 2;
                    int level = data[pos] & 0xFF;
                    if (id >= 0) {
                        GameState.setItem(id, level);
                    }

                    // Item ids 7 to 11 each add one to storyStoneCount.
                    if (id >= 7 && id <= 11) {
                        ++GameState.storyStoneCount;
                    }
                    break;
                }
                case 114: {
                    // The id takes two bytes, then x and y take one unsigned byte each. Nothing
                    // moves if no actor has that id.
                    short id = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                    pos += 2;
                    int x = data[pos] & 0xFF;
                    ++pos;
                    int y = data[pos] & 0xFF;
                    Actor actor;
                    if ((actor = GameState.findActor(id)) != null) {
                        GameState.moveActorToCell(actor, x, y);
                    }
                    break;
                }
                case 119:
                    // Codes not listed do nothing, but execute still returns their operand length.
                    GameState.startTextScene(data, pos, false);
            }
        }

        return cost;
    }
}
